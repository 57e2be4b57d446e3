/*
 * Polls the database once a minute for terminal upgrade tasks of type 50F01 and keeps only the
 * ones whose asset number hashes to this front end. Each kept task is run on a shared thread pool.
 * A scheduled job calls queryTaskFromDB, which rebuilds the hash locator from the live front-end
 * list and loads new tasks into tmnlMap through queryTmnlTask and queryTaskDetail. It then walks
 * tmnlMap: it drops finished entries, submits idle ones, and checks running ones against a
 * five-hour limit. Terminal responses come in through returnResponse and are attached to the
 * matching Tmnl. Static helpers write status, progress and results back to T_INTER_TASK and
 * T_INTER_TASK_RESULT.
 */
package com.evmeren.tmnl.dl698Update;

import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 面向对象终端升级线程，每1分钟读一次数据库
 */
public class TmnlOOPUpdate {
	private static final Logger log = LoggerFactory.getLogger(TmnlOOPUpdate.class);
	/**
	 * Makes the first query also pick up status-2 tasks; queryTmnlTask clears it while building
	 * that query, so this happens once per instance.
	 */
	private boolean isFirstRun = true;
	/**
	 * Live front-end numbers, replaced on every poll before the locator is rebuilt from them.
	 */
	private List<Byte> list = new ArrayList<Byte>();
	/**
	 * Null until the first poll; queryTmnlTask depends on it, so it must be called only after
	 * queryTaskFromDB has built it.
	 */
	private KetamaNodeLocator<Byte> locator = null;
	/**
	 * Read and written by the scheduler thread and by pool threads running ResponseProcess, hence
	 * the concurrent map.
	 */
	private Map<String, Tmnl> tmnlMap = new ConcurrentHashMap<String, Tmnl>(); // <终端资产编号,Tmnl>
	private Map<String, TmnlThread> tmnlThreadMap = new ConcurrentHashMap<String, TmnlThread>();   //记录已加入线程池的线程

