/*
 * Checks what the front started by FrontSite has loaded and keeps up to date: protocol dictionary
 * caches, both terminals' archives with their points and tasks, the online state merged into
 * A_TMNL_REAL_TIME, the online history and uplink frame logging. Cache sizes are compared with the
 * running front's telnet console through count(). Database checks poll with FrontSite.await
 * because the writes happen on the front's own threads.
 */
package com.evmeren.front.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.stubs.GatewayStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Static parameters, archive load, online-state save, frame and online logs, on the started front. */
class StartUpLoadTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		// Started once before any test in this class runs.
		FrontSite.start();
	}

	@Test
	void quietParametersAreInTheCaches() throws Exception {
		assertEquals("60C0019", share.getProtoDataMap().get("0C19FF:60C"));
		assertTrue(share.getProtoDataItemMap().size() > 0);
		// The console's count must equal the map size seen in this JVM, so both views describe the
		// same cache.
		assertEquals(share.getProtoDataItemMap().size(), count("cache_bcommprotocolitem_size"));
	}

	@Test
	void archivesOfBothTerminalsAreLoadedWithTheirPoints() throws Exception {
		TerminalObject t376 = share.getTerminalPara(FrontSite.T376_ADDR);
		// The terminal is keyed by T376_ADDR but keeps T376_DB_ADDR as its source address; the
		// frame and online logs below are checked under the latter.
		assertEquals(FrontSite.T376_DB_ADDR, t376.getSrcTerminalAddr());
		assertEquals("6", t376.getProtocolCode());
		assertEquals(FrontSite.T376_ADDR, share.getTmnlAssetNo2Addr().get(FrontSite.T376_ASSET));
		TerminalObject t698 = share.getTerminalPara(FrontSite.T698_ADDR);
		assertEquals("24", t698.getProtocolCode());
		for (TerminalObject t : List.of(t376, t698)) {
			assertEquals(2, t.getEmpMap().size());
			assertEquals(1, t.getTaskMap().size());
			assertNotNull(share.getAtmnlrealtimeMap().get(t.getTmnlAssetNo()));
			// Redis holds this front's number, the low byte of getMasterNo(), under "TmnlInfo+"
			// followed by the terminal's full address.
			assertEquals(String.valueOf(share.getMasterNo() & 0xFF), RedisClient.getInfoFromMap("TmnlInfo+" + t.getTerminalAllAddr(), "FRONT_NO"));
		}
		// Address-map keys are the asset number and meter joined by a colon.
		assertNotNull(t376.getAddrMap().get(FrontSite.T376_ASSET + ":" + FrontSite.T376_METER));
		assertNotNull(t698.getAddrMap().get(FrontSite.T698_ASSET + ":" + FrontSite.T698_METER));
		Map<String, TerminalObject> all = share.getTerminalMap();
		// These totals cover every loaded terminal, not only the two above, and must match the
		// console counters.
		assertEquals(all.size(), count("cache_rtmnlrun_size"));
		assertEquals(all.values().stream().mapToInt(t -> t.getEmpMap().size()).sum(), count("cache_edatamp_size"));
		assertEquals(all.values().stream().mapToInt(t -> t.getTaskMap().size()).sum(), count("cache_ttmnltask_size"));
	}

	@Test
	void changedOnlineStateIsMergedIntoTheTable() throws Exception {
		// offline, then online again through LOGIN and offline detection; the save thread merges the change within its minute
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, false);
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		// The front's own on/off time, ±1 s, bounds the row checks, so rows from earlier runs do
		// not count.
		long t = share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET).getOnoffTime().getTime();
		Timestamp from = new Timestamp(t - 1000), to = new Timestamp(t + 1000);
		// Waits up to 75 s, a little over the save thread's minute.
		assertTrue(FrontSite.await(75, () -> ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM A_TMNL_REAL_TIME WHERE TMNL_ASSET_NO = ? AND IS_ONLINE = 1"
				+ " AND GATE_IP = ? AND ONOFF_TIME BETWEEN ? AND ?", Integer.class, FrontSite.T376_ASSET, GatewayStandIn.GATE_IP, from, to) == 1));
		// the coming online is logged in the online history under the stored address
		assertTrue(FrontSite.await(10, () -> ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM L_HIS_ON_LINE_MSG WHERE TMNL_ASSET_NO = ? AND TMNL_ADDR = ?"
				+ " AND IS_ONLINE = 1 AND RECORD_TIME BETWEEN ? AND ?", Integer.class, FrontSite.T376_ASSET, FrontSite.T376_DB_ADDR, from, to) > 0));
	}

	@Test
	void uplinkFrameIsLoggedUnderTheStoredAddress() throws Exception {
		// AFN 0C F2 (terminal clock) from the 376.1 terminal as an active report
		String frame = "684A004A00688801333930000C6000000200000012012124EB16";
		String sql = "SELECT COUNT(*) FROM L_UP_COMM_MSG_LOG WHERE TERMINAL_ADDR = ? AND MESSAGE = '" + frame + "'";
		// Counts existing rows first, since the same frame may already be logged from earlier
		// runs.
		int before = ShareGlobalObj.jdbcTemplate.queryForObject(sql, Integer.class, FrontSite.T376_DB_ADDR);
		// the uplink consumer may still be joining its group: the stand-in sends again until the frame is logged
		assertTrue(FrontSite.await(60, () -> {
			FrontSite.gateway().up(FrontSite.T376_ADDR, ProtocolType.Dl376_1, frame);
			// Each send waits up to 5 s for the count to rise above the starting count, and the
			// outer loop keeps retrying for up to 60 s.
			return FrontSite.await(5, () -> ShareGlobalObj.jdbcTemplate.queryForObject(sql, Integer.class, FrontSite.T376_DB_ADDR) > before);
		}));
	}

	/** Runs a console command over telnet and returns the number at the end of its answer. */
	private static int count(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", SiteInfo.consolePort);
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			// Uses an explicit \n rather than println, which would write the platform's line
			// separator.
			out.print(command + "\n");
			out.flush();
			String line = in.readLine();
			// Parses the text after the last colon, so an answer "size: 42" gives 42; with no
			// colon, lastIndexOf returns -1 and the whole line is parsed.
			return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
		}
	}
}
