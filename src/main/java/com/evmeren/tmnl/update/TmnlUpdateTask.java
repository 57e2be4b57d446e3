/*
 * A Quartz job that loads terminal upgrade tasks from the database and keeps only those whose
 * asset number the consistent hash over the live front-end list assigns to this node's master
 * number. For each kept task it builds one Terminal holding the decoded data packets and a zeroed
 * receive-flag array. Terminals live in a static map shared across runs, keyed by asset number; an
 * asset number already in the map gets a five-hour timeout check instead of a rebuild. Each run
 * submits every mapped Terminal to a shared pool, and responses reach their Terminal through the
 * same pool. Entries leave the map only via removeTmnlTask.
 */
package com.evmeren.tmnl.update;

import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;
import com.evmeren.tmnl.update.comm.TInterTask;
import com.evmeren.tmnl.update.comm.TInterTaskDetail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class TmnlUpdateTask implements Job {
	private static final Logger log = LoggerFactory.getLogger(TmnlUpdateTask.class);
	/**
	 * Static, so only the first queryTask call in the process selects in-progress tasks (status
	 * 2); every later call selects waiting tasks (status 1).
	 */
	private static boolean isFirstRun = true;
	private List<Byte> list = new ArrayList<Byte>();
	/**
	 * Rebuilt at the start of each execute; queryTask reads it, so queryTask must run after the
	 * locator is built.
	 */
	private KetamaNodeLocator<Byte> locator = null;
	/**
	 * At most one Terminal per asset number; shared by job runs, response handlers and
	 * removeTmnlTask.
	 */
	private static ConcurrentHashMap<String, Terminal> tmnlUpdateMap = new ConcurrentHashMap<String, Terminal>();
	private static String threadName = "--tmnl update --";
	/**
	 * Fixed pool of five threads per core with a 10000-slot queue; when the queue is full the
	 * default rejection throws, execute's catch logs it, and the remaining entries are not
	 * submitted in that run.
	 */
	private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 5,
			Runtime.getRuntime().availableProcessors() * 5, 100L, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10000), new TaskThreadFactory(threadName));

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// 取可用的前置机列表
			list = ShareGlobalObj.getInstance().getAliveUpFrontList();
			// 前置机变化标志为21或22, 将变化标志置为"0"
			if (ShareGlobalObj.getInstance().getFrontChged() == 21
					|| ShareGlobalObj.getInstance().getFrontChged() == 22) {
				ShareGlobalObj.getInstance().setFrontChged((byte) 0);
			}
			log.info("当前升级前置机列表:[{}]", list);
			// 创建一致性Hash
			locator = new KetamaNodeLocator<Byte>(list);
			// 从升级任务表中取等待、执行中的任务
			List<TInterTask> taskList = queryTask();
			// 任务放入map，阻止同一终端重复处理
			for (TInterTask task : taskList) {
				// queryTask orders rows by asset number, so when one terminal has several tasks
				// the first creates the entry and the later ones in the same run only get the
				// timeout check.
				if (tmnlUpdateMap.get(task.getTmnlAssetNo()) == null) {
					updateTmnlTask(task);
				} else {
					// 重复任务，超时处理
					checkTmnlTime(task);
				}
			}
			// 多线程处理任务，每个线程处理一个终端的升级
			for (Map.Entry<String, Terminal> entry : tmnlUpdateMap.entrySet()) {
				// Entries submitted in earlier runs that are still mapped are submitted again.
				threadPool.execute(entry.getValue());
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	// 处理完成的任务从map 移除
	public static void removeTmnlTask(String tmnlAssetNo) {
		tmnlUpdateMap.remove(tmnlAssetNo);
	}

	public static void returnResponse(Response resp) {
		String tmnlAssetNo = resp.getTmnlAssetNo();
		Terminal terminal = tmnlUpdateMap.get(tmnlAssetNo);
		if (terminal == null) {
			log.warn("终端:[{}] 无升级任务,忽略响应", tmnlAssetNo);
			return;
		}
		// The outer instance exists only because ResponseProcess is a non-static inner class.
		TmnlUpdateTask instance = new TmnlUpdateTask();
		ResponseProcess responseProcess = instance.new ResponseProcess(terminal, resp);
		threadPool.execute(responseProcess);
	}

	private class ResponseProcess implements Runnable {
		private Terminal terminal;
		private Response response;

		public ResponseProcess(Terminal terminal, Response response) {
			this.terminal = terminal;
			this.response = response;
		}

		@Override
		public void run() {
			terminal.returnResponse(response);
		}
	}

	// 终端任务执行超过一定时间，强制结束
	private void checkTmnlTime(TInterTask task) {
		String tmnlAssetNo = task.getTmnlAssetNo();
		Date startTime = task.getTaskBeginTime();
		// With no begin time the interval comes out near zero, so the task is only logged, never
		// forced.
		if (startTime == null) {
			task.setTaskBeginTime(new Date());
			startTime = task.getTaskBeginTime();
		}
		long interval = System.currentTimeMillis() - startTime.getTime();
		// The limit is 18,000,000 ms; a task begun 5.5 hours ago gives 19,800,000 and its
		// Terminal's step is set to 0, while the map entry itself stays in place.
		if (interval > 1000 * 60 * 60 * 5) {
			log.info("终端:[{}] 5小时内仍未完成升级,强制结束", tmnlAssetNo);
			tmnlUpdateMap.get(tmnlAssetNo).setStep(0);
		} else {
			log.info("终端:[{}]升级已经执行:[{}]", tmnlAssetNo, (System.currentTimeMillis() - startTime.getTime()));
		}
	}

	// 十六进制字符串转字节数组（逆序存放）
	public byte[] transString2Bytes(String hexString) {
		// A null or odd-length input yields null, which updateTmnlTask still adds to the buffer
		// list.
		if ((hexString == null) || ((hexString.length() % 2) > 0)) {
			return null;
		}
		int len = hexString.length();
		byte[] buff = new byte[len / 2];
		// The first hex pair lands in the last byte: "0A1B2C" becomes {0x2C, 0x1B, 0x0A}. Parsing
		// as a short and then casting lets "FF" (255) become -1; a non-hex pair throws
		// NumberFormatException.
		for (int i = 0, j = len, k = buff.length - 1; i < j; i = i + 2, k--) {
			buff[k] = (byte) (Short.parseShort(hexString.substring(i, i + 2), 16));
		}
		return buff;
	}

	// 一个任务对应一个终端
	private void updateTmnlTask(TInterTask task) {
		long taskId = task.getTaskId();
		try {
			// 从明细表中取下发数据
			List<TInterTaskDetail> detailList = queryTaskDetail(taskId);
			Terminal terminal = new Terminal();
			terminal.setTmnlAssetNo(task.getTmnlAssetNo());
			// 任务ID
			terminal.setTaskId(taskId);
			// 下发升级数据包
			for (TInterTaskDetail detail : detailList) {
				terminal.getBuffers().add(transString2Bytes(detail.getTaskItemInfo()));
			}
			// 升级参数
			String upgradeInfo = task.getTaskInfo();
			// TASK_INFO must hold at least three numeric fields (identity, order, send type);
			// fewer fields or a non-number throws, and the catch below marks the task with status
			// 3.
			String[] tmp = upgradeInfo.split(",");
			String identity = tmp[0];
			String order = tmp[1];
			String sendType = tmp[2];
			int ident = Integer.parseInt(identity);
			int ord = Integer.parseInt(order);
			int stype = Integer.parseInt(sendType);

			terminal.setIdentity(ident);
			terminal.setOrder(ord);
			terminal.setSendType(stype);
			terminal.setStep(1);

			terminal.setReMark(task.getRemark());
			terminal.setUpdateDataCnt(detailList.size());
			// 数据包个数对应的状态字
			int length = (terminal.getUpdateDataCnt() - 1) / 8 + 1;
			byte[] recvFlags = new byte[length];
			for (int i = 0; i < length; i++) {
				recvFlags[i] = 0;
			}
			terminal.setRecvFlags(recvFlags);
			// The entry is added before the status update and cleanup; those two calls catch their
			// own errors, so a database failure after this point leaves the Terminal mapped.
			tmnlUpdateMap.put(task.getTmnlAssetNo(), terminal);

			log.debug("更新ID:[{}] 任务状态为启用", taskId);
			// 更新为启用状态
			updateTmnlStatus(taskId, 2);
			// 清除任务中间表记录
			delTaskResult(taskId);
		} catch (Exception e) {
			log.error("", e);
			updateTmnlStatus(taskId, 3);
		}
	}

	// 清除任务中间表
	private void delTaskResult(long taskId) {
		// A null connection makes this a no-op; the delete is committed explicitly.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				String sql = "DELETE FROM T_INTER_TASK_RESULT WHERE TASK_ID = ?";
				log.debug("删除ID:[{}] 任务结果信息", taskId);
				ps = conn.prepareStatement(sql);
				ps.setLong(1, taskId);
				ps.execute();
				conn.commit();
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(conn, ps);
		}
	}

	// 查询任务从表信息
	private List<TInterTaskDetail> queryTaskDetail(Long taskId) {
		String sql = "SELECT T.TASK_ITEM_ID, T.TASK_ITEM_INFO, T.REMARK FROM T_INTER_TASK_DETAIL T ";
		// Ordering by item id keeps the buffer list in packet order; on a query error the rows
		// read so far are returned.
		sql += "WHERE T.TASK_ID = ? ORDER BY T.TASK_ITEM_ID";
		log.debug("查询任务明细");
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<TInterTaskDetail> taskList = new ArrayList<TInterTaskDetail>();
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql);
				ps.setLong(1, taskId);
				rs = ps.executeQuery();
				while (rs.next()) {
					TInterTaskDetail task = new TInterTaskDetail();
					task.setTaskItemId(rs.getString(1));
					task.setTaskItemInfo(rs.getString(2));
					task.setRemark(rs.getString(3));
					taskList.add(task);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return taskList;
	}

	// update task status in T_INTER_TASK table; param val 2: enable 3: fail
	public void updateTmnlStatus(long taskId, int val) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				// Every status change also overwrites TASK_BEGIN_TIME with the current time.
				String sql = "UPDATE T_INTER_TASK T SET T.TASK_CUR_STATUS =?,T.TASK_BEGIN_TIME=? ";
				sql += "WHERE T.TASK_ID = ?";
				log.debug("更新ID:[{}]任务状态为:[{}]", taskId, val);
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

	public List<TInterTask> queryTask() {
		// 正确的升级
		String sql = "SELECT T.TASK_ID, T.TMNL_ASSET_NO,T.TASK_SRC,T.TASK_CUR_STATUS,T.TASK_TYPE,T.TASK_INFO,T.TASK_MAX_TRY_TIME,T.TASK_BEGIN_TIME,T.TASK_SEND_COUNT,T.TASK_SPONSOR,T.REMARK ";
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
			sql += "FROM T_INTER_TASK T, R_TMNL_RUN R ";
		} else {
			sql += "FROM T_INTER_TASK T, VW_R_TMNL_RUN R ";
		}
		if (isFirstRun) {
			// 升级重启前，升级中状态的任务也执行一遍
			sql += " WHERE T.TMNL_ASSET_NO = R.TMNL_ASSET_NO  AND T.TASK_TYPE = '50F01' AND (T.TASK_CUR_STATUS = 2) ";
			isFirstRun = false;
		} else {
			// ROWNUM caps the rows at 1000 before the hash filter below, so rows owned by other
			// nodes count toward that cap.
			sql += " WHERE T.TMNL_ASSET_NO = R.TMNL_ASSET_NO  AND T.TASK_TYPE = '50F01' AND (T.TASK_CUR_STATUS = 1 ) AND ROWNUM <=1000 ";
		}
		// The length difference counts commas, so only TASK_INFO values with at most five commas
		// are selected; "1,2,3" has two and passes.
		sql += " AND (LENGTH(T.TASK_INFO) - LENGTH(REPLACE(T.TASK_INFO,',',''))) < 6";
		sql += " ORDER BY T.TMNL_ASSET_NO, T.TASK_CREATE_TIME";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<TInterTask> taskList = new ArrayList<TInterTask>();
		try {
			conn = FrontDBService.getInstance().getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				byte masterNo = ShareGlobalObj.getInstance().getMasterNo();
				while (rs.next()) {
					// Rows whose asset number hashes to another front-end node are skipped, so
					// each node builds Terminals only for its own share of terminals.
					byte location = locator.getPrimary(rs.getString(2)).byteValue();
					if (location != masterNo)
						continue;
					TInterTask task = new TInterTask();
					task.setTaskId(rs.getLong(1));
					task.setTmnlAssetNo(rs.getString(2));
					task.setTaskSrc(rs.getString(3));
					task.setTaskCurStatus(rs.getLong(4));
					task.setTaskType(rs.getString(5));
					task.setTaskInfo(rs.getString(6));
					task.setTaskMaxTryTime(rs.getInt(7));
					task.setTaskBeginTime(rs.getTimestamp(8));
					task.setTaskSendCount(rs.getInt(9));
					task.setRemark(rs.getString(11));
					taskList.add(task);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return taskList;
	}
}
