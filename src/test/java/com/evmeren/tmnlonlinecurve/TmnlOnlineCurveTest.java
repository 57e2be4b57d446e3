/*
 * Runs the TmnlOnlineCurve Quartz job by hand on the front started by FrontSite and checks the
 * rows it writes to the database. The 376.1 terminal's traffic counters are set to known values
 * and the 698.45 terminal's to zero before the trigger. The test then waits up to 15 seconds for
 * the 698.45 row and checks both rows, the reset of the 376.1 counters and one log line.
 */
package com.evmeren.tmnlonlinecurve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.FrontSite;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** The hourly online curve writes one row per local terminal with its traffic counters, which start again. */
class TmnlOnlineCurveTest {

	@Test
	void countersOfEachTerminalGoToTheCurve() throws Exception {
		FrontSite.start();
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		TerminalObject t376 = share.getTerminalPara(FrontSite.T376_ADDR);
		// Matches only rows written since the time read below, in area 01, with the given
		// counters, and with a data time on a quarter hour (minute 0, 15, 30 or 45).
		String sql = "SELECT COUNT(*) FROM E_TMNL_ONLINE_CURVE WHERE TMNL_ASSET_NO = ? AND REC_TIME >= ? AND AREA_CODE = '01' AND DOWN_MSG = ? AND UP_FLOW = ?"
				+ " AND MOD(CAST(EXTRACT(MINUTE FROM DATA_TIME) AS INT), 15) = 0";
		// The start time comes from the database clock, so it compares with REC_TIME and LOG_TIME
		// from the same source.
		Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
		t376.getDownMsg().set(4);
		t376.getUpFlow().set(321);
		share.getTerminalPara(FrontSite.T698_ADDR).getDownMsg().set(0);
		share.getTerminalPara(FrontSite.T698_ADDR).getUpFlow().set(0);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("TmnlOnlineCurve", "TmnlOnlineCurveGroup"));
		long end = System.currentTimeMillis() + 15_000;
		// Polls every 200 ms. On timeout the loop just ends and the asserts below report the
		// missing rows.
		while (ShareGlobalObj.jdbcTemplate.queryForObject(sql, Integer.class, FrontSite.T698_ASSET, since, 0, 0) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(1, ShareGlobalObj.jdbcTemplate.queryForObject(sql, Integer.class, FrontSite.T376_ASSET, since, 4, 321));
		assertEquals(1, ShareGlobalObj.jdbcTemplate.queryForObject(sql, Integer.class, FrontSite.T698_ASSET, since, 0, 0));
		// The counters held 4 and 321 before the job, so a sum of 0 shows that the job set both
		// back to zero.
		assertEquals(0, t376.getDownMsg().get() + t376.getUpFlow().get());
		// the number of local measurement points goes to the log
		assertEquals(1, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SEA_FRONT_LOG WHERE LOG_CONTENT LIKE 'EDATAMPSIZE:%' AND LOG_TIME >= ?",
				Integer.class, since));
	}
}
