package com.evmeren.taskautoschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.util.HexDump;

import java.util.List;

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
		String frame = HexDump.toHexString(downlink(FrontSite.T376_ADDR)).toString();
		assertEquals("0D", frame.substring(24, 26), frame);
		assertTrue(frame.contains("0114"), frame);
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("9024", "9024Group"));
		// data type 12 on a 698.45 terminal: minute freezing (OAD 5002) of the template's data
		frame = HexDump.toHexString(downlink(FrontSite.T698_ADDR)).toString();
		assertTrue(frame.contains("50020200") && frame.contains("00100200"), frame);
	}

	@Test
	void mainMeterFreezeCallsTheDayTemplatesOfOnlineTerminals() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, false);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-1", "MainMeterTask"));
		String frame = HexDump.toHexString(downlink(FrontSite.T376_ADDR)).toString();
		assertEquals("0D", frame.substring(24, 26), frame);
		assertTrue(frame.contains("0114"), frame);
	}

	@Test
	void pointFailuresArePursuedFromTodaysFailList() throws Exception {
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
				FrontSite.T376_ASSET);
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			// a history call (AFN 0D) of F161, daily frozen forward active energy, for point 1 (DA 01 01, DT 01 14)
			String frame = HexDump.toHexString(downlink(FrontSite.T376_ADDR)).toString();
			assertEquals("0D", frame.substring(24, 26), frame);
			assertTrue(frame.contains("01010114"), frame);
		} finally {
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_READ_FAIL_LIST WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET);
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
			String frame = HexDump.toHexString(downlink(FrontSite.T376_ADDR)).toString();
			assertEquals("0D", frame.substring(24, 26), frame);
			assertTrue(frame.contains("0101010A"), frame);
		} finally {
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_P_FAIL_CURVE_LIST WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET);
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

	/** The next downlink frame to the terminal (others skipped); a 376.1 frame is denied at once (AFN 00 F2) so the terminal is free again. */
	static byte[] downlink(String addr) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			ProtocolModel down = FrontSite.gateway().nextDownlink(500);
			if (down != null && addr.equalsIgnoreCase(down.getTmnlAddr())) {
				byte[] f = down.getMessages();
				if (f[0] == 0x68 && f[5] == 0x68) {
					byte[] deny = { 0x68, 0x32, 0x00, 0x32, 0x00, 0x68, (byte) 0x88, f[7], f[8], f[9], f[10], f[11], 0x00, (byte) (0x60 | f[13] & 0x0F), 0, 0, 2, 0, 0, 0x16 };
					for (int i = 6; i < 18; i++) {
						deny[18] += deny[i];
					}
					FrontSite.gateway().answer(HexDump.toHexString(deny).toString());
				}
				return f;
			}
		}
		throw new AssertionError("终端" + addr + "在30秒内未收到下行报文");
	}
}
