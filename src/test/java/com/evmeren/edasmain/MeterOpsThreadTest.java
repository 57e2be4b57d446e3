package com.evmeren.edasmain;

import static com.evmeren.TerminalFrames.HEX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * On the meter-ops front (type 11) in a child process: I_METER_TEST rows of a protocol-6 terminal are read through AFN 10 F1 forwarding
 * (DL/T 645 read); a meter of factory 0084 above 170 V is done (STEP 100), a meter that never answers stays at its first step.
 * A 645 meter behind a protocol-24 terminal is read the same way through ProxyTransCommand (tasks of kind 7, Dl698OOPTransParent.sendPenetrateData).
 */
class MeterOpsThreadTest {
	/** terminal 330100971 in the database, 330103CB in the program */
	private static final String TMNL = "1000000000971", ADDR = "330103CB", METER = "000000009711", SILENT = "000000009712";
	/** 698.45 terminal (address the same in the database and the program) and its 645 meter */
	private static final String TMNL24 = "1000000000972", ADDR24 = "000000000972", METER24 = "000000009721";

	@Test
	void meterRowsRunToTheirFinalStepOrStayAtTheStepTheMeterDidNotAnswer() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db);
		FrontSite.terminal(TMNL, "330100971", "6");
		FrontSite.terminal(TMNL24, ADDR24, "24");
		for (String[] row : new String[][] { { TMNL, "6", METER }, { TMNL, "6", SILENT }, { TMNL24, "24", METER24 } }) {
			db.update("INSERT INTO I_METER_TEST (TMNL_ASSET_NO, PROTOCOL_CODE, COMM_ADDR, COLL_PORT, BAUDRATE) VALUES (?, ?, ?, '2', '2400')", (Object[]) row);
		}
		Process front = FrontSite.startOther(11);
		List<String> reads = new ArrayList<>(), oopReads = new ArrayList<>();
		try {
			long end = System.currentTimeMillis() + 150_000;
			// The loop ends when both answered meters reach STEP 100 and the silent meter is at
			// step 1, or after 150 s.
			while (System.currentTimeMillis() < end && db.queryForObject("SELECT COUNT(*) FROM I_METER_TEST WHERE TMNL_ASSET_NO IN (?, ?) AND (STEP = '100'"
					+ " OR STEP = '1' AND COMM_ADDR = ?)", Integer.class, TMNL, TMNL24, SILENT) < 3) {
				ProtocolModel d = FrontSite.gateway().nextDownlink(5000);
				boolean oop = d != null && ADDR24.equals(d.getTmnlAddr());
				// Downlinks of other terminals are dropped here and skipped below.
				byte[] down = d != null && (oop || ADDR.equals(d.getTmnlAddr())) ? d.getMessages() : null;
				String apdu = oop ? TerminalFrames.apdu(down) : "";
				// Byte 12 of a 376.1 frame is the AFN: the six-byte head, the control byte and
				// five address bytes come before it.
				if (!oop && down != null && down[12] == 0x0A) {
					// F5 message authentication parameters: scheme 0, no MAC
					FrontSite.gateway().answer(TerminalFrames.gdw(ADDR, down, "0A", "00001000" + "000000"));
				}
				if (down == null || !oop && down[12] != 0x10 || oop && !apdu.startsWith("0907")) {
					continue;
				}
				// F1: port, control, timeouts (2), length (2); 0907: PIID, OAD, COMDCB, timeouts (2), length; then the 645 frame: 68 A0..A5 68 C L DI(+33)
				int f = oop ? 31 : 24;
				// 645 sends the meter address low byte first, so it is turned back to the archive
				// order.
				String meter = reversed(HEX.formatHex(down, f + 1, f + 7));
				String di = minus33(HEX.formatHex(down, f + 10, f + 14));
				(oop ? oopReads : reads).add(meter + ":" + di);
				String answer = "";
				if (!meter.equals(SILENT) && di.equals("03008004")) {
					// The factory is 32 ASCII chars, "0084" padded with spaces, sent low byte
					// first.
					answer = dl645(meter, di, reversed(HEX.formatHex(String.format("%-32s", "0084").getBytes(StandardCharsets.US_ASCII))));
				} else if (!meter.equals(SILENT) && di.equals("00010102")) {
					// BCD, low byte first: 00 22 reads 0022.0 → 220.0 V, above 170 V.
					answer = dl645(meter, di, "0022");
				}
				// Any other meter or DI gets an empty answer of length 00, as if the meter did not
				// reply.
				String len = String.format("%02X", answer.length() / 2);
				FrontSite.gateway().answer(oop ? TerminalFrames.oop(ADDR24, "8907" + apdu.substring(4, 6) + "F2010201" + "01" + len + answer + "0000")
						: TerminalFrames.gdw(ADDR, down, "10", "00000100" + "02" + len + "00" + answer));
			}
			Thread.sleep(1000);
		} finally {
			front.destroy();
			front.waitFor();
		}
		// The silent meter is asked once for its factory and never for its voltage.
		assertEquals(List.of(METER + ":03008004", METER + ":00010102", SILENT + ":03008004"), reads);
		assertEquals(List.of(METER24 + ":03008004", METER24 + ":00010102"), oopReads);
		for (String meter : new String[] { METER, METER24 }) {
			Map<String, Object> done = row(db, meter);
			assertEquals("100", done.get("STEP"));
			assertEquals("0084", done.get("METER_FACTORY"));
			assertEquals("220.0", done.get("METER_VOLT"));
			assertNotNull(done.get("TIME"));
		}
		Map<String, Object> silent = row(db, SILENT);
		assertEquals("1", silent.get("STEP"));
		assertNull(silent.get("METER_FACTORY"));
		assertNull(silent.get("TIME"));
		clean(db);
	}

	/** 645 answer to a read (C = 91): address reversed, DI and data plus 33H */
	private static String dl645(String meter, String di, String data) {
		// L counts DI and data bytes. Example: DI 00010102 plus 0022 gives 06.
		String body = "68" + reversed(meter) + "6891" + String.format("%02X", (di.length() + data.length()) / 2) + plus33(di + data);
		// Checksum: sum of all bytes from the first 68, modulo 256.
		int cs = 0;
		for (byte b : HEX.parseHex(body)) {
			cs += b & 0xFF;
		}
		return body + String.format("%02X16", cs & 0xFF);
	}

	private static String plus33(String hex) {
		byte[] b = HEX.parseHex(hex);
		for (int i = 0; i < b.length; i++) {
			// Bytes wrap: 0xF0 + 0x33 gives 0x23, and minus33 turns it back.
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
		// Example: "0A0B0C" gives "0C0B0A". The hex string must have even length, or its first
		// char is lost.
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	private static Map<String, Object> row(JdbcTemplate db, String meter) {
		return db.queryForMap("SELECT STEP, METER_FACTORY, METER_VOLT, TIME FROM I_METER_TEST WHERE COMM_ADDR = ?", meter);
	}

	private static void clean(JdbcTemplate db) {
		for (String t : new String[] { "R_TMNL_RUN", "A_TMNL_REAL_TIME", "I_METER_TEST" }) {
			db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO IN (?, ?)", TMNL, TMNL24);
		}
	}
}
