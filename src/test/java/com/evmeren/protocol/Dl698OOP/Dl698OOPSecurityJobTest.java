package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.Dl698OOPReadJobTest.ENERGY;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.item;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.number;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.rpc.EncryptServiceStandIn;
import com.evmeren.tmnl.pricectrl.MeterInfoBatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Through the protocol-24 plug-in and the encryption-machine stand-in: a read from a terminal with security enabled
 * (security mode, ESAM info, certificates, secured connection, SECURITY request and a ciphered answer), and the batch price download
 * to a DL/T 698.45 meter through the terminal's transparent scheme 6018 (ESAM read, connection, ciphered SET), whose results the
 * terminal reports. The terminal's and meter's ciphered answers are made with the stand-in's own calls. Needs the services.
 */
class Dl698OOPSecurityJobTest {
	static final String ESAM = "1122334455667788";
	private final EncryptServiceStandIn machine = new EncryptServiceStandIn();

	@Test
	void aSecuredTerminalIsReadInACipheredSession() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			t.securityMode = 1;
			long key = t.task(10, param(0, 0, item("0010010200FF", "")));
			// ESAM serial number, key version, session time threshold, counters
			String apdu = t.downApdu();
			assertEquals("0502" + t.piid() + "04" + "F1000200" + "F1000400" + "F1000500" + "F1000700" + "00", apdu);
			t.answer("8502" + t.piid() + "04" + "F1000200" + "01" + "0908" + ESAM + "F1000400" + "01" + "0910" + "01".repeat(16) + "F1000500" + "01"
					+ "0600000E10" + "F1000700" + "01" + "0203" + "0600000005" + "0600000000" + "0600000000" + "0000");
			apdu = t.downApdu();
			assertEquals("0501" + t.piid() + "F1000C00" + "00", apdu);
			t.answer("8501" + t.piid() + "F1000C00" + "01" + "0910" + "0C".repeat(16) + "0000");
			apdu = t.downApdu();
			assertEquals("0501" + t.piid() + "F1000A00" + "00", apdu);
			t.answer("8501" + t.piid() + "F1000A00" + "01" + "0910" + "0A".repeat(16) + "0000");
			// CONNECT with the session data of the encryption machine; the terminal answers with its random number and signature
			apdu = t.downApdu();
			assertTrue(apdu.matches("02[0-9A-F]{2}0016.*"), apdu);
			t.answer("82" + apdu.substring(2, 4) + "00".repeat(32) + "0016" + "FFFFFFFFC0000000" + "0001FFFE000000000000000000000000" + "0800" + "0800" + "01" + "1F40"
					+ "00001C20" + "00" + "01" + "10" + "AB".repeat(16) + "04" + "CDCDCDCD" + "0000");
			// the read in plain text with the host's random number, the answer ciphered with it
			String request = t.downApdu();
			String get = "0501" + request.substring(10, 12) + "00100200" + "00";
			assertEquals("1000" + octets(get) + "01" + "10", request.substring(0, request.length() - 32));
			String randHost = request.substring(request.length() - 32);
			String plain = "8501" + request.substring(10, 12) + "00100200" + "01" + ENERGY + "0000";
			Map<Integer, StringBuffer> ciphered = machine.Obj_Terminal_Formal_GetSessionData(3, ESAM, randHost, 0, plain).getOutputs();
			t.answer("9001" + octets(ciphered.get(3).toString()) + "01" + "00" + octets(ciphered.get(4).toString()));
			JSONObject resp = t.response(key, 20);
			assertEquals("OK", resp.getString("errorCode"));
			assertEquals(1.0, number(resp, "0010010200001001"));
			// a SET in the session goes in plain text with SID_MAC; the plain answer passes with the MAC of the session key, not with another
			String sessionKey = ShareGlobalObj.getInstance().getTerminalPara(FrontSite.T698_ADDR).stVariable.getOopData().getSessionKey();
			for (boolean forged : new boolean[] { false, true }) {
				key = t.task(4, param(0, 0, item("4000010200FF", ""), item("4000010201", "2024-06-01 08:00:00")));
				request = t.downApdu();
				assertTrue(request.startsWith("1000" + octets("0601" + request.substring(10, 12) + "40000200" + "1C07E80601080000" + "00")), request);
				String set = "8601" + request.substring(10, 12) + "40000200" + "00" + "0000";
				String mac = forged ? "00000000" : machine.Obj_Terminal_Formal_GetSessionData(1, ESAM, sessionKey, 0, set).getOutputs().get(4).toString();
				t.answer("9000" + octets(set) + "01" + "00" + octets(mac));
				assertEquals(forged ? ErrorCode.Authentication_Err.name() : "OK", t.response(key, 20).getString("errorCode"));
			}
		}
	}

	@Test
	void pricesAreDownloadedToA698MeterThroughTheTransparentScheme() throws Exception {
		String meter = FrontSite.T698_METER;
		try (OopTerminal t = OopTerminal.login()) {
			// 1. ESAM read: the scheme carries the meter's GET of ESAM serial number, key version, counter and meter number
			List<Map<String, Object>> meters = List.of(Map.of("meterAddr", meter, "version", 698, "cmdType", 4, "note",
					"4019010200FF:;4019010201:5000;4019010202:4000"));
			long key = t.task(8216, meters, scheme(meter));
			String apdu = t.downApdu();
			assertTrue(apdu.startsWith("0701" + t.piid() + "60187F00"), apdu);
			assertTrue(apdu.contains("0502" + "00" + "04" + "F1000200" + "F1000400" + "F1000700" + "40020200"), apdu);
			t.answer("8701" + t.piid() + "60187F00" + "00" + "00" + "0000");
			assertEquals("OK", t.response(key, 20).getString("errorCode"));
			report(t, "8502" + "00" + "04" + "F1000200" + "01" + "0908" + ESAM + "F1000400" + "01" + "0910" + "01".repeat(16) + "F1000700" + "01"
					+ "0600000005" + "40020200" + "01" + "0906" + meter + "0000");
			// 2. connection: the scheme carries the meter's CONNECT with the session data made from the reported counter
			key = t.task(8472, meters, scheme(meter));
			apdu = t.downApdu();
			assertTrue(apdu.matches(".*4305020000000000[0-9A-F]{6}02[0-9A-F]{2}" + "0016FFFFFFFFC0000000.*"), apdu);
			String connect = apdu.substring(apdu.indexOf("0016FFFFFFFFC0000000") - 2, apdu.indexOf("0016FFFFFFFFC0000000"));
			t.answer("8701" + t.piid() + "60187F00" + "00" + "00" + "0000");
			assertEquals("OK", t.response(key, 20).getString("errorCode"));
			report(t, "82" + connect + "00".repeat(32) + "0016" + "FFFFFFFFC0000000" + "0001FFFE000000000000000000000000" + "0800" + "0800" + "01" + "1F40"
					+ "00001C20" + "00" + "01" + "10" + "AB".repeat(16) + "04" + "CDCDCDCD" + "0000");
			assertEquals(ErrorCode.OK.getId(), meterResult(t, key, meter).getIntValue("errorCode"));
			// 3. prices: the scheme carries the meter's ciphered SET of 4019 in a SECURITY request; the meter answers ciphered
			key = t.task(8728, meters, scheme(meter));
			apdu = t.downApdu();
			assertTrue(apdu.matches(".*4305020000000000[0-9A-F]{6}1001.*"), apdu);
			t.answer("8701" + t.piid() + "60187F00" + "00" + "00" + "0000");
			assertEquals("OK", t.response(key, 20).getString("errorCode"));
			MeterInfoBatch batch = ShareGlobalObj.getInstance().getTerminalPara(FrontSite.T698_ADDR).getCurrentMeterDownList().get(meter);
			Map<Integer, StringBuffer> ciphered = machine.Obj_Meter_Formal_GetSessionData(3, ESAM, batch.getMeterData().getSessionKey(), 3,
					"8601" + "00" + "40190200" + "00" + "0000").getOutputs();
			report(t, "9001" + octets(ciphered.get(3).toString()) + "01" + "00" + octets(ciphered.get(4).toString()));
			assertEquals(3, batch.getStep());
			assertEquals("设置成功", meterResult(t, key, meter).getString("code"));
			// the same answer with a forged MAC is refused by the encryption machine
			report(t, "9001" + octets(ciphered.get(3).toString()) + "01" + "00" + octets("00000000"));
			assertEquals(ErrorCode.Authentication_Err.getId(), meterResult(t, key, meter).getIntValue("errorCode"));
		}
	}

	/** ACTION 6018 method 127 adding transparent scheme 1 with one message to the meter (its content made by the front) */
	private static Object scheme(String meter) {
		String[] leaves = { "1", "1", meter, "0", "0", "true", "0", "0", "0", "0", "0", "1", "", "1" };
		List<Map<String, Object>> items = new ArrayList<>(List.of(item("6018027F00FF", "")));
		for (int i = 0; i < leaves.length; i++) {
			items.add(item(String.format("6018027F%04X", i + 1), leaves[i]));
		}
		return param(0, 0, items.toArray());
	}

	/** The meter's own result, which the terminal reported, on the response topic of the task that asked for it */
	private static JSONObject meterResult(OopTerminal t, long key, String meter) {
		JSONObject item = t.response(key, 20).getJSONArray("responseItems").getJSONObject(0);
		assertEquals(meter, item.getString("value"));
		return item;
	}

	/** The terminal reports the meter's answer as a result record of the transparent scheme (601A/601B) and gets its confirmation */
	private static void report(OopTerminal t, String meterApdu) throws Exception {
		String f = OopTerminal.frame("C3", Dl698OOPProxyJobTest.METER_SA, "01", meterApdu);
		String result = "0206" + "1101" + "1C07E80601080000" + "55" + Dl698OOPReadJobTest.METER_TSA + "1101" + "1C07E80601080000" + "09" + octets(f);
		t.report("8802" + "07" + "01" + "601A0200" + "01" + "00601B0200" + "0101" + result + "00");
		assertEquals("0802" + "07" + "01" + "601A0200" + "00", t.downApdu());
	}

	/** A-XDR octet-string: length and bytes */
	static String octets(String hex) {
		int n = hex.length() / 2;
		return (n < 0x80 ? String.format("%02X", n) : String.format("81%02X", n)) + hex;
	}
}
