/*
 * Checks the 645 dictionary by decoding data fields through Dl645AsduDataParser.asduParse for a
 * meter of version 13. Flags and data are given as hex in frame byte order, so the flag 0101FF00
 * named in the comments is passed reversed as 00FF0101. A block answer comes back as one DbData
 * and a curve answer as one DbData per point.
 */
package com.evmeren.fe.dl645;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import com.evmeren.util.HexDump;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 字典经 645 数据域解析(Dl645AsduDataParser.asduParse, 透抄应答的解析)验证: 数据标识查到的各项按格式、长度、小数位解出 */
class Dl645GlobalTest {

	/**
	 * Each call uses a fresh parser and a DbData stamped with the current time; the curve case
	 * expects that time to be replaced.
	 */
	private static List<DbData> parse(String flag, String data) {
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setVersion(13);
		DbData db = new DbData();
		db.setTime(new Date());
		return new Dl645AsduDataParser().asduParse(meterInfo, HexDump.hexStringToByteArray(flag), HexDump.hexStringToByteArray(data), db);
	}

	@Test
	void demandBlockDecodesAllTariffs() {
		// 0101FF00 正向有功最大需量及发生时间数据块: 总 + 4个费率, 各为 XX.XXXX kW + 年月日时分
		List<DbData> dbDatas = parse("00FF0101", "1024002910240720" + "0000000000000000" + "1024002910240720"
				+ "7423002414220720" + "4823000600260720");

		assertEquals(1, dbDatas.size());
		List<DataCode> codes = dbDatas.get(0).getDataCodes();
		// Five entries (the total plus four tariffs), each a value and a time: 5 × 2 = 10 codes,
		// so indexes 8 and 9 belong to tariff 4.
		assertEquals(10, codes.size());
		assertEquals("00FF0101001", codes.get(0).getName());
		assertEquals(0.241, codes.get(0).getValue());
		assertEquals("2020-07-24 10:29", codes.get(1).getValue());
		assertEquals("正向有功费率4最大需量", codes.get(8).getDescription());
		assertEquals(0.2348, codes.get(8).getValue());
		assertEquals("2020-07-26 00:06", codes.get(9).getValue());
	}

	@Test
	void curveStartsWithTimeAndNumbersItsPoints() throws Exception {
		// 06100101 A相电压曲线: 起始时间 2024-06-01 00:15, 两点 220.1V 219.8V
		List<DbData> dbDatas = parse("01011006", "1500010624" + "0122" + "9821");

		assertEquals(2, dbDatas.size());
		List<DataCode> second = dbDatas.get(1).getDataCodes();
		// The first code of each point's record holds the point number, which is 1 for the second
		// point.
		assertEquals("01011006000", second.get(0).getName());
		assertEquals(1, second.get(0).getValue());
		assertEquals(219.8, second.get(1).getValue());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-06-01 00:15"), dbDatas.get(1).getTime());
	}
}
