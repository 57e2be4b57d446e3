package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.HEX;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.codes;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.f645;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolType;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the started front: file transfer with AFN 0F, forwarding to the meter behind the terminal with AFN 10 F1 (DL/T 645
 * reads, remote control and settings after identity authentication with the encryption stand-in, CJ/T 188 valve control), and an IoT-meter
 * operation on the NP terminal.
 */
class GdwForwardJobsTest {
	private static final String METER = GdwSite.METER;
	/** 身份认证应答 (83H): 070000FF, 随机数2, ESAM序列号 */
	private static final String IDENTITY_ANSWER = f645(METER, 0x83, "FF000007" + "11223344" + "0102030405060708");
	private static GdwTerminal t;

	@BeforeAll
	static void site() throws Exception {
		GdwSite.start();
		t = GdwTerminal.login();
	}

	/** AFN 10 F1 answer: p0 F1, port 2, length, the meter's frame */
	private static String forwarded(String frame) {
		return "00000100" + "02" + String.format("%02X00", frame.length() / 2) + frame;
	}

	/** The meter frame inside the last AFN 10 F1 downlink (p0 F1, port, control, timeouts, length, frame) */
	private static String meterFrame(GdwTerminal t) {
		String u = t.lastUnits();
		int len = Integer.parseInt(u.substring(18, 20) + u.substring(16, 18), 16);
		return u.substring(20, 20 + len * 2);
	}

	private static Map<String, Object> meter(int cmdType, String note) {
		return Map.of("meterAddr", METER, "meterID", 60001, "cmdType", cmdType, "note", note, "version", 13);
	}

