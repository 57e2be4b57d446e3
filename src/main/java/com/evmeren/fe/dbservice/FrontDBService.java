/*
 * Database access through a static JdbcTemplate: direct inserts for run logs, monitor rows and
 * decoded data, and queued batch inserts for message and online logs. Producers add to the three
 * concurrent queues exposed by the getters; MergeThread drains them each second into batches for a
 * small thread pool. jdbcTemplate must be set before init, which takes its DataSource and starts
 * the merge thread.
 */
package com.evmeren.fe.dbservice;

import com.evmeren.ami.database.map.log.LDownCommMsgLog;
import com.evmeren.ami.database.map.log.LHisOnLineMsg;
import com.evmeren.ami.database.map.log.LUpCommMsgLog;
import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 前置机数据库服务: 连接获取与释放, 前置日志/监控记录, 数据入库, 报文与上下线日志的批量入库
 */
public class FrontDBService {
	private static final Logger log = LoggerFactory.getLogger(FrontDBService.class);

	/** 由InitSystem设置 */
	public static JdbcTemplate jdbcTemplate;
	/** 0 标准表(地区字段AREA_CODE), 1 营销表(地区字段ORG_NO) */
	public static int usingYXTable = 0;

	/**
	 * E.g. 2500 queued records become batches of 1000, 1000 and 500.
	 */
	private static final int BATCH_SIZE = 1000;
	/**
	 * Shared by the up and down message tables; msgLog builds its ten values in this order.
	 */
	private static final String MSG_LOG_COLUMNS = " (COMM_TIME, TERMINAL_ADDR, TMNL_CODE, FROM_ADDR, TO_ADDR, CTRL_CODE, MSG_LEN, COMM_TYPE, MESSAGE, MESSAGE_CLOB) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String UP_LOG_SQL = "INSERT INTO L_UP_COMM_MSG_LOG" + MSG_LOG_COLUMNS;
	private static final String DOWN_LOG_SQL = "INSERT INTO L_DOWN_COMM_MSG_LOG" + MSG_LOG_COLUMNS;
	private static final String ONLINE_LOG_SQL = "INSERT INTO L_HIS_ON_LINE_MSG (TMNL_ASSET_NO, TMNL_ADDR, COMM_MODE, TMNL_IP, IS_ONLINE, GATE_IP, GATE_PORT_NO, ON_OFF_LINE_TIME, RECORD_TIME, FRONT_IP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile FrontDBService instance;

	private final Queue<LUpCommMsgLog> gExecUpSQLs = new ConcurrentLinkedQueue<LUpCommMsgLog>();
	private final Queue<LDownCommMsgLog> gExecDownSQLs = new ConcurrentLinkedQueue<LDownCommMsgLog>();
	private final Queue<LHisOnLineMsg> gHisOnLineSQLs = new ConcurrentLinkedQueue<LHisOnLineMsg>();
	private final MergeThread mergeThread = new MergeThread();
	private DataSource dataSource;

	private FrontDBService() {
	}

	public static FrontDBService getInstance() {
		if (instance == null) {
			synchronized (FrontDBService.class) {
				if (instance == null) {
					instance = new FrontDBService();
				}
			}
		}
		return instance;
	}

	/** 建立连接并启动报文日志的批量入库线程 */
	public synchronized void init() {
		initConn();
		// The NEW-state check lets init run again without starting the thread twice, which would
		// throw IllegalThreadStateException; initConn still reruns each time.
		if (mergeThread.getState() == Thread.State.NEW) {
			mergeThread.start();
			log.info("【配置】报文日志入库线程已启动");
		}
	}

	/** 取Spring(DatabaseUtil)建立的数据源 */
	public void initConn() {
		dataSource = jdbcTemplate.getDataSource();
	}

	/**
	 * Logs and returns null on failure, so callers check the result before use and release it with
	 * freeConn.
	 */
	public Connection getConn() {
		try {
			return dataSource.getConnection();
		} catch (Exception e) {
			log.error("【数据库】获取连接失败", e);
			return null;
		}
	}

	/**
	 * Closes the statement before its connection; null is ignored and close failures are logged,
	 * not thrown.
	 */
	public static void freeConn(Connection conn, Statement stmt) {
		freeConn(stmt);
		freeConn(conn);
	}

