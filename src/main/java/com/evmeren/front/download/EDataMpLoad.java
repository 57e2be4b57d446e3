/*
 * Loads one terminal's measurement point records from the database into the terminal object's
 * maps, then refreshes its real-time online record and its task map. run picks one of two loaders
 * from the utility flag. One reads electricity points from a single view that includes password
 * and freeze-cycle columns. The other unions electricity, water, gas and heat tables, choosing E_
 * or R_ tables from a global setting. Both loaders parse rows the same way, report row failures
 * and the loaded count to FrontLoad, and then call loadATmnlOnlineInfo followed by putTmnlTask.
 * Every query goes through the shared JdbcTemplate in ShareGlobalObj, and results go into maps
 * held by the terminal object and the global singleton.
 */
package com.evmeren.front.download;

import com.google.common.primitives.Ints;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataMpId;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.ami.database.map.terminalparam.TTmnlTaskId;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDataMpLoad implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(EDataMpLoad.class);
    /**
     * The terminal whose records are loaded; its point, address and task maps are filled in place
     * rather than returned.
     */
    private TerminalObject to = null;

    public EDataMpLoad(TerminalObject to) {
        this.to = to;
    }

    @Override
    public void run() {
        // A null flag is treated like false, so only an explicit true selects the multi-utility
        // loader.
        Boolean u = to.getUtilityFlag();
        if (u == null || !u) {
            //加载电表测量点
            loadEdataMp1();
        } else {
            //加载电、水、气、热测量点
            loadEdataMp2();
        }

    }

    /**
     * Reads electricity points for the terminal's source address from VW_DATA_MP. Each row is
     * parsed inside its own try block, so a bad row is logged and skipped while the rest still
     * load.
     */
    public void loadEdataMp1() {
        StringBuffer sf = new StringBuffer();
        sf.append("SELECT E.TMNL_ASSET_NO,	\n");
        sf.append("       E.MP_SN,	\n");
        sf.append("       E.DATA_SRC,	\n");
        sf.append("       E.ID,	\n");
        sf.append("       E.ORG_NO,	\n");
        sf.append("       E.COMM_ADDR,	\n");
        sf.append("       E.MET_PASSWORD,	\n");
        sf.append("       E.PT,	\n");
        sf.append("       E.CT,	\n");
        sf.append("       E.METER_ID,	\n");
        sf.append("       E.IS_VALID,	\n");
        sf.append("       E.FREEZE_CYCLE_NUM	\n");
        sf.append("  FROM VW_DATA_MP E	\n");
        sf.append(" WHERE E.TERMINAL_ADDR = ?	\n");
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{to.getSrcTerminalAddr()});
        int totalCount = 0;
        boolean hasEDataMpError = false;
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            try {
                // The checks below treat an empty string as a missing column value.
                String tmnlAssetNo = StringUtil.removeNull(map.get("TMNL_ASSET_NO"));
                String mpSn = StringUtil.removeNull(map.get("MP_SN"));
                String dataSrc = StringUtil.removeNull(map.get("DATA_SRC"));
                String id = StringUtil.removeNull(map.get("ID"));
                String orgNo = StringUtil.removeNull(map.get("ORG_NO"));
                String commAddr = StringUtil.removeNull(map.get("COMM_ADDR"));
                String metPasswd = StringUtil.removeNull(map.get("MET_PASSWORD"));
                String pt = StringUtil.removeNull(map.get("PT"));
                String ct = StringUtil.removeNull(map.get("CT"));
                String meterId = StringUtil.removeNull(map.get("METER_ID"));
                String isValid = StringUtil.removeNull(map.get("IS_VALID"));
                String freezeCycleNum = StringUtil.removeNull(map.get("FREEZE_CYCLE_NUM"));
                EDataMp emp = new EDataMp();
                EDataMpId empId = new EDataMpId();
                empId.setTmnlAssetNo(tmnlAssetNo);
                // Rows with an empty MP_SN or ID are dropped silently: they are not stored, not
                // counted and not treated as errors. A value outside the short range, such as
                // "40000", makes parseShort throw, and the catch below handles it.
                if (!mpSn.isEmpty()) {
                    empId.setMpSn(Short.parseShort(mpSn));
                    empId.setDataSrc(dataSrc);
                    emp.setMpId(empId);
                    if (!id.isEmpty()) {
                        emp.setId(Long.parseLong(id));
                        emp.setOrgNo(orgNo);
                        emp.setCommAddr(commAddr);
                        // An empty meter password is stored as "0".
                        if (metPasswd.isEmpty()) {
                            emp.setMetPwd("0");
                        } else {
                            emp.setMetPwd(metPasswd);
                        }
                        // Ints.tryParse returns null instead of throwing for text such as "" or
                        // "abc", so PT and CT fall back to 1. METER_ID and FREEZE_CYCLE_NUM use
                        // parse methods that throw on bad text.
                        Integer tmpPt = Ints.tryParse(pt);
                        tmpPt = tmpPt == null ? 1 : tmpPt;
                        emp.setPt(tmpPt);
                        Integer tmpCt = Ints.tryParse(ct);
                        tmpCt = tmpCt == null ? 1 : tmpCt;
                        emp.setCt(tmpCt);
                        if (meterId.isEmpty()) {
                            emp.setMeterId(null);
                        } else {
                            emp.setMeterId(Long.parseLong(meterId));
                        }
                        // Only the exact string "1" marks the point valid; any other value,
                        // including an empty one, gives false.
                        if (isValid.equals("1")) {
                            emp.setIsValid(true);
                        } else {
                            emp.setIsValid(false);
                        }
                        // An empty freeze cycle count defaults to 96.
                        if (freezeCycleNum.isEmpty()) {
                            emp.setFreezeCycleNum(96);
                        } else {
                            emp.setFreezeCycleNum(Integer.parseInt(freezeCycleNum));
                        }
                        // A later row with an equal key replaces the earlier map entry, yet
                        // totalCount still counts both rows.
                        to.getEmpMap().put(empId, emp);
                        if (emp.getCommAddr() != null) {
                            // The address key joins the asset number and the communication address
                            // with a colon, for example asset "T01" and address "000012" give
                            // "T01:000012".
                            to.getAddrMap().put(empId.getTmnlAssetNo() + ":" + emp.getCommAddr(), emp);
                        }
                        totalCount++;
                    }
                }
            } catch (Exception e2) {
                // The failure is logged with the terminal address and the loop continues with the
                // next row.
                log.error("终端地址[{}]加载测量点档案出错:", to.getSrcTerminalAddr(), e2);
                hasEDataMpError = true;
            }

        }
        // One failing row puts the terminal on the failed list once, but rows that parsed
        // successfully stay in the maps and are counted.
        if (hasEDataMpError) {
            FrontLoad.add2FailedList(to);
        }
        FrontLoad.addEDataMp(totalCount, to);
        // Online info and tasks are loaded by asset number after the points, whether or not any
        // row failed.
        loadATmnlOnlineInfo(to.getTmnlAssetNo());
        putTmnlTask(to);
    }

    /**
     * Reads points of all four utility types for the terminal with one UNION query. Water, gas and
     * heat rows get the constant 1 for PT and CT. No password or freeze cycle is selected, so
     * those fields are left unset on every point.
     */
    public void loadEdataMp2() {
        StringBuffer sf = new StringBuffer();
        sf.append("SELECT E.TMNL_ASSET_NO,	\n");
        sf.append("       E.MP_SN,	\n");
        sf.append("       E.DATA_SRC,	\n");
        sf.append("       E.ID,	\n");
        sf.append("       E.ORG_NO,	\n");
        sf.append("       E.COMM_ADDR,	\n");
        sf.append("       E.PT,	\n");
        sf.append("       E.CT,	\n");
        sf.append("       E.IS_VALID,	\n");
        sf.append("       E.METER_ID	\n");
        // A setting of 0 selects the E_ tables; any other value selects the R_ tables. The same
        // test is repeated for each of the four SELECTs.
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("  FROM E_DATA_MP E	\n");
        } else {
            sf.append("  FROM R_DATA_MP E	\n");
        }
        sf.append(" WHERE E.TERMINAL_ADDR = ?	\n");
        // UNION drops rows that are identical across the selects. The result's column names come
        // from the first SELECT, so the PT and CT keys work for the rows from every table.
        sf.append("UNION	\n");
        sf.append("SELECT W.TMNL_ASSET_NO,	\n");
        sf.append("       W.MP_SN,	\n");
        sf.append("       W.DATA_SRC,	\n");
        sf.append("       W.ID,	\n");
        sf.append("       W.ORG_NO,	\n");
        sf.append("       W.COMM_ADDR,	\n");
        sf.append("       1,	\n");
        sf.append("       1,	\n");
        sf.append("       W.IS_VALID,	\n");
        sf.append("       W.METER_ID	\n");
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("  FROM E_DATA_MP_WATER W	\n");
        } else {
            sf.append("  FROM R_DATA_MP_WATER W	\n");
        }
        sf.append(" WHERE W.TERMINAL_ADDR = ?	\n");
        sf.append("UNION	\n");
        sf.append("SELECT G.TMNL_ASSET_NO,	\n");
        sf.append("       G.MP_SN,	\n");
        sf.append("       G.DATA_SRC,	\n");
        sf.append("       G.ID,	\n");
        sf.append("       G.ORG_NO,	\n");
        sf.append("       G.COMM_ADDR,	\n");
        sf.append("       1,	\n");
        sf.append("       1,	\n");
        sf.append("       G.IS_VALID,	\n");
        sf.append("       G.METER_ID	\n");
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("  FROM E_DATA_MP_GAS G	\n");
        } else {
            sf.append("  FROM R_DATA_MP_GAS G	\n");
        }
        sf.append(" WHERE G.TERMINAL_ADDR = ?	\n");
        sf.append("UNION	\n");
        sf.append("SELECT H.TMNL_ASSET_NO,	\n");
        sf.append("       H.MP_SN,	\n");
        sf.append("       H.DATA_SRC,	\n");
        sf.append("       H.ID,	\n");
        sf.append("       H.ORG_NO,	\n");
        sf.append("       H.COMM_ADDR,	\n");
        sf.append("       1,	\n");
        sf.append("       1,	\n");
        sf.append("       H.IS_VALID,	\n");
        sf.append("       H.METER_ID	\n");
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("  FROM E_DATA_MP_HEAT H	\n");
        } else {
            sf.append("  FROM R_DATA_MP_HEAT H	\n");
        }
        sf.append(" WHERE H.TERMINAL_ADDR = ?	\n");
        String tmnlAddr = to.getSrcTerminalAddr();
        // The four placeholders, one per SELECT, are all bound to the same source terminal
        // address.
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{tmnlAddr, tmnlAddr, tmnlAddr, tmnlAddr});
        int totalCount = 0;
        boolean hasEDataMpError = false;
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            try {
                String tmnlAssetNo = StringUtil.removeNull(map.get("TMNL_ASSET_NO"));
                String mpSn = StringUtil.removeNull(map.get("MP_SN"));
                String dataSrc = StringUtil.removeNull(map.get("DATA_SRC"));
                String id = StringUtil.removeNull(map.get("ID"));
                String orgNo = StringUtil.removeNull(map.get("ORG_NO"));
                String commAddr = StringUtil.removeNull(map.get("COMM_ADDR"));
                String pt = StringUtil.removeNull(map.get("PT"));
                String ct = StringUtil.removeNull(map.get("CT"));
                String meterId = StringUtil.removeNull(map.get("METER_ID"));
                String isValid = StringUtil.removeNull(map.get("IS_VALID"));
                EDataMp emp = new EDataMp();
                EDataMpId empId = new EDataMpId();
                empId.setTmnlAssetNo(tmnlAssetNo);
                if (!mpSn.isEmpty()) {
                    empId.setMpSn(Short.parseShort(mpSn));
                    empId.setDataSrc(dataSrc);
                    emp.setMpId(empId);
                    if (!id.isEmpty()) {
                        emp.setId(Long.parseLong(id));
                        emp.setOrgNo(orgNo);
                        emp.setCommAddr(commAddr);
                        // PT and CT go through the same fallback to 1 as in the electricity-only
                        // loader.
                        Integer tmpPt = Ints.tryParse(pt);
                        tmpPt = tmpPt == null ? 1 : tmpPt;
                        emp.setPt(tmpPt);
                        Integer tmpCt = Ints.tryParse(ct);
                        tmpCt = tmpCt == null ? 1 : tmpCt;
                        emp.setCt(tmpCt);
                        if (meterId.isEmpty()) {
                            emp.setMeterId(null);
                        } else {
                            emp.setMeterId(Long.parseLong(meterId));
                        }
                        if (isValid.equals("1")) {
                            emp.setIsValid(true);
                        } else {
                            emp.setIsValid(false);
                        }
                        // Entries are keyed and counted the same way as in the electricity-only
                        // loader, so a duplicate key overwrites the earlier entry but is still
                        // counted.
                        to.getEmpMap().put(empId, emp);
                        if (emp.getCommAddr() != null) {
                            to.getAddrMap().put(empId.getTmnlAssetNo() + ":" + emp.getCommAddr(), emp);
                        }
                        totalCount++;
                    }
                }
            } catch (Exception e2) {
                log.error("终端地址[{}]加载测量点档案出错:", to.getSrcTerminalAddr(), e2);
                hasEDataMpError = true;
            }

        }
        if (hasEDataMpError) {
            FrontLoad.add2FailedList(to);
        }
        FrontLoad.addEDataMp(totalCount, to);
        loadATmnlOnlineInfo(to.getTmnlAssetNo());
        putTmnlTask(to);
    }

    /**
     * Copies the terminal's real-time connection row into the global real-time map. When no row
     * exists and the front type is 2, it may instead mark an existing cached entry offline.
     */
    private void loadATmnlOnlineInfo(String tmnlAssetNo) {
        ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
        StringBuffer sf = new StringBuffer();
        sf.append("SELECT A.TMNL_IP,	\n");
        sf.append("       A.IS_ONLINE,	\n");
        sf.append("       TO_CHAR(A.ONOFF_TIME, 'YYYY-MM-DD HH24:MI:SS') AS ONOFF_TIME,	\n");
        sf.append("       A.GATE_IP,	\n");
        sf.append("       A.GATE_PORT	\n");
        // A setting of 0 reads A_TMNL_REAL_TIME; any other value reads E_TMNL_REAL_TIME.
        if (shareGlobalObjVar.getUsingYXTable() == 0) {
            sf.append("  FROM A_TMNL_REAL_TIME A	\n");
        } else {
            sf.append("  FROM E_TMNL_REAL_TIME A	\n");
        }
        sf.append("	WHERE A.TMNL_ASSET_NO = ?");
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{tmnlAssetNo});
        // Only the first row is used if the query returns several.
        if (list.size() > 0) {
            Map<String, Object> map = list.get(0);
            String tmnlIp = StringUtil.removeNull(map.get("TMNL_IP"));
            String isOnline = StringUtil.removeNull(map.get("IS_ONLINE"));
            String onOffTime = StringUtil.removeNull(map.get("ONOFF_TIME"));
            String gateIp = StringUtil.removeNull(map.get("GATE_IP"));
            String gatePort = StringUtil.removeNull(map.get("GATE_PORT"));
            ATmnlRealTime art = new ATmnlRealTime();
            art.setTmnlAssetNo(tmnlAssetNo);
            art.setTmnlIp(tmnlIp);
            if (isOnline.equals("1")) {
                art.setIsOnline(true);
            } else {
                art.setIsOnline(false);
            }
            // An empty time leaves onoffTime unset, while text that cannot be parsed stores the
            // current time instead.
            try {
                if (!onOffTime.isEmpty()) {
                    // The pattern matches the TO_CHAR format in the query, for example "2000-01-31
                    // 13:05:00".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    art.setOnoffTime(sdf.parse(onOffTime));
                }
            } catch (Exception e) {
                art.setOnoffTime(new Date());
            }
            art.setGateIp(gateIp);
            // A port above 32767 makes parseShort throw. Nothing here catches it, so the exception
            // leaves run and putTmnlTask is not called for this terminal.
            if (!gatePort.isEmpty()) {
                art.setGatePort(Short.parseShort(gatePort));
            }
            // Any earlier entry for the same asset number is replaced.
            shareGlobalObjVar.getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
        } else {
            //档案中不存在实时数据
            if (shareGlobalObjVar.getFrontType() == 2) {
                //无网关地址且在线的终端,设为不在线
                ATmnlRealTime art = shareGlobalObjVar.getAtmnlrealtimeMap().get(tmnlAssetNo);
                // The entry changes only if it is cached, has no gateway IP and is currently
                // online.
                if (art != null && art.getGateIp() == null && art.getIsOnline()) {
                    // This local variable shadows the field. The terminal is looked up again by
                    // asset number, and only collection mode "02" or "03" is switched offline and
                    // flagged as changed.
                    TerminalObject to = shareGlobalObjVar.getTmnlByAssetNo(tmnlAssetNo);
                    if (to != null && (to.getCollMode().equals("02") || to.getCollMode().equals("03"))) {
                        art.setIsOnline(false);
                        art.setChged(true);
                        shareGlobalObjVar.getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
                        log.info("资产号:[{}]未上线,设置为不在线状态", tmnlAssetNo);
                    }
                }
            }
        }
    }

    /**
     * Brings the terminal's task map in line with T_TMNL_TASK rows for its asset number. Entries
     * are keyed by template id; enabled and valid tasks are added, others are removed. This method
     * has no try block, so a number that fails to parse stops the remaining rows and propagates to
     * the caller.
     */
    private void putTmnlTask(TerminalObject obj) {
        StringBuffer sf = new StringBuffer();
        sf.append("SELECT T.TMNL_ASSET_NO,	\n");
        sf.append("       T.TEMPLATE_ID,	\n");
        sf.append("       T.TASK_PROPERTY,	\n");
        sf.append("       T.PROTOCOL_CODE,	\n");
        sf.append("       T.TASK_NO,	\n");
        sf.append("       T.MP_SN,	\n");
        sf.append("       T.MP_CNT,	\n");
        sf.append("       T.MASTER_R,	\n");
        sf.append("       T.IS_ENABLE,	\n");
        sf.append("       T.IS_VALID	\n");
        sf.append("  FROM T_TMNL_TASK T	\n");
        sf.append(" WHERE T.TMNL_ASSET_NO = ?	\n");
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{obj.getTmnlAssetNo()});
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = list.get(i);
                String tmnlAssetNo = StringUtil.removeNull(map.get("TMNL_ASSET_NO"));
                String templateId = StringUtil.removeNull(map.get("TEMPLATE_ID"));
                String protocolCode = StringUtil.removeNull(map.get("PROTOCOL_CODE"));
                String taskNo = StringUtil.removeNull(map.get("TASK_NO"));
                String mpSn = StringUtil.removeNull(map.get("MP_SN"));
                String mpCnt = StringUtil.removeNull(map.get("MP_CNT"));
                String isEnable = StringUtil.removeNull(map.get("IS_ENABLE"));
                String isValid = StringUtil.removeNull(map.get("IS_VALID"));
                TTmnlTask tmnlTask = new TTmnlTask();
                TTmnlTaskId id = new TTmnlTaskId();
                id.setTmnlAssetNo(tmnlAssetNo);
                // Rows with an empty task number are ignored entirely.
                if (!taskNo.isEmpty()) {
                    id.setTaskNo(Short.parseShort(taskNo));
                    if (isEnable.equals("1")) {
                        tmnlTask.setIsEnable(true);
                    } else {
                        tmnlTask.setIsEnable(false);
                    }
                    if (isValid.equals("1")) {
                        tmnlTask.setIsValid(true);
                    } else {
                        tmnlTask.setIsValid(false);
                    }
                    // A task is stored only when both flags are "1". If such a task has an empty
                    // template id, it is neither stored nor removed.
                    if (tmnlTask.getIsEnable() && tmnlTask.getIsValid()) {
                        tmnlTask.setId(id);
                        if (!templateId.isEmpty()) {
                            tmnlTask.setTemplateId(Long.parseLong(templateId));
                            tmnlTask.setProtocolCode(protocolCode);
                            tmnlTask.setMpSn(mpSn);
                            if (!mpCnt.isEmpty()) {
                                tmnlTask.setMpCnt(Short.parseShort(mpCnt));
                            }
                            // The long template id becomes an int key: 5 becomes 5, while values
                            // beyond the int range are truncated and wrap.
                            int templateKey = tmnlTask.getTemplateId().intValue();
                            obj.getTaskMap().put(templateKey, tmnlTask);
                        }
                    } else {
                        // A disabled or invalid task removes any entry stored under its template
                        // id. If two rows share a template id, the later row in the result wins,
                        // and the query sets no order.
                        if (!templateId.isEmpty()) {
                            tmnlTask.setTemplateId(Long.parseLong(templateId));
                        }
                        if (tmnlTask.getTemplateId() != null) {
                            obj.getTaskMap().remove(tmnlTask.getTemplateId().intValue());
                        }
                    }
                }
            }
        }
    }
}
