package com.evmeren.edasmain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.esam.TmnlESAM;
import com.evmeren.qmy.redis.RedisClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * On the key-download front (type 6) in a child process: protocol-6 terminals listed for a key download go through the AFN 06 steps with
 * the encryption stand-in; one reports keys already in its ESAM, one denies the chip state switch and still holds the test certificate.
 */
class TmnlEncryptionKeySendThreadTest {
	/** database addresses 330100961/330100962, in the program 330103C1/330103C2 */
	private static final String DENY = "1000000000961", DENY_ADDR = "330103C1", DONE = "1000000000962", DONE_ADDR = "330103C2";

	@Test
	void terminalsGoThroughTheStepsAndTheOutcomeIsRecorded() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db);
		int n = 961;
		for (String asset : new String[] { DENY, DONE }) {
			// n++ gives database addresses 330100961, then 330100962.
			FrontSite.terminal(asset, "330100" + n++, "6");
			db.update("INSERT INTO I_SEND_ENCRYPTIONKEY_TMNL (TMNL_ASSET_NO) VALUES (?)", asset);
		}
		Process front = FrontSite.startOther(6);
		List<String> steps = new ArrayList<>();
		int chipReads = 0;
		try {
			long end = System.currentTimeMillis() + 150_000;
			while (System.currentTimeMillis() < end && db.queryForObject("SELECT COUNT(*) FROM I_TMNL_ENCRYPTIONKEY_SEND WHERE TMNL_ASSET_NO IN (?, ?)",
					Integer.class, DENY, DONE) < 2) {
				byte[] down = TerminalFrames.next(5, d -> DENY_ADDR.equals(d.getTmnlAddr()) || DONE_ADDR.equals(d.getTmnlAddr()));
				if (down == null) {
					continue;
				}
				// Byte 9 is the low byte of the terminal address field, C1 or C2.
				String addr = (down[9] & 0xFF) == 0xC1 ? DENY_ADDR : DONE_ADDR;
				if (down[12] == 0x0A) {
					// F5 message authentication parameters: scheme 0, no MAC
					FrontSite.gateway().answer(TerminalFrames.gdw(addr, down, "0A", "00001000" + "000000"));
					continue;
				} else if (down[12] != 0x06) {
					continue;
				}
				// DT1 is one bit and DT2 the group. Example: DT 04 01 gives 1 * 8 + 2 + 1 = F11.
				int fn = (down[17] & 0xFF) * 8 + Integer.numberOfTrailingZeros(down[16] & 0xFF) + 1;
				String dt = TerminalFrames.HEX.formatHex(down, 16, 18);
				String units = null;
				if (fn == 11) {
					// chip serial 8, certificate serial 16, offline counter 4, chip state (00 test certificate), ESAM key version 8 (zero: no keys)
					String version = addr.equals(DONE_ADDR) ? "0100000000000000" : "0000000000000000";
					// Counter F4 01 00 00, low byte first, is 0x1F4 = 500.
					units = dt + "0807060504030201" + "11".repeat(16) + "F4010000" + "00" + version;
					// Only the denied terminal's F11 reads are counted: the first and the one
					// after the denied switch.
					chipReads += addr.equals(DENY_ADDR) ? 1 : 0;
				} else if (fn == 12) {
					// length, certificate mode, not a recovery, CRL serial 16, station certificate serial 16, terminal certificate 32, ER2 16, S2 64
					units = dt + "9200" + "0100" + "22".repeat(16) + "33".repeat(16) + "44".repeat(32) + "55".repeat(16) + "66".repeat(64);
				} else if (fn == 13) {
					units = dt + "77".repeat(16) + "88888888";
				} else if (fn == 17) {
					units = dt + "99".repeat(16) + "AA".repeat(16);
				} else if (fn == 18) {
					units = dt + "BB".repeat(16);
				}
				// Only the denied terminal's steps are kept. The other stops after F11, as its
				// keys are present.
				if (addr.equals(DENY_ADDR)) {
					steps.add("F" + fn);
				}
				if (units != null) {
					FrontSite.gateway().answer(TerminalFrames.gdw(addr, down, "06", "0000" + units));
				} else {
					// the state switch is denied (AFN 00 F2), anything else confirmed (F1)
					FrontSite.gateway().answer(TerminalFrames.gdw(addr, down, "00", fn == 19 ? "00000200" : "00000100"));
				}
			}
		} finally {
			front.destroy();
			front.waitFor();
		}
		// F11 comes last because the chip is read again after the denied F19.
		assertEquals(List.of("F11", "F12", "F13", "F17", "F18", "F19", "F11"), steps);
		assertEquals(2, chipReads);
		assertEquals(Map.of("HAS_KEY", "1", "STEP", "3", "RESULT", "0", "ERR_MSG", "密钥下装失败,原因为状态切换失败,仍然是测试证书"), row(db, DENY));
		assertEquals(Map.of("HAS_KEY", "1", "STEP", "0", "RESULT", "1", "ERR_MSG", "判定为已经下装过密钥"), row(db, DONE));
		// the chip status read (F11) is cached in Redis; a zero ESAM key version marks encryption as not started
		TmnlESAM done = JSON.parseObject(RedisClient.getInfoFromMap("TmnlInfo+" + DONE_ADDR, "ESAM_INFO"), TmnlESAM.class);
		assertEquals(500, done.getCountMachine());
		assertEquals(Boolean.FALSE, JSON.parseObject(RedisClient.getInfoFromMap("TmnlInfo+" + DENY_ADDR, "ESAM_INFO"), TmnlESAM.class).getStartESAM());
		clean(db);
	}

	private static Map<String, Object> row(JdbcTemplate db, String asset) {
		return db.queryForMap("SELECT ENCRYPTION_CHIP HAS_KEY, STEP, RESULT, ERR_MSG FROM I_TMNL_ENCRYPTIONKEY_SEND WHERE TMNL_ASSET_NO = ?", asset);
	}

	private static void clean(JdbcTemplate db) {
		for (String t : new String[] { "R_TMNL_RUN", "A_TMNL_REAL_TIME", "I_SEND_ENCRYPTIONKEY_TMNL", "I_TMNL_ENCRYPTIONKEY_SEND" }) {
			db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO IN (?, ?)", DENY, DONE);
		}
	}
}
