package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.Dl698OOPReadJobTest.ENERGY;
import static com.evmeren.protocol.Dl698OOP.Dl698OOPReadJobTest.METER_TSA;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.dbData;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.item;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.number;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.rpc.EncryptServiceStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Through the protocol-24 plug-in: PROXY get and action lists (0x1001, 0x1005) and ProxyTransCommand (0x1007) to the meter behind the
 * terminal, carrying a DL/T 645 frame or, for a DL/T 698.45 meter, the meter's secured session (ESAM info, connect, secured request).
 * The meter's frames are laid out by hand. Needs the services.
 */
class Dl698OOPProxyJobTest {
	/** transparent forwarding through RS-485 port 1 at 2400 bps, 30 s answer and 10 ms byte time-outs */
	static final Object PORT = param(1, 0, item("241001001", "F2010201"), item("241001002", "3"), item("241001003", "30"), item("241001004", "10"));
	/**
	 * Same values as PORT in bytes: the OAD, a COMDCB whose first byte 03 is the item value 3, the
	 * answer time-out 0x001E = 30 and the byte time-out 0x000A = 10.
	 */
	static final String PORT_HEX = "F2010201" + "0302080100" + "001E" + "000A";
	/** address field of the meter 000000000002 */
	static final String METER_SA = "05020000000000";

	@Test
	void meterIsReadAndOperatedThroughProxyLists() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(0x1001, List.of(meter(698, 0, "0010010200FF;2000010200FF")), param(1, 0, item("0010010200FF", "")));
			String apdu = t.downApdu();
			// Both the overall and the per-meter time-out are 0x3C = 60. Each code of the note
			// becomes one OAD, so 0010010200FF gives 00100200.
			assertEquals("0901" + t.piid() + "003C" + "01" + METER_TSA + "003C" + "02" + "00100200" + "20000200" + "00", apdu);
			t.answer("8901" + t.piid() + "01" + METER_TSA + "02" + "00100200" + "01" + ENERGY + "20000200" + "01" + "0103" + "120898" + "120899" + "12089A"
					+ "0000");
			JSONObject db = dbData(t.response(key, 20), "2000010200200001");
			assertEquals(1, db.getIntValue("pn"));
			// The long-unsigned 0x0898 = 2200 is read as 220.0.
			assertEquals(220.0, number(db, "2000010200200001"));

