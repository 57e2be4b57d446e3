package com.evmeren.qmy.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.stubs.GatewayStandIn;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** Heartbeats into Redis LOGIN_INFO, offline detection (its Quartz job), on the started front. */
class HeartBeatTest {
	/**
	 * Redis hash key for the 698.45 terminal; its field LOGIN_INFO holds the last heartbeat as
	 * JSON.
	 */
	private static final String KEY = "TmnlInfo+" + FrontSite.T698_ADDR;
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void loginHeartBeatIsKeptInRedis() throws Exception {
		HeartBeatModel m = heartBeat(HeartBeatType.LOGIN);
		assertEquals(FrontSite.T698_ADDR, m.getTmnlAddr());
		assertEquals(ProtocolType.Dl698_45, m.getProtocolType());
		assertEquals(GatewayStandIn.GATE_IP, m.getGateIp());
		assertEquals(GatewayStandIn.GATE_PORT, m.getGatePort());
	}

	@Test
	void exitTakesALoggedInTerminalOffline() throws Exception {
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
		HeartBeatModel exit = heartBeat(HeartBeatType.EXIT);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("HeartBeatOffTime", "HeartBeatOffTimeGroup"));
		assertTrue(FrontSite.await(10, () -> !share.getAtmnlrealtimeMap().get(FrontSite.T698_ASSET).getIsOnline()));
		// the going offline is logged with the time of the EXIT
		Timestamp at = Timestamp.valueOf(exit.getMsgTime());
		// Accepts a record within ±1000 ms of the EXIT time, e.g. an EXIT at 10:00:00.500 matches
		// 09:59:59.500 through 10:00:01.500.
		assertTrue(FrontSite.await(10, () -> ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM L_HIS_ON_LINE_MSG WHERE TMNL_ASSET_NO = ?"
				+ " AND IS_ONLINE = 0 AND RECORD_TIME BETWEEN ? AND ?", Integer.class, FrontSite.T698_ASSET,
				new Timestamp(at.getTime() - 1000), new Timestamp(at.getTime() + 1000)) > 0));
	}

	/** Sends the heartbeat through the gateway stand-in until Redis holds it (the heartbeat consumer may still be joining its group). */
	private static HeartBeatModel heartBeat(HeartBeatType type) throws Exception {
		// Marks the start, so a heartbeat of the same type stored by an earlier test is not taken.
		LocalDateTime from = LocalDateTime.now();
		// One-element array, because the lambdas can only capture effectively final locals.
		HeartBeatModel[] got = new HeartBeatModel[1];
		// Each outer round sends once, then polls Redis (inner limit 3); a round that finds no
		// match sends again until the outer limit of 60.
		assertTrue(FrontSite.await(60, () -> {
			FrontSite.gateway().heartBeat(FrontSite.T698_ADDR, type, ProtocolType.Dl698_45);
			return FrontSite.await(3, () -> {
				String json = RedisClient.getInfoFromMap(KEY, "LOGIN_INFO");
				got[0] = json == null ? null : JSON.parseObject(json, HeartBeatModel.class);
				return got[0] != null && got[0].getHeartByteType() == type && !got[0].getMsgTime().isBefore(from);
			});
		}));
		return got[0];
	}
}
