/*
 * Quartz job that, each time it fires, writes one traffic-and-online row per terminal owned by
 * this machine into E_TMNL_ONLINE_CURVE. Unless archives are loading, execute first counts measure
 * points of owned terminals and removes terminals that belong to another front machine. It then
 * builds a row map per owned terminal, zeroes that terminal's counters, and inserts the rows in
 * batches of 500. A static list gathers rows from the parallel stream, and static counters hold
 * the measure-point totals from the last count. DisallowConcurrentExecution keeps Quartz from
 * overlapping runs.
 */
package com.evmeren.tmnlonlinecurve;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataMpId;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.ArchivesAutoUpdate;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class TmnlOnlineCurveTask implements Job {
	private static final Logger log = LoggerFactory
			.getLogger(TmnlOnlineCurveTask.class);
	
	/**
	 * Measure-point total of terminals marked for removal; reset at the start of SaveEDataMpInfo
	 * and summed under the class lock.
	 */
	private static long delEmpSize = 0;
	
	/**
	 * Measure-point total of terminals this machine keeps, from the latest count.
	 */
	public static long empSize = 0;
	
	/**
	 * Row maps added concurrently by stream threads in SaveTmnlOnlineCurveTask. The list is
	 * cleared after each write pass.
	 */
	private static CopyOnWriteArrayList<Map<Integer,Object>> list = new CopyOnWriteArrayList();
	
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		long t = 0;
        log.error("------保存终端在线曲线--------");
        //向下取整到15分钟,单位毫秒
        t =(System.currentTimeMillis()/1000/(15*60))*(15*60)*1000;
        // While ArchivesAutoUpdate reports loading, counting and removal are skipped and a log
        // entry records that. Rows are still written below.
        if(ArchivesAutoUpdate.isLoadingArchives) {
            FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "动态档案加载中,本轮不计算'EDATAMPSIZE:'及修正非本机档案");
        }else {
        	SaveEDataMpInfo();
        }
        long startTime = System.currentTimeMillis();
        SaveTmnlOnlineCurveTask(t);
        log.error("本次保存终端在线曲线耗时[{}]毫秒",System.currentTimeMillis()-startTime);
        
        
    }
	
	/**
	 * Decides ownership per terminal from the FRONT_NO field of the hash "TmnlInfo+" plus the
	 * uppercased address, compared with the low byte of the master number. When FRONT_NO is
	 * absent, isLocalTmnl decides. For example, a master number of 0x103 has low byte 3, so
	 * FRONT_NO "3" keeps the terminal and "5" marks it for removal. Kept terminals add to empSize
	 * and marked ones to delEmpSize. The totals are logged and passed to addSeaFrontMonitor with
	 * code 4.
	 */
	public void SaveEDataMpInfo(){
		
		try {			
			empSize=0;
			delEmpSize = 0;
			ConcurrentMap<String, TerminalObject> terminalMap = ShareGlobalObj.getInstance().getTerminalMap();
			// Synchronized because stream threads add to it concurrently. Removal waits until the
			// stream ends, so the map is not changed while it is being streamed.
			List<String> preDelAddr = Collections.synchronizedList(new ArrayList<>());
			terminalMap.values().parallelStream().forEach(to->{				
				String keyName = new StringBuilder("TmnlInfo+").append(to.getTerminalAllAddr().toUpperCase()).toString();
				String frontNo = RedisClient.getInfoFromMap(keyName, "FRONT_NO");
				if(frontNo!=null&&!frontNo.isEmpty()) {
					// A non-numeric FRONT_NO throws NumberFormatException out of the stream. The
					// catch below then ends the pass before any totals are posted or terminals
					// removed.
					if(Integer.parseInt(frontNo)!=(ShareGlobalObj.getInstance().getMasterNo()&0xff)) {
						//遍历结束后再统一删除
						preDelAddr.add(to.getTerminalAllAddr());
						// The class lock guards the static counters across stream threads.
						synchronized (TmnlOnlineCurveTask.class) { delEmpSize+=to.getEmpMap().size(); }
						return;//跳出非本机档案mp数量不计入
					}
				} 
				else {
					if(!ShareGlobalObj.getInstance().isLocalTmnl(to.getTerminalAllAddr())) {
						preDelAddr.add(to.getTerminalAllAddr());
						synchronized (TmnlOnlineCurveTask.class) { delEmpSize+=to.getEmpMap().size(); }
						return;
					}						
				}
				synchronized (TmnlOnlineCurveTask.class) { empSize+=to.getEmpMap().size(); }
			});
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), String.format("EDATAMPSIZE:%d",empSize));			
			FrontDBService.getInstance().addSeaFrontMonitor(4,ShareGlobalObj.getInstance().getLocalIp(), String.format("%d",empSize));
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),String.format("修正非本机终端:%dEDATAMPSIZE:%d",preDelAddr.size(),delEmpSize));
			// Removal runs after the logs, so the logged count matches the list being removed.
			for(int i=0;i<preDelAddr.size();i++) {
				ShareGlobalObj.getInstance().removeTerminal(preDelAddr.get(i));
			}
		} catch (Exception e) {
			log.error("",e);			
		}
		
	}
	
	/**
	 * Uses the same ownership test as SaveEDataMpInfo, but skips foreign terminals instead of
	 * removing them. For each owned terminal it fills a map keyed 1 to 12 in the insert's
	 * parameter order, then zeroes the terminal's counters so each row covers only the time since
	 * the previous run. An exception for one terminal is logged, and only that terminal is left
	 * out.
	 */
	public void SaveTmnlOnlineCurveTask(long dataTime){
		if(!ShareGlobalObj.getInstance().getTerminalMap().isEmpty()){
			ConcurrentMap<String,TerminalObject> terminalMap=ShareGlobalObj.getInstance().getTerminalMap();
			terminalMap.values().parallelStream().forEach(TerminalObject->{
				try {
					String keyName = new StringBuilder("TmnlInfo+").append(TerminalObject.getTerminalAllAddr().toUpperCase()).toString();
					String frontNo = RedisClient.getInfoFromMap(keyName, "FRONT_NO");
					if(frontNo!=null&&!frontNo.isEmpty()) {
						if(Integer.parseInt(frontNo)!=(ShareGlobalObj.getInstance().getMasterNo()&0xff)) {
							return;//跳过非本机终端
						}
					} 
					else {
						if(!ShareGlobalObj.getInstance().isLocalTmnl(TerminalObject.getTerminalAllAddr())) {
							return;
						}						
					}
				
					// Keys: 1 asset no; 2 area code or org no; 3 slot time; 4 online flag; 5 to 11
					// traffic and event counters; 12 online minutes.
					Map<Integer,Object> map=new HashMap<>();
					map.put(1, TerminalObject.getTmnlAssetNo());
					// Measure point 0 is looked up first. Failing that, it comes from the asset's
					// emp map with data source "0". With neither, or with no org for it, the
					// terminal gets no row.
					EDataMp eDataMp = ShareGlobalObj.getInstance().getCMeterByMpsn(TerminalObject.getTmnlAssetNo(), (short)0);
					if(eDataMp == null ){
						EDataMpId id = new EDataMpId();
						id.setDataSrc(Integer.toString(0));id.setMpSn((short)0);id.setTmnlAssetNo(TerminalObject.getTmnlAssetNo());
						eDataMp = ShareGlobalObj.getInstance().getAssetNoParamMap().get(TerminalObject.getTmnlAssetNo()).getEmpMap().get(id);
						if(eDataMp == null)  return;
					}
					OOrg oorg = ShareGlobalObj.getInstance().getOrgPara(eDataMp.getOrgNo());
					if(oorg == null) return;
					// Uses the same flag as batchUpdate, so slot 2 fills whichever of AREA_CODE or
					// ORG_NO that column list names.
					if(ShareGlobalObj.getInstance().getUsingYXTable() == 0){
						map.put(2, oorg.getAreaCode());
					}else{
						map.put(2, oorg.getOrgNo());
					}
					map.put(3,new Timestamp(dataTime));
					
					ATmnlRealTime aTmnlRealTime = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(TerminalObject.getTmnlAssetNo());
					
					// Converts accumulated online ms to whole minutes; for example, 1,830,000 ms
					// becomes 30.
					long onlineTimeCnt = 0;
					if(TerminalObject.getTmnlOnlineTimeCnt() != null)
						onlineTimeCnt = TerminalObject.getTmnlOnlineTimeCnt().get()/60000;
					
					if(aTmnlRealTime != null){
						map.put(4, aTmnlRealTime.getIsOnline());	
						// When online with nothing accumulated, minutes are measured from the last
						// recorded online moment. With no recorded moment, 60 is used whatever was
						// accumulated. The moment is then set to now, so the next run measures
						// from here. Offline or missing real-time state clears it.
						if(aTmnlRealTime.getIsOnline()){
							if(onlineTimeCnt ==0 && TerminalObject.getTmnlLastOnlineTime()!= null)
								onlineTimeCnt = (System.currentTimeMillis() - TerminalObject.getTmnlLastOnlineTime().get())/60000;
							else if(TerminalObject.getTmnlLastOnlineTime() == null)
								onlineTimeCnt = 60;
							TerminalObject.setTmnlLastOnlineTime(new AtomicLong(System.currentTimeMillis()));
						}			
						else
							TerminalObject.setTmnlLastOnlineTime(null);
					}						
					else {
						map.put(4,false);
						TerminalObject.setTmnlLastOnlineTime(null);
					}

					
						
					
					map.put(5,TerminalObject.getDownFlow().longValue());
					map.put(6,TerminalObject.getDownMsg().longValue());
					map.put(7,TerminalObject.getUpFlow().longValue());
					map.put(8,TerminalObject.getUpMsg().longValue());
					map.put(9,TerminalObject.getLawLessMsg().longValue());
					map.put(10,TerminalObject.getLoginNum().longValue());
					map.put(11,TerminalObject.getTimeOutNum().longValue());
					map.put(12, onlineTimeCnt);

					
					// Zeroed after copying, so the next row starts counting from this run.
					TerminalObject.getDownFlow().set(0);
					TerminalObject.getDownMsg().set(0);
					TerminalObject.getUpFlow().set(0);
					TerminalObject.getUpMsg().set(0);
					TerminalObject.getLawLessMsg().set(0);
					TerminalObject.getLoginNum().set(0);
					TerminalObject.getTimeOutNum().set(0);
					if(TerminalObject.getTmnlOnlineTimeCnt() != null)
						TerminalObject.getTmnlOnlineTimeCnt().set(0);
					list.add(map);
				} catch (Exception e) {
					log.error("",e);			
				}
			});
			
			// Rows are written in chunks of 500; for example, 1,230 rows go out as 500, 500 and
			// 230.
			List<Map<Integer,Object>> listCopy = new ArrayList<Map<Integer,Object>>();
			synchronized (listCopy) {
					listCopy.addAll(list);
					while(listCopy.size()>0){
					if(listCopy.size()>=500){
						List<Map<Integer,Object>> newlist=new ArrayList<Map<Integer,Object>>(); 
						newlist.addAll(listCopy.subList(0, 500));					
						batchUpdate(newlist);
						// The sublist view replaces the working list, and the final clear empties
						// that view.
						listCopy=listCopy.subList(500, listCopy.size());
					}else{
						batchUpdate(listCopy);
						listCopy.clear();
						}
					}
					// Clearing the static list keeps these rows from being inserted again on the
					// next run.
					list.clear();		
				}
			}	
			}
		
	/**
	 * Drops null maps, then builds one INSERT with twelve placeholders plus SYSDATE for REC_TIME.
	 * It runs that INSERT as one JDBC batch whose size is the number of remaining maps. Column 2
	 * is AREA_CODE or ORG_NO, chosen by the same flag used when the maps were filled.
	 */
	private void batchUpdate(List<Map<Integer,Object>> oldList) {
		List<Map<Integer,Object>> newList = new ArrayList<Map<Integer,Object>>();
		for(int i=0;i<oldList.size();i++){
			Map<Integer,Object> map = oldList.get(i);
			if(map!=null)
				newList.add(map);
		}
		StringBuffer sf = new StringBuffer();
		sf.append("INSERT INTO E_TMNL_ONLINE_CURVE\t\n");
		sf.append("  (TMNL_ASSET_NO,\t\n");
		if(ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sf.append("   AREA_CODE,\t\n");
		}else{
			sf.append("   ORG_NO,\t\n");
		}
		sf.append("   DATA_TIME,\t\n");
		sf.append("   IS_ONLINE,\t\n");
		sf.append("   DOWN_FLOW,\t\n");
		sf.append("   DOWN_MSG,\t\n");
		sf.append("   UP_FLOW,\t\n");
		sf.append("   UP_MSG,\t\n");
		sf.append("   LAWLESS_MSG,\t\n");
		sf.append("   LOGIN_NUM,\t\n");
		sf.append("   TIMEOUT_NUM,\t\n");
		sf.append("   ONLINETIME_CNT,\t\n");
		sf.append("   REC_TIME)\t\n");
		sf.append("VALUES\t\n");
		sf.append("  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE)\t\n");

		ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(), new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				Map<Integer,Object> map = newList.get(i);
				String tmnlAssetNo = StringUtil.removeNull(map.get(1));
				String areaCode = StringUtil.removeNull(map.get(2));
				
				// The casts expect the types SaveTmnlOnlineCurveTask stores: Timestamp at key 3,
				// Boolean at key 4 and Long for keys 5 to 12.
				Timestamp timestamp = (Timestamp)map.get(3);
				Boolean isOnline = (Boolean) map.get(4);
				Long downFlow= (Long)map.get(5);
				Long downMsg= (Long)map.get(6);
				Long upFlow= (Long)map.get(7);
				Long upMsg= (Long)map.get(8);
				Long lawlessNum = (Long)map.get(9);
				Long loginNum = (Long)map.get(10);
				Long timeOutNum = (Long)map.get(11);
				Long onlineTimeCnt = (Long)map.get(12);
				ps.setString(1,tmnlAssetNo);
				ps.setString(2,areaCode);
				
				ps.setTimestamp(3, timestamp);
				ps.setBoolean(4, isOnline);	
				ps.setLong(5, downFlow);
				ps.setLong(6, downMsg);
				ps.setLong(7, upFlow);
				ps.setLong(8, upMsg);
				ps.setLong(9, lawlessNum);
				ps.setLong(10, loginNum);
				ps.setLong(11, timeOutNum);
				ps.setLong(12, onlineTimeCnt);
				
		
			}

			@Override
			public int getBatchSize() {
				return newList.size();
			}
	   
		});
	}
	
}
