/*
 * Sets the front's task and response counters to known values and fires the Quartz job FrontInfo
 * at once instead of waiting for its schedule. It then waits for two SEA_FRONT_LOG rows whose text
 * reports those values and checks that the counters were cleared.
 */
package com.evmeren.frontinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** The quarter-hour statistics job writes the task and response counts into the front's log and starts them again. */
class FrontInfoJobTest {

	@Test
	void countsGoToTheLogAndAreReset() throws Exception {
		FrontSite.start();
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		List<String> expected = List.of("本15分钟内,来源于页面的任务数为7;来源于接口的任务数为0;来源于后台的任务数为0;来源于补招的任务数为3;",
				"本15分钟内,发送给页面的响应数为0;发送给接口的响应数为0;发送给后台的响应数为5;发送给补招的响应数为0;");
		// Rows with the same text may exist from earlier runs, so the test counts up from the
		// current number.
		int before = logged(expected);
		// Zeroes the counters not set below, because the expected text reports them as 0.
		List.of(share.getTaskCntIface(), share.getTaskCntBg(), share.getRespCntWeb(), share.getRespCntIface(), share.getRespCntPurse()).forEach(c -> c.set(0));
		share.getTaskCntWeb().set(7);
		share.getTaskCntPurse().set(3);
		share.getRespCntBg().set(5);
		ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("FrontInfo", "FrontInfoGroup"));
		long end = System.currentTimeMillis() + 10_000;
		// Polls every 200 ms for up to 10 s.
		while (logged(expected) < before + 2 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(before + 2, logged(expected));
		// A sum of 0 is expected once the job has reset the three counters set above.
		assertEquals(0, share.getTaskCntWeb().get() + share.getTaskCntPurse().get() + share.getRespCntBg().get());
	}

	private static int logged(List<String> contents) {
		// Only rows written under this front's local IP are counted.
		return ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SEA_FRONT_LOG WHERE FRONT_IP = ? AND LOG_CONTENT IN (?, ?)",
				Integer.class, ShareGlobalObj.getInstance().getLocalIp(), contents.get(0), contents.get(1));
	}
}