	@Test
	void fileIsTransferredSectionBySection() throws Exception {
		Map<String, Object> file = Map.of("fileIdentiy", 1, "fileProperty", 0, "fileOrder", 0, "sendType", false, "sections",
				List.of(Map.of("offset", 0, "len", 4, "bytes", Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 })),
						Map.of("offset", 4, "len", 2, "bytes", Base64.getEncoder().encodeToString(new byte[] { 5, 6 }))));
		long key = t.task(15, file);
		assertTrue(t.downPastAuth().startsWith("0F"));
		// F1: 文件标识 1, 非末段, 指令 0, 属性 0, 段偏移 0, 段长 4, 内容
		assertTrue(t.lastUnits().startsWith("00000100" + "01" + "00" + "00" + "0000" + "00000000" + "0400" + "01020304"), t.lastUnits());
		t.answer("0F", "00000100" + "00000000");
		assertTrue(t.response(key, 10).getBooleanValue("continue"));
		t.down();
		assertTrue(t.lastUnits().startsWith("00000100" + "01" + "01" + "00" + "0000" + "04000000" + "0200" + "0506"), t.lastUnits());
		t.answer("0F", "00000100" + "01000000");
		JSONObject r = t.response(key, 10);
		assertFalse(r.getBooleanValue("continue"));
		assertEquals("1", r.getJSONArray("responseItems").getJSONObject(0).getString("value"));
	}

	@Test
	void meterIsReadThroughTheTerminal() throws Exception {
		long key = t.task(16, List.of(meter(0x0C, "00000100")), param(0, 1));
		assertTrue(t.downPastAuth().startsWith("10"));
		// 645-2007 读数据 (11H), 数据标识 00010000
		assertEquals(f645(METER, 0x11, "00000100"), meterFrame(t));
		t.answer("10", forwarded(f645(METER, 0x91, "00000100" + "56341200")));
		JSONObject r = t.response(key, 10);
		assertEquals("OK", r.getString("errorCode"));
		assertEquals(1234.56, ((Number) codes(r.getJSONArray("dbDatas").getJSONObject(0)).get("00000100001")).doubleValue());
		// 带符号BCD:瞬时总有功功率 -25.0000 kW,最高字节 A5 (符号位与十位数 2)
		key = t.task(16, List.of(meter(0x0C, "00000302")), param(0, 1));
		t.downPastAuth();
		t.answer("10", forwarded(f645(METER, 0x91, "00000302" + "0000A5")));
		r = t.response(key, 10);
		assertEquals("OK", r.getString("errorCode"));
		assertEquals(-25.0, ((Number) codes(r.getJSONArray("dbDatas").getJSONObject(0)).get("00000302001")).doubleValue());
	}

	@Test
	void meterIsSwitchedOffAfterIdentityAuthentication() throws Exception {
		long key = t.task(16, List.of(meter(0, "01")), param(0, 1));
		t.downPastAuth();
		// 身份认证 (03H, 070000FF): 操作者代码, 密文1, 随机数1, 分散因子 (表地址)
		String identity = meterFrame(t);
		assertTrue(identity.startsWith("68010000000000680320" + "3233333A"), identity);
		t.answer("10", forwarded(IDENTITY_ANSWER));
		t.down();
		// 远程控制 (1CH): 98 级密码, 操作者代码, 加密机所出的控制密文
		String trip = meterFrame(t);
		assertTrue(trip.startsWith("6801000000000068" + "1C"), trip);
		t.answer("10", forwarded(f645(METER, 0x9C, "")));
		assertEquals("OK", t.response(key, 10).getString("errorCode"));
		// 合闸 (02): 控制密文随控制明文而变, 与跳闸的 1C 帧不同
		key = t.task(16, List.of(meter(0, "02")), param(0, 1));
		t.downPastAuth();
		t.answer("10", forwarded(IDENTITY_ANSWER));
		t.down();
		assertNotEquals(trip, meterFrame(t));
		t.answer("10", forwarded(f645(METER, 0x9C, "")));
		assertEquals("OK", t.response(key, 10).getString("errorCode"));
	}

	@Test
	void meterDateIsSetAfterIdentityAuthentication() throws Exception {
		long key = t.task(16, List.of(meter(4, "01010004")), param(0, 1));
		t.downPastAuth();
		t.answer("10", forwarded(IDENTITY_ANSWER));
		t.down();
		// 写数据 (14H), 数据标识 04000101, 98 级密码
		assertTrue(meterFrame(t).startsWith("6801000000000068" + "14"), meterFrame(t));
		assertEquals("34343337" + "CB", meterFrame(t).substring(20, 30));
		t.answer("10", forwarded(f645(METER, 0x94, "")));
		assertEquals("OK", t.response(key, 10).getString("errorCode"));
	}

	@Test
	void waterMeterValveIsOpened() throws Exception {
		// CJ/T 188 阀控只在 SYS_PROVINCE 2/7 的现场解析
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		String province = share.getSysProvince();
		share.setSysProvince("2");
		try {
			// the valve answers 5555 (opened), then FFFF (failed: the NakAnswer Response, not "188应答无法识别")
			for (String state : new String[] { "5555", "FFFF" }) {
				long key = t.task(16, List.of(Map.of("meterAddr", "00000000000003", "meterID", 60003, "cmdType", 188, "note", "4;17A0;85", "version", 16)), param(0, 1));
				t.downPastAuth();
				// 68 T=10 A0~A6 C=04 L=03 DI=A017 55(开阀) CS 16
				assertEquals("68100300000000000004" + "03" + "17A0" + "55" + "8E16", meterFrame(t));
				String answer = "68100300000000000084" + "05" + "A017" + "01" + state;
				int cs = 0;
				for (byte b : HEX.parseHex(answer)) {
					cs += b & 0xFF;
				}
				t.answer("10", forwarded(answer + String.format("%02X16", cs & 0xFF)));
				JSONObject r = t.response(key, 10);
				assertEquals(state.equals("5555") ? "OK" : "NakAnswer", r.getString("errorCode"));
				assertEquals("4;17A0;85", r.getJSONArray("responseItems").getJSONObject(0).getString("code"));
			}
			// SYS_PROVINCE 7: 状态字节 bit3 为执行失败 (08), 该项为否认
			share.setSysProvince("7");
			long key = t.task(16, List.of(Map.of("meterAddr", "00000000000003", "meterID", 60003, "cmdType", 188, "note", "4;17A0;85", "version", 16)), param(0, 1));
			t.downPastAuth();
			String answer = "68100300000000000084" + "05" + "A017" + "01" + "0800";
			int cs = 0;
			for (byte b : HEX.parseHex(answer)) {
				cs += b & 0xFF;
			}
			t.answer("10", forwarded(answer + String.format("%02X16", cs & 0xFF)));
			assertEquals(ErrorCode.NakAnswer.getId(), t.response(key, 10).getJSONArray("responseItems").getJSONObject(0).getIntValue("errorCode"));
		} finally {
			share.setSysProvince(province);
		}
	}

	@Test
	void iotMeterAccountIsOpenedOnTheNpTerminal() throws Exception {
		GdwTerminal np = GdwTerminal.login(GdwSite.TNP_ASSET, GdwSite.TNP_ADDR, ProtocolType.Dl376_1);
		// 远程开户: note 070101FF;购电金额:购电次数:MAC1:户号:MAC2 (户号经加密机一类参数更新)
		long key = np.task(16, List.of(Map.of("meterAddr", METER, "meterID", 200001, "cmdType", 3, "note", "FF010107;0:0:0:112233445566:0", "version", 13, "bakString", "000000")),
				param(0, 1));
		np.downPastAuth();
		// 身份认证 (03H, 070000FF) 经透传: 操作者代码, 加密机替身所出的密文与随机数1, 分散因子 0000000000000001
		String identity = meterFrame(np);
		assertTrue(identity.startsWith("68010000000000680320" + "3233333A" + "AB896745"), identity);
		assertTrue(identity.endsWith("3433333333333333" + identity.substring(identity.length() - 4)), identity);
		np.answer("10", forwarded(IDENTITY_ANSWER));
		np.downPastAuth();
		// 开户 (03H, 070101FF): 操作者代码, 购电金额 0, 购电次数 0, MAC1 0, 户号密文, MAC2
		String open = meterFrame(np);
		assertTrue(open.startsWith("6801000000000068" + "03"), open);
		assertEquals("3234343A" + "AB896745" + "33333333".repeat(3), open.substring(20, 60));
		np.answer("10", forwarded(f645(METER, 0x83, "FF010107")));
		assertEquals("OK", np.response(key, 10).getString("errorCode"));
		// CT变比变更 06030004;<值>: 身份认证后经一类参数更新写入电表 (14H, 数据标识 04000306, 99 级密码, 操作者代码, 值 000100, MAC)
		key = np.task(16, List.of(Map.of("meterAddr", METER, "meterID", 200001, "cmdType", 4, "note", "06030004;100", "version", 13, "bakString", "000000")),
				param(0, 1));
		np.downPastAuth();
		assertTrue(meterFrame(np).startsWith("68010000000000680320"), meterFrame(np));
		np.answer("10", forwarded(IDENTITY_ANSWER));
		np.downPastAuth();
		String write = meterFrame(np);
		assertTrue(write.startsWith("6801000000000068" + "14" + "13" + "39363337" + "CC333333" + "AB896745" + "333433"), write);
		np.answer("10", forwarded(f645(METER, 0x94, "")));
		assertEquals("OK", np.response(key, 10).getString("errorCode"));
	}
}
