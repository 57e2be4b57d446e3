package com.evmeren.fe.dl645;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.qmy.mircoservice.Dl645;
import com.evmeren.util.HexDump;

import java.util.List;

import org.junit.jupiter.api.Test;

/** 字典经 645 应答帧的解析(qmy.mircoservice.Dl645)验证: 数据标识查到的各项按格式、长度、小数位解出 */
class Dl645GlobalTest {

	@Test
	void demandBlockDecodesAllTariffs() throws Exception {
		// 0101FF00 正向有功最大需量及发生时间数据块: 总 + 4个费率, 各为 XX.XXXX kW + 年月日时分
		byte[] frame = HexDump.hexStringToByteArray("6835000000000068912C333234344357335C43573A5333333333333333334357335C43573A53A756335747553A537B56333933593A53CD16");
		List<DbData> dbDatas = new Dl645().parse645Messages(frame, new DbData());

		assertEquals(1, dbDatas.size());
		List<DataCode> codes = dbDatas.get(0).getDataCodes();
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
		byte[] data = HexDump.hexStringToByteArray("01011006" + "1500010624" + "0122" + "9821");
		StringBuilder frame = new StringBuilder("68010000000000689101");
		frame.replace(18, 20, String.format("%02X", data.length));
		for (byte b : data) {
			frame.append(String.format("%02X", (b + 0x33) & 0xFF));
		}
		List<DbData> dbDatas = new Dl645().parse645Messages(HexDump.hexStringToByteArray(frame + "0016"), new DbData());

		assertEquals(2, dbDatas.size());
		List<DataCode> second = dbDatas.get(1).getDataCodes();
		assertEquals("01011006000", second.get(0).getName());
		assertEquals(1, second.get(0).getValue());
		assertEquals(219.8, second.get(1).getValue());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-06-01 00:15"), dbDatas.get(1).getTime());
	}
}
