/*
 * Polls the I_TMNL_0DF306_QUERY table for unread rows and hands each row for a local terminal to a
 * shared pool, where a TmnlF306QueryDiffuenceProcess sends the F306 front task and records its
 * result. The loop waits 5 seconds at start, then repeats: query unread rows, skip terminals not
 * in the local area, mark each row read, submit it, and pause 5 seconds. Marking a row before it
 * is submitted keeps the next scan from picking it up again. The pool is static, so every instance
 * of this thread shares it.
 */
package com.evmeren.edasmain;

import com.evmeren.front.download.FrontLoad;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* @ClassName: Tmnl0DF306Thread
* @Description: 0DF306任务召测
*/
public class Tmnl0DF306Thread extends Thread {
	
	private static final Logger log = LoggerFactory.getLogger(Tmnl0DF306Thread.class);
	
	/**
	 * Pool size is the processor count plus one, for example 5 threads on a 4-core machine; it
	 * also bounds how many recalls can wait for a response at once.
	 */
	private static int fixedThreadPoolNums = Runtime.getRuntime().availableProcessors()+1 ;
	private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
	
	@Override
	public void run() {
		try {
			long waitTime = 5000L; // 停顿
			Thread.sleep(waitTime);
		}catch(Exception e)	{
				log.error("F306任务召测线程启动失败",e);
		}	
		while (true) {
			try {
				while(ShareGlobalObj.getInstance().getFrontChged() != 0 && FrontLoad.isFinishedLoad());

				List<Map<String, String>> tmnlTasks = queryTmnlTaskF306();
				if (tmnlTasks != null && tmnlTasks.size() > 0) {
					// i counts rows in this scan and, unlike j, starts at 1, so the 5-minute pause
					// happens once i reaches 1000, 2000 and so on, just before the 1000th, 2000th
					// row is handled.
					long i = 0;
					for (int j = 0; j < tmnlTasks.size(); j++) {
						i++;
						if(i%1000 == 0 && i !=0) {
							Thread.sleep(300000);
						}
						Map<String, String> task = tmnlTasks.get(j);
						String tmnlId = task.get("TERMINAL_ID").toString();
						// 只处理本机辖区终端
						String tmnlAddr = ShareGlobalObj.getInstance().getAddrByAssetNo(tmnlId);
						// A terminal whose asset number maps to no address, or to an address
						// outside the local area, is skipped and keeps READ_FLAG null.
						if (tmnlAddr == null || !ShareGlobalObj.getInstance().isLocalTmnl(tmnlAddr)) {
							continue;
						}
						// 测量点
						String pn = task.get("PN").toString();
						// 任务编号
						String taskNo = task.get("TASK_NO").toString();
						// A failed read-mark is only logged and the row is still dispatched, so a
						// later scan may return the same row again.
						try {
							// 更新数据库为已读
							saveTmnlEncryptionKeyRead(tmnlId, pn, taskNo);
						} catch (Exception e) {
							log.error("更新终端[{}]数据库已读失败",tmnlId,e);
						}
						TmnlF306QueryDiffuenceProcess	process = new TmnlF306QueryDiffuenceProcess(task);
						// Submission does not wait; each process may block for up to two minutes
						// on its response inside a pool thread.
						startWithoutResult(process);
					}
				}
			} catch (Exception e) {
				log.error("",e);
			}

			try {
				// Pause between scans; it also applies after a scan that threw.
				Thread.sleep(5000);
			}catch(Exception e) {
			}
		}
	}
	private void startWithoutResult(final Runnable task) {
		checkThreadPool();
		fixedThreadPool.execute(task);
	}

	/**
	* @Description: 检查线程池是否关闭，如果关闭则重新构建
	*/
	private void checkThreadPool(){
		// The pool is replaced only when shut down or terminated, so tasks always go to a pool
		// that can accept them.
		if(fixedThreadPool.isShutdown() || fixedThreadPool.isTerminated()) {
			fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
		}
	}

	/**
	 * @return
	 * @Description: 从临时表中查询任务
	 */
	private List<Map<String, String>> queryTmnlTaskF306() {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		// Unread rows are those with READ_FLAG still null; the update that marks a row read sets
		// it to '1'.
		String sql = "SELECT * FROM I_TMNL_0DF306_QUERY I WHERE I.READ_FLAG IS NULL";
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql);
		Map<String, String> result;
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				result = new HashMap<String, String>();
				// 终端资产号
				String tmnlId = StringUtil.removeNull(map.get("TERMINAL_ID"));
				result.put("TERMINAL_ID", tmnlId);
				// 任务编号
				String taskNo = StringUtil.removeNull(map.get("TASK_NO"));
				result.put("TASK_NO", taskNo);
				// 测量点
				String pn = StringUtil.removeNull(map.get("PN"));
				result.put("PN", pn);
				// 起始时间
				String startTime = StringUtil.removeNull(map.get("START_TIME"));
				result.put("START_TIME", startTime);
				// 结束时间
				String endTime = StringUtil.removeNull(map.get("END_TIME"));
				result.put("END_TIME", endTime);
				results.add(result);
			}		
			return results;
		}
		return results;
	}
	/**
	 * @param tmnlId
	 * @param pn
	 * @param taskNo
	 * @Description: 更新数据库为已读
	 */
	private void saveTmnlEncryptionKeyRead(String tmnlId, String pn, String taskNo) {
		String sql = "UPDATE I_TMNL_0DF306_QUERY I SET I.READ_FLAG = '1' WHERE I.TERMINAL_ID = ? AND I.PN = ? AND I.TASK_NO = ?";
		ShareGlobalObj.jdbcTemplate.update(sql, new Object[] { tmnlId, pn, taskNo});
	}
}
