package com.evmeren.tmnl.update;

import static com.evmeren.TerminalFrames.HEX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The upgrade front (type 9) in a child process: 698.45 terminals (orders polled each minute) and 376.1 terminals (one step per minute
 * of its Quartz job), both after the front's two-minute start pause. The terminals are this test's own, online in the database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TmnlUpdateTest {
	/** 376.1 terminal: address 330100906 in the database, 3301038A in the program; 698.45 terminals: one that takes the file, one that denies its second block */
	private static final String GDW = "1000000000906", GDW_ADDR = "3301038A";
	private static final String OOP = "1000000000924", OOP_ADDR = "000000000924", DENY = "1000000000925", DENY_ADDR = "000000000925";
	/** 698.45 terminal whose order carries a file of type 9 (HPLC module, to be forwarded both ways) in its upgrade plan */
	private static final String HPLC = "1000000000926", HPLC_ADDR = "000000000926";
	private static JdbcTemplate db;
	private static Process front;

	@BeforeAll
	static void upgradeFront() throws Exception {
		FrontSite.gateway();
		db = ShareGlobalObj.jdbcTemplate;
		clean();
		FrontSite.terminal(GDW, "330100906", "6");
		FrontSite.terminal(OOP, OOP_ADDR, "24");
		FrontSite.terminal(DENY, DENY_ADDR, "24");
		FrontSite.terminal(HPLC, HPLC_ADDR, "24");
		// 698.45 orders: origin,target,size,attribute,version,type,block size,check type; three blocks of 4 bytes
		order(90924, OOP, "up.bin,tmnl.bin,10,111,V2.0,0,4,0", "11223344", "55667788", "99AA");
		order(90925, DENY, "up.bin,tmnl.bin,10,111,V2.0,0,4,0", "11223344", "55667788", "99AA");
		order(90926, HPLC, "up.bin,hplc.bin,10,111,V2.0,0,4,0", "11223344", "55667788", "99AA");
		db.update("INSERT INTO UPGRADE_PLAN_DETAIL_INFO (UPGRADE_ID, TMNL_ASSET_NO) VALUES (926, ?)", HPLC);
		db.update("INSERT INTO UPGRADE_PLAN_INFO (UPGRADE_ID, APP_ID) VALUES (926, 926)");
		db.update("INSERT INTO UPGRADE_VERSION_MANAGEMENT (APP_ID, UPGRADE_FILE_ID) VALUES (926, 926)");
		db.update("INSERT INTO UPGRADE_FILE_INFO (ID, FILE_TYPE, FILE_VERSION) VALUES (926, 9, 'V2.0')");
		front = FrontSite.startOther(9);
	}

	@AfterAll
	static void stop() throws Exception {
		if (front != null) {
			front.destroy();
			front.waitFor();
		}
		clean();
	}

	@Test
	@Order(1)
	void oopTerminalTakesTheFileBlockByBlockAndADenialEndsTheOrderWithItsReason() throws Exception {
		List<String> blocks = new ArrayList<>();
		String stateGet = null;
		long end = System.currentTimeMillis() + 240_000;
		String proxy = null;
		while (System.currentTimeMillis() < end && (result(90924) == null || result(90925) == null || result(90926) == null)) {
			byte[] down = TerminalFrames.next(5, d -> d.getTmnlAddr().startsWith("0000000009"));
			if (down == null) {
				continue;
			}
			String addr = reversed(HEX.formatHex(down, 5, 11));
			String apdu = TerminalFrames.apdu(down);
			String piid = apdu.substring(4, 6);
			if (apdu.startsWith("0701") && apdu.substring(6, 14).equals("F0010800")) {
				boolean deny = addr.equals(DENY_ADDR) && apdu.contains("0202120001");
				if (addr.equals(OOP_ADDR)) {
					blocks.add(apdu.substring(14));
				}
				FrontSite.gateway().answer(TerminalFrames.oop(addr, "8701" + piid + "F0010800" + (deny ? "03" : "00") + "000000"));
			} else if (apdu.startsWith("0702")) {
				proxy = addr.equals(HPLC_ADDR) ? apdu : proxy;
				FrontSite.gateway().answer(TerminalFrames.oop(addr, "8702" + piid + "02" + "F0010500" + "0000" + "F0010500" + "0000" + "0000"));
			} else if (apdu.startsWith("0701")) {
				proxy = addr.equals(HPLC_ADDR) && apdu.substring(6, 14).equals("F0010500") ? apdu : proxy;
				FrontSite.gateway().answer(TerminalFrames.oop(addr, "8701" + piid + apdu.substring(6, 14) + "00000000"));
			} else if (apdu.startsWith("0501") && apdu.substring(6, 14).equals("F0010400")) {
				// transfer block status, bit-string(3): the three blocks received, at OOP_ADDR the third one missing (110)
				stateGet = apdu;
				FrontSite.gateway().answer(TerminalFrames.oop(addr, "8501" + piid + "F0010400" + "01" + "0403" + (addr.equals(OOP_ADDR) ? "C0" : "E0") + "0000"));
			} else if (apdu.startsWith("0501")) {
				// security mode (F101 attribute 2): not enabled
				FrontSite.gateway().answer(TerminalFrames.oop(addr, "8501" + piid + apdu.substring(6, 14) + "01" + "1600" + "0000"));
			}
		}
		assertEquals("成功", result(90924).get("TASK_RESULT"));
		// structure {block number, block data}, each block once and the missing one again
		assertEquals(List.of("020212000009041122334400", "020212000109045566778800", "0202120002090299AA00", "0202120002090299AA00"), blocks);
		assertNotNull(stateGet);
		assertEquals("失败", result(90925).get("TASK_RESULT"));
		assertTrue(String.valueOf(result(90925).get("TASK_FAIL_REASON")).contains("第[2]块"), String.valueOf(result(90925)));
		// the module's file goes on through the terminal by both ways in one request (F001 method 5 to the HPLC port F209 0201)
		assertTrue(proxy != null && proxy.startsWith("0702") && proxy.split("F2090201", -1).length == 3, proxy);
		assertEquals("成功", result(90926).get("TASK_RESULT"));
	}

	@Test
	@Order(2)
	void gdwTerminalTakesTheFileSectionBySectionAndItsReceptionIsReadWhereAConfirmationWasWrong() throws Exception {
		// identity 1, order 0, send type 0; the sections are held reversed (low byte first) in the frames
		order(90906, GDW, "1,0,0", "0A0B0C", "0D0E0F", "1011");
		List<String> sections = new ArrayList<>();
		String check = null;
		long end = System.currentTimeMillis() + 480_000;
		while (System.currentTimeMillis() < end && result(90906) == null) {
			byte[] down = TerminalFrames.next(5, d -> GDW_ADDR.equals(d.getTmnlAddr()));
			if (down == null) {
				continue;
			}
			String units = HEX.formatHex(down, 14, down.length - 2);
			if (down[12] == 0x0A) {
				// F5 message authentication parameters: scheme 0, no MAC
				FrontSite.gateway().answer(TerminalFrames.gdw(GDW_ADDR, down, "0A", "00001000" + "000000"));
			} else if (down[12] == 0x0F) {
				// DA DT, file id, property, order, count, offset (4), length (2), data: confirmed with its offset, the last one under the second's
				int offset = down[23] & 0xFF;
				sections.add(units.substring(8, 10) + ":" + units.substring(30, 30 + (down[27] & 0xFF) * 2));
				String confirmed = offset == 2 && sections.size() == 4 ? "01000000" : String.format("%02X000000", offset);
				FrontSite.gateway().answer(TerminalFrames.gdw(GDW_ADDR, down, "0F", "00000100" + confirmed));
			} else if (down[12] == 0x0C) {
				check = units.substring(0, 8);
				// F14: file section group 0, no section missing
				FrontSite.gateway().answer(TerminalFrames.gdw(GDW_ADDR, down, "0C", "0000200100" + "00".repeat(128)));
			}
		}
		assertEquals(List.of("00:00", "01:0C0B0A", "01:0F0E0D", "01:1110"), sections);
		assertEquals("00002001", check);
		assertEquals("成功", result(90906).get("TASK_RESULT"));
		assertEquals(3, db.queryForObject("SELECT TASK_CUR_STATUS FROM T_INTER_TASK WHERE TASK_ID = 90906", Integer.class));
	}

	private static String reversed(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	private static Map<String, Object> result(long taskId) {
		List<Map<String, Object>> rows = db.queryForList("SELECT * FROM T_INTER_TASK_RESULT WHERE TASK_ID = ?", taskId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void order(long taskId, String asset, String info, String... sections) {
		db.update("INSERT INTO T_INTER_TASK (TASK_ID, TMNL_ASSET_NO, TASK_SRC, TASK_CUR_STATUS, TASK_TYPE, TASK_INFO, TASK_MAX_TRY_TIME, TASK_SEND_COUNT,"
				+ " TASK_CREATE_TIME) VALUES (?, ?, '1', 1, '50F01', ?, 3, 0, SYSDATE)", taskId, asset, info);
		for (int i = 0; i < sections.length; i++) {
			db.update("INSERT INTO T_INTER_TASK_DETAIL (TASK_ID, TASK_ITEM_ID, TASK_ITEM_INFO) VALUES (?, ?, ?)", taskId, i + 1, sections[i]);
		}
	}

	private static void clean() {
		for (String t : new String[] { "T_INTER_TASK_RESULT", "T_INTER_TASK_DETAIL", "T_INTER_TASK" }) {
			db.update("DELETE FROM " + t + " WHERE TASK_ID IN (90906, 90924, 90925, 90926)");
		}
		db.update("DELETE FROM UPGRADE_PLAN_DETAIL_INFO WHERE UPGRADE_ID = 926");
		db.update("DELETE FROM UPGRADE_PLAN_INFO WHERE UPGRADE_ID = 926");
		db.update("DELETE FROM UPGRADE_VERSION_MANAGEMENT WHERE APP_ID = 926");
		db.update("DELETE FROM UPGRADE_FILE_INFO WHERE ID = 926");
		for (String t : new String[] { "R_TMNL_RUN", "A_TMNL_REAL_TIME" }) {
			db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO IN (?, ?, ?, ?)", GDW, OOP, DENY, HPLC);
		}
	}
}
