/*
 * Feeds one whole 645 read-answer frame to DataForward645Report.parseReport and checks both
 * outputs: the returned text of names and values, and the DataCode entries added to the caller's
 * list.
 */
package com.evmeren.fe.commdefine.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.util.HexDump;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** 645 应答的文字解析, 经调用方 DataForward645Report.parseReport */
class ProtocolDataFlagTest {

	@Test
	void readAnswerBecomesNamedValuesAndDataCodes() {
		// 01010001 正向有功费率1最大需量及发生时间: 1.3413kW, 2019-06-24 18:30
		byte[] frame = HexDump.hexStringToByteArray("6833337508000168910C34333434466734634B57394C8B16");
		ArrayList<DataCode> dataCodes = new ArrayList<>();

		// Besides returning the text, parseReport appends to the list passed in.
		String text = new DataForward645Report().parseReport(dataCodes, frame);

		assertEquals("正向有功费率1最大需量及发生时间:1.3413,2019-06-24 18:30", text);
		// The one data item yields two codes, and the first holds the demand value.
		assertEquals(2, dataCodes.size());
		assertEquals("01000101001", dataCodes.get(0).getName());
		assertEquals(1.3413, dataCodes.get(0).getValue());
	}
}
