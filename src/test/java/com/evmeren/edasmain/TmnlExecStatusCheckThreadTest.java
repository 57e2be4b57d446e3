package com.evmeren.edasmain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The lock cleaner started with the front drops execution locks older than ten minutes and keeps the others. */
class TmnlExecStatusCheckThreadTest {

	@Test
	void staleLocksAreDropped() throws Exception {
		FrontSite.start();
		Map<String, Date> locks = ShareGlobalObj.getInstance().getTmnlExecStatus();
		// Eleven and nine minutes lie either side of the ten-minute limit.
		locks.put("STALE0001", new Date(System.currentTimeMillis() - 11 * 60_000));
		locks.put("FRESH0001", new Date(System.currentTimeMillis() - 9 * 60_000));
		// wake the cleaner from its ten-minute sleep: its loop runs the next round at once
		Thread cleaner = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TmnlExecStatusCheckThread).findFirst().orElseThrow();
		cleaner.interrupt();
		long end = System.currentTimeMillis() + 10_000;
		// Waits at most 10 s for the round started by the interrupt.
		while (locks.containsKey("STALE0001") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(locks.containsKey("STALE0001"));
		assertTrue(locks.containsKey("FRESH0001"));
		// The lock map is shared with the running front, so the left-over entry is removed.
		locks.remove("FRESH0001");
	}
}
