package com.evmeren.taskautoschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.protocol.Dl698OOP.OopTerminal;
import com.evmeren.util.HexDump;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** The template, freeze, pursue and reset jobs that AutoTask schedules at the front's start (templates 9006/9024 of site.sql). */
class AutoTaskJobTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void templateJobCallsItsDataFromEachOnlineTerminal() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("9006", "9006Group"));
		// day template, data type 2: AFN 0D F161 (DT 01 14)
		downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("0114", 32));
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
		// on a minute cycle the window starts at the last whole interval of today (selector 7: start, end, TI)
		share.getTemplateMap().get(9024L).setReportCycleUnit("0");
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("9024", "9024Group"));
			// data type 12 on a 698.45 terminal: minute freezing (OAD 5002) of the template's data
			String f = downlink(FrontSite.T698_ADDR, d -> d.contains("50020200") && d.contains("00100200"));
			// Skips the 10 hex characters of the marker; then the year takes 4 characters and
			// month, day, hour and minute 2 each ("07E8" is 2024).
			String t = f.substring(f.indexOf("6012030007") + 10);
			LocalDateTime start = LocalDateTime.of(Integer.parseInt(t.substring(0, 4), 16), Integer.parseInt(t.substring(4, 6), 16),
					Integer.parseInt(t.substring(6, 8), 16), Integer.parseInt(t.substring(8, 10), 16), Integer.parseInt(t.substring(10, 12), 16));
			// The window must not start in the future or on another day.
			assertTrue(!start.isAfter(LocalDateTime.now()) && start.toLocalDate().equals(LocalDate.now()), start.toString());
		} finally {
			share.getTemplateMap().get(9024L).setReportCycleUnit("2");
		}
	}

	@Test
	void mainMeterFreezeCallsTheDayTemplatesOfOnlineTerminals() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, false);
		// Takes the start time from the database clock, the same clock the log query compares
		// LOG_TIME against.
		Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-1", "MainMeterTask"));
		downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("0114", 32));
		// Exactly one completion line since the trigger; a second line would mean the job ran
		// twice.
		assertEquals(1, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SEA_FRONT_LOG WHERE LOG_TIME >= ? AND LOG_CONTENT LIKE ?",
				Integer.class, since, "冻结任务(主表任务或所有日冻结任务召测)--按照T_TMNL_TASK召测任务完成%"));
	}

	@Test
	void pointFailuresArePursuedFromTodaysFailList() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		// Only rows with today's STAT_DATE are pursued; the finally block deletes them so other
		// pursue tests don't see them.
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
				FrontSite.T376_ASSET);
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			// a history call (AFN 0D) of F161, daily frozen forward active energy, for point 1 (DA 01 01, DT 01 14)
			downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("01010114", 28));
			// on a 698.45 terminal: day freezing 5004 of the codes as sm.properties converts them, each once (class 01: 1131FF, 1132FF, 1631FF,
			// 1632FF; class 05: 11365F, 11367F); the answers land in E_MP_DATA once each, times as text
			FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
			Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
					FrontSite.T698_ASSET);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '05', 1, TRUNC(SYSDATE))",
					FrontSite.T698_ASSET);
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			// answers: a row of meter 000000000002 per task (store time 2024-07-01, then 07-02), 5 energies or 5 demands each (with the time 08:30)
			String energy = "0105" + "0600000064".repeat(5), demand = "0105" + ("0202" + "06000003E8" + "1C07E80601081E00").repeat(5);
			List<String> asked = new ArrayList<>();
			for (String store : new String[] { "1C07E80701000000", "1C07E80702000000" }) {
				String f = downlink(FrontSite.T698_ADDR, d -> d.contains("50040200"));
				// The last 8 hex characters, 4 bytes, of the frame are dropped; the rest from the
				// marker is echoed back in the answer.
				String columns = f.substring(f.indexOf("0400202A0200"), f.length() - 8);
				String road = columns.substring(columns.indexOf("50040200") + 8);
				asked.add(road);
				// Each asked OAD is replaced by its value block, so the answer carries exactly the
				// columns the request asked for.
				String row = "55" + "0705000000000002" + store + "1C07E80601000100" + "01" + road.substring(0, 2)
						+ road.substring(2).replace("00100200", energy).replace("00200200", energy).replace("10100200", demand).replace("10200200", demand);
				// Bytes of the request are copied into the answer so the front can pair it with
				// its request.
				FrontSite.gateway().answer(OopTerminal.frame("C3", OopTerminal.SA, f.substring(22, 24), "8503" + f.substring(32, 34) + "60120300" + columns + "0101" + row + "0000"));
			}
			// Sorted because the two pursue tasks may be sent in either order.
			assertEquals(List.of("020010020000200200", "0400100200002002001010020010200200"), asked.stream().sorted().toList());
			// E_MP_DATA: 5 values and the store time for each OAD of each answer (46 rows), each once; a demand's time as text
			String rows = "SELECT COUNT(*) FROM E_MP_DATA WHERE TMNL_ASSET_NO = '" + FrontSite.T698_ASSET + "' AND REC_TIME >= ? AND DATA_TIME IN (TIMESTAMP '2024-07-01 00:00:00', TIMESTAMP '2024-07-02 00:00:00')";
			// 4 energy OADs × 5 values, plus 2 demand OADs × (5 values + 5 times), plus 6 store
			// times, gives 46.
			assertTrue(FrontSite.await(10, () -> ShareGlobalObj.jdbcTemplate.queryForObject(rows, Integer.class, since) == 46));
			// The distinct count equals the row count, so no value was stored twice.
			assertEquals(46, ShareGlobalObj.jdbcTemplate.queryForObject(rows.replace("COUNT(*)", "COUNT(DISTINCT DATA_CODE || DATA_TIME)"), Integer.class, since));
			assertEquals("2024-06-01 08:30:00", ShareGlobalObj.jdbcTemplate.queryForObject(rows.replace("COUNT(*)", "DATA_VALUE") + " AND DATA_CODE = '1010010200500402'",
					String.class, since));
			// purseTable=1: the split list of today (A_P_READ_FAIL_LIST), forward codes only (1131FF F161, 1631FF)
			share.setPurseTable(1);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_P_READ_FAIL_LIST (TMNL_ASSET_NO, STAT_CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
					FrontSite.T376_ASSET);
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("01010114", 28));
		} finally {
			share.setPurseTable(0);
			// The rows are removed even on failure, so later pursue runs start from empty lists.
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_READ_FAIL_LIST WHERE TMNL_ASSET_NO IN (?, ?)", FrontSite.T376_ASSET, FrontSite.T698_ASSET);
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_P_READ_FAIL_LIST WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET);
		}
	}

	@Test
	void aFailListPageWithoutTerminalsEndsThePursue() throws Exception {
		// SYSDATE has whole-second precision; waiting more than a second keeps log lines from an
		// earlier test out of the count.
		Thread.sleep(1100);
		Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
		// A row with no terminal; the pursue must still finish and log its completion exactly
		// once.
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (NULL, '01', 1, TRUNC(SYSDATE))");
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			assertTrue(FrontSite.await(10, () -> ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SEA_FRONT_LOG WHERE LOG_TIME >= ? AND LOG_CONTENT LIKE ?",
					Integer.class, since, "冻结任务--按照A_READ_FAIL_LIST补招完成%") == 1));
		} finally {
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_READ_FAIL_LIST WHERE TMNL_ASSET_NO IS NULL");
		}
	}

	@Test
	void curveFailuresArePursuedFromYesterdaysCurveList() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		// The curve pursue reads yesterday's STAT_DATE, so the row is dated one day back.
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_P_FAIL_CURVE_LIST (TMNL_ASSET_NO, MP_SN, DATA_TYPE, STAT_DATE) VALUES (?, 1, '1', TRUNC(SYSDATE) - 1)",
				FrontSite.T376_ASSET);
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-5", "CurvePurseTask"));
			// power curve, type 1 (total active): AFN 0D F81 for point 1 (DA 01 01, DT 01 0A)
			downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("0101010A", 28));
			// on a 698.45 terminal: minute freezing 5002 of total active power (15211F as sm.properties converts it)
			FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_P_FAIL_CURVE_LIST (TMNL_ASSET_NO, MP_SN, DATA_TYPE, STAT_DATE) VALUES (?, 1, '1', TRUNC(SYSDATE) - 1)",
					FrontSite.T698_ASSET);
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-5", "CurvePurseTask"));
			downlink(FrontSite.T698_ADDR, f -> f.contains("50020200") && f.contains("20040201"));
		} finally {
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_P_FAIL_CURVE_LIST WHERE TMNL_ASSET_NO IN (?, ?)", FrontSite.T376_ASSET, FrontSite.T698_ASSET);
		}
	}

	@Test
	void dailyResetClearsTheReceivedMarks() throws Exception {
		// These are the task objects the front itself holds, so marking them received changes the
		// front's own state.
		List<TTmnlTask> tasks = List.of(share.getTerminalPara(FrontSite.T376_ADDR).getTaskMap().get(9006),
				share.getTerminalPara(FrontSite.T698_ADDR).getTaskMap().get(9024));
		tasks.forEach(t -> t.setRecved(true));
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-4", "ResetTask"));
		// The reset job runs on a scheduler thread, so the result is awaited.
		assertTrue(FrontSite.await(10, () -> tasks.stream().noneMatch(TTmnlTask::isRecved)));
	}

	/**
	 * Waits for a downlink frame to the terminal that matches (as hex); every 376.1 frame to it is denied at once (AFN 00 F2),
	 * so tasks left from other tests end and free the terminal.
	 */
	static String downlink(String addr, Predicate<String> match) throws Exception {
		long end = System.currentTimeMillis() + 90_000;
		List<String> seen = new ArrayList<>();
		while (System.currentTimeMillis() < end) {
			// Polls in 500 ms steps; a null (nothing arrived) or a frame to another terminal is
			// skipped.
			ProtocolModel down = FrontSite.gateway().nextDownlink(500);
			if (down == null || !addr.equalsIgnoreCase(down.getTmnlAddr())) {
				continue;
			}
			byte[] f = down.getMessages();
			if (f[0] == 0x68 && f[5] == 0x68) {
				// Address bytes 7–11 and the low four bits of byte 13 are copied from the request
				// so the denial matches it.
				byte[] deny = { 0x68, 0x32, 0x00, 0x32, 0x00, 0x68, (byte) 0x88, f[7], f[8], f[9], f[10], f[11], 0x00, (byte) (0x60 | f[13] & 0x0F), 0, 0, 2, 0, 0, 0x16 };
				// The checksum is the byte sum of positions 6–17, wrapping modulo 256, stored at
				// position 18.
				for (int i = 6; i < 18; i++) {
					deny[18] += deny[i];
				}
				FrontSite.gateway().answer(HexDump.toHexString(deny).toString());
			}
			String hex = HexDump.toHexString(f).toString();
			if (match.test(hex)) {
				return hex;
			}
			// Frames that didn't match are kept only for the failure message.
			seen.add(hex);
		}
		throw new AssertionError("终端" + addr + "未收到所期望的下行报文, 收到: " + seen);
	}
}
