/*
 * Exercises FrontDBService against an in-memory H2 database in Oracle mode, loaded from
 * config/schema.sql. It covers direct writes of front log and monitor rows, batch insert of DbData
 * into a table chosen by data type, and the background thread that drains the uplink-frame and
 * online-history queues. The static JdbcTemplate is set before init(), and all tests share the one
 * named in-memory database.
 */
package com.evmeren.fe.dbservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.ami.database.map.log.LHisOnLineMsg;
import com.evmeren.ami.database.map.log.LUpCommMsgLog;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 前置日志/监控、数据入库与报文日志批量入库, 在装入 config/schema.sql 的 Oracle 替身上读回
 */
class FrontDBServiceTest {
	private static JdbcTemplate jt;

	@BeforeAll
	static void schema() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; without it
		// each new connection would see an empty database. DEFAULT_NULL_ORDERING=HIGH sorts nulls
		// as the highest values.
		jt = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:front;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", "sa", ""));
		// The path is relative to the working directory, so the tests must run from a directory
		// beside config/.
		jt.execute("RUNSCRIPT FROM '../config/schema.sql'");
		// Set before init() so the service works on this database.
		FrontDBService.jdbcTemplate = jt;
		FrontDBService.getInstance().init();
	}

	@Test
	void frontLogAndMonitorRowsAreWritten() {
		FrontDBService.getInstance().addSeaFrontLog("10.0.0.1", "[20210427]v7.2.8");
		FrontDBService.getInstance().addSeaFrontMonitor(4, "10.0.0.1", "120");
		// LOG_TIME IS NOT NULL also checks that the service stamped the row with a time.
		assertEquals("10.0.0.1 [20210427]v7.2.8", jt.queryForObject("SELECT FRONT_IP || ' ' || LOG_CONTENT FROM SEA_FRONT_LOG WHERE LOG_TIME IS NOT NULL", String.class));
		assertEquals("4 120", jt.queryForObject("SELECT MONITOR_TYPE || ' ' || MONITOR_INFO FROM SEA_FRONT_MONITOR WHERE MONITOR_TIME IS NOT NULL", String.class));
	}

	@Test
	void dataGoesToTheTableOfItsTypeOneRowPerCode() {
		// Per the assertions, type 0 goes to E_MP_DATA, 2 to E_TMNL_EVENT, 5 to E_METER_EVENT and
		// 4 to E_TOTAL_DATA; the type-1 record is given no codes.
		List<DbData> datas = Arrays.asList(data(0, new DataCode("0C190E", 220.1, "A相电压"), new DataCode("0C190F", 219.8, "B相电压")),
				data(2, new DataCode("ERC14", "20240601120000", "停电")), data(5, new DataCode("03110000", 3, "掉电次数")),
				data(4, new DataCode("0C1101", 12.5, "总加有功功率")), data(1));
		// The list is null rather than empty, and the batch is still expected to complete.
		datas.get(4).setDataCodes(null);
		FrontDBService.getInstance().insert(datas);
		// One row per code, each carrying the record's area code, with the value read back as
		// text.
		assertEquals(Arrays.asList("0C190E=220.1@01", "0C190F=219.8@01"),
				jt.queryForList("SELECT DATA_CODE || '=' || DATA_VALUE || '@' || AREA_CODE FROM E_MP_DATA WHERE TMNL_ASSET_NO = 'T0001' AND PN = 1 ORDER BY DATA_CODE", String.class));
		assertEquals("ERC14", jt.queryForObject("SELECT DATA_CODE FROM E_TMNL_EVENT", String.class));
		// The integer value 3 is read back as the text "3".
		assertEquals("3", jt.queryForObject("SELECT DATA_VALUE FROM E_METER_EVENT", String.class));
		assertEquals("12.5", jt.queryForObject("SELECT DATA_VALUE FROM E_TOTAL_DATA", String.class));
	}

	@Test
	void queuedFrameAndOnlineLogsAreWrittenByTheMergeThread() throws Exception {
		LUpCommMsgLog up = new LUpCommMsgLog();
		up.setCommTime(new Date());
		up.setTerminalAddr("33010001");
		up.setCtrlCode("12");
		up.setMsgLen((short) 20);
		up.setMessage("68320032006888");
		up.setMessageClob(new StringBuffer("68320032006888"));
		// Only queued here; the service's own thread writes the rows, hence the polling below.
		FrontDBService.getInstance().getGExecUpSQLs().offer(up);
		LHisOnLineMsg online = new LHisOnLineMsg();
		online.setTmnlAssertNo("T0001");
		online.setIsOnLine((short) 1);
		online.setGatePortNo((short) 9001);
		online.setOnOffLineTime(new Date());
		FrontDBService.getInstance().getGHisOnLineSQLs().offer(online);
		String sql = "SELECT (SELECT MESSAGE_CLOB || '/' || CTRL_CODE FROM L_UP_COMM_MSG_LOG) || ' ' || (SELECT TMNL_ASSET_NO || ':' || GATE_PORT_NO FROM L_HIS_ON_LINE_MSG) FROM DUAL";
		String expected = "68320032006888/12 T0001:9001", rows = null;
		// Polls up to 50 × 100 ms = 5 s until the combined text of both rows matches.
		for (int i = 0; i < 50 && !expected.equals(rows); i++) {
			Thread.sleep(100);
			rows = jt.queryForObject(sql, String.class);
		}
		assertEquals(expected, rows);
	}

	/**
	 * Every record gets terminal T0001, point 1 and area 01; the code list is a mutable ArrayList
	 * copy.
	 */
	private static DbData data(int dataType, DataCode... codes) {
		DbData db = new DbData();
		db.setTmnlAssetNo("T0001");
		db.setPn((short) 1);
		db.setAreaCode("01");
		db.setOrgNo("33101");
		db.setDataType(dataType);
		db.setTime(new Date());
		db.setDataCodes(new ArrayList<>(Arrays.asList(codes)));
		return db;
	}
}
