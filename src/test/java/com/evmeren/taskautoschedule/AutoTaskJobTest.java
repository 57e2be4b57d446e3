package com.evmeren.taskautoschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.util.HexDump;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** J40-J44: the template, freeze, pursue and reset jobs that AutoTask schedules at the front's start. */
class AutoTaskJobTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void dailyResetClearsTheReceivedMarks() throws Exception {
		List<TTmnlTask> tasks = List.of(share.getTerminalPara(FrontSite.T376_ADDR).getTaskMap().get(9006),
				share.getTerminalPara(FrontSite.T698_ADDR).getTaskMap().get(9024));
		tasks.forEach(t -> t.setRecved(true));
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-4", "ResetTask"));
		assertTrue(waitFor(10, () -> tasks.stream().noneMatch(TTmnlTask::isRecved)));
	}

	@Test
	void pointFailuresArePursuedFromTodaysFailList() throws Exception {
		online(FrontSite.T376_ADDR, ProtocolType.Dl376_1);
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, STAT_DATE) VALUES (?, '01', 1, TRUNC(SYSDATE))",
				FrontSite.T376_ASSET);
		try {
			ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("-3", "PurseTask"));
			// a history call (AFN 0D) of F161, daily frozen forward active energy, for point 1 (DA 01 01, DT 01 14)
			byte[] frame = downlink(FrontSite.T376_ADDR, 30);
			assertEquals(0x0D, frame[12]);
			assertTrue(HexDump.toHexString(frame).toString().contains("01010114"), HexDump.toHexString(frame).toString());
		} finally {
			ShareGlobalObj.jdbcTemplate.update("DELETE FROM A_READ_FAIL_LIST WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET);
		}
	}

	/** Logs the terminal in at the gateway and lets offline detection (J45) mark it online. */
	static void online(String addr, ProtocolType type) throws Exception {
		String key = "TmnlInfo+" + addr;
		assertTrue(waitFor(60, () -> {
			FrontSite.gateway().heartBeat(addr, HeartBeatType.LOGIN, type);
			return waitFor(3, () -> String.valueOf(RedisClient.getInfoFromMap(key, "LOGIN_INFO")).contains("LOGIN"));
		}));
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("HeartBeatOffTime", "HeartBeatOffTimeGroup"));
		String asset = share.getTerminalPara(addr).getTmnlAssetNo();
		assertTrue(waitFor(10, () -> share.getAtmnlrealtimeMap().get(asset).getIsOnline()));
	}

	/** The next downlink frame to the terminal, skipping those to others. */
	static byte[] downlink(String addr, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			ProtocolModel down = FrontSite.gateway().nextDownlink(500);
			if (down != null && addr.equalsIgnoreCase(down.getTmnlAddr())) {
				return down.getMessages();
			}
		}
		throw new AssertionError("终端" + addr + "在" + seconds + "秒内未收到下行报文");
	}

	static boolean waitFor(int seconds, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}
}
