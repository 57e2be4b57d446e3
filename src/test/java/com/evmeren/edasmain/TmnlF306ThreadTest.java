package com.evmeren.edasmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.util.HexDump;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The F306 threads (haveF306) take the requests of their tables, send the scheme setting and the F306 data call to the terminal, and record the outcome. */
class TmnlF306ThreadTest {

	@Test
	void schemeIsSentAndDataCalledFromTheRequestTables() throws Exception {
		FrontSite.start();
		// Marked online, so that the front sends downlinks to this terminal.
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		String t = FrontSite.T376_ASSET;
		try {
			db.update("INSERT INTO T_TMNL_TASK_F306_DETAIL (METER_TYPE, TASK_NOS) VALUES ('7', '71')");
			db.update("INSERT INTO T_TMNL_TASK_F306 (TASK_NO, TASK_SIGN, PRIORITY, REPORT_FLAG, STORAGE_DEPTH, USER_CLASS, TASK_START, PERIODIC_ATTRIBUTE,"
					+ " CYCLE_INTERVAL, TASK_END, PROTOCOL_NO, REORGANIZATION_RULES, EXPECTED_RESP_LEN, MSG_LEN, MSG645)"
					+ " VALUES ('71', '01', '01', '01', '1F', '01', '2401010000', '02', '01', '2512310000', '01', '00', '10', '10', '6811111111111168')");
			db.update("INSERT INTO I_TMNL_F306_SEND (TERMINAL_ID, TASK_TYPE) VALUES (?, '7')", t);
			db.update("INSERT INTO I_TMNL_0DF306_QUERY (TERMINAL_ID, PN, TASK_NO, START_TIME, END_TIME) VALUES (?, '1', '71', '2024-01-01 00:00:00', '2024-01-02 00:00:00')", t);
			// the call goes out as AFN 0D F306 (DT 02 26); the setting, a protocol-6 AFN 04, first asks whether messages are authenticated (AFN 0A F5, DT 10 00);
			// both are denied (AFN 00 F2), which ends both tasks
			Set<String> seen = new HashSet<>();
			long end = System.currentTimeMillis() + 90_000;
			while (seen.size() < 2 && System.currentTimeMillis() < end) {
				ProtocolModel down = FrontSite.gateway().nextDownlink(500);
				if (down == null || !FrontSite.T376_ADDR.equalsIgnoreCase(down.getTmnlAddr())) {
					continue;
				}
				byte[] f = down.getMessages();
				String hex = HexDump.toHexString(f).toString();
				// Byte n is at hex char 2n. AFN is at chars 24–25, DA at 28–31 and DT at 32–35.
				if (hex.startsWith("0D", 24) && hex.startsWith("0226", 32) || hex.startsWith("0A", 24) && hex.startsWith("00001000", 28)) {
					seen.add(hex.substring(24, 26));
				}
				// Every downlink of the terminal is denied, counted or not, so no task is left
				// waiting.
				deny(f);
			}
			assertEquals(Set.of("0A", "0D"), seen);
			String send = "SELECT COUNT(*) FROM I_TMNL_F306_SEND WHERE TERMINAL_ID = ? AND TASK_TYPE = '7' AND READ_FLAG = '1' AND RESULT = '0'";
			String query = "SELECT COUNT(*) FROM I_TMNL_0DF306_QUERY WHERE TERMINAL_ID = ? AND TASK_NO = '71' AND READ_FLAG = '1' AND RESULT IS NOT NULL";
			assertTrue(FrontSite.await(150, () -> db.queryForObject(send, Integer.class, t) == 1 && db.queryForObject(query, Integer.class, t) == 1));
		} finally {
			db.update("DELETE FROM T_TMNL_TASK_F306_DETAIL WHERE METER_TYPE = '7'");
			db.update("DELETE FROM T_TMNL_TASK_F306 WHERE TASK_NO = '71'");
			db.update("DELETE FROM I_TMNL_F306_SEND WHERE TERMINAL_ID = ?", t);
			db.update("DELETE FROM I_TMNL_0DF306_QUERY WHERE TERMINAL_ID = ?", t);
		}
	}

	/** Answers the last downlink with AFN 00 F2 (deny all). */
	private static void deny(byte[] f) throws Exception {
		// L 0x32 is 12 user-data bytes (C through DT, bytes 6–17) × 4 + 2. SEQ keeps the
		// terminal's sequence number with 0x60 set.
		byte[] a = { 0x68, 0x32, 0x00, 0x32, 0x00, 0x68, (byte) 0x88, f[7], f[8], f[9], f[10], f[11], 0x00, (byte) (0x60 | f[13] & 0x0F), 0, 0, 2, 0, 0, 0x16 };
		for (int i = 6; i < 18; i++) {
			// Checksum over bytes 6–17; the byte sum wraps modulo 256.
			a[18] += a[i];
		}
		FrontSite.gateway().answer(HexDump.toHexString(a).toString());
	}
}