			// 4300 method 1 设备复位 with integer 0
			key = t.task(0x1005, List.of(meter(698, 0, "4300020100FF;4300020100FF:0")), param(1, 0, item("4300020100FF", "")));
			apdu = t.downApdu();
			// The value after the colon goes out as integer 0 (0F00). The last 00 is the absent
			// time tag.
			assertEquals("0905" + t.piid() + "003C" + "01" + METER_TSA + "003C" + "01" + "43000100" + "0F00" + "00", apdu);
			t.answer("8905" + t.piid() + "01" + METER_TSA + "01" + "43000100" + "00" + "00" + "0000");
			assertEquals("OK", t.response(key, 20).getString("errorCode"));
		}
	}

	@Test
	void a645MeterIsReadWithAForwardedFrame() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			// 645-2007 read of 正向有功总电能 (DI 00010000, given as sent: DI0 first)
			long key = t.task(0x1007, List.of(meter(64507, 0x0C, "00000100")), PORT);
			String apdu = t.downApdu();
			assertTrue(apdu.startsWith("0907" + t.piid() + PORT_HEX), apdu);
			// Each data byte goes out plus 33H, DI0 first, so 00 01 00 00 gives 33 33 34 33.
			assertTrue(apdu.contains("6802000000000068110433333433"), apdu);
			// the meter answers 1234.56 kWh
			t.answer(forwarded(t, cs645("6802000000000068910833333433" + "89674533")));
			assertEquals("OK", t.response(key, 20).getString("errorCode"));

			// broadcast time sync (08H to 999999999999) with no note: "校时成功" as the frame goes out
			key = t.task(0x1007, List.of(Map.of("meterAddr", FrontSite.T698_METER, "meterID", 240001, "version", 64507, "cmdType", 5)), PORT);
			apdu = t.downApdu();
			assertTrue(apdu.contains("68999999999999680806"), apdu);
			// A broadcast gets no answer, so the Response is read without sending one.
			assertEquals("校时成功", t.response(key, 20).getString("note"));
		}
	}

	@Test
	void a645MeterIsTrippedAfterIdentityAuthentication() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			// note 04: 跳闸; first the identity authentication (03H, 070000FF) with the encryption stand-in
			long key = t.task(0x1007, List.of(meter(64507, 0, "04")), PORT);
			String apdu = t.downApdu();
			// 070000FF plus 33H per byte, sent backwards, is 3233333A.
			assertTrue(apdu.contains("68020000000000680320" + "3233333A"), apdu);
			// answer 83H: 070000FF, random number 2 (11223344), ESAM serial number (0102030405060708)
			t.answer(forwarded(t, cs645("68020000000000688310" + "3233333A" + "44556677" + "3435363738393A3B")));
			// remote control (1CH): level 98, operator code, the control cipher of the encryption stand-in
			apdu = t.downApdu();
			assertTrue(apdu.contains("68020000000000681C1C" + "CB333333" + "456789AB"), apdu);
			// 9C is 1C with the answer bit set, and the length 00 means no data.
			t.answer(forwarded(t, cs645("68020000000000689C00")));
			assertEquals("OK", t.response(key, 20).getString("errorCode"));
		}
	}

	@Test
	void a698MeterIsReadInASecuredSession() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(0x1007, List.of(meter(698, 0x0A, "0010010200FF")), PORT);
			// 1. the meter's ESAM serial number, key version and counter
			String inner = innerApdu(t.downApdu(), t);
			// Inside the meter frame the PIID is 00, not the terminal's.
			assertEquals("0502" + "00" + "03" + "F1000200" + "F1000400" + "F1000700" + "00", inner);
			t.answer(proxied(t, "8502" + "00" + "03" + "F1000200" + "01" + "09081122334455667788" + "F1000400" + "01" + "0910" + "01".repeat(16)
					+ "F1000700" + "01" + "0600000005" + "0000"));
			// 2. application connection with the session data of the encryption machine
			inner = innerApdu(t.downApdu(), t);
			assertTrue(inner.startsWith("02"), inner);
			t.answer(proxied(t, "82" + "00" + "00".repeat(32) + "0016" + "FFFFFFFFC0000000" + "0001FFFE000000000000000000000000" + "0800" + "0800" + "01"
					+ "1F40" + "00001C20" + "00" + "01" + "10" + "AB".repeat(16) + "04" + "CDCDCDCD" + "0000"));
			// 3. the read in plain text with SID_MAC, the answer in plain text with MAC
			inner = innerApdu(t.downApdu(), t);
			assertTrue(inner.startsWith("1000"), inner);
			String plain = "8501" + "00" + "00100200" + "01" + ENERGY + "0000";
			// Read only after step 2, since the connect answer is what gives the front the session
			// key that the MAC must match.
			String sessionKey = ShareGlobalObj.getInstance().getTerminalPara(FrontSite.T698_ADDR).getSmOOPData().getSessionKey();
			String mac = new EncryptServiceStandIn().Obj_Meter_Formal_GetSessionData(1, "1122334455667788", sessionKey, 0, plain).getOutputs().get(4).toString();
			// plain is 37 bytes (0x25), under 0x80, so a single length byte is enough.
			t.answer(proxied(t, "9000" + String.format("%02X", plain.length() / 2) + plain + "01" + "00" + "04" + mac));
			JSONObject db = dbData(t.response(key, 20), "0010010200001001");
			assertEquals(1, db.getIntValue("pn"));
			assertEquals(1.0, number(db, "0010010200001001"));
		}
	}

	private static Map<String, Object> meter(int version, int cmdType, String note) {
		return Map.of("meterAddr", FrontSite.T698_METER, "meterID", 240001, "version", version, "cmdType", cmdType, "note", note);
	}

	/** The APDU of the meter frame inside a ProxyTransCommandRequest (after port, COMDCB, two time-outs and the octet-string length) */
	private static String innerApdu(String apdu, OopTerminal t) {
		// Skips 0907 and the PIID (6 hex digits), then the port part.
		int p = 6 + PORT_HEX.length();
		int n = Integer.parseInt(apdu.substring(p, p + 2), 16);
		// A length byte above 0x80 gives the count of length bytes that follow. The last 00 is the
		// time tag.
		String frame = apdu.substring(p + 2 + (n > 0x80 ? (n - 0x80) * 2 : 0), apdu.length() - 2);
		// Drops 14 header bytes (68, L, C, 7-byte AF, CA, HCS) and 3 trailer bytes (FCS, 16).
		return frame.substring(28, frame.length() - 6);
	}

	/** ProxyTransCommandResponse carrying the meter's frame */
	private static String forwarded(OopTerminal t, String frame) {
		// The length is one byte, so frames passed here must stay below 0x80 bytes. The last 0000
		// are the follow-up report and the time tag.
		return "8907" + t.piid() + "F2010201" + "01" + String.format("%02X", frame.length() / 2) + frame + "0000";
	}

	/** ProxyTransCommandResponse carrying the meter's frame with the given APDU */
	private static String proxied(OopTerminal t, String meterApdu) {
		return forwarded(t, OopTerminal.frame("C3", METER_SA, "01", meterApdu));
	}

	private static String cs645(String f) {
		int sum = 0;
		for (int i = 0; i < f.length(); i += 2) {
			sum += Integer.parseInt(f.substring(i, i + 2), 16);
		}
		// DL/T 645 checksum: the byte sum mod 256, then the end mark 16.
		return f + String.format("%02X", sum & 0xFF) + "16";
	}
}
