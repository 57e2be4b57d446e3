package com.evmeren.qmy.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DatabaseUtil 的数据源(Druid, stat/slf4j 过滤器)在 Oracle 替身上执行程序中的 Oracle 写法:
 * MERGE ... USING (SELECT ? AS C FROM DUAL) (GlobalResource.saveAtmnlRealTimeInfo), :N 绑定与带别名的插入列 (Dao),
 * PARTITION(PART_yyyymmdd) (GlobalResource.getDataPursueList), KEEP(DENSE_RANK LAST ...) (Dao.updateInterTask)
 */
class DatabaseUtilTest {

	@Test
	void oracleStatementsOfTheProgramRun() throws Exception {
		DruidDataSource ds = new DatabaseUtil().getDataSource();
		ds.setUrl("jdbc:h2:mem:dialect;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		ds.setDriverClassName("org.h2.Driver");
		ds.setUsername("sa");
		ds.setPassword("");
		JdbcTemplate jt = new JdbcTemplate(ds);
		jt.execute("RUNSCRIPT FROM '../config/schema.sql'");

		String merge = "MERGE INTO A_TMNL_REAL_TIME A USING (SELECT ? AS IS_ONLINE, ? AS ONOFF_TIME, ? AS GATE_IP, ? AS GATE_PORT, ? AS TMNL_IP, ? AS TMNL_ASSET_NO FROM DUAL) D"
				+ " ON (A.TMNL_ASSET_NO = D.TMNL_ASSET_NO) WHEN MATCHED THEN UPDATE SET A.IS_ONLINE = D.IS_ONLINE, A.ONOFF_TIME = D.ONOFF_TIME, A.GATE_IP = D.GATE_IP,"
				+ " A.GATE_PORT = D.GATE_PORT, A.TMNL_IP = D.TMNL_IP WHEN NOT MATCHED THEN INSERT (IS_ONLINE, ONOFF_TIME, GATE_IP, GATE_PORT, TMNL_IP, TMNL_ASSET_NO)"
				+ " VALUES (D.IS_ONLINE, D.ONOFF_TIME, D.GATE_IP, D.GATE_PORT, D.TMNL_IP, D.TMNL_ASSET_NO)";
		for (boolean online : new boolean[] { true, false }) {
			jt.batchUpdate(merge, new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement ps, int i) throws java.sql.SQLException {
					ps.setBoolean(1, online);
					ps.setTimestamp(2, new Timestamp(1717171200000L));
					ps.setString(3, "127.0.0.1");
					ps.setShort(4, (short) 9001);
					ps.setString(5, "10.0.0.8");
					ps.setString(6, "T0001");
				}

				public int getBatchSize() {
					return 1;
				}
			});
		}
		assertEquals("0;9001;1", jt.queryForObject("SELECT IS_ONLINE || ';' || GATE_PORT || ';' || COUNT(*) FROM A_TMNL_REAL_TIME GROUP BY IS_ONLINE, GATE_PORT", String.class));

		String encrypt = "merge into c_meter_encrypt c using (select :1 as meter_id , :2 as asset_no, :3 as encrypt_type from dual) d on (c.meter_id = d.meter_id)"
				+ "  when matched then update set c.asset_no = d.asset_no, c.encrypt_type = d.encrypt_type"
				+ " when not matched then insert (c.meter_id, c.asset_no, c.encrypt_type) values(d.meter_id, d.asset_no, d.encrypt_type)";
		jt.update(encrypt, 1001L, "M0001", 2);
		jt.update(encrypt, 1001L, "M0001", 3);
		assertEquals("M0001:3", jt.queryForObject("select asset_no || ':' || encrypt_type FROM c_meter_encrypt where meter_id = :1 and '10:30' <> :2", String.class, 1001L, "x"));

		jt.update("INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN) VALUES ('T0001', '05', 1)");
		assertEquals(1L, jt.queryForObject("SELECT count(1) FROM  A_READ_FAIL_LIST  PARTITION(PART_20250101) ", Long.class));

		jt.update("INSERT INTO I_MET_CTRL_STATUS (APP_NO, METER_ID, CTRL_STEP) VALUES ('A1', 1001, '1')");
		jt.update("INSERT INTO I_MET_CTRL_AGAIN (APP_NO, METER_ID, STATUS_CODE, WRITE_TIME) VALUES ('A1', 1001, '1', SYSDATE - 1)");
		jt.update("INSERT INTO I_MET_CTRL_AGAIN (APP_NO, METER_ID, STATUS_CODE, WRITE_TIME) VALUES ('A1', 1001, '0', SYSDATE)");
		assertEquals(1, jt.queryForList("SELECT ima.app_no,ima.meter_id,ima.write_time from I_MET_CTRL_STATUS imt join (SELECT  app_no,meter_id,MAX(write_time) write_time,"
				+ "MAX(status_code) KEEP(DENSE_RANK last ORDER BY write_time) write_status_code from i_met_ctrl_again group by app_no,meter_id) ima"
				+ "  on ima.app_no=imt.app_no and ima.meter_id=imt.meter_id and ima.write_status_code='0' and imt.ctrl_step='1'").size());
		ds.close();
	}
}
