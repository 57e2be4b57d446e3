package com.evmeren.edasmain;

import static com.evmeren.TerminalFrames.HEX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J55 on the meter-ops front (type 11) in a child process: I_METER_TEST rows of a protocol-6 terminal are read through AFN 10 F1 forwarding
 * (DL/T 645 read); a meter of factory 0084 above 170 V is done (STEP 100), a meter that never answers stays at its first step.
 */
class MeterOpsThreadTest {
	/** terminal 330100971 in the database, 330103CB in the program */
	private static final String TMNL = "1000000000971", ADDR = "330103CB", METER = "000000009711", SILENT = "000000009712";

	@Test
	void meterRowsRunToTheirFinalStepOrStayAtTheStepTheMeterDidNotAnswer() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db);
		FrontSite.terminal(TMNL, "330100971", "6");
		for (String meter : new String[] { METER, SILENT }) {
			db.update("INSERT INTO I_METER_TEST (TMNL_ASSET_NO, PROTOCOL_CODE, COMM_ADDR, COLL_PORT, BAUDRATE) VALUES (?, '6', ?, '2', '2400')", TMNL, meter);
		}
		Process front = FrontSite.startOther(11);
		List<String> reads = new ArrayList<>();
		try {
			long end = System.currentTimeMillis() + 150_000;
			while (System.currentTimeMillis() < end && db.queryForObject("SELECT COUNT(*) FROM I_METER_TEST WHERE TMNL_ASSET_NO = ? AND (STEP = '100'"
					+ " OR STEP = '1' AND COMM_ADDR = ?)", Integer.class, TMNL, SILENT) < 2) {
				byte[] down = TerminalFrames.next(5, d -> ADDR.equals(d.getTmnlAddr()));
				if (down != null && down[12] == 0x0A) {
					// F5 message authentication parameters: scheme 0, no MAC
					FrontSite.gateway().answer(TerminalFrames.gdw(ADDR, down, "0A", "00001000" + "000000"));
				}
				if (down == null || down[12] != 0x10) {
					continue;
				}
				// F1: port, control, timeouts (2), length (2), then the 645 frame: 68 A0..A5 68 C L DI(+33)
				String meter = reversed(HEX.formatHex(down, 25, 31));
				String di = minus33(HEX.formatHex(down, 34, 38));
				reads.add(meter + ":" + di);
				String answer = "";
				if (meter.equals(METER) && di.equals("03008004")) {
					answer = dl645(meter, di, reversed(HEX.formatHex(String.format("%-32s", "0084").getBytes(StandardCharsets.US_ASCII))));
				} else if (meter.equals(METER) && di.equals("00010102")) {
					answer = dl645(meter, di, "0022");
				}
				FrontSite.gateway().answer(TerminalFrames.gdw(ADDR, down, "10", "00000100" + "02" + String.format("%02X00", answer.length() / 2) + answer));
			}
			Thread.sleep(1000);
		} finally {
			front.destroy();
			front.waitFor();
		}
		assertEquals(List.of(METER + ":03008004", METER + ":00010102", SILENT + ":03008004"), reads);
		Map<String, Object> done = row(db, METER);
		assertEquals("100", done.get("STEP"));
		assertEquals("0084", done.get("METER_FACTORY"));
		assertEquals("220.0", done.get("METER_VOLT"));
		assertNotNull(done.get("TIME"));
		Map<String, Object> silent = row(db, SILENT);
		assertEquals("1", silent.get("STEP"));
		assertNull(silent.get("METER_FACTORY"));
		assertNull(silent.get("TIME"));
		clean(db);
	}

	/** 645 answer to a read (C = 91): address reversed, DI and data plus 33H */
	private static String dl645(String meter, String di, String data) {
		String body = "68" + reversed(meter) + "6891" + String.format("%02X", (di.length() + data.length()) / 2) + plus33(di + data);
		int cs = 0;
		for (byte b : HEX.parseHex(body)) {
			cs += b & 0xFF;
		}
		return body + String.format("%02X16", cs & 0xFF);
	}

	private static String plus33(String hex) {
		byte[] b = HEX.parseHex(hex);
		for (int i = 0; i < b.length; i++) {
			b[i] += 0x33;
		}
		return HEX.formatHex(b);
	}

	private static String minus33(String hex) {
		byte[] b = HEX.parseHex(hex);
		for (int i = 0; i < b.length; i++) {
			b[i] -= 0x33;
		}
		return HEX.formatHex(b);
	}

	private static String reversed(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	private static Map<String, Object> row(JdbcTemplate db, String meter) {
		return db.queryForMap("SELECT STEP, METER_FACTORY, METER_VOLT, TIME FROM I_METER_TEST WHERE TMNL_ASSET_NO = ? AND COMM_ADDR = ?", TMNL, meter);
	}

	private static void clean(JdbcTemplate db) {
		for (String t : new String[] { "R_TMNL_RUN", "A_TMNL_REAL_TIME", "I_METER_TEST" }) {
			db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO = ?", TMNL);
		}
	}
}
