package com.evmeren.tmnl.ratioctrl;

import static com.evmeren.TerminalFrames.HEX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.rpc.SMServiceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * On the fee-control front (type 8) in child processes: work orders of I_MET_CTRL_STATUS (and with sign.used those of
 * R_WS_RCA_CTRLINFO / R_WS_RCA_FK_CTRLINFO) are carried out on DL/T 645 meters behind a protocol-6 terminal (AFN 10 F1 forwarding) and
 * protocol-24 terminals (698.45 proxy, 4103, and the terminal's own control), high-voltage orders by the terminal's own control on protocol 24
 * and protocol 6 (AFN 0C F5, AFN 05); the terminals' and meters' answers are laid out here.
 */
class RatioCtrlTest {
	/** protocol-6 terminals (330100981 / 330100983 in the database, 330103D5 / 330103D7 in the program) and protocol-24 terminals */
	private static final String T6 = "1000000000981", T6_ADDR = "330103D5", T24 = "1000000000982", T24_ADDR = "000000000982",
			T6S = "1000000000983", T6S_ADDR = "330103D7", T24H = "1000000000984", T24H_ADDR = "000000000984";
	/** meters: two behind the 376.1 terminal (one never answers), one behind the 698.45 terminal; signed orders: MAC right and wrong */
	private static final long M6 = 98101, SILENT = 98102, M24 = 98201, SIGNED = 98301, FORGED = 98302;

	@AfterAll
	static void cleanUp() {
		// Only the signed-order terminals are cleaned here; the other two tests clean T6 and T24
		// themselves before and after.
		clean(ShareGlobalObj.jdbcTemplate, T6S, T24H);
	}

	@Test
	void tripAndCloseOrdersReachTheirResultAndAnOrderOfASilentMeterIsResentAndFails() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		// Clears rows a previously failed run may have left, so the order counts start from zero.
		clean(db, T6, T24);
		FrontSite.terminal(T6, "330100981", "6");
		FrontSite.terminal(T24, T24_ADDR, "24");
		meter(db, M6, T6);
		meter(db, SILENT, T6);
		meter(db, M24, T24);
		order(db, "RC1", M6, 0);
		order(db, "RC2", M24, 0);
		order(db, "RC3", SILENT, 0);
		List<String> requests = new ArrayList<>();
		Process front = FrontSite.startOther(8, "sm.QueryTaskDelayMS=2000", "testSYS=true");
		try {
			boolean closing = false;
			long end = System.currentTimeMillis() + 150_000;
			// Ends only once the close order exists and RC2, RC3 and RC4 are done, or after 150 s.
			while (System.currentTimeMillis() < end && !(closing && done(db, "RC2", "RC3", "RC4"))) {
				// RC4 closes the same meter as RC1, so it is inserted only once RC1 is done; this
				// keeps the two orders from interleaving, and the 98101 assertion depends on that
				// order.
				if (!closing && done(db, "RC1")) {
					order(db, "RC4", M6, 1);
					closing = true;
				}
				answer(TerminalFrames.next(2, d -> d.getTmnlAddr().equals(T6_ADDR) || d.getTmnlAddr().equals(T24_ADDR)), requests);
			}
		} finally {
			// The child front is stopped and awaited even on failure, so it cannot keep taking
			// orders in later tests.
			front.destroy();
			front.waitFor();
		}
		// identity authentication (03) then the control (1C) for each order; the silent meter's order is sent three times
		assertEquals(List.of("98101:03", "98101:1C", "98101:03", "98101:1C"), requests.stream().filter(r -> r.startsWith("98101")).toList());
		assertEquals(List.of("98201:03", "98201:1C"), requests.stream().filter(r -> r.startsWith("98201")).toList());
		// The silent meter never answers the authentication, so its control (1C) is never sent;
		// three sends match SEND_CNT 3.
		assertEquals(List.of("98102:03", "98102:03", "98102:03"), requests.stream().filter(r -> r.startsWith("98102")).toList());
		for (String appNo : new String[] { "RC1", "RC2", "RC4" }) {
			Map<String, Object> r = db.queryForMap("SELECT STATUS_CODE, FINAL_RESULT, SEND_CNT FROM I_MET_CTRL_STATUS WHERE APP_NO = ?", appNo);
			assertEquals("14", r.get("STATUS_CODE"), appNo);
			assertEquals(1, ((Number) r.get("FINAL_RESULT")).intValue(), appNo);
			assertEquals(1, ((Number) r.get("SEND_CNT")).intValue(), appNo);
		}
		Map<String, Object> silent = db.queryForMap("SELECT STATUS_CODE, FINAL_RESULT, SEND_CNT, FAILURE_CODE FROM I_MET_CTRL_STATUS WHERE APP_NO = 'RC3'");
		assertEquals("16", silent.get("STATUS_CODE"));
		assertEquals(0, ((Number) silent.get("FINAL_RESULT")).intValue());
		assertEquals(3, ((Number) silent.get("SEND_CNT")).intValue());
		assertEquals(Status.s51.getDesc(), silent.get("FAILURE_CODE"));
		clean(db, T6, T24);
	}

	@Test
	void ofTwoFeeControlFrontsOnlyTheActiveOneCarriesOutTheOrders() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db, T6, T24);
		FrontSite.terminal(T6, "330100981", "6");
		meter(db, M6, T6);
		List<String> requests = new ArrayList<>();
		List<Integer> stations = new ArrayList<>();
		// the first front alone takes the orders; the second (a later host, so a higher masterNo) takes over once ZooKeeper has shown it to both
		Process standby = FrontSite.startOther(8, "sm.QueryTaskDelayMS=2000", "testSYS=true");
		Process active = null;
		try {
			// Waits until the first front has run its task update, so it is the established one
			// before the second starts.
			assertTrue(FrontSite.await(90, () -> FrontSite.log(standby).contains("接口任务更新花费")));
			// Only log text written after the second front starts is searched for the standby
			// message.
			int seen = FrontSite.log(standby).length();
			active = FrontSite.startOther(8, "sm.QueryTaskDelayMS=2000", "testSYS=true");
			// An effectively final copy of active, for use in the lambda.
			Process second = active;
			assertTrue(FrontSite.await(90, () -> FrontSite.log(standby).substring(seen).contains("本机作为费控备用前置机")
					&& FrontSite.log(second).contains("接口任务更新花费")));
			// Log offset taken before the order is inserted; after it, the standby must not log an
			// execution.
			int from = FrontSite.log(standby).length();
			order(db, "RC5", M6, 0);
			long end = System.currentTimeMillis() + 60_000;
			while (System.currentTimeMillis() < end && !done(db, "RC5")) {
				ProtocolModel d = FrontSite.gateway().nextDownlink(2000);
				if (d != null && d.getTmnlAddr().equals(T6_ADDR)) {
					stations.add(d.getStationAddr());
					answer(d.getMessages(), requests);
				}
			}
			assertTrue(done(db, "RC5"));
			assertEquals(List.of("98101:03", "98101:1C"), requests);
			// Every downlink must carry the active front's masterNo as its station address.
			assertEquals(Set.of(masterNo(active)), Set.copyOf(stations));
			assertTrue(!FrontSite.log(standby).substring(from).contains("执行任务花费"));
		} finally {
			standby.destroy();
			standby.waitFor();
			if (active != null) {
				active.destroy();
				active.waitFor();
			}
		}
		clean(db, T6, T24);
	}

	/** The masterNo of a child front: the last byte of its address, from its log */
	private static int masterNo(Process front) throws Exception {
		String log = FrontSite.log(front);
		int i = log.indexOf("本台前置机IP:[") + "本台前置机IP:[".length();
		String ip = log.substring(i, log.indexOf(']', i));
		return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
	}

	@Test
	void signedOrderWithItsMacIsCarriedOutAndStatusCheckedAndOneWithAWrongMacIsRefused() throws Exception {
		JdbcTemplate db = signedSite();
		Process front = FrontSite.startOther(8, "sign.used=true", "sm.callDelay=1", "testSYS=true");
		SMServiceStandIn sm = (SMServiceStandIn) ShareGlobalObj.context.getBean("smService");
		db.update("INSERT INTO R_WS_RCA_CTRLINFO_SIGN (CR_BATCH_NO, SEA_USER_CERT, SIGN, READ_FLAG, APP_SIGN_RESULT, PLAN_EXEC_DATE, CONFIRM_DATE)"
				+ " VALUES ('RCB1', 'CERT', 'U2', '0', '1', SYSDATE, SYSDATE)");
		for (long meter : new long[] { SIGNED, FORGED }) {
			// The MAC covers CR_ID, CP_NO, ORG_NO, CONS_NO and METER_ID as inserted below (for
			// example "98301|CP98301|33101|C98301|98301"); FORGED gets "00000000", so its check
			// fails.
			String mac = meter == SIGNED ? sm.mac1(meter + "|CP" + meter + "|33101|C" + meter + "|" + meter) : "00000000";
			db.update("INSERT INTO R_WS_RCA_CTRLINFO (CR_BATCH_NO, CR_ID, CP_NO, ORG_NO, CONS_NO, TYPE_CODE, SET_TIME, METER_ID, MAC, EXEC_NUM, CALL_STATUS,"
					+ " STATUS_CODE, APP_STATUS) VALUES ('RCB1', ?, ?, '33101', ?, '03', SYSDATE, ?, ?, 0, 0, '17', '0')", meter, "CP" + meter, "C" + meter, meter, mac);
		}
		List<String> requests = new ArrayList<>();
		try {
			long end = System.currentTimeMillis() + 120_000;
			// Runs until both orders have APP_STATUS '1' (carried out or refused), or for 120 s.
			while (System.currentTimeMillis() < end && db.queryForObject("SELECT COUNT(*) FROM R_WS_RCA_CTRLINFO WHERE CR_BATCH_NO = 'RCB1' AND APP_STATUS = '1'",
					Integer.class) < 2) {
				answer(TerminalFrames.next(2, d -> d.getTmnlAddr().equals(T6S_ADDR)), requests);
			}
		} finally {
			front.destroy();
			front.waitFor();
		}
		// identity authentication, control, then the relay status read (status word 3)
		assertEquals(List.of("98301:03", "98301:1C", "98301:11"), requests);
		Map<String, Object> done = db.queryForMap("SELECT RLT_FLAG, STATUS_CODE, FAIL_MEMO, CALL_STATUS FROM R_WS_RCA_CTRLINFO WHERE CR_ID = ?", SIGNED);
		assertEquals("1", done.get("RLT_FLAG"));
		assertEquals("14", done.get("STATUS_CODE"));
		assertEquals("费控指令下发成功,继电器状态相符", done.get("FAIL_MEMO"));
		Map<String, Object> refused = db.queryForMap("SELECT RLT_FLAG, FAIL_TYPE, FAIL_MEMO FROM R_WS_RCA_CTRLINFO WHERE CR_ID = ?", FORGED);
		assertEquals("0", refused.get("RLT_FLAG"));
		assertEquals("03", refused.get("FAIL_TYPE"));
		assertEquals("MAC验证未通过", refused.get("FAIL_MEMO"));
	}

	@Test
	void highVoltageTripIsCarriedOutThroughTheTerminalsControl() throws Exception {
		JdbcTemplate db = signedSite();
		Process front = FrontSite.startOther(8, "sign.used=true", "testSYS=true");
		SMServiceStandIn sm = (SMServiceStandIn) ShareGlobalObj.context.getBean("smService");
		db.update("INSERT INTO R_WS_RCA_FK_CTRLINFO_SIGN (CR_BATCH_NO, READ_FLAG, APP_SIGN_RESULT, PLAN_EXEC_DATE) VALUES ('RCH1', '0', '1', SYSDATE)");
		// one order for the 698.45 terminal, one for the 376.1 terminal
		for (Object[] o : new Object[][] { { 98401, T24H }, { 98402, T6S } }) {
			db.update("INSERT INTO R_WS_RCA_FK_CTRLINFO (CR_BATCH_NO, CR_ID, CP_NO, ORG_NO, CONS_NO, TYPE_CODE, TERMINAL_ID, SWITCH_NO, MAC, EXEC_NUM,"
					+ " STATUS_CODE, APP_STATUS, PLAN_EXEC_DATE, SG_TIME) VALUES ('RCH1', ?, ?, '33101', ?, '03', ?, '1', ?, 0, '17', '0',"
					+ " SYSDATE, SYSDATE)", o[0], "CP" + o[0], "C" + o[0], o[1], sm.mac1(o[0] + "|CP" + o[0] + "|33101|C" + o[0] + "|" + o[1]));
		}
		List<String> apdus = new ArrayList<>();
		List<String> gdw = new ArrayList<>();
		try {
			long end = System.currentTimeMillis() + 120_000;
			while (System.currentTimeMillis() < end && db.queryForObject("SELECT COUNT(*) FROM R_WS_RCA_FK_CTRLINFO WHERE CR_BATCH_NO = 'RCH1' AND APP_STATUS = '1'",
					Integer.class) < 2) {
				byte[] down = TerminalFrames.next(2, d -> d.getTmnlAddr().equals(T24H_ADDR) || d.getTmnlAddr().equals(T6S_ADDR));
				if (down == null) {
					continue;
				}
				// Bytes 0 and 5 both being 0x68 mark a 376.1 frame; anything else is treated as
				// 698.45.
				if (down[0] == 0x68 && down[5] == 0x68) {
					// 376.1: AFN, DA and DT; AFN 0A F5 no message authentication, AFN 0C F5 not held (D0 0) with total group 1, AFN 05 confirmed
					gdw.add(HEX.formatHex(down, 12, 13) + HEX.formatHex(down, 14, 18));
					String afn = HEX.formatHex(down, 12, 13);
					FrontSite.gateway().answer(TerminalFrames.gdw(addr376(down), down, afn.equals("05") ? "00" : afn, afn.equals("05") ? "00000100"
							: afn.equals("0C") ? "00001000" + "00" + "01" + "01" + "FF" + "00000000" : "00001000" + "000000"));
					continue;
				}
				String apdu = TerminalFrames.apdu(down);
				apdus.add(apdu);
				if (apdu.startsWith("0501")) {
					// Get of the security mode (F1010200) or the hold-power state (80010200): enum 0, not used / not held
					FrontSite.gateway().answer(TerminalFrames.oop(T24H_ADDR, "8501" + apdu.substring(4, 14) + "01" + "1600" + "0000"));
				} else if (apdu.startsWith("0701")) {
					FrontSite.gateway().answer(TerminalFrames.oop(T24H_ADDR, "8701" + apdu.substring(4, 14) + "00" + "00" + "0000"));
				}
			}
		} finally {
			front.destroy();
			front.waitFor();
		}
		// remote control 8000, method 129 (trip) on relay F2050201
		assertTrue(apdus.stream().anyMatch(a -> a.startsWith("0701") && a.substring(6, 14).equals("80008100") && a.contains("F2050201")),
				apdus.stream().limit(10).toList().toString());
		// 376.1: AFN 0A F5 (encryption), AFN 0C F5 (hold-power state), AFN 05 F1 on switch 1 (trip)
		assertEquals(List.of("0A00001000", "0C00001000", "0501010100"), gdw);
		for (int crId : new int[] { 98401, 98402 }) {
			Map<String, Object> r = db.queryForMap("SELECT RLT_FLAG, STATUS_CODE, EXEC_NUM FROM R_WS_RCA_FK_CTRLINFO WHERE CR_ID = ?", crId);
			assertEquals("1", r.get("RLT_FLAG"), "" + crId);
			assertEquals("14", r.get("STATUS_CODE"), "" + crId);
			assertEquals(1, ((Number) r.get("EXEC_NUM")).intValue(), "" + crId);
		}
	}

	/** The terminals and meters of the signed orders */
	private static JdbcTemplate signedSite() {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db, T6S, T24H);
		FrontSite.terminal(T6S, "330100983", "6");
		FrontSite.terminal(T24H, T24H_ADDR, "24");
		meter(db, SIGNED, T6S);
		meter(db, FORGED, T6S);
		return db;
	}

	/**
	 * The terminals' answers: 376.1 AFN 0A F5 (no message authentication), AFN 10 F1 with the meter's frame (none from the silent meter),
	 * 698.45 ProxyTransCommand response with the meter's frame; each forwarded 645 request is noted as "meterId:control code".
	 */
	private static void answer(byte[] down, List<String> requests) throws Exception {
		if (down == null) {
			return;
		}
		if (down[0] == 0x68 && down[5] == 0x68) {
			if (down[12] == 0x0A) {
				FrontSite.gateway().answer(TerminalFrames.gdw(addr376(down), down, "0A", "00001000" + "000000"));
			} else if (down[12] == 0x10) {
				// F1: port, control word, two timeouts, length (2), then the 645 frame
				String req = HEX.formatHex(down, 24, 24 + (down[22] & 0xFF));
				String meter = meter645(req, requests);
				// Echoes the port byte 18 and gives the length low byte first; the silent meter's
				// empty answer has length 0000.
				FrontSite.gateway().answer(TerminalFrames.gdw(addr376(down), down, "10", "00000100" + HEX.formatHex(down, 18, 19)
						+ String.format("%02X00", meter.length() / 2) + meter));
			}
		} else {
			// ProxyRequest TransCommand: 09 07 PIID OAD COMDCB(5) timeouts(2+2) octet-string with the 645 frame
			String apdu = TerminalFrames.apdu(down);
			// Hex characters 32–33 are byte 16: 2 bytes of APDU header, 1 of PIID, 4 of OAD, 5 of
			// COMDCB and 4 of timeouts come before the octet-string length.
			int len = Integer.parseInt(apdu.substring(32, 34), 16);
			String meter = meter645(apdu.substring(34, 34 + 2 * len), requests);
			FrontSite.gateway().answer(TerminalFrames.oop(T24_ADDR, "8907" + apdu.substring(4, 14) + "01" + String.format("%02X", meter.length() / 2)
					+ meter + "0000"));
		}
	}

	/** The terminal address of a 376.1 frame as the program holds it (A1 A2, low bytes first) */
	private static String addr376(byte[] down) {
		// Bytes 7–10 as 01 33 D5 03 become "330103D5".
		return HEX.formatHex(new byte[] { down[8], down[7], down[10], down[9] });
	}

	/**
	 * The meter's 645 answer to the request: identity authentication 03 -> 83 with random number 2 and ESAM serial, control 1C -> 9C,
	 * read 11 (status word 3) -> 91
	 */
	private static String meter645(String req, List<String> requests) {
		// Hex characters 2–13 are the six address bytes, low byte first; "010198000000" reverses
		// to "000000980101", which is 98101.
		String addr = reversed(req.substring(2, 14));
		String ctrl = req.substring(16, 18);
		// Recorded before the silence check, so the silent meter's requests are counted too.
		requests.add(Long.parseLong(addr) + ":" + ctrl);
		if (Long.parseLong(addr) == SILENT) {
			// An empty answer is forwarded as a zero-length reply.
			return "";
		}
		if (ctrl.equals("11")) {
			// status word 3 after a trip: relay and relay command off (bits 4 and 6), no alarm, not held
			return dl645(addr, "91", "03050004" + "5000");
		}
		return ctrl.equals("03") ? dl645(addr, "83", "FF000007" + "11223344" + "0102030405060708") : dl645(addr, "9C", "");
	}

	private static String dl645(String meter, String ctrl, String data) {
		byte[] d = HEX.parseHex(data);
		for (int i = 0; i < d.length; i++) {
			// Each data byte is sent plus 0x33, wrapping within the byte.
			d[i] += 0x33;
		}
		String body = "68" + reversed(meter) + "68" + ctrl + String.format("%02X", d.length) + HEX.formatHex(d);
		int cs = 0;
		for (byte b : HEX.parseHex(body)) {
			cs += b & 0xFF;
		}
		// The checksum is the byte sum of everything from the first 68, modulo 256, followed by
		// the end byte 16.
		return body + String.format("%02X16", cs & 0xFF);
	}

	private static String reversed(String hex) {
		StringBuilder sb = new StringBuilder();
		// Reverses byte pairs, "123456" giving "563412"; expects an even number of hex characters.
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	/** Orders that went through all their steps (CTRL_STEP 1, no resend pending) */
	private static boolean done(JdbcTemplate db, String... appNos) {
		// True only when every given APP_NO is done; the names must be distinct for the count to
		// match.
		return db.queryForObject("SELECT COUNT(*) FROM I_MET_CTRL_STATUS WHERE CTRL_STEP = '1' AND STATUS_CODE IN ('14', '16') AND APP_NO IN ('"
				+ String.join("','", appNos) + "')", Integer.class) == appNos.length;
	}

	/** A DL/T 645 meter (COMM_NO 1 = commNo.645) on RS485-1, its communication address being its id with leading zeros */
	private static void meter(JdbcTemplate db, long id, String tmnl) {
		db.update("INSERT INTO C_METER (METER_ID, ASSET_NO, COMM_ADDR1, ORG_NO, AREA_CODE, TMNL_ASSET_NO, BAUDRATE, COMM_NO, COLL_PORT, ENCRYPT_TYPE)"
				+ " VALUES (?, ?, ?, '33101', '01', ?, '2400', '1', 2, 0)", id, "33000000" + id, String.format("%012d", id), tmnl);
	}

	/** A remote-control order (MET_CTRL_FLAG 12): flag value 0 trips, 1 closes; status 17 = waiting */
	private static void order(JdbcTemplate db, String appNo, long meterId, int flagValue) {
		db.update("INSERT INTO I_MET_CTRL_STATUS (APP_NO, METER_ID, MET_CTRL_FLAG, FLAG_VALUE, SEND_CNT, CALL_EXEC_STATUS, STATUS_CODE, CIS_SEND_TIME)"
				+ " VALUES (?, ?, 12, ?, 0, -1, '17', SYSDATE)", appNo, meterId, String.valueOf(flagValue));
	}

	/** Removes the given terminals with their meters, and the orders of the tests */
	private static void clean(JdbcTemplate db, String... tmnls) {
		for (String tmnl : tmnls) {
			for (String t : new String[] { "R_TMNL_RUN", "A_TMNL_REAL_TIME", "C_METER" }) {
				db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO = ?", tmnl);
			}
		}
		// A call that includes T6 clears the I_MET_CTRL_STATUS orders; any other call clears the
		// signed-order batches RCB1 and RCH1.
		if (List.of(tmnls).contains(T6)) {
			db.update("DELETE FROM I_MET_CTRL_STATUS WHERE METER_ID IN (?, ?, ?)", M6, SILENT, M24);
		} else {
			for (String t : new String[] { "R_WS_RCA_CTRLINFO", "R_WS_RCA_CTRLINFO_SIGN", "R_WS_RCA_FK_CTRLINFO", "R_WS_RCA_FK_CTRLINFO_SIGN" }) {
				db.update("DELETE FROM " + t + " WHERE CR_BATCH_NO IN ('RCB1', 'RCH1')");
			}
		}
	}
}
