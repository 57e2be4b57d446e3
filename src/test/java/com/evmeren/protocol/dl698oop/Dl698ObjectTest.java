/*
 * Checks Dl698Object against DL/T 698.45 link frames laid out by hand. The test builds each
 * expected frame with its own length, HCS and FCS, then either compares the built bytes with it or
 * feeds it in to be decoded. There are four cases: a GET request, a GET response whose energy
 * values are scaled, a proxy pass-through that carries a 645 frame both ways, and a report
 * notification together with the report response that confirms it. Every frame uses the same
 * server address and client address 0x10.
 */
package com.evmeren.protocol.dl698oop;

import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyResponse;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandResponse;
import com.evmeren.protocol.dl698oop.apdu.ReportNotification;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationList;
import com.evmeren.protocol.dl698oop.apdu.ReportResponse;
import com.evmeren.protocol.dl698oop.apdu.ReportResponseList;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.TransResult;
import com.evmeren.protocol.dl698oop.result.MsgData;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 链路层帧：按 DL/T 698.45 手工排出的帧，HCS/FCS 用测试自己的逐位 CRC-16/X-25 计算
 */
class Dl698ObjectTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	// 终端地址 123456789012，主站编号 0x10
	private static final String TMNL = "123456789012";
	/**
	 * Expected AF bytes for AF(0, TMNL, 0x10): the 05 byte, then address 123456789012 with its
	 * byte order reversed (12 34 56 78 90 12 becomes 12 90 78 56 34 12), then client address 10.
	 */
	private static final String AF_HEX = "05129078563412" + "10";
	// DL/T 645 读正向有功总电能的请求帧
	private static final String FRAME_645 = "6801000000000068110433333433B316";

	/** 逐位计算的 PPP FCS-16 */
	private static int crc(byte[] b, int from, int to) {
		// Reflected CRC-16 with polynomial 0x8408, initial value 0xFFFF and a final complement;
		// the first test pins it to the check value 0x906E for "123456789".
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		// Callers write the result low byte first.
		return ~crc & 0xFFFF;
	}

	/** 68 L C AF HCS APDU FCS 16，L 与两个校验由测试计算 */
	private static byte[] frame(String c, String af, String apdu) {
		// Counts every byte between the start 68 and the end 16: two length bytes, C, AF, HCS,
		// APDU and FCS. For the GET request this is 2+1+8+2+8+2 = 23, written 17 00, as the first
		// test checks.
		int len = 2 + 1 + af.length() / 2 + 2 + apdu.length() / 2 + 2;
		byte[] head = HEX.parseHex(String.format("68%02X%02X", len & 0xFF, len >> 8) + c + af);
		// HCS covers the length, C and AF bytes and skips the leading 68 at index 0.
		int hcs = crc(head, 1, head.length);
		byte[] body = HEX.parseHex(HEX.formatHex(head) + String.format("%02X%02X", hcs & 0xFF, hcs >> 8) + apdu);
		// FCS covers everything from the length through the APDU, including the HCS appended just
		// before.
		int fcs = crc(body, 1, body.length);
		return HEX.parseHex(HEX.formatHex(body) + String.format("%02X%02X16", fcs & 0xFF, fcs >> 8));
	}

	private static ControlField downClient() {
		// A client-initiated downlink with user data; the expected frames write this control byte
		// as 43.
		return new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
	}

	@Test
	void getRequestNormalEncodesToTheHandLaidFrame() {
		// Pins crc to the standard check value before any frame relies on it.
		assertEquals(0x906E, crc("123456789".getBytes(), 0, 9));
		APDU apdu = new APDU(GetRequest.getApduTag(), new GetRequest(GetRequestNormal.getChoice(),
				new GetRequestNormal(new PIID(0, 66), new OAD("4001010200FF"))));
		byte[] built = new Dl698Object(downClient(), new AF(0, TMNL, (byte) 0x10), apdu).build();

		// Expected APDU: 0501 for the tag and choice, 02 for the PIID, OAD 40010200, and a closing
		// 00 because the APDU carries no time tag.
		byte[] expected = frame("43", AF_HEX, "0501" + "02" + "40010200" + "00");
		assertEquals("681700", HEX.formatHex(expected, 0, 3));
		assertArrayEquals(expected, built);
	}

	@Test
	void getResponseNormalFrameDecodesTheEnergyValues() {
		// 00100200 正向有功电能：总 1234.56 kWh，费率1 123.45 kWh (double-long-unsigned，换算 -2)
		byte[] up = frame("C3", AF_HEX, "8501" + "02" + "00100200" + "01" + "0102" + "060001E240" + "0600003039" + "0000");
		// The array holds two double-long-unsigned values, 0001E240 = 123456 and 00003039 = 12345,
		// which come out scaled by 10^-2 as 1234.56 and 123.45. The four FE bytes in front still
		// decode from offset 0, so the parser steps over them.
		Dl698Object obj = new Dl698Object(HEX.parseHex("FEFEFEFE" + HEX.formatHex(up)), 0);

		// The address is read back in its printed form, so the reversed byte order of the AF is
		// undone.
		assertEquals(TMNL, obj.getAf().getAddr());
		assertEquals(E_DIR.UP.getDir(), obj.getControlField().getDir());
		assertEquals(E_PRM.CLIENT.getPrm(), obj.getControlField().getPrm());
		assertEquals(0x85, obj.getApdu().getApduTag());
		MsgData md = obj.getMsgDataList().get(0);
		assertEquals(1, md.getStatus());
		// The data type is the OI 0010 of the OAD.
		assertEquals(0x0010, md.getDataType());
		assertEquals("001001020001", md.getDataItems().get(0).getCode());
		assertEquals(1234.56, md.getDataItems().get(0).getValue());
		assertEquals("001001020002", md.getDataItems().get(1).getCode());
		assertEquals(123.45, md.getDataItems().get(1).getValue());
	}

	@Test
	void proxyTransCommandCarriesThe645FrameBothWays() {
		// COMDCB(3, 2, 8, 1, 0) encodes as 03 02 08 01 00, and the two timeouts 60 and 100 encode
		// as long-unsigned 003C and 0064.
		ProxyTransCommandRequest trans = new ProxyTransCommandRequest(new PIID(0, 5), new OAD("F201010201FF"),
				new COMDCB(3, 2, 8, 1, 0), new Data_LongUnsigned(60), new Data_LongUnsigned(100), new Data_OctetString(FRAME_645));
		APDU apdu = new APDU(ProxyRequest.getApduTag(), new ProxyRequest(ProxyTransCommandRequest.getChoice(), trans));
		// The 10 is the octet-string length: FRAME_645 has 32 hex digits, so 16 bytes.
		assertEquals("0907" + "05" + "F2010201" + "0302080100" + "003C" + "0064" + "10" + FRAME_645 + "00",
				HEX.formatHex(apdu.build()));

		// 终端返回的 645 应答帧(带前导 FE)原样取出
		String reply = "FEFEFEFE" + "6801000000000068910833333433334556333816";
		// Result choice 01, then length 18 hex = 24, which is four FE bytes plus the 20-byte 645
		// reply.
		byte[] up = frame("C3", AF_HEX, "8907" + "05" + "F2010201" + "01" + "18" + reply + "0000");
		APDU upApdu = new Dl698Object(up, 0).getApdu();
		TransResult result = ((ProxyTransCommandResponse) ((ProxyResponse) upApdu.getComponent()).getComponent()).getTransReslut();
		assertEquals(1, result.getChoice());
		assertEquals(24, result.getReturnReport().getSize().getSize());
		// The returned report keeps its FE prefix and comes back as the same hex text.
		assertEquals(reply, result.getReturnReport().getValue());
	}

	@Test
	void reportNotificationDecodesAndItsResponseEncodes() {
		// 终端主动上报 20000200 三相电压 220.1/220.2/220.3 V (long-unsigned，换算 -1)
		byte[] up = frame("83", AF_HEX, "8801" + "07" + "01" + "20000200" + "01" + "0103" + "120899" + "12089A" + "12089B" + "0000");
		// The frame holds 8801 (report notification list), PIID-ACD 07 and one record for
		// 20000200, an array of three long-unsigned values 0899, 089A and 089B. These are 2201,
		// 2202 and 2203, scaled by 10^-1. Control byte 83 has PRM clear, so it is read as a server
		// frame.
		Dl698Object obj = new Dl698Object(up, 0);
		assertEquals(E_PRM.SERVER.getPrm(), obj.getControlField().getPrm());
		ReportNotification rn = (ReportNotification) obj.getApdu().getComponent();
		assertEquals(1, rn.getChoice());
		List<MsgData> msgs = obj.getMsgDataList();
		assertEquals(3, msgs.get(0).getDataItems().size());
		assertEquals("200001020003", msgs.get(0).getDataItems().get(2).getCode());
		assertEquals(220.3, msgs.get(0).getDataItems().get(2).getValue());

		ReportNotificationList list = (ReportNotificationList) rn.getComponent();
		// The response reuses the notification's priority, sequence and OAD list, so the
		// confirmation echoes 07 and 20000200.
		ReportResponse response = new ReportResponse(ReportResponseList.getChoice(), new ReportResponseList(
				new PIID(list.getPiidAcd().getPri(), list.getPiidAcd().getSeq()), list.getOadList()));
		ControlField c = new ControlField(E_DIR.DOWN.getDir(), E_PRM.SERVER.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		byte[] confirm = new Dl698Object(c, new AF(0, TMNL, (byte) 0x10), new APDU(ReportResponse.getApduTag(), response)).build();
		// Expected confirmation: control 03 (down, server), 0801 for report response list, the
		// same PIID and OAD, and a trailing 00 because there is no time tag.
		assertArrayEquals(frame("03", AF_HEX, "0801" + "07" + "01" + "20000200" + "00"), confirm);
	}
}
