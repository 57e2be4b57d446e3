/*
 * Checks the APDU codec against hand-laid DL/T 698.45 bytes. A record read decodes into one
 * MsgData per row, and the static 23:59 daily-freeze switch on ResultRecord changes collSuccTime.
 * SET and ACTION requests are encoded, the ACTION one with a time tag taken from the clock. Their
 * normal and list responses decode into DAR codes, which MsgData status mirrors.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.enumtype.E_DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.result.MsgData;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * APDU 的组帧与解码：按 DL/T 698.45 手工排出的字节
 */
class APDUTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private static APDU decode(String hex) {
		return new APDU(HEX.parseHex(hex), 0);
	}

	private static Calendar at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds so getTime() equals the decoded Date; without it, the
		// current time's milliseconds would make the comparison fail.
		c.clear();
		c.set(y, m - 1, d, h, min, 0);
		return c;
	}

	@Test
	void getResponseRecordGivesOneMsgDataPerRow() {
		// 任务数据 60120300：202A 表地址、6042 存储时标、ROAD 5004[00100200]，两行
		APDU apdu = decode("8503" + "01" + "60120300" + "03" + "00202A0200" + "0060420200" + "015004020001" + "00100200"
				+ "01" + "02"
				+ "5507050000000000011C07E8010F000000" + "0101" + "0102" + "0600002710" + "0600001388"
				+ "5507050000000000021C07E8010F000000" + "0101" + "00"
				+ "0000");
		// The RCSD has three columns: OAD 202A0200, OAD 60420200, and ROAD 50040200 with one
		// related OAD 00100200. Each row is a TSA (55, length 07, 05, then a six-byte address), a
		// date_time_s 07E8 01 0F 00 00 00 = 2024-01-15 00:00:00, and the ROAD's array. Row one's
		// 2710 = 10000 and 1388 = 5000 come out as 100.0 and 50.0; row two's single null element
		// gives a null value.
		List<MsgData> rows = apdu.getMsgDataList();
		assertEquals(2, rows.size());
		MsgData first = rows.get(0);
		assertEquals("000000000001", first.getMeterAddr());
		assertTrue(first.isMeterData());
		assertEquals(0x5004, first.getDataType());
		assertEquals(1, first.getDataTypeCount());
		assertFalse(first.isCurve() || first.isEvent());
		assertEquals(at(2024, 1, 15, 0, 0).getTime(), first.getDataTime());
		// The time column becomes the first data item, with its value formatted as text.
		assertEquals("0010016042FF", first.getDataItems().get(0).getCode());
		assertEquals("2024-01-15 00:00:00", first.getDataItems().get(0).getValue());
		assertEquals("001001020001", first.getDataItems().get(1).getCode());
		assertEquals(100.0, first.getDataItems().get(1).getValue());
		assertEquals(50.0, first.getDataItems().get(2).getValue());
		assertEquals("000000000002", rows.get(1).getMeterAddr());
		assertNull(rows.get(1).getDataItems().get(1).getValue());
	}

	@Test
	void dailyFreezeStampedAt2359IsMarkedForTheNextDay() {
		// The row's time is 07E8 01 0E 17 3B 00 = 2024-01-14 23:59:00, and 00000064 = 100 scales
		// to 1.0.
		String hex = "8503" + "01" + "50040200" + "02" + "0020210200" + "0000100200" + "0101"
				+ "1C07E8010E173B00" + "01010600000064" + "0000";
		// The switch is static, so the finally turns it off again for later tests.
		ResultRecord.setFreeze2359(true);
		try {
			MsgData md = decode(hex).getMsgDataList().get(0);
			assertEquals(at(2024, 1, 14, 23, 59).getTime(), md.getDataTime());
			// With the switch on, collSuccTime is the very Date object held as dataTime; with it
			// off, the same bytes leave collSuccTime null.
			assertSame(md.getDataTime(), md.getCollSuccTime());
			assertEquals(1.0, md.getDataItems().get(0).getValue());
		} finally {
			ResultRecord.setFreeze2359(false);
		}
		MsgData md = decode(hex).getMsgDataList().get(0);
		assertNull(md.getCollSuccTime());
	}

	@Test
	void setRequestEncodesAndItsResponsesDecode() {
		SetRequestNormal normal = new SetRequestNormal(new PIID(0, 3), new OAD("4000010200FF"),
				new Data(28, new Data_DateTime_S("2024-01-15 08:30:00")));
		// The third argument false leaves out the time tag, which is encoded as the trailing 00.
		APDU request = new APDU(SetRequest.getApduTag(), new SetRequest(SetRequestNormal.getChoice(), normal), false);
		// date_time_s 07E8 01 0F 08 1E 00 is 2024-01-15 08:30:00.
		assertEquals("0601" + "03" + "40000200" + "1C07E8010F081E00" + "00", HEX.formatHex(request.build()));

		APDU ok = decode("8601" + "03" + "40000200" + "00" + "0000");
		SetResponse setResponse = (SetResponse) ok.getComponent();
		assertEquals(1, setResponse.getChoice());
		assertEquals(0, ((SetResponseNormal) setResponse.getComponent()).getDar().getDar());
		// MsgData status is the error code E_DAR maps the DAR to, here DAR 0.
		assertEquals(E_DAR.getResult(0).getErrCode(), ok.getMsgDataList().get(0).getStatus());

		// Two results: 40000200 with DAR 00 and 40010200 with DAR 03; the second one lands at
		// MsgData index 1.
		APDU list = decode("8602" + "03" + "02" + "40000200" + "00" + "40010200" + "03" + "0000");
		SetResponseNormalList results = (SetResponseNormalList) ((SetResponse) list.getComponent()).getComponent();
		assertEquals(3, results.getSetResponseResultList().get(1).getDar().getDar());
		assertEquals(E_DAR.getResult(3).getErrCode(), list.getMsgDataList().get(1).getStatus());
	}

	@Test
	void actionRequestWithTimeTagEncodesAndItsResponseDecodes() {
		ActionRequestNormal normal = new ActionRequestNormal(new PIID(0, 4), new OMD("4300020100FF"), new Data(0, new Data_Null()));
		// true appends a time tag after the request.
		String hex = HEX.formatHex(new APDU(ActionRequest.getApduTag(),
				new ActionRequest(ActionRequestNormal.getChoice(), normal), true).build());
		// 时间标签：01 + 发送时标 date_time_s + 允许传输延时 TI(分, 5)
		assertEquals("0701" + "04" + "43000100" + "00" + "01", hex.substring(0, 18));
		// The send time comes from the clock, so only its year (hex 18 to 22) is checked, and the
		// month-to-second bytes up to hex 32 are skipped.
		assertEquals(String.format("%04X", Calendar.getInstance().get(Calendar.YEAR)), hex.substring(18, 22));
		// After the seven-byte date_time_s comes the TI, written as unit byte 01 and long-unsigned
		// 0005.
		assertEquals("010005", hex.substring(32));

		// DAR 0F = 15, then 00 because there is no return data, then 0000.
		APDU response = decode("8701" + "04" + "43000100" + "0F" + "00" + "0000");
		ActionResponse actionResponse = (ActionResponse) response.getComponent();
		assertEquals(1, actionResponse.getChoice());
		ActionResponseNormal result = (ActionResponseNormal) actionResponse.getComponent();
		assertEquals(15, result.getDar().getDar());
		assertTrue(result.getOmd().getClearCode().startsWith("4300"));
		assertEquals(E_DAR.getResult(15).getErrCode(), response.getMsgDataList().get(0).getStatus());
	}
}
