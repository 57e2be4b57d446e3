/*
 * Runs every 10 minutes to drop entries in the shared terminal execution-status map whose Date is
 * more than 10 minutes old. When the map, counted before that cleanup, exceeds the maximum task
 * size plus 3000 on seven checks in a row, the whole map is cleared and a front log entry is
 * written.
 */
package com.evmeren.edasmain;

import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName TmnlExecStatusCheckThread
 * @Description 任务状态过期清理
 */
public class TmnlExecStatusCheckThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(TmnlExecStatusCheckThread.class);
	// 清理间隔的时间
	private final static long CLEARTIME = 10 * 60 * 1000;

	private ShareGlobalObj share = ShareGlobalObj.getInstance();

	public void run() {
		// Kept across cycles so it counts consecutive over-limit checks; any check at or below the
		// limit resets it to 0.
		int cnt = 0;
		while (true) {
			try {
				while (true) {
					long starttime = System.currentTimeMillis();

					try {
						long cur = clearTmnlExecStatus();
						// Example: with a maximum of 5000, a count of 8001 is over the limit and
						// 8000 is not; the seventh straight over-limit result clears the map.
						if( cur > share.getMaxTaskSize() + 3000) {
							if( ++cnt > 6 ) {
								FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), 
										"连续一个小时监控到任务总数超出上限,清空所有任务状态");
								share.getTmnlExecStatus().clear();
								cnt = 0;
							}
						}
						else
							cnt = 0;
					} catch (Exception e) {
						log.error("清除任务状态异常", e);
					}

					// Sleep for the rest of the 10-minute window, for example 598 seconds after a
					// 2-second check; an overrun goes straight to the next check.
					long delay = System.currentTimeMillis() - starttime;
					if (delay < CLEARTIME) {
						Thread.sleep(CLEARTIME - delay);
					} else {
						Thread.sleep(0);
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
	/**
	* @Description: 清除状态
	* @return int 清除前的任务状态数目
	*/
	private int clearTmnlExecStatus() {
		Iterator<Map.Entry<String, Date>> iter = share.getTmnlExecStatus().entrySet().iterator();
		long time = System.currentTimeMillis();
		// Size is taken before any removal, so the limit check above sees the count from before
		// expired entries are dropped.
		int size = share.getTmnlExecStatus().size();
		while (iter.hasNext()) {
			// Per-entry try lets the scan continue past an entry that throws, such as one whose
			// Date is null.
			try {
				Map.Entry<String, Date> entry = iter.next();
				// 超过设定时间
				if ((time - entry.getValue().getTime()) > CLEARTIME) {
					// 清除掉
					iter.remove();
					log.error("终端[{}]任务执行时间异常[{}]予以清除", entry.getKey(), entry.getValue());
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
		return size;
	}
}
