package com.evmeren.edasmain;

import com.evmeren.front.download.FrontLoad;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls I_TMNL_F306_SEND for unread rows, marks them read and hands each local terminal's task
 * types to the shared pool as one job.
 */
public class Tmnl04F306Thread extends Thread { 
	
	private static final Logger log = LoggerFactory.getLogger(Tmnl04F306Thread.class);
	
	/**
	 * The pool is static, so every instance of this thread shares it. Its size is the processor
	 * count plus one, for example 9 threads on 8 cores.
	 */
	private static int fixedThreadPoolNums = Runtime.getRuntime().availableProcessors()+1 ;
	private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
	
	@Override
	public void run() {
		try {
			long waitTime = 5000L; // 停顿
			Thread.sleep(waitTime);
		}catch(Exception e)	{
				log.error("F306任务下发线程启动失败",e);
		}	
		while (true) {
			try {
				while(ShareGlobalObj.getInstance().getFrontChged() != 0 && FrontLoad.isFinishedLoad());

				Map<String, List<Integer> > tmnlTasks  = queryTmnlTaskF306();
				Iterator<Map.Entry<String, List<Integer>>> iterator = tmnlTasks.entrySet().iterator();
				long i = 0;
				while (iterator.hasNext()) {
					i++;
					// i is incremented before the local-area filter, so skipped terminals count
					// too. The run pauses five minutes (300000 ms) before every 1000th terminal.
					if(i%1000 == 0 && i !=0) {
						Thread.sleep(300000);
					}
					Map.Entry<String, List<Integer>> entry = iterator.next();
					String tmnlId = entry.getKey();
					// 只处理本机辖区终端
					String tmnlAddr = ShareGlobalObj.getInstance().getAddrByAssetNo(tmnlId);
					// Skipped terminals are never marked read, so they are queried again every
					// cycle.
					if (tmnlAddr == null || !ShareGlobalObj.getInstance().isLocalTmnl(tmnlAddr)) {
						continue;
					}
					List<Integer> taskTypes = entry.getValue();
					log.debug("开始处理终端:[{}]的F306参数,终端下类型数目为:[{}];Array=[{}]",tmnlId,entry.getValue().size(),entry.getValue());
					for (int j = 0; j < taskTypes.size(); j++) {
						final  int taskType = taskTypes.get(j);
						// A failed update is only logged, and the job below is still submitted. A
						// row left unread is picked up again on the next poll.
						try {
							// 更新数据库为已读
							saveTmnlEncryptionKeyRead(tmnlId, taskType);
						} catch (Exception e) {
							log.error("更新终端[{}]中任务类型为[{}] 数据库已读失败",tmnlId,taskType,e);
						}
					}
					TmnlF306SendDiffuenceProcess	process = new TmnlF306SendDiffuenceProcess(tmnlId, entry.getValue());
					startWithoutResult(process);
				}
			} catch (Exception e) {
				log.error("",e);
			}

			try {
				// Twenty seconds between polls.
				Thread.sleep(20000);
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
		if(fixedThreadPool.isShutdown() || fixedThreadPool.isTerminated()) {
			fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
		}
	}

	/**
	 * @return
	 * @Description: 从临时表中查询任务
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<Integer> > queryTmnlTaskF306() {
		// Rows are grouped by terminal, and a repeated task type is kept once, in first-seen
		// order. No rows gives an empty map. A non-numeric TASK_TYPE throws, which ends the whole
		// cycle in run's catch.
		Map<String, List<Integer> > tmnlTasks = new HashMap<String, List<Integer> >();
		String sql = "SELECT * FROM I_TMNL_F306_SEND I WHERE I.READ_FLAG IS NULL";
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql);
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				String tmnlId = StringUtil.removeNull(map.get("TERMINAL_ID"));
				int taskType = Integer.parseInt(StringUtil.removeNull(map.get("TASK_TYPE")));
				// 终端是否已经存在
				if (tmnlTasks.containsKey(tmnlId)) {
					List<Integer> taskTypes = tmnlTasks.get(tmnlId);
					if (!taskTypes.contains(taskType)) {
						taskTypes.add(taskType);
					}
				} else {
					List<Integer> taskTypes = new  ArrayList<Integer>();
					taskTypes.add(taskType);
					tmnlTasks.put(tmnlId, taskTypes);
				}
			}		
			return tmnlTasks;
		}
		return tmnlTasks;
	}
	/**
	 * @param tmnlId
	 * @param taskType
	 * @Description: 更新数据库为已读
	 */
	private void saveTmnlEncryptionKeyRead(String tmnlId, int taskType) {
		// Marks every row matching terminal and type, so duplicate rows are cleared together.
		String sql = "UPDATE I_TMNL_F306_SEND I SET I.READ_FLAG = '1' WHERE I.TERMINAL_ID = ? AND I.TASK_TYPE = ?";
		ShareGlobalObj.jdbcTemplate.update(sql, new Object[] { tmnlId, taskType});
	}
}