	/**
	 * Core and maximum size are both the processor count, and the queue holds 10000 tasks. When
	 * the queue is full, CallerRunsPolicy runs the task on the submitting thread: the scheduler or
	 * whoever called returnResponse.
	 */
	private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
			Runtime.getRuntime().availableProcessors(), 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10000),
			new TaskThreadFactory("TmnlOOPUpdateThread"), new ThreadPoolExecutor.CallerRunsPolicy());

	public void run() {
		log.info("启动面向对象终端升级...");

		ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(5);
		// Each run catches its own exceptions, because scheduleAtFixedRate cancels all later runs
		// once a run throws. With a fixed rate, an overlong run delays the next one rather than
		// overlapping it.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					queryTaskFromDB();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}, 0, 1, TimeUnit.MINUTES);

	}

	/**
	 * 从数据库查询升级任务
	 */
	private void queryTaskFromDB() throws Exception {
		list = ShareGlobalObj.getInstance().getAliveUpFrontList();
		// The change flag is reset to 0 only for the values 21 and 22, after the current list has
		// been read.
		if(ShareGlobalObj.getInstance().getFrontChged() == 21 || ShareGlobalObj.getInstance().getFrontChged() == 22){
			ShareGlobalObj.getInstance().setFrontChged((byte)0);
		}

		log.info("当前升级前置机列表:[{}]",list);
		// Rebuilt each poll so that ownership of asset numbers follows the current set of live
		// front ends.
		locator = new KetamaNodeLocator<Byte>(list);
		
		// A failed query is only logged; tasks already held in tmnlMap are still processed below.
		if (!queryTmnlTask()) {
			log.info("查询升级任务失败");
		}

		Iterator<Tmnl> it = getTmnlMap().values().iterator();
		while (it.hasNext()) {
			Tmnl tmnl = it.next();

			if (tmnl.getTaskCurStatus() == 3) { // 移除已升级成功或失败的终端
				log.info("从升级列表中移除已升级成功或失败的终端:[{}]", tmnl.getTmnlAssetNo());
				// Removing through the values iterator deletes the whole map entry. A task marked
				// 3 by checkTmnlTime therefore leaves on the next poll, about a minute later.
				it.remove();
				// 同时移除对应的线程
				getTmnlThreadMap().remove(tmnl.getTmnlAssetNo());

			} else if (!tmnl.isRunning()) { // 终端打包好，扔进线程池
				log.info("加入线程池的线程:[{}]", tmnl.getTmnlAssetNo());
				// A new TmnlThread is created per submission and replaces any earlier entry for
				// the same asset number.
				TmnlThread tmnlThread = new TmnlThread(tmnl);
				tmnlThreadMap.put(tmnl.getTmnlAssetNo(), tmnlThread);
				threadPoolExecutor.execute(tmnlThread);

			} else { // 检查执行时间
				checkTmnlTime(tmnl);
			}
		}

		log.info("升级中线程列表数目:[{}],线程池中线程数目:[{}],队列中等待执行的任务数目:[{}],已执行完的任务数目:[{}]", getTmnlThreadMap().size(), threadPoolExecutor.getPoolSize(),
				threadPoolExecutor.getQueue().size(), threadPoolExecutor.getCompletedTaskCount());
	}

	private void checkTmnlTime(Tmnl task) {
		String tmnlAssetNo = task.getTmnlAssetNo();
		Date startTime = task.getTaskBeginTime();
		// A missing begin time is set to now, so the five-hour limit then counts from the first
		// check.
		if (startTime == null) {
			task.setTaskBeginTime(new Date());
			startTime = task.getTaskBeginTime();
		}
		// 执行超过五小时
		if (System.currentTimeMillis() - startTime.getTime() > (1000 * 60 * 60 * 5)) {
			log.info("终端:[{}]5小时内仍未完成升级,强制结束!开始时间[{}],当前时间[{}]", tmnlAssetNo, startTime, new Date());
			// 更新T_INTER_TASK这张表
			updateTaskStatus(0, task.getTaskId(), "升级任务执行超时");
			task.setTaskCurStatus(3);
		} else {
			long runTime = System.currentTimeMillis() - startTime.getTime();
			log.info("终端:[{}] 升级已经执行(毫秒):[{}] 当前步骤:[{}] ErrorMsg[{}]", tmnlAssetNo, runTime,
					task.getCurrentStep(), task.getErrorMsg());
		}
	}

	/**
	 * 查询所有终端升级任务
	 */
	public boolean queryTmnlTask() {
		boolean result = false;
		String sql = "SELECT T.TASK_ID, T.TMNL_ASSET_NO,T.TASK_CUR_STATUS,T.TASK_TYPE,T.TASK_INFO,T.TASK_MAX_TRY_TIME,T.TASK_BEGIN_TIME,T.TASK_SEND_COUNT,T.TASK_SPONSOR,T.REMARK";
		// The run table or its view is chosen by the same flag that picks the upgrade tables in
		// queryTaskDetail.
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
			sql = sql + " FROM T_INTER_TASK T, R_TMNL_RUN R ";
		} else {
			sql = sql + " FROM T_INTER_TASK T, VW_R_TMNL_RUN R ";
		}
		//第一次运行时同时查询状态为2的任务
		if (isFirstRun) {
			sql = sql
					+ " WHERE T.TMNL_ASSET_NO = R.TMNL_ASSET_NO  AND T.TASK_TYPE = '50F01' AND (T.TASK_CUR_STATUS = 2 or T.TASK_CUR_STATUS = 1) ";
			isFirstRun = false;
		} else {
			sql = sql + " WHERE T.TMNL_ASSET_NO = R.TMNL_ASSET_NO  AND T.TASK_TYPE = '50F01' AND (T.TASK_CUR_STATUS = 1 ) AND ROWNUM <=1000 ";
		}
		
		// Keeps only TASK_INFO with more than five commas, that is, at least seven comma-separated
		// fields. For example, "a,b,c,d,e,f,g" has six commas and passes.
		sql += " AND (LENGTH(T.TASK_INFO) - LENGTH(REPLACE(T.TASK_INFO,',',''))) > 5";
		
		// Skips tasks with no non-null detail row, since a task with no file data cannot be sent.
		sql += " AND EXISTS(SELECT 1 FROM T_INTER_TASK_DETAIL TT WHERE TT.TASK_ID = T.TASK_ID AND TT.TASK_ITEM_INFO IS NOT NULL )";
		
		sql += " ORDER BY T.TASK_CREATE_TIME ASC";
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				int count = 0;
				// 获取本前置机编号
				byte masterNo = ShareGlobalObj.getInstance().getMasterNo();
				while (rs.next()) {
					try {
						// The asset number is hashed over the live front ends; rows owned by
						// another front end are skipped here and are left for that front end to
						// load.
						byte location = locator.getPrimary(rs.getString(2));
						// 如果按终端资产编号哈希计算出的前置机不是本机，则跳过该终端升级
						if (location != masterNo) {
							continue;
						}

						Tmnl task = new Tmnl();
						task.setGlobalTmnlOOPUpdate(this);

						task.setTaskId(rs.getLong(1));
						task.setTmnlAssetNo(rs.getString(2));
						task.setTaskCurStatus(rs.getInt(3));
						// Field order is: origin path, target path, size, attribute, version, file
						// type, block size, check type, and an optional check value at index 8.
						String[] info = rs.getString(5).split(",");
						if(info[0] == null){
							info[0] = "";
						}
						
						if(info[1] == null){
							info[1] = "";
						}
						
						// A check value is taken only when there are exactly nine fields;
						// otherwise it is empty.
						if(info.length != 9){
							task.setCheckValue("");
						}else{
							if(info[8]==null){
								task.setCheckValue("");
							}else{
								task.setCheckValue(info[8]);
							}
						}
						task.setOriginFilePath(info[0]);
						task.setTargetFilePath(info[1]);
						task.setFileSize(Integer.parseInt(info[2]));
						task.setFileAttribute(info[3]);
						task.setFileVersion(info[4]);
						task.setFileType(Integer.parseInt(info[5]));
						task.setFileBlockSize(Integer.parseInt(info[6]));
						task.setCheckType(Integer.parseInt(info[7]));
						// Ceiling division. For example, size 1000 with block 256 gives 1000 % 256
						// = 232, so 3 + 1 = 4 blocks. A block size of 0 throws, and the inner
						// catch skips the row.
						task.setFileBlockLength(task.getFileSize() % task.getFileBlockSize() == 0 ? task
								.getFileSize() / task.getFileBlockSize() : task.getFileSize() / task.getFileBlockSize() + 1);
						// May be null; checkTmnlTime fills it in later.
						task.setTaskBeginTime(rs.getTimestamp(7));
						task.setTaskSendCount(rs.getInt(8));
						task.setRemark(rs.getString(10));

						queryTaskDetail(task);
						// A task is held only if detail rows were loaded and its asset number is
						// not already present. A terminal therefore carries one task at a time,
						// and a later row for it waits for a later poll.
						if (task.getFileStrList().size() > 0 && !getTmnlMap().containsKey(task.getTmnlAssetNo())) {
							getTmnlMap().put(task.getTmnlAssetNo(), task);
							count++;
						}
					} catch (Exception e) {
						log.error("taskid[{}]升级任务参数错误,跳过此任务", rs.getLong(1), e);
					}
				}
				if (count > 0) {
					log.info("查到[{}]个待升级终端", count);
				}

				// True only when a connection was obtained and every row was read.
				result = true;
			}

		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return result;
	}

	/**
	 * @param task
	 *            升级任务
	 * @Description:查询任务详细信息
	 */
	private void queryTaskDetail(Tmnl task) {
		// 查询任务详情 即要升级的文件数据
		String sql = "SELECT T.TASK_ITEM_ID, T.TASK_ITEM_INFO,T.REMARK FROM T_INTER_TASK_DETAIL T ";
		sql = sql + "WHERE T.TASK_ID = ? ";
		sql = sql + "ORDER BY T.TASK_ITEM_ID ASC";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql);
				ps.setLong(1, task.getTaskId());
				rs = ps.executeQuery();
				while (rs.next()) {
					int id = rs.getInt(1);
					String info = rs.getString(2);
					task.getFileStrList().put(id, info);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		// The connection variables are reused after the finally block above has freed them. This
		// query finds the file type through the upgrade plan tables for the task's file version.
		StringBuffer sql1 = new StringBuffer();
		sql1.append("SELECT DISTINCT UFI.FILE_TYPE ");
		sql1.append("FROM   T_INTER_TASK T, ");
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
			sql1.append("       UPGRADE_PLAN_DETAIL_INFO U, ");
			sql1.append("       UPGRADE_PLAN_INFO UPI, ");
			sql1.append("       UPGRADE_VERSION_MANAGEMENT UVM, ");
			sql1.append("       UPGRADE_FILE_INFO UFI ");
		} else {
			sql1.append("       R_UPGRADE_PLAN_DETAIL_INFO U, ");
			sql1.append("       R_UPGRADE_PLAN_INFO UPI, ");
			sql1.append("       R_UPGRADE_VERSION_MANAGEMENT UVM, ");
			sql1.append("       R_UPGRADE_FILE_INFO UFI ");
		}
		sql1.append("WHERE  T.TMNL_ASSET_NO = U.TMNL_ASSET_NO ");
		sql1.append("       AND U.UPGRADE_ID = UPI.UPGRADE_ID ");
		sql1.append("       AND UPI.APP_ID = UVM.APP_ID ");
		sql1.append("       AND UVM.UPGRADE_FILE_ID = UFI.ID ");
		sql1.append("       AND T.TASK_ID = ? ");
		sql1.append("       AND UFI.FILE_VERSION = ?");
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql1.toString());
				ps.setLong(1, task.getTaskId());
				ps.setString(2, task.getFileVersion());
				rs = ps.executeQuery();
				while (rs.next()) {
					int tmpFileType = rs.getInt(1);
					// With several distinct types, the last row read wins; with none, hplcFileType
					// keeps its previous value.
					task.setHplcFileType(tmpFileType);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
	}

	/**
	 * 更新任务状态
	 */
	public static void updateTaskStatus(int val, long taskId, String errorMsg) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			String sql = "UPDATE T_INTER_TASK SET TASK_CUR_STATUS = ? WHERE TASK_ID = ?";
			// Upserts one result row per task id.
			String sql1 = "MERGE INTO T_INTER_TASK_RESULT T USING "
					+ "(SELECT ? TASK_ID, ? TASK_RESULT, ? as TASK_FAIL_REASON, ? as REMARK FROM DUAL)D "
					+ "ON (T.TASK_ID = D.TASK_ID) WHEN MATCHED THEN "
					+ "UPDATE SET T.TASK_RESULT = D.TASK_RESULT, T.TASK_FAIL_REASON=D.TASK_FAIL_REASON,T.REMARK=D.REMARK WHEN NOT MATCHED THEN "
					+ "INSERT(TASK_ID, TASK_RESULT,TASK_FAIL_REASON,REMARK) VALUES(D.TASK_ID, D.TASK_RESULT,D.TASK_FAIL_REASON,D.REMARK)";
			conn = FrontDBService.getInstance().getConn();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, 3);
			ps.setLong(2, taskId);
			ps.execute();
			conn.commit();
			ps.close();
			ps = conn.prepareStatement(sql1);
			ps.setLong(1, taskId);
			ps.setString(2, val > 0 ? "成功" : "失败");
			if (val > 0) {
				errorMsg = null;
			}
			ps.setString(3, errorMsg);
			ps.setString(4, "");
			ps.execute();
			conn.commit();

		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(conn, ps);
		}
	}

	// 更新升级进度
	public static void updateProcess(long taskId, int process) throws Exception {
		String sql = "UPDATE T_INTER_TASK SET TASK_REGULAR_INTERVAL = ? WHERE TASK_ID = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		conn = FrontDBService.getInstance().getConn();
		ps = conn.prepareStatement(sql);
		ps.setInt(1, process);
		ps.setLong(2, taskId);
		ps.execute();
		conn.commit();
		FrontDBService.freeConn(conn, ps);
	}


	/**
	 * Sets the given status and stamps TASK_BEGIN_TIME with the current time in one update.
	 */
	public static void updateTmnlStatus(long taskId, int val) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				String sql = "UPDATE T_INTER_TASK T SET T.TASK_CUR_STATUS =?,T.TASK_BEGIN_TIME=? ";
				sql = sql + "WHERE T.TASK_ID = ?";

				log.info("更新ID:[{}]任务状态为:[{}]", taskId, val);
				ps = conn.prepareStatement(sql);
				ps.setInt(1, val);
				ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				ps.setLong(3, taskId);
				ps.execute();
				conn.commit();
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(conn, ps);
		}
	}

	/**
	 * @param resp 终端返回的响应
	 * @Description：将响应交给对应终端的升级任务处理
	 */
	public void returnResponse(Response resp) {
		String tmnlAssetNo = resp.getTmnlAssetNo();
		Tmnl tmnl = tmnlMap.get(tmnlAssetNo);
		if (tmnl != null) {
			ResponseProcess responseProcess = new ResponseProcess(tmnl, resp);
			threadPoolExecutor.execute(responseProcess);
		}
	}

	public Map<String, Tmnl> getTmnlMap() {
		return tmnlMap;
	}

	public void setTmnlMap(Map<String, Tmnl> tmnlMap) {
		this.tmnlMap = tmnlMap;
	}

	public Map<String, TmnlThread> getTmnlThreadMap() {
		return tmnlThreadMap;
	}

	public void setTmnlThreadMap(Map<String, TmnlThread> tmnlThreadMap) {
		this.tmnlThreadMap = tmnlThreadMap;
	}

	/**
	 * Attaches a terminal's response to its Tmnl on a pool thread.
	 */
	private class ResponseProcess implements Runnable {
		private Tmnl tmnl;
		private Response response;

		public ResponseProcess(Tmnl tmnl, Response response) {
			this.tmnl = tmnl;
			this.response = response;
		}

		@Override
		public void run() {
			tmnl.setCurrentResponse(response);
			tmnlMap.put(tmnl.getTmnlAssetNo(), tmnl);
		}
	}

}
