package com.evmeren.taskautoschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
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

/** J40-J44: the template, freeze, pursue and reset jobs that AutoTask schedules at the front's start (templates 9006/9024 of site.sql). */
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
			String t = f.substring(f.indexOf("6012030007") + 10);
			LocalDateTime start = LocalDateTime.of(Integer.parseInt(t.substring(0, 4), 16), Integer.parseInt(t.substring(4, 6), 16),
					Integer.parseInt(t.substring(6, 8), 16), Integer.parseInt(t.substring(8, 10), 16), Integer.parseInt(t.substring(10, 12), 16));
			assertTrue(!start.isAfter(LocalDateTime.now()) && start.toLocalDate().equals(LocalDate.now()), start.toString());
		} finally {
			share.getTemplateMap().get(9024L).setReportCycleUnit("2");
		}
	}

	@Test
	void mainMeterFreezeCallsTheDayTemplatesOfOnlineTerminals() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, false);
		Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-1", "MainMeterTask"));
		downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("0114", 32));
		assertEquals(1, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SEA_FRONT_LOG WHERE LOG_TIME >= ? AND LOG_CONTENT LIKE ?",
				Integer.class, since, "冻结任务(主表任务或所有日冻结任务召测)--按照T_TMNL_TASK召测任务完成%"));
	}

	@Test
	void pointFailuresArePursuedFromTodaysFailList() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
				FrontSite.T376_ASSET);
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			// a history call (AFN 0D) of F161, daily frozen forward active energy, for point 1 (DA 01 01, DT 01 14)
			downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("01010114", 28));
			// on a 698.45 terminal: day freezing 5004 of forward active energy (1131FF as sm.properties converts it)
			FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
					FrontSite.T698_ASSET);
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			downlink(FrontSite.T698_ADDR, f -> f.contains("50040200") && f.contains("00100200"));
			// purseTable=1: the split list of today (A_P_READ_FAIL_LIST), forward codes only (1131FF F161, 1631FF)
			share.setPurseTable(1);
			ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_P_READ_FAIL_LIST (TMNL_ASSET_NO, STAT_CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
					FrontSite.T376_ASSET);
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			downlink(FrontSite.T376_ADDR, f -> f.startsWith("0D", 24) && f.startsWith("01010114", 28));
		} finally {
			share.setPurseTable(0);
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_READ_FAIL_LIST WHERE TMNL_ASSET_NO IN (?, ?)", FrontSite.T376_ASSET, FrontSite.T698_ASSET);
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_P_READ_FAIL_LIST WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET);
		}
	}

	@Test
	void curveFailuresArePursuedFromYesterdaysCurveList() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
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
		List<TTmnlTask> tasks = List.of(share.getTerminalPara(FrontSite.T376_ADDR).getTaskMap().get(9006),
				share.getTerminalPara(FrontSite.T698_ADDR).getTaskMap().get(9024));
		tasks.forEach(t -> t.setRecved(true));
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-4", "ResetTask"));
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
			ProtocolModel down = FrontSite.gateway().nextDownlink(500);
			if (down == null || !addr.equalsIgnoreCase(down.getTmnlAddr())) {
				continue;
			}
			byte[] f = down.getMessages();
			if (f[0] == 0x68 && f[5] == 0x68) {
				byte[] deny = { 0x68, 0x32, 0x00, 0x32, 0x00, 0x68, (byte) 0x88, f[7], f[8], f[9], f[10], f[11], 0x00, (byte) (0x60 | f[13] & 0x0F), 0, 0, 2, 0, 0, 0x16 };
				for (int i = 6; i < 18; i++) {
					deny[18] += deny[i];
				}
				FrontSite.gateway().answer(HexDump.toHexString(deny).toString());
			}
			String hex = HexDump.toHexString(f).toString();
			if (match.test(hex)) {
				return hex;
			}
			seen.add(hex);
		}
		throw new AssertionError("终端" + addr + "未收到所期望的下行报文, 收到: " + seen);
	}
}
