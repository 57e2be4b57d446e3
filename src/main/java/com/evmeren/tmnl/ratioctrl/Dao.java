/*
 * Reads and writes the database rows behind meter control tasks. It loads pending tasks from a
 * caller-supplied query and fills each meter with its address, terminal and encryption data. It
 * then records call, clock, result and failure outcomes back into the task table named by
 * RatioCtrl.getRatioTaskTable(). The query and update methods each take their own connection
 * through getConn, bind Oracle-style placeholders (:1, :2, ...) by position, commit explicitly,
 * log database exceptions instead of throwing them, and free the connection in finally. A
 * ShareGlobalObj flag (getUsingYXTable) switches meter and terminal lookups between two table
 * sets, and province code "4" changes asset-number and encryption defaults.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dao {
	private static final Logger log = LoggerFactory.getLogger(Dao.class);
	/**
	 * Synchronized on this Dao instance only while fetching from FrontDBService; after logging, it
	 * returns null when the pool yields nothing or throws, so callers get either a connection or
	 * null.
	 */
	private synchronized Connection getConn(){
		try {
			Connection conn = null ;
			conn = FrontDBService.getInstance().getConn();
			if (conn == null){
				log.error("数据库连接获取失败");
			}
			return conn;
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
	
		
	}
	/** 更新控制任务表中的电表呼叫信息
	 * @param callTime 呼叫时间
	 * @param ctrlstatus 呼叫执行状态
	 * @param orderstatus 呼叫命令状态
	 * @param finalresult 最终控制结果
	 * @param finished 控制步骤
	 * @param appNo 序号
	 * @param meterId 电表ID
	 */
	public void updateIMetCallStatus(Date callTime, int ctrlstatus,int orderstatus,int finalresult  , int finished ,String appNo, long meterId ) {
		Connection conn = null;
		PreparedStatement ps = null;
		// Updates one task row keyed by app_no and meter_id. The bind order differs from the
		// parameter order: orderstatus goes to :2 (call_order_status) and ctrlstatus to :3
		// (call_exec_status), and finished is stored as ctrl_step.
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set call_time= :1, call_order_status=:2, call_exec_status=:3,final_result=:4, ctrl_step = :5")
		.append(" where app_no = :6 and meter_id = :7").toString();
		log.debug("sql=[{}]",sql);
		log.info("appNo:[{}],meterId:[{}],update ctrl_step=[{}]", appNo, meterId,  finished );
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			// A null callTime binds SQL NULL, so call_time is cleared rather than left as it was.
			if (callTime == null){
				ps.setTimestamp(1, null);
			}
			else{
				ps.setTimestamp(1, new Timestamp(callTime.getTime() ));
			}
			
			ps.setInt(2, orderstatus) ;
			ps.setInt(3, ctrlstatus) ;
			ps.setInt(4, finalresult);
			ps.setInt(5, finished);
			ps.setString(6, appNo);
			ps.setLong(7, meterId);
			log.debug("call_order_status:[{}]",orderstatus);
			log.debug("call_exec_status:[{}]",ctrlstatus);
			log.debug("final_result:[{}]",finalresult);
			log.debug("ctrl_step:[{}]",finished);
			log.debug("app_no:[{}]",appNo);
			log.debug("meter_id:[{}]",meterId);
			ps.execute();
			// The commit is explicit after the execute, and the connection and statement are
			// released in finally whether or not the update ran.
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	/** 更新控制任务表中的电表呼叫信息
	 * @param callTime 呼叫时间
	 * @param ctrlstatus 呼叫执行状态
	 * @param orderstatus 呼叫命令状态
	 * @param appNo 序号
	 * @param meterId 电表ID
	 */
	public void updateIMetCallStatus(Date callTime, int ctrlstatus,int orderstatus ,String appNo, long meterId ) {
		Connection conn = null;
		PreparedStatement ps = null;
		// Same row update as the seven-argument overload, but it leaves final_result and ctrl_step
		// untouched.
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set call_time= :1, call_order_status=:2, call_exec_status=:3")
		.append(" where app_no = :4 and meter_id = :5").toString();
		log.debug("sql=[{}]",sql);
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			// callTime has no null branch here, so callers must pass a date for the update to run;
			// the other overload accepts null.
			ps.setTimestamp(1, new Timestamp(callTime.getTime() ));
			ps.setInt(2, orderstatus) ;
			ps.setInt(3, ctrlstatus) ;
			ps.setString(4, appNo);
			ps.setLong(5, meterId);
			log.debug("call_order_status[{}]",orderstatus);
			log.debug("call_exec_status[{}]",ctrlstatus);
			log.debug("app_no[{}]",appNo);
			log.debug("meter_id[{}]",meterId);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	/** 更新控制任务表中的电表状态
	 * @param appNo 序号
	 * @param meterId 电表ID
	 * @param status 控制状态
	 * @param step 控制步骤
	 */
	public void updateIMetStatus1(String appNo, long meterId ,Status status , int step) {
		Connection conn = null;
		PreparedStatement ps = null;
		// send_time comes from the database clock (sysdate), not from the JVM.
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1,failure_code =:2,call_exec_status=:3,final_result=:4, ctrl_step =:5")
		.append(" where app_no = :6 and meter_id = :7").toString();
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setString(1, status.getId() );
			ps.setString(2, status.getDesc());
			// call_exec_status is derived from the status id: "01" gives 1 and any other id gives
			// 0; final_result is 1 only for "14". For example, an id of "14" writes
			// call_exec_status 0 and final_result 1.
			if (status.getId().equals("01")){
				ps.setInt(3, 1);
			}else{
				ps.setInt(3, 0);
			}
			if (status.getId().equals("14")){
				ps.setInt(4, 1);
			}else{
				ps.setInt(4, 0);
			}
			ps.setInt(5, step);
			ps.setString(6, appNo);
			ps.setLong(7, meterId);
			log.debug("status_code:[{}]",status.getId());
			log.debug("failure_code:[{}]",status.getDesc());
			log.debug("ctrl_step:[{}]",step);
			log.debug("app_no:[{}]",appNo);
			log.debug("meter_id:[{}]",meterId);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);			
		}
		
	}
	/** 更新控制任务表中的电表状态
	 * @param appNo 序号
	 * @param meterId 电表ID
	 * @param status 控制状态
	 */
	public void updateIMetStatus(String appNo, long meterId ,Status status , int step) {
		Connection conn = null;
		PreparedStatement ps = null;
		// Like updateIMetStatus1 but leaves call_exec_status alone; final_result is 1 only when
		// the status id is "14", otherwise 0.
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1,failure_code =:2,final_result=:3, ctrl_step =:4")
		.append(" where app_no = :5 and meter_id = :6").toString();
		log.debug("update statuscode:[{}]",sql);
		log.debug("1:[{}]",status.getId());
		log.debug("2:[{}]",status.getDesc());
		log.debug("4:[{}]",step);
		log.debug("5:[{}]",appNo);
		log.debug("6:[{}]",meterId);
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setString(1, status.getId() );
			ps.setString(2, status.getDesc());
			if (status.getId().equals("14")){
				ps.setInt(3, 1);
			}else{
				ps.setInt(3, 0);
			}
			ps.setInt(4, step);
			ps.setString(5, appNo);
			ps.setLong(6, meterId);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	/** 更新电表时钟
	 * @param appNo 序号
	 * @param meterId 电表ID
	 * @param serverTime 系统时间
	 * @param meterTime 电表时间
	 * @param timeDiffVal 系统时间与电表时间的差值
	 */
	public void updateMeterClock(String appNo, long meterId ,long serverTime ,long meterTime , long  timeDiffVal) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set servertime = :1, metertime = :2,timediffval =:3")
		.append(" where app_no = :4 and meter_id = :5").toString();
		try {
			 conn = getConn();
			 ps = conn.prepareStatement(sql);
			 // serverTime and meterTime are epoch milliseconds turned into timestamps; timeDiffVal
			 // is stored as given, with no unit or sign conversion.
			 ps.setTimestamp(1, new Timestamp(serverTime));
			 ps.setTimestamp(2, new Timestamp(meterTime));
			 ps.setLong(3, timeDiffVal);
			 ps.setString(4, appNo);
			 ps.setLong(5, meterId);
			 
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	
	public CMeter queryCMeter(long meterId) {
		
		String sql = "";
		// Flag 0 reads c_meter with eleven columns, including area_code and area_no. Any other
		// value reads R_DATA_MP, which supplies a literal in place of the area code and returns
		// only ten columns.
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sql= "SELECT c.meter_id, c.asset_no, c.comm_addr1," +
					"c.org_no, c.area_code,c.tmnl_asset_no, c.baudrate, " +
					"c.comm_no, c.coll_port, " +
					"  c.encrypt_type, c.area_no FROM c_meter c where meter_id = :1";			
		}else{
			StringBuffer sf = new StringBuffer();
			sf.append("SELECT C.METER_ID,	\n");
			sf.append("       C.ASSET_NO,	\n");
			sf.append("       C.COMM_ADDR,	\n");
			sf.append("       C.ORG_NO,	\n");
			sf.append("       '',	\n");
			sf.append("       C.TMNL_ASSET_NO,	\n");
			sf.append("       C.BAUDRATE,	\n");
			sf.append("       C.COMM_NO,	\n");
			sf.append("       C.COLL_PORT,	\n");
			sf.append("       C.ENCRYPT_TYPE	\n");
			sf.append("  FROM R_DATA_MP C	\n");
			sf.append(" WHERE METER_ID = :1	\n");
			sql = sf.toString();
		}
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		CMeter cm = null;
		try {
			conn = getConn();
			 ps = conn.prepareStatement(sql);
			 ps.setLong(1, meterId);
			 rs = ps.executeQuery();
			// A meter id is expected to match one row; if several match, the last row read wins.
			// With no row, or on any error, the method returns null.
			while (rs.next()) {
				cm = new CMeter();
				cm.setMeterId(rs.getLong(1));
				cm.setAssetNo(rs.getString(2));
				cm.setCommAddr1(rs.getString(3));
				cm.setOrgNo(rs.getString(4));
				String areaCode = rs.getString(5);
				// When column 5 is null or empty, as on the R_DATA_MP path, the characters at
				// indexes 3 and 4 of org_no become the area code. For example, org_no "12345601"
				// gives "45", so org_no needs at least five characters.
				if (areaCode == null || areaCode.isEmpty()) {
					areaCode = cm.getOrgNo().substring(3, 5);
				}
				cm.setAreaCode(areaCode);
				cm.setTmnlAssetNo(rs.getString(6));
				cm.setBandRate(rs.getString(7));
				cm.setCommNo(rs.getString(8));
				int collport = rs.getInt(9);
				// getInt yields 0 both for a stored 0 and for SQL NULL, so either case defaults
				// the collection port to 31.
				if (collport == 0) {
					cm.setCollPort(31);
				} else {
					cm.setCollPort(collport);
				}
				cm.setEncryptType(rs.getInt(10));
				// area_no exists only as the eleventh column of the c_meter query.
				if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
					cm.setAreaNo(rs.getString(11));
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return cm;
	}
	public void saveEntryPt(long meterId, String  assetNo,int enType) {
		Connection conn = null;
		PreparedStatement ps = null;
		// Oracle MERGE used as an upsert keyed on meter_id: an existing c_meter_encrypt row gets
		// the new asset number and encryption type, otherwise a row is inserted.
		// queryCMeterEncrypt later reads this table.
		String sql = "merge into c_meter_encrypt c using " +
				"(select :1 as meter_id , :2 as asset_no, :3 as encrypt_type from dual) " +
				"d on (c.meter_id = d.meter_id)  " +
				"when matched then update set c.asset_no = d.asset_no, c.encrypt_type = d.encrypt_type" +
				" when not matched then insert (c.meter_id, c.asset_no, c.encrypt_type) values(d.meter_id, d.asset_no, d.encrypt_type)";

		log.debug("sql=[{}]",sql);
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setLong(1, meterId);
			ps.setString(2, assetNo);
			ps.setInt(3, enType);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	/** 保存控制结果到控制任务表
	 * @param status  状态
	 * @param sendCnt  控制次数   
	 * @param appNo  
	 * @param meterId
	 */
	public void saveResult(Status status, int sendCnt, String appNo, long meterId) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1 , failure_code = :2 , send_cnt = :3")
		.append(" where app_no = :4 and meter_id = :5").toString();
		String sql1 = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1 , failure_code =nvl(:2,failure_code ) , send_cnt = :3")
		.append(" where app_no = :4 and meter_id = :5").toString();

		
		// A success status (id "14") uses the plain statement, which overwrites failure_code. Any
		// other status switches to sql1, where nvl keeps the stored failure_code when the bound
		// description is null.
		if (status.getId().equals("14")){
			log.debug("meterId:[{}]控制成功", meterId);
		}else{
			log.debug("meterId:[{}]控制失败", meterId);
			sql=sql1;
		}
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setString(1, status.getId() );
			ps.setString(2, status.getDesc());
			// send_cnt is capped at 99, so 120 is written as 99, while values of 99 or less pass
			// through unchanged.
			if (sendCnt > 99){
				sendCnt = 99;
			}
			ps.setLong(3, sendCnt);
			ps.setString(4, appNo);
			ps.setLong(5, meterId);
			log.debug(sql);
			log.debug("status_code:[{}]",status.getId());
			log.debug("send_cnt:[{}]",sendCnt);
			log.debug("app_no:[{}]",appNo);
			log.debug("meter_id:[{}]",meterId);
			ps.execute();
			
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	/** 保存控制结果到控制任务表
	 * @param status  状态
	 * @param sendCnt  控制次数   
	 * @param appNo  
	 * @param meterId
	 * @param failureCode 失败原因，为空时使用状态描述
	 */
	public void saveResult(Status status, int sendCnt, String appNo, long meterId, String failureCode) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1 , failure_code = :2 , send_cnt = :3")
		.append(" where app_no = :4 and meter_id = :5").toString();
		String sql1 = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set send_time = sysdate, status_code = :1 , failure_code =nvl(:2,failure_code) , send_cnt = :3")
		.append(" where app_no = :4 and meter_id = :5").toString();

		
		if (status.getId().equals("14")){
			log.debug("meterId:[{}]控制成功", meterId);
		}else{
			log.debug("meterId:[{}]控制失败", meterId);
			sql=sql1;
		}
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setString(1, status.getId() );
			// An explicit failureCode takes priority over the status description. For a
			// non-success status with both null, nvl keeps the existing failure_code.
			if (failureCode == null){
				ps.setString(2, status.getDesc());
			}
			else{
				ps.setString(2, failureCode);
			}
			if (sendCnt > 99){
				sendCnt = 99;
			}
			ps.setLong(3, sendCnt);
			ps.setString(4, appNo);
			ps.setLong(5, meterId);
			log.debug(sql);
			log.debug("status_code:[{}]",status.getId());
			log.debug("send_cnt:[{}]",sendCnt);
			log.debug("app_no:[{}]",appNo);
			log.debug("meter_id:[{}]",meterId);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}

	public void saveExceptionResult(RcException rc, String appNo, long meterId , int sendCnt) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = new StringBuilder()
		.append("update ")
		.append(RatioCtrl.getRatioTaskTable())
		.append("  set  send_time = sysdate, status_code = :1 , failure_code = :2,send_cnt = :3") 
		.append("  where app_no = :4 and meter_id = :5").toString();
		// Once sendCnt reaches the configured total (sendCnt >= getTotalSendCnt()), the statement
		// also closes the task with final_result 0 and ctrl_step 1. Below the total, only status,
		// failure code and count change.
		int totalSend = RatioCtrl.getTotalSendCnt();
		if (sendCnt >= totalSend){
			sql = new StringBuilder()
			.append("update ")
			.append(RatioCtrl.getRatioTaskTable())
			.append("  set  send_time = sysdate, status_code = :1 , failure_code = :2, send_cnt = :3,final_result=0, ctrl_step = 1 ") 
			.append(" where app_no = :4 and meter_id = :5 ").toString();
		}
		log.debug("sql=[{}]",sql);
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			String failureCode = null;
			// The error id picks the status: ERROR1 maps to s20, ERROR3 to s21 and anything else
			// to s15, and that status's description is kept as failureCode.
			switch (rc.getErrId()) {
			// 错误（失败）编码
			case ERROR1:
				ps.setString(1, Status.s20.getId());
				ps.setString(2, Status.s20.getDesc());
				failureCode = Status.s20.getDesc();
				break;
			case ERROR3:
				ps.setString(1, Status.s21.getId());
				ps.setString(2, Status.s21.getDesc());
				failureCode = Status.s21.getDesc();
				break;
			default:
				ps.setString(1, Status.s15.getId());
				ps.setString(2, Status.s15.getDesc());
				failureCode = Status.s15.getDesc();
				break;
			}
			// Below the total, the mapped status and description are bound. At or above it, the
			// status becomes s16 while failure_code keeps the mapped description. For example,
			// with a total of 3, sendCnt 3 and ERROR3, the row gets s16's id, s21's description,
			// final_result 0 and ctrl_step 1.
			if (sendCnt < totalSend){
				switch (rc.getErrId()) {
				// 错误（失败）编码
				case ERROR1:
					ps.setString(1, Status.s20.getId());
					ps.setString(2, Status.s20.getDesc());
					failureCode = Status.s20.getDesc();
					break;
				case ERROR3:
					ps.setString(1, Status.s21.getId());
					ps.setString(2, Status.s21.getDesc());
					failureCode = Status.s21.getDesc();
					break;
				default:
					ps.setString(1, Status.s15.getId());
					ps.setString(2, Status.s15.getDesc());
					failureCode = Status.s15.getDesc();
					break;
				}
			}
			else{
				ps.setString(1, Status.s16.getId()) ;
				if (failureCode == null){
					ps.setString(2, Status.s16.getDesc());
				}
				else{
					ps.setString(2, failureCode);
				}
			}
			if (sendCnt > 99){
				sendCnt = 99;
			}
			ps.setInt(3, sendCnt);
			ps.setString(4, appNo);
			ps.setLong(5, meterId);
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(conn, ps);
		}
		
	}
	
	/**
	 * Loads the terminal's real-time record and caches it in ShareGlobalObj's map keyed by
	 * terminal asset number, replacing any earlier entry. Nothing is returned, and nothing is
	 * cached when no row matches. Flag 0 selects A_TMNL_REAL_TIME; any other value selects
	 * E_TMNL_REAL_TIME.
	 */
	public void queryRealTime( String tmnlAssetNo) throws RcException{
		 String sql="" ;
		if ( ShareGlobalObj.getInstance().getUsingYXTable() == 0 ){
			 sql = "SELECT A.TMNL_ASSET_NO,A.TMNL_IP,A.IS_ONLINE,A.ONOFF_TIME,A.GATE_IP,A.GATE_PORT FROM A_TMNL_REAL_TIME A where tmnl_asset_no=:1";
		}
		else{
			sql="SELECT A.TMNL_ASSET_NO,A.TMNL_IP,A.IS_ONLINE,A.ONOFF_TIME,A.GATE_IP,A.GATE_PORT FROM E_TMNL_REAL_TIME A where tmnl_asset_no=:1";
		}		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			ps.setString(1,tmnlAssetNo);
			rs= ps.executeQuery();
			if(rs.isClosed() || rs.isAfterLast())
			{	    		
				return ;
			}
			while(rs.next())
			{
				ATmnlRealTime art = new ATmnlRealTime();
				art.setTmnlAssetNo(rs.getString(1));
				art.setTmnlIp(rs.getString(2));
				art.setIsOnline(rs.getBoolean(3));
				art.setOnoffTime(rs.getDate(4));
				art.setGateIp(rs.getString(5));
				art.setGatePort(rs.getShort(6));
				ShareGlobalObj.getInstance().getAtmnlrealtimeMap().put( art.getTmnlAssetNo(),art);
			}			

		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		
	}

	/**
	 * Gives meter its meter record and terminal asset number, adjusting the asset number and
	 * encryption type. Throws RcException with ERROR1 when queryCMeter returns null, which covers
	 * both a missing row and a database error.
	 */
	public void queryCMeter(Meter meter) throws RcException {
		CMeter cmeter  = queryCMeter(meter.getMeterId());
		if (cmeter != null){
			if (ShareGlobalObj.getInstance().getSysProvince().equals("4")){
				// In province "4", asset numbers of 14 or more characters lose their first four,
				// so a 14-character number keeps its last 10. An encryption row found below can
				// still replace it.
				if ( cmeter.getAssetNo() != null && cmeter.getAssetNo().length() >= 14 ){
					cmeter.setAssetNo(cmeter.getAssetNo().substring(4));
				}
			}
			CMeterEncrypt cme = queryCMeterEncrypt(meter.getMeterId());
			// Without a c_meter_encrypt row, the encryption type defaults to 1 in province "4" and
			// to 0 elsewhere. With a row, a stored 0 stays 0; any other value becomes 1, and that
			// row's asset number replaces the one from the meter table.
			if (cme == null){
				// 省份编码为4时默认按密文处理
				if (ShareGlobalObj.getInstance().getSysProvince().equals("4")){					
					cmeter.setEncryptType(1);
				}
				else{
					
					cmeter.setEncryptType(0);
				}
			}
			else{
				if (cme.getEncryptType() == 0){
					cmeter.setEncryptType(0);
				}
				else{
					cmeter.setEncryptType(1);
					cmeter.setAssetNo(cme.getAssetNo());
				}
				
			}
			meter.setCmeter(cmeter);
			meter.setTmnlAssetNo(cmeter.getTmnlAssetNo());
			
		}else{			
			log.error("meterId:[{}] findcmeter error",meter.getMeterId());
			throw new RcException(RcError.ERROR1,"meterId:"+meter.getMeterId()+"在CMETER表未获取到相关记录");
		}
		
		
	}
	/**
	 * Reads only the first matching c_meter_encrypt row and returns null when there is none or on
	 * error.
	 */
	private CMeterEncrypt queryCMeterEncrypt(long meterId) {
		String sql = "select meter_id , asset_no, encrypt_type FROM c_meter_encrypt where meter_id = :1";		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		CMeterEncrypt cme = null;
		try {
			conn = getConn();
			 ps = conn.prepareStatement(sql);
			 ps.setLong(1, meterId);
			 rs = ps.executeQuery();
			if ( rs.next()) {
				cme = new CMeterEncrypt();
				cme.setMeterId(rs.getLong(1));				
				cme.setAssetNo(rs.getString(2));
				cme.setEncryptType(rs.getInt(3));
			}
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		
		return cme;
	}

	/**
	 * Holds one pending redo key; write_time is kept so that exactly the i_met_ctrl_again row that
	 * was read can be marked done.
	 */
	private class temp {                      //内部类
		
		private String appno;
		private long meterid;
		private Timestamp writetime;
	}
	
	/**
	 * 处理 i_met_ctrl_again 中未处理的重新控制记录：重置任务状态，标记记录已处理，并删除对应的 05 类控制任务
	 */
	public void updateInterTask() {		

		Connection conn = null;
		PreparedStatement ps = null,ps1=null;
		// For each app_no and meter_id in i_met_ctrl_again, takes the latest write_time and the
		// status_code of the latest-written row (KEEP DENSE_RANK LAST). A task qualifies only when
		// that latest status is '0' and the task row's ctrl_step is '1'.
		String sql = new StringBuilder()
		.append("SELECT ima.app_no,ima.meter_id,ima.write_time from ")
		.append(RatioCtrl.getRatioTaskTable())
		.append(" imt join (SELECT  app_no,meter_id,MAX(write_time) write_time,MAX(status_code) KEEP(DENSE_RANK last ORDER BY write_time) write_status_code from i_met_ctrl_again group by app_no,meter_id) ima  on ima.app_no=imt.app_no and ima.meter_id=imt.meter_id and ima.write_status_code='0' and imt.ctrl_step='1'").toString();
		ResultSet rs=null;
		try {
			conn = getConn();
			ps = conn.prepareStatement(sql);
			rs=ps.executeQuery();
			ArrayList<temp> tempList=new ArrayList<temp>();
			
			// All keys are collected before any update, so the result set can be freed and the
			// same connection reused for the three batches.
			while(!rs.isClosed())
			{
				if(!rs.next() )
				{			
					break;
				}
				temp t=new temp();
				t.appno=rs.getString(1);
				t.meterid=rs.getLong(2);
				t.writetime=rs.getTimestamp(3);
				log.debug("appno=[{}],meterid=[{}],writetime=[{}]",t.appno,t.meterid,t.writetime.toString()) ;
				tempList.add(t);
			}
			FrontDBService.freeConn(rs);
			// The first batch resets each qualifying task: status_code '12', ctrl_step 0,
			// final_result -1, send_cnt 0, both call statuses -1 and failure_code blanked.
			String sql1 = new StringBuilder()
			.append("update ")
			.append(RatioCtrl.getRatioTaskTable())
			.append(" set status_code='12',ctrl_step=0,final_result=-1,send_cnt=0,failure_code ='', call_exec_status = -1, call_order_status =-1 where app_no=:1 and meter_id=:2")
			.toString();
			log.debug("sql2=[{}]",sql1);
		    ps1=conn.prepareStatement(sql1);
			
			int size=tempList.size();
			log.debug("查询到:[{}]条记录需要更新" ,size);
			for(int i=0;i<size;i++)					
			{
				ps1.setString(1, tempList.get(i).appno);
				ps1.setLong(2, tempList.get(i).meterid);
				ps1.addBatch();				
			}
			// Each batch runs and commits on its own and only when keys exist, so an exception in
			// a later batch leaves the earlier commits in place.
			if(size>0)
			{
				ps1.executeBatch();
				conn.commit();	
				log.debug("sql2更新成功");
			}
			
			FrontDBService.freeConn(ps1);
			
			// The second batch marks the exact redo row, matched on write_time too, as status '1',
			// so it no longer qualifies unless a newer redo row is written.
			sql1 ="update i_met_ctrl_again set status_code='1' where app_no=:1 and meter_id=:2 and write_time=:3";
			log.debug("sql3=[{}]",sql1);
		    ps1=conn.prepareStatement(sql1);
			
			for(int i=0;i<size;i++)					
			{
				ps1.setString(1, tempList.get(i).appno);
				ps1.setLong(2, tempList.get(i).meterid);
				ps1.setTimestamp(3, tempList.get(i).writetime);
				ps1.addBatch();				
			}
			if(size>0)
			{
				ps1.executeBatch();
				conn.commit();	
				log.debug("sql3更新成功");
			}
			
			FrontDBService.freeConn(ps1);
			
			// The third batch deletes that meter's task_type '05' rows from i_met_ctrl_task for
			// the same app_no.
			sql1="delete from i_met_ctrl_task where app_no=:1 and meter_id=:2 and task_type='05'";
			log.debug("sql4=[{}]",sql1);
		    ps1=conn.prepareStatement(sql1);
			
			for(int i=0;i<size;i++)					
			{
				ps1.setString(1, tempList.get(i).appno);
				ps1.setLong(2, tempList.get(i).meterid);
				ps1.addBatch();				
			}
			if(size>0)
			{
				ps1.executeBatch();
				conn.commit();	
				log.debug("sql4更新成功");
			}
			
			FrontDBService.freeConn(ps1);
			
		} catch (Exception e) {
			log.error("", e);
		}finally{
			FrontDBService.freeConn(rs);			
			FrontDBService.freeConn(conn, ps);
		}
		
		
	}

	
	/**
	 * @param sql 查询任务的语句
	 * @Retrun 返回定值控制任务列表
	 */
	public List<Meter>queryTask(String sql) {
		// Runs the caller's SQL, which must return columns in this order: app_no, area code, meter
		// id, control flag, flag value, send count, call exec status, status code, a non-null
		// timestamp, failure code, and a delay column when RatioCtrl.isLocalAutoOn() is true. Rows
		// read before an exception are still returned, and a null connection gives an empty list.
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Meter> taskList = new ArrayList<Meter> ();
		try {
			conn = getConn();
			if (conn != null) {
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				while (rs.next()) {
					Meter task = new Meter();
					task.setAppNo(rs.getString(1));
					task.setAreaCode(rs.getString(2));
					task.setMeterId(rs.getLong(3));
					task.setMeterCtrlFlag(rs.getString(4));
					task.setFlagValue(rs.getInt(5));
					Integer sendCnt = rs.getInt(6);
					task.setSendCnt(sendCnt);
					Integer callExecStatus = rs.getInt(7);
					task.setCallExecStatus(callExecStatus);
					task.setStatusCode(rs.getInt(8));
					long cisTime =rs.getTimestamp(9).getTime();
					task.setFailureCode(rs.getString(10));
					if (RatioCtrl.isLocalAutoOn()){
						task.setDelayTime( rs.getInt(11)); 
					}					
					
					// A task whose column-9 time is older than getRatioTaskOverhour() hours is not
					// sent: with 24 hours, a task 25 hours old is dropped. It is closed at
					// ctrl_step 1 with s14 when its status code was already 14, otherwise with
					// s53, and removed from RatioCtrlTask's call map and meter task map.
					if (System.currentTimeMillis()  - cisTime  > 1000 * 3600 *
							ShareGlobalObj.getInstance().getRatioTaskOverhour() ){
						log.warn("meter:[{}]下发时间距离当前时间超过[{}] 小时,不予下发", task.getMeterId() ,
								ShareGlobalObj.getInstance().getRatioTaskOverhour());
						if (task.getStatusCode() != null && task.getStatusCode() == 14 ){
							updateIMetStatus1(task.getAppNo(), task.getMeterId(), Status.s14, 1);
							task.setFailureCode(Status.s14.getDesc());
						}else{
							updateIMetStatus1(task.getAppNo(), task.getMeterId(), Status.s53, 1);
							task.setFailureCode(Status.s53.getDesc());
						}
						
						RatioCtrlTask.removeCallMap(task);
						RatioCtrlTask.removeMeterTask(task.getMeterId());
						continue;
					}
					// A null control flag closes the task with s52 at ctrl_step 1 and removes it
					// from the same two maps, so only tasks with a flag reach the returned list.
					if (task.getMeterCtrlFlag() == null){
						log.error("meter:[{}]控制类型 meterctrlflag is null", task.getMeterId());
						updateIMetStatus1(task.getAppNo(), task.getMeterId(), Status.s52, 1);
						task.setFailureCode(Status.s52.getDesc());
						RatioCtrlTask.removeCallMap(task);
						RatioCtrlTask.removeMeterTask(task.getMeterId());
						continue;
					}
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