	public static void freeConn(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error("", e);
			}
		}
	}

	public static void freeConn(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				log.error("", e);
			}
		}
	}

	public static void freeConn(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.error("", e);
			}
		}
	}

	/** 前置机运行日志 */
	public void addSeaFrontLog(String frontIp, String content) {
		try {
			// SYSDATE is taken on the database server; failures are logged and swallowed.
			jdbcTemplate.update("INSERT INTO SEA_FRONT_LOG (FRONT_IP, LOG_TIME, LOG_CONTENT) VALUES (?, SYSDATE, ?)", frontIp, content);
		} catch (Exception e) {
			log.error("【数据库】前置日志入库失败:[{}]", content, e);
		}
	}

	/** 前置机监控记录, type: 3 集群变化, 4 测量点数, 6 任务执行 */
	public void addSeaFrontMonitor(int type, String frontIp, String content) {
		try {
			jdbcTemplate.update("INSERT INTO SEA_FRONT_MONITOR (MONITOR_TYPE, FRONT_IP, MONITOR_TIME, MONITOR_INFO) VALUES (?, ?, SYSDATE, ?)", type, frontIp, content);
		} catch (Exception e) {
			log.error("【数据库】前置监控入库失败:[{}]", content, e);
		}
	}

	/** 数据类型对应的表: 2 终端事件, 5 电能表事件, 4 总加组数据, 其他为测量点数据 */
	private static String tableOf(int dataType) {
		switch (dataType) {
			case 2:
				return "E_TMNL_EVENT";
			case 5:
				return "E_METER_EVENT";
			case 4:
				return "E_TOTAL_DATA";
			default:
				return "E_MP_DATA";
		}
	}

	/** 数据入库: 每个数据编码一行(曲线每个点一行), 按数据类型分表批量写入 */
	public void insert(List<DbData> datas) {
		// LinkedHashMap keeps tables in the order their first record appears, and batches run in
		// that order.
		Map<String, List<Object[]>> rows = new LinkedHashMap<String, List<Object[]>>();
		for (DbData db : datas) {
			if (db == null || db.getDataCodes() == null) {
				continue;
			}
			List<Object[]> list = rows.computeIfAbsent(tableOf(db.getDataType()), k -> new ArrayList<Object[]>());
			for (DataCode code : db.getDataCodes()) {
				Object value = code.getValue();
				if (value != null && value.getClass().isArray()) {
					// 曲线: 每个点一行, 数据时间为 DATA_TIME + i × 间隔
					for (int i = 0; i < Array.getLength(value); i++) {
						// Array values are curves: point i is stamped i × interval seconds after
						// the record time, e.g. interval 900 and i = 2 gives 30 minutes later; a
						// null record time leaves every point's time null.
						Date time = db.getTime() == null ? null : new Date(db.getTime().getTime() + i * db.getInterval() * 1000L);
						list.add(new Object[] { db.getTmnlAssetNo(), db.getPn(), db.getDataId(), db.getMeterID(), db.getMetAddr(),
								usingYXTable == 0 ? db.getAreaCode() : db.getOrgNo(), time, db.getDataType(), db.getValueType(),
								db.getEventNo(), code.getName(), text(Array.get(value, i)) });
					}
					// Skips the single-row add below so a curve is not stored twice.
					continue;
				}
				list.add(new Object[] { db.getTmnlAssetNo(), db.getPn(), db.getDataId(), db.getMeterID(), db.getMetAddr(),
						usingYXTable == 0 ? db.getAreaCode() : db.getOrgNo(), db.getTime(), db.getDataType(), db.getValueType(),
						db.getEventNo(), code.getName(), text(value) });
			}
		}
		// One batchUpdate per table; a failure drops that table's batch, is logged, and does not
		// stop the others.
		for (Map.Entry<String, List<Object[]>> e : rows.entrySet()) {
			try {
				jdbcTemplate.batchUpdate("INSERT INTO " + e.getKey() + " (TMNL_ASSET_NO, PN, DATA_ID, METER_ID, MET_ADDR, "
						+ (usingYXTable == 0 ? "AREA_CODE" : "ORG_NO")
						+ ", DATA_TIME, DATA_TYPE, VALUE_TYPE, EVENT_NO, DATA_CODE, DATA_VALUE, REC_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE)", e.getValue());
			} catch (Exception ex) {
				log.error("【数据库】数据入库[{}]失败,记录数:[{}]", e.getKey(), e.getValue().size(), ex);
			}
		}
	}

	/** 数据值的入库文本: 时间为 yyyy-MM-dd HH:mm:ss */
	private static String text(Object value) {
		if (value instanceof Date) {
			// A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class; it
			// formats in the JVM's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		// E.g. a Double 12.5 becomes "12.5"; null stays null and is written as NULL.
		return value == null ? null : String.valueOf(value);
	}

	public Queue<LUpCommMsgLog> getGExecUpSQLs() {
		return gExecUpSQLs;
	}

	public Queue<LDownCommMsgLog> getGExecDownSQLs() {
		return gExecDownSQLs;
	}

	public Queue<LHisOnLineMsg> getGHisOnLineSQLs() {
		return gHisOnLineSQLs;
	}

	public MergeThread getMergeThread() {
		return mergeThread;
	}

	private static Object[] msgLog(java.util.Date commTime, String terminalAddr, String tmnlCode, String fromAddr, String toAddr,
			String ctrlCode, short msgLen, String commType, String message, StringBuffer messageClob) {
		// A StringBuffer clob is turned into a String, or null when absent.
		return new Object[] { commTime, terminalAddr, tmnlCode, fromAddr, toAddr, ctrlCode, msgLen, commType, message,
				messageClob == null ? null : messageClob.toString() };
	}

	/**
	 * 报文日志与上下线日志的合并入库线程: 每秒取出各队列中的记录, 交线程池批量写入
	 */
	public class MergeThread extends Thread {
		/**
		 * With an unbounded LinkedBlockingQueue the pool never grows past its 2 core threads;
		 * extra batches wait in the queue.
		 */
		private final ThreadPoolExecutor threadpool = new ThreadPoolExecutor(2, 4, 100, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory("FrontDB"));

		MergeThread() {
			super("FrontDBMerge");
			// Daemon, so it does not hold the JVM open; records still queued when the JVM exits
			// stay unwritten.
			setDaemon(true);
		}

		public ThreadPoolExecutor getThreadpool() {
			return threadpool;
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Sleeping first lets records gather for about a second; an interrupt ends the
					// thread, and any other error is logged and the loop goes on.
					Thread.sleep(1000);
					merge();
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		/** 取出各队列当前的记录并提交批量写入 */
		void merge() {
			submit(UP_LOG_SQL, gExecUpSQLs, l -> msgLog(l.getCommTime(), l.getTerminalAddr(), l.getTmnlCode(), l.getFromAddr(),
					l.getToAddr(), l.getCtrlCode(), l.getMsgLen(), l.getCommType(), l.getMessage(), l.getMessageClob()));
			submit(DOWN_LOG_SQL, gExecDownSQLs, l -> msgLog(l.getCommTime(), l.getTerminalAddr(), l.getTmnlCode(), l.getFromAddr(),
					l.getToAddr(), l.getCtrlCode(), l.getMsgLen(), l.getCommType(), l.getMessage(), l.getMessageClob()));
			submit(ONLINE_LOG_SQL, gHisOnLineSQLs, l -> new Object[] { l.getTmnlAssertNo(), l.getTmnlAddr(), l.getCommMode(),
					l.getTmnlIp(), l.getIsOnLine(), l.getGateIp(), l.getGatePortNo(), l.getOnOffLineTime(), l.getRecordTime(), l.getFrontIp() });
		}

		private <T> void submit(String sql, Queue<T> queue, Function<T, Object[]> row) {
			// Drains until the queue looks empty; each batch gets its own rows list, which the
			// pool task captures.
			while (!queue.isEmpty()) {
				List<Object[]> rows = new ArrayList<Object[]>();
				T t;
				// The size check comes first, so a full batch never polls and drops an extra
				// record.
				while (rows.size() < BATCH_SIZE && (t = queue.poll()) != null) {
					rows.add(row.apply(t));
				}
				// The write runs on the pool, so merge returns before rows are stored; a failed
				// batch is logged and its records are not requeued.
				threadpool.execute(() -> {
					try {
						jdbcTemplate.batchUpdate(sql, rows);
					} catch (Exception e) {
						log.error("【数据库】日志批量入库失败,记录数:[{}]", rows.size(), e);
					}
				});
			}
		}
	}
}
