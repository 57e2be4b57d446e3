/*
 * Reads and writes the database rows behind remote meter control: meter records and their
 * encryption settings, terminal real-time state, signed batch headers in R_WS_RCA_CTRLINFO_SIGN
 * and per-meter control orders in R_WS_RCA_CTRLINFO. Every database access takes its own
 * connection through getConn, binds values on a prepared statement, commits after each write and
 * releases the result set, statement and connection through FrontDBService in a finally block.
 * Batch headers use read_flag values '0', '1' and '2': queryOpenTask selects '0' and '1',
 * updateRead moves '0' to '1', queryUnfinishedBatch selects '1', and updateFinishBatch sets '2'.
 * Orders are picked up by the detail queries only while app_status is '0', and the fail methods
 * and updateFinalResult set it to '1'. Two switches read from elsewhere change the SQL:
 * ShareGlobalObj's table setting picks the meter and real-time tables, and RatioCtrl.isLocalAutoOn
 * adds type code '05' and the delay_time column.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the static logger the class holds no fields, so instances share no state of their
 * own, and the lock taken by getConn only covers calls made on the same instance.
 */
public class Dao_Sign {
    private static final Logger log = LoggerFactory.getLogger(Dao_Sign.class);

    /**
     * Wraps the pool call so that callers get null, never an exception, when no connection can be
     * had; the failure is logged here and each caller then either tests for null or ends up in its
     * own catch block.
     */
    private synchronized Connection getConn() {
        try {
            Connection conn = null;
            conn = FrontDBService.getInstance().getConn();
            if (conn == null) {
                log.error("数据库连接获取失败");
            }
            return conn;
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Loads one meter by id into a CMeter, or returns null when no row matches. The SQL is chosen
     * from the shared table setting, and both variants return the same ten columns in the same
     * order, so the reading code below works for either.
     */
    public CMeter queryCMeter(long meterId) {
        String sql = "";
        // A setting of 0 reads c_meter, which has an area_code column; any other value reads
        // R_DATA_MP and selects a literal in position 5 so that the column indexes still line up,
        // leaving the area code to the fallback below.
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sql = "SELECT c.meter_id, c.asset_no, c.comm_addr1,c.org_no, c.area_code,"
                    + "c.tmnl_asset_no, c.baudrate, c.comm_no, c.coll_port,   c.encrypt_type "
                    + "FROM c_meter c where meter_id = :1";
        } else {
            StringBuffer sf = new StringBuffer();
            sf.append("SELECT C.METER_ID,\t\n");
            sf.append("       C.ASSET_NO,\t\n");
            sf.append("       C.COMM_ADDR,\t\n");
            sf.append("       C.ORG_NO,\t\n");
            sf.append("       '',\t\n");
            sf.append("       C.TMNL_ASSET_NO,\t\n");
            sf.append("       C.BAUDRATE,\t\n");
            sf.append("       C.COMM_NO,\t\n");
            sf.append("       C.COLL_PORT,\t\n");
            sf.append("       C.ENCRYPT_TYPE\t\n");
            sf.append("  FROM R_DATA_MP C\t\n");
            sf.append(" WHERE METER_ID = :1\t\n");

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
            // Each row overwrites cm, so if several rows share the meter id the last one returned
            // is kept; with no rows cm stays null.
            while(rs.next()) {
                cm = new CMeter();
                cm.setMeterId(rs.getLong(1));
                cm.setAssetNo(rs.getString(2));
                cm.setCommAddr1(rs.getString(3));
                cm.setOrgNo(rs.getString(4));
                String areaCode = rs.getString(5);
                // When no area code is stored it is taken from characters 3 and 4 of the org
                // number, for example org number "12345" gives "45"; this needs an org number of
                // at least five characters.
                if(areaCode == null || areaCode.isEmpty()){
                    areaCode = cm.getOrgNo().substring(3, 5);
                }
                cm.setAreaCode(areaCode);
                cm.setTmnlAssetNo(rs.getString(6));
                cm.setBandRate(rs.getString(7));
                cm.setCommNo(rs.getString(8));
                int collport = rs.getInt(9);
                // JDBC getInt returns 0 for SQL NULL, so both a missing port and a stored 0 become
                // port 31; any other value, for example 2, is kept as is.
                if(collport == 0) {
                    cm.setCollPort(31);
                } else {
                    cm.setCollPort(collport);
                }
                // This raw value is replaced by queryCMeter(Meter_Sign), which decides the type
                // from c_meter_encrypt instead.
                cm.setEncryptType(rs.getInt(10));
            }
            return cm;
        } catch (Exception e) {
            log.error("", e);
            // Any failure, including one part-way through a row, is logged and the partly filled
            // object (or null) is returned rather than thrown.
            return cm;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
    }

    /**
     * Inserts or updates the c_meter_encrypt row for a meter in one MERGE keyed on meter_id, so
     * calling it twice for the same meter leaves a single row holding the latest asset number and
     * encrypt type.
     */
    public void saveEntryPt(long meterId, String assetNo, int enType) {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "merge into c_meter_encrypt c "
                + "using (select :1 as meter_id , :2 as asset_no, :3 as encrypt_type from dual) d "
                + "on (c.meter_id = d.meter_id) "
                + " when matched then update set c.asset_no = d.asset_no, c.encrypt_type = d.encrypt_type "
                + "when not matched then insert (c.meter_id, c.asset_no, c.encrypt_type) values(d.meter_id, d.asset_no, d.encrypt_type)";
        log.debug("sql=[{}]", sql);
        try {
            conn = getConn();
            ps = conn.prepareStatement(sql);
            ps.setLong(1, meterId);
            ps.setString(2, assetNo);
            ps.setInt(3, enType);
            ps.execute();
            // The commit is issued here after the statement, and a failure is only logged, so the
            // caller is not told whether the row was written.
            conn.commit();
        } catch (Exception e) {
            log.error("", e);
        } finally {
            FrontDBService.freeConn(conn, ps);
        }
    }

    /**
     * Loads the real-time state of one terminal and puts it into the shared map in ShareGlobalObj
     * keyed by terminal asset number; nothing is returned, and callers read the result from that
     * map.
     */
    public void queryRealTime(String tmnlAssetNo) throws RcException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.TMNL_ASSET_NO,A.TMNL_IP,A.IS_ONLINE,A.ONOFF_TIME,"
                + "A.GATE_IP,A.GATE_PORT FROM");
        // The same table setting as in queryCMeter chooses between A_TMNL_REAL_TIME and
        // E_TMNL_REAL_TIME; both are read with the same six column positions.
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sql.append(" A_TMNL_REAL_TIME A");
        } else {
            sql.append(" E_TMNL_REAL_TIME A");
        }
        sql.append(" where tmnl_asset_no=:1");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConn();
            ps = conn.prepareStatement(sql.toString());
            ps.setString(1, tmnlAssetNo);
            rs = ps.executeQuery();
            // Returns before reading if the driver reports the result set as closed or already
            // past its last row; an empty result also adds nothing, because the loop below is
            // never entered.
            if (rs.isClosed() || rs.isAfterLast()) {
                return;
            }
            while(rs.next()) {
                ATmnlRealTime art = new ATmnlRealTime();
                art.setTmnlAssetNo(rs.getString(1));
                art.setTmnlIp(rs.getString(2));
                art.setIsOnline(rs.getBoolean(3));
                art.setOnoffTime(rs.getDate(4));
                art.setGateIp(rs.getString(5));
                art.setGatePort(rs.getShort(6));
                // put replaces any earlier entry for the same asset number, so the map always
                // holds the most recently read row.
                ShareGlobalObj.getInstance().getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
            }
        } catch (Exception e) {
            log.error("", e);
            return;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
    }

    /**
     * Function for Query The Cmeter BY MeterId
     * 同时处理加密表相关内容，1加密表 0普通表
     * @param meter
     */
    public void queryCMeter(Meter_Sign meter) throws RcException {
        // Builds the meter from c_meter (or R_DATA_MP) first, then lets c_meter_encrypt decide the
        // encrypt type, so the type stored on the meter row itself is never the one used. A
        // missing meter is reported by throwing RcException with ERROR1 rather than by returning
        // null.
        CMeter cmeter = queryCMeter(meter.getMeterId());
        if (cmeter != null) {
            CMeterEncrypt cme = queryCMeterEncrypt(meter.getMeterId());
            if(cme == null) {
                //无记录即判为不加密
                cmeter.setEncryptType(0);
            } else if (cme.getEncryptType() == 0) {
                //有记录但不加密
                cmeter.setEncryptType(0);
            } else {
                //加密表
                cmeter.setEncryptType(1);
                // For encrypted meters the asset number from c_meter_encrypt replaces the one read
                // from the meter table; for example a nonzero encrypt_type of 2 is stored as type
                // 1 with the encrypt-table asset number.
                cmeter.setAssetNo(cme.getAssetNo());
            }

            meter.setCmeter(cmeter);
            // The terminal asset number is copied onto the Meter_Sign so later steps can use it
            // without going through the CMeter.
            meter.setTmnlAssetNo(cmeter.getTmnlAssetNo());
        } else {
            log.error("meterId:[{}] findcmeter error",meter.getMeterId());
            // The message names the meter id, and the exception goes to the caller, unlike the
            // errors caught inside the DAO methods.
            throw new RcException(RcError.ERROR1, "meterId:" + meter.getMeterId() + "在CMETER表未获取到相关记录");
        }
    }

    /**
     * Returns the first c_meter_encrypt row for the meter, or null when there is none or the query
     * fails; queryCMeter(Meter_Sign) treats both null cases as unencrypted.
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
            // Only the first row is read; if there were several for one meter the rest would be
            // ignored.
            if(rs.next()) {
                cme = new CMeterEncrypt();
                cme.setMeterId(rs.getLong(1));
                cme.setAssetNo(rs.getString(2));
                cme.setEncryptType(rs.getInt(3));
            }
        } catch (Exception e) {
            log.error("", e);
            return cme;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
        return cme;
    }

    /**
     * Lists batch numbers whose signing succeeded (app_sign_result '1'), that have been read
     * (read_flag '1') and whose plan_exec_date is no older than one day, oldest confirm_date
     * first. Returns an empty list when no connection is available or the query fails.
     */
    public List<String> queryUnfinishedBatch() {
        String sql = "select r.cr_batch_no from R_WS_RCA_CTRLINFO_SIGN r where (r.app_sign_result='1' and r.read_flag='1') and r.plan_exec_date>=sysdate-1 order by r.confirm_date asc";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> taskList = new ArrayList<>();
        try {
            conn = getConn();
            if (conn != null) {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String task = rs.getString(1);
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

    /**
     * Reports whether a batch has no orders left in app_status '0'. Returns false when no
     * connection is available or the query fails, so the caller cannot tell an error from a batch
     * that is still running.
     */
    public boolean checkFinish(String crBatchNo) {
        String sql = "select count(1) from R_WS_RCA_CTRLINFO r where r.cr_batch_no = :1 and r.app_status = :2";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean isFinished = false;
        try {
            conn = getConn();
            if (conn != null) {
                ps = conn.prepareStatement(sql);
                ps.setString(1, crBatchNo);
                ps.setString(2, "0");
                rs = ps.executeQuery();
                // count(1) always yields exactly one row; a count of 0 means finished, so a batch
                // number with no rows at all also counts as finished, while a count of 3 leaves
                // the result false.
                while (rs.next()) {
                    long cnt = rs.getLong(1);
                    if(cnt == 0) {
                        isFinished = true;
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
        return isFinished;
    }

    /**
     * Marks each given batch header with read_flag '2', which takes it out of both
     * queryUnfinishedBatch and queryOpenTask. Each batch uses its own connection and commit, so a
     * failure on one is logged and the rest are still updated.
     */
    public void updateFinishBatch(List<String> rList) {
        for (String o : rList) {
            Connection conn=null;
            PreparedStatement ps = null;
            String sql="update R_WS_RCA_CTRLINFO_SIGN  set read_flag='2'  where cr_batch_no = :1";
            try {
                conn=getConn();
                ps=conn.prepareStatement(sql);
                ps.setString(1, o);
                ps.execute();
                conn.commit();
            } catch(Exception e) {
                log.error("",e);
            } finally {
                FrontDBService.freeConn(conn, ps);
            }
        }
    }

    /**
     * Lists signed headers with read_flag '0' or '1' from the last day, oldest confirm_date first,
     * each packed into one string that queryOpenTaskDetail and updateRead later split on ':' by
     * position.
     */
    public List<String> queryOpenTask() {
        String sql = "select r.cr_batch_no, r.sea_user_cert, r.sign ,r.read_flag from R_WS_RCA_CTRLINFO_SIGN r "
                + "where (r.app_sign_result='1' and (r.read_flag='0' or r.read_flag='1')) "
                + "and r.plan_exec_date>=sysdate-1 order by r.confirm_date asc";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> taskList = new ArrayList<>();
        try {
            conn = getConn();
            if (conn != null) {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    // The field order is batch number, sea_user_cert, sign, read_flag, for example
                    // "B1:C1:S1:0"; queryOpenTaskDetail reads indexes 0 to 2 and updateRead reads
                    // indexes 3 and 0. A null column is appended as the text "null".
                    StringBuilder task = new StringBuilder();
                    task.append(rs.getString(1)).append(":");
                    task.append(rs.getString(2)).append(":");
                    task.append(rs.getString(3)).append(":");
                    task.append(rs.getString(4));

                    taskList.add(task.toString());
                }
            }
        } catch (Exception e) {
            log.error("执行sql:[{}]出错:", sql, e);
            return taskList;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
        return taskList;
    }

    /**
     * Loads the pending orders for each task string from queryOpenTask and groups them by batch
     * number. Every order gets the batch, certificate and sign taken from the task string rather
     * than from the order row.
     */
    public Map<String, List<Order>> queryOpenTaskDetail(List<String> task) {
        Map<String, List<Order>> openMap = new HashMap<>();
        for (String s : task) {
            List<Order> taskList = new ArrayList<>();
            // Field 0 is the batch number, field 1 the certificate and field 2 the sign, which is
            // stored on each order through setU2.
            String batch = s.split(":")[0];
            String cert = s.split(":")[1];
            String u2 = s.split(":")[2];
            String sql = "select r.cr_batch_no,r.cr_id,r.cp_no,r.org_no,r.cons_no,r.type_code,r.set_time,r.meter_id,r.fail_type,r.mac,r.m2,r.sign_cert,r.exec_num,r.call_status,r.status_code,r.fail_memo from R_WS_RCA_CTRLINFO r "
                    + "where (r.cr_batch_no= :1 and r.app_status = '0' and r.type_code='03' and (r.status_code='17' or r.status_code='16' or r.status_code='12' or r.status_code='15' or r.status_code='14') "
                    + "and r.set_time >= sysdate - 1) order by r.set_time asc";
            // With local auto control on, type code '05' is selected as well as '03', and
            // delay_time is added as column 17 for the read below; otherwise only '03' is selected
            // and that column does not exist.
            if(RatioCtrl.isLocalAutoOn()) {
                sql = "select r.cr_batch_no,r.cr_id,r.cp_no,r.org_no,r.cons_no,r.type_code,r.set_time,r.meter_id,r.fail_type,r.mac,r.m2,r.sign_cert,r.exec_num,r.call_status,r.status_code,r.fail_memo,delay_time from R_WS_RCA_CTRLINFO r "
                    + "where (r.cr_batch_no= :1 and r.app_status = '0' and (r.type_code='03' or r.type_code='05') and (r.status_code='17' or r.status_code='16' or r.status_code='12' or r.status_code='15' or r.status_code='14') "
                    + "and r.set_time >= sysdate - 1) order by r.set_time asc";
            }

            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = getConn();
                if(conn != null) {
                    ps = conn.prepareStatement(sql);
                    ps.setString(1, batch);
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        Order o = new Order();
                        o.setCrBatNo(batch);
                        o.setUserCert(cert);
                        o.setU2(u2);
                        o.setCrId(rs.getLong(2));
                        o.setCpNo(rs.getString(3));
                        o.setOrgNo(rs.getString(4));
                        o.setConsNo(rs.getString(5));
                        o.setTypeCode(rs.getString(6));
                        o.setMeterId(rs.getLong(8));
                        o.setFailType(rs.getString(9));
                        o.setMac1(rs.getString(10));
                        o.setM2(rs.getString(11));
                        o.setSignCert(rs.getString(12));
                        o.setExecNum(rs.getInt(13));
                        o.setCallStatus(rs.getInt(14));
                        o.setStatusCode(rs.getInt(15));
                        o.setFailMemo(rs.getString(16));

                        // Column 17 is read only under the same switch that added it to the
                        // SELECT.
                        if (RatioCtrl.isLocalAutoOn()) {
                            o.setDelayTime(rs.getInt(17));
                        }

                        taskList.add(o);
                    }
                    // The batch is put into the map even when no order matched, so a key with an
                    // empty list means the query ran and found nothing, while a missing key means
                    // there was no connection or the query failed. A repeated batch number
                    // replaces the earlier list.
                    openMap.put(batch, taskList);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                FrontDBService.freeConn(rs);
                FrontDBService.freeConn(conn, ps);
            }
        }
        return openMap;
    }

    /**
     * Loads pending orders of the other control types (02, 10, 31, 32, 04) from the last day
     * across all batches and turns each into a Meter_Sign carrying a control flag and flag value.
     * If any row fails to convert, the rows collected before it are returned and the rest are
     * skipped.
     */
    public List<Meter_Sign> queryCloseTaskDetail() {
        List<Meter_Sign> cloList = new ArrayList<>();
        String sql = "select r.cr_batch_no,r.cr_id,r.cp_no,r.org_no,r.cons_no,r.type_code,r.set_time,r.meter_id,r.fail_type,r.mac,r.m2,r.sign_cert,r.exec_num,r.call_status,r.status_code,r.fail_memo,R.TURN_ON_TYPE from R_WS_RCA_CTRLINFO r "
                + "where ( r.app_status = '0' and r.type_code in ('02','10','31','32','04') "
                + "and (r.status_code='17' or r.status_code='16' or r.status_code='12' or r.status_code='15' or r.status_code='14') "
                + "and r.set_time >= sysdate - 1 ) order by r.set_time asc";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConn();
            if (conn != null) {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Meter_Sign task = new Meter_Sign();
                    String typeCode = rs.getString(6);
                    // Integer.valueOf parses the two-digit text, so "02" matches case 2 and "04"
                    // matches case 4. The mapping is 31 to flag "10" value 1, 32 to "10" value 0,
                    // 02 to "11" value 1 and 10 to "11" value 0.
                    switch (Integer.valueOf(typeCode)) {
                        case 31:
                            task.setMeterCtrlFlag("10");
                            task.setFlagValue(1);
                            break;

                        case 32:
                            task.setMeterCtrlFlag("10");
                            task.setFlagValue(0);
                            break;

                        case 2:
                            task.setMeterCtrlFlag("11");
                            task.setFlagValue(1);
                            break;

                        case 10:
                            task.setMeterCtrlFlag("11");
                            task.setFlagValue(0);
                            break;

                        case 4:
                            task.setMeterCtrlFlag("12");
                            //标志值取合闸类型加1
                            task.setFlagValue(Integer.parseInt(rs.getString(17)) + 1);
                            break;

                        default:
                            break;
                    }
                    // The order's cr_id is carried as the application number in text form; the
                    // update methods parse it back with Long.parseLong.
                    task.setAppNo(String.valueOf(rs.getLong(2)));
                    task.setMeterId(rs.getLong(8));

                    Integer sendCnt = rs.getInt(13);
                    task.setSendCnt(sendCnt);
                    Integer callExecStatus = rs.getInt(14);
                    task.setCallExecStatus(callExecStatus);
                    // The status code is read as text and parsed, so a non-numeric status would
                    // end the loop through the catch below.
                    task.setStatusCode(Integer.valueOf(rs.getString(15)));
                    task.setFailureCode(rs.getString(16));

                    cloList.add(task);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return cloList;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
        return cloList;
    }

    public List<Meter_Sign> queryLocalOnTaskDetail() {
        List<Meter_Sign> taskList = new ArrayList<>();
        // The table name comes from RatioCtrl.getRatioTaskTable. Statuses 15, 17 and 12 are always
        // selected, while 14 and 16 only when ctrl_step is not 1 and cis_send_time is within the
        // last day. Rows are ordered with flag 10 first, then 12, then 11, then by fewest send
        // attempts and earliest send time.
        String sql = new StringBuilder("select i.app_no, '', i.meter_id, i.met_ctrl_flag, i.flag_value,")
                .append("i.send_cnt,i.call_exec_status ,i.status_code,i.cis_send_time,i.failure_code,delay_time from ")
                .append(RatioCtrl.getRatioTaskTable())
                .append(" i where (i.status_code = '15' or i.status_code = '17' or i.status_code='12' or ((i.status_code='14' or i.status_code='16') and i.ctrl_step<>1 and i.cis_send_time >sysdate -1)) ")
                .append("order by case when i.met_ctrl_flag = 10 then 1 when  i.met_ctrl_flag = 12 then 2 when i.met_ctrl_flag = 11 then 3 end asc,")
                .append("i.send_cnt asc,i.cis_send_time asc").toString();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConn();
            if (conn != null) {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Meter_Sign task = new Meter_Sign();
                    task.setAppNo(rs.getString(1));
                    // Column 2 is a literal in the SELECT, so the area code is not read from the
                    // table here.
                    task.setAreaCode(rs.getString(2));
                    task.setMeterId(rs.getLong(3));
                    task.setMeterCtrlFlag(rs.getString(4));
                    task.setFlagValue(rs.getInt(5));

                    Integer sendCnt = rs.getInt(6);
                    task.setSendCnt(sendCnt);
                    Integer callExecStatus = rs.getInt(7);
                    task.setCallExecStatus(callExecStatus);
                    task.setStatusCode(rs.getInt(8));
                    task.setFailureCode(rs.getString(10));

                    // delay_time is always in the SELECT of this query, but it is only copied onto
                    // the task when local auto control is on.
                    if (RatioCtrl.isLocalAutoOn()) {
                        task.setDelayTime(rs.getInt(11));
                    }

                    // Tasks built here are tagged with data source 2, unlike those from
                    // queryCloseTaskDetail, which leave it unset.
                    task.setDataSource(2);

                    taskList.add(task);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return taskList;
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }
        return taskList;
    }

    /**
     * Fails every type '03' order of each batch in the map with fail_type '07', setting app_status
     * '1' and rlt_flag '0'. Only the keys are used, so the whole batch is closed whatever orders
     * its list holds.
     */
    public void failBySwitchOff(Map<String, List<Order>> map) {
        for (Map.Entry<String, List<Order>> entry : map.entrySet()) {
            Connection conn=null;
            PreparedStatement ps = null;
            String sql="update R_WS_RCA_CTRLINFO  set app_status='1', rlt_flag = '0',"
                    + "fail_type ='07',fail_memo='控制密码机关闭', write_time=sysdate where cr_batch_no = :1 and type_code = '03'";
            try {
                conn=getConn();
                ps=conn.prepareStatement(sql);
                ps.setString(1, entry.getKey());
                ps.execute();
                conn.commit();
            } catch(Exception e) {
                log.error("",e);
            } finally {
                FrontDBService.freeConn(conn, ps);
            }
        }
    }

    /**
     * Fails each given order one by one, keyed by its cr_id, with fail_type '03', setting
     * app_status '1' and rlt_flag '0'. The type_code '03' condition means an order of any other
     * type is left unchanged.
     */
    public void failByMac1(List<Order> oList) {
        for (Order o : oList) {
            Connection conn=null;
            PreparedStatement ps = null;
            String sql="update R_WS_RCA_CTRLINFO  set app_status='1', rlt_flag = '0',"
                    + "fail_type ='03',fail_memo='MAC验证未通过', write_time=sysdate where cr_id = :1 and type_code = '03'";
            try {
                conn=getConn();
                ps=conn.prepareStatement(sql);
                ps.setLong(1, o.getCrId());
                ps.execute();
                conn.commit();
            } catch(Exception e) {
                log.error("",e);
            } finally {
                FrontDBService.freeConn(conn, ps);
            }
        }
    }

    /**
     * Moves the batch headers still at read_flag '0' to '1' and stamps read_date. Strings whose
     * fourth field is anything else, for example "B1:C1:S1:1", are skipped, so a batch is stamped
     * only the first time it is seen.
     */
    public void updateRead(List<String> rList) {
        for (String o : rList) {
            if(o.split(":")[3].equals("0")) {
                Connection conn=null;
                PreparedStatement ps = null;
                String sql="update R_WS_RCA_CTRLINFO_SIGN  set read_flag='1', read_date=sysdate where cr_batch_no = :1";
                try {
                    conn=getConn();
                    ps=conn.prepareStatement(sql);
                    ps.setString(1, o.split(":")[0]);
                    ps.execute();
                    conn.commit();
                } catch(Exception e) {
                    log.error("",e);
                } finally {
                    FrontDBService.freeConn(conn, ps);
                }
            }
        }
    }

    /**
     * Runs the given SQL text as it is, with no parameters, and commits; errors are logged with
     * the statement and not passed on.
     */
    public void justExeSql(String sql) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConn();
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn, ps);
        }
    }

    /**
     * Copies the result columns of the order identified by the task's application number and meter
     * id onto the other pending orders of the same meter and type from the last day, so those
     * duplicates end in the same state.
     */
    public void updateCtrlInfoForSameMeterId(Meter_Sign tmpMeter) {
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="update R_WS_RCA_CTRLINFO tab\n"+
                "   set (app_status,\n"+
                "        rlt_flag,\n"+
                "        fail_type,\n"+
                "        fail_memo,\n"+
                "        write_time,\n"+
                "        exec_time,\n"+
                "        call_exec_status,\n"+
                "        status_code,\n"+
                "        exec_num,\n"+
                "        call_date,\n"+
                "        call_status,\n"+
                "        call_order_status) =\n"+
                "       (select app_status,\n"+
                "               rlt_flag,\n"+
                "               fail_type,\n"+
                "               fail_memo,\n"+
                "               write_time,\n"+
                "               exec_time,\n"+
                "               call_exec_status,\n"+
                "               status_code,\n"+
                "               exec_num,\n"+
                "               call_date,\n"+
                "        \t\tcall_status,\n"+
                "               call_order_status\n"+
                "          from R_WS_RCA_CTRLINFO d\n"+
                "         where d.cr_id = :1\n"+
                "           and d.meter_id = :2)\n"+
                " where tab.meter_id = :3\n"+
                "   and tab.type_code = :4\n"+
                "   and tab.app_status = 0\n"+
                "   and tab.set_time >= sysdate - 1";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setString(1, tmpMeter.getAppNo());
            ps.setLong(2, tmpMeter.getMeterId());
            ps.setLong(3, tmpMeter.getMeterId());
            // The task's flag is mapped back to the order type code: "12" with value 0 gives "03",
            // "12" with any other value gives "04", "10" with value 0 gives "32", and "10" with
            // any other value gives "31". Only flags "10" and "12" bind parameter 4.
            if(tmpMeter.getMeterCtrlFlag().equals("12") && tmpMeter.getFlagValue() == 0){
                ps.setString(4, "03");
            } else if(tmpMeter.getMeterCtrlFlag().equals("12")){
                ps.setString(4, "04");
            } else if(tmpMeter.getMeterCtrlFlag().equals("10") && tmpMeter.getFlagValue() == 0){
                ps.setString(4, "32");
            } else if(tmpMeter.getMeterCtrlFlag().equals("10")){
                ps.setString(4, "31");
            }
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }

    /**
     * Records the start of a call attempt on one order: call_date and write_time are set to the
     * current time and exec_num to the given count.
     */
    public void updateCallStart(int execNum, String crId, long meterId){
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="UPDATE R_WS_RCA_CTRLINFO R\n"+
                "   SET R.CALL_DATE = :1,\n"+
                "       R.EXEC_NUM = :2,\n"+
                "       R.WRITE_TIME = :3\n"+
                " WHERE R.CR_ID = :4\n"+
                "   AND R.METER_ID = :5";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, execNum);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            // crId is the numeric cr_id as text; a value that does not parse is caught and logged
            // like any other failure, and nothing is written.
            ps.setLong(4, Long.parseLong(crId));
            ps.setLong(5, meterId);
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }

    /**
     * Records the start of a control attempt: exec_time and write_time are set to now, exec_num is
     * stored, any earlier failure type and memo are cleared, and the status code is set.
     */
    public void updateCtrlStart(int execNum, String crId, long meterId){
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="UPDATE R_WS_RCA_CTRLINFO R\n"+
                "   SET R.EXEC_TIME = :1,\n"+
                "       R.EXEC_NUM = :2,\n"+
                "       R.FAIL_TYPE = '',\n"+
                "       R.FAIL_MEMO = '',\n"+
                "       R.STATUS_CODE = :3,\n"+
                "       R.WRITE_TIME = :4\n"+
                " WHERE R.CR_ID = :5\n"+
                "   AND R.METER_ID = :6";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, execNum);
            // Every control start is stored with status code "08".
            ps.setString(3, "08");
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.setLong(5, Long.parseLong(crId));
            ps.setLong(6, meterId);
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }

    /**
     * Stores the outcome of a call step on one order (failure details, status codes and
     * write_time) but leaves app_status alone, so the order still matches the pending queries.
     */
    public void updateCallFinish(String failType, String failMemo, String statusCode, String callStatus, int callExecStatus, int callOrderStatus, String crId, long meterId){
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="UPDATE R_WS_RCA_CTRLINFO R\n"+
                "   SET R.FAIL_TYPE = :1,\n"+
                "       R.FAIL_MEMO = :2,\n"+
                "       R.STATUS_CODE = :3,\n"+
                "       R.CALL_STATUS = :4,\n"+
                "       R.CALL_EXEC_STATUS = :5,\n"+
                "       R.CALL_ORDER_STATUS = :6,\n"+
                "       R.WRITE_TIME = :7\n"+
                " WHERE R.CR_ID = :8\n"+
                "   AND R.METER_ID = :9";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setString(1, failType);
            ps.setString(2, failMemo);
            ps.setString(3, statusCode);
            ps.setString(4, callStatus);
            ps.setInt(5, callExecStatus);
            ps.setInt(6, callOrderStatus);
            ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            ps.setLong(8, Long.parseLong(crId));
            ps.setLong(9, meterId);
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }
    /**
     * Stores the outcome of a control step on one order: failure type, memo, status code and
     * write_time. app_status is left unchanged.
     */
    public void updateCtrlFinish(String failType, String failMemo, String statusCode, String crId, long meterId){
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="UPDATE R_WS_RCA_CTRLINFO R\n"+
                "   SET R.FAIL_TYPE = :1,\n"+
                "       R.FAIL_MEMO = :2,\n"+
                "       R.STATUS_CODE = :3,\n"+
                "       R.WRITE_TIME = :4\n"+
                " WHERE R.CR_ID = :5\n"+
                "   AND R.METER_ID = :6";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setString(1, failType);
            ps.setString(2, failMemo);
            ps.setString(3, statusCode);
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.setLong(5, Long.parseLong(crId));
            ps.setLong(6, meterId);
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }
    /**
     * Closes one order by setting app_status '1' together with the given result flag, failure
     * details and status code. Once closed, the order no longer matches queryOpenTaskDetail or
     * queryCloseTaskDetail, and it stops counting against checkFinish.
     */
    public void updateFinalResult(String rltFlag, String failtype, String failMemo, String StatusCode, String crId, long meterId){
        Connection conn=null;
        PreparedStatement ps = null;
        String sql="UPDATE R_WS_RCA_CTRLINFO R\n"+
                "   SET R.APP_STATUS = '1',\n"+
                "       R.RLT_FLAG = :1,\n"+
                "       R.FAIL_TYPE = :2,\n"+
                "       R.FAIL_MEMO = :3,\n"+
                "       R.STATUS_CODE = :4,\n"+
                "       R.WRITE_TIME = :5\n"+
                " WHERE R.CR_ID = :6\n"+
                "   AND R.METER_ID = :7";
        try {
            conn=getConn();
            ps=conn.prepareStatement(sql);
            ps.setString(1, rltFlag);
            ps.setString(2, failtype);
            ps.setString(3, failMemo);
            ps.setString(4, StatusCode);
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.setLong(6, Long.parseLong(crId));
            ps.setLong(7, meterId);
            ps.execute();
            conn.commit();
        }catch(Exception e){
            log.error("执行sql:[{}]出错:", sql, e);
            return;
        } finally {
            FrontDBService.freeConn(conn,ps);
        }
    }
}
