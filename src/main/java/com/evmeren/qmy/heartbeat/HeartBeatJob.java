/*
 * Runs on a schedule to decide, for each terminal in ShareGlobalObj's terminal map, whether it is
 * online. It reads the LOGIN_INFO heartbeat record that HeartBeatProcess writes into a Redis hash.
 * Terminals are checked in parallel, and in front type 2 only terminals assigned to this front are
 * handled. A terminal is offline when its record is missing, is marked EXIT, or has a message time
 * older than heartBeatTime minutes. Status changes go through updateTmnlStatus and
 * saveOnOffLineReportLog, and a terminal missing from the real-time map gets a new entry flagged
 * as changed. The Quartz annotations prevent overlapping runs.
 */
package com.evmeren.qmy.heartbeat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.ConcurrentMap;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每隔2分钟检测一次终端在线状态,负责刷新数据库终端在线状态表和日志表
 * 
 *
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class HeartBeatJob implements Job {

	private static final Logger log = LoggerFactory.getLogger(HeartBeatJob.class);

	private ShareGlobalObj shareGlobalObj = null;
	
	/**
	 * Default number of minutes before a silent terminal counts as offline; it is reloaded from
	 * ShareGlobalObj before each timeout check.
	 */
	private  int heartBeatTime=15;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		shareGlobalObj = ShareGlobalObj.getInstance();
		
		log.info("-------------------------本轮置终端在线状态开始START,终端总数为[{}]------------------------",shareGlobalObj.getTerminalMap().size());
		ConcurrentMap<String, TerminalObject> terminalMap =shareGlobalObj.getTerminalMap();
		//并发遍历所有终端
		terminalMap.entrySet().parallelStream().forEach(entry->{
			String tmnlAllAddr = entry.getKey();
			TerminalObject tmnl=entry.getValue();
			// Must match the key in HeartBeatProcess.write2Redis; for example, address "ab12"
			// gives "TmnlInfo+AB12".
			StringBuilder keyName =new StringBuilder("TmnlInfo+");
			keyName.append(tmnlAllAddr.toUpperCase());
			if(ShareGlobalObj.getInstance().getFrontType()==2){//如果是主备模式。
				String frontNo = RedisClient.getInfoFromMap(keyName.toString(), "FRONT_NO");
				if (frontNo == null || frontNo.isEmpty()) {
					if (!ShareGlobalObj.getInstance().isLocalTmnl(tmnlAllAddr)) {
		                return;
		            }
				} else {
					// Compares against the low byte of the master number; for example, master
					// number 0x102 gives 2, so only FRONT_NO "2" is processed here.
					if(Integer.parseInt(frontNo)!=(ShareGlobalObj.getInstance().getMasterNo()&0xff)){//主备分区不同的跳过
		                return;
		            }
				}
			}

			boolean isOffline=false;
			HeartBeatModel model=null;
			String loginInfo = RedisClient.getInfoFromMap(keyName.toString(), "LOGIN_INFO");
			// A missing record is replaced with an EXIT placeholder that has zero addresses and
			// the current time, so the terminal is offline now and the next run reads EXIT.
			if (loginInfo== null||loginInfo.isEmpty()) {
				//异常情况造成的,需要及时断开终端
				log.error("终端地址查不到REDIS在线状态:[{}]初始化终端REDIS状态",tmnlAllAddr);
				try {
					model = new HeartBeatModel();
					model.setGateIp("0.0.0.0");
					model.setGatePort(0);
					model.setHeartByteType(HeartBeatType.EXIT);
					model.setMsgTime(LocalDateTime.now());
					model.setTmnlAddr(tmnlAllAddr);
					model.setTmnlIp("0.0.0.0");
					model.setTmnlPort(0);
					RedisClient.putInfoIntoMap(keyName.toString(), "LOGIN_INFO",JSON.toJSONString(model));
				} catch (Exception e) {
					log.error("",e);
				}
				isOffline=true;
			} else {
				try {
					// If parsing fails, the terminal is skipped and its status is not changed.
					model=(HeartBeatModel) JSONObject.parseObject(loginInfo, HeartBeatModel.class);
					if(HeartBeatType.EXIT.equals(model.getHeartByteType())) {//全部断开
						isOffline=true;
					}else {
						heartBeatTime=ShareGlobalObj.getInstance().getHeartBeatTime();
						// With heartBeatTime 15 and a run at 10:30, a message time of 10:14 is
						// before 10:15, so the terminal is offline, while 10:16 keeps it online.
						isOffline=LocalDateTime.now().minusMinutes(heartBeatTime).isAfter(model.getMsgTime());
					}
				} catch (Exception e1) {
					return;
				}
			}
		    
		    // The logged on/off time is the heartbeat's message time, not the job's run time.
		    Date onOffTime=DateTimeUtil.LocalDateTime2Date(model.getMsgTime());
			if(isOffline) {
				ATmnlRealTime tstatus=(ATmnlRealTime) shareGlobalObj.getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
				if(tstatus!=null){//数据库有终端信息
					//原始状态下终端是在线状态,离线状态就置,否则的话什么都不做
					if(tstatus.getIsOnline()) {
						try {
							log.error("终端资产号[{}]从网关机[{}]的端口[{}]离线",new Object[]{tmnl.getTmnlAssetNo(),model.getGateIp(),model.getGatePort()});
							shareGlobalObj.updateTmnlStatus(tmnl.getTmnlAssetNo(), model.getGateIp(),(short)model.getGatePort(), false, model.getTmnlIp(),
									tmnl.getCommMode(), onOffTime);
							//记录日志
							shareGlobalObj.saveOnOffLineReportLog(tmnl.getTmnlAssetNo(), tmnl.getSrcTerminalAddr(), tmnl.getCommMode(),
									model.getTmnlIp(), (short) 0, model.getGateIp(), (short)model.getGatePort(), shareGlobalObj.getLocalIp(), onOffTime);
						} catch (Exception e) {
							log.error("终端资产号[{}]置离线状态出错",tmnl.getTmnlAssetNo(),e);
						}
					}
				}else{//数据库没有终端信息,则置离线
					// A terminal unknown to the real-time map is added as offline, stamped with
					// the current time and marked changed.
					ATmnlRealTime art = new ATmnlRealTime(tmnl.getTmnlAssetNo());
					art.setIsOnline(false);
					art.setOnoffTime(new java.util.Date());
					art.setChged(true);
					shareGlobalObj.getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
				}
			}else{//不离线,进行记录包括网关机信息在内的信息
				ATmnlRealTime tstatus=(ATmnlRealTime) shareGlobalObj.getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
				if(tstatus!=null){//数据库有终端信息
					String tmnlAssetNo=tmnl.getTmnlAssetNo();
					String gateIp=model.getGateIp();
					short port=(short)model.getGatePort();
					String tmnlIp=model.getTmnlIp();
					String commMode=tmnl.getCommMode();
					try {
						boolean isFirstOn=shareGlobalObj.updateTmnlStatus(tmnlAssetNo, gateIp,port, true, tmnlIp,commMode, onOffTime);
						// The online log row with flag 1 is written only when updateTmnlStatus
						// returns true.
						if(isFirstOn==true){//首次上线才进行日志记录
							//记录日志
							shareGlobalObj.saveOnOffLineReportLog(tmnl.getTmnlAssetNo(), tmnl.getSrcTerminalAddr(), tmnl.getCommMode(),
									model.getTmnlIp(), (short) 1, model.getGateIp(), (short)model.getGatePort(), shareGlobalObj.getLocalIp(), onOffTime);
						}
					} catch (Exception e) {
						log.error("",e);
					}
				}else if(model!=null){//数据库没有终端
					// The new online entry takes its gateway IP and port from the heartbeat.
					ATmnlRealTime art = new ATmnlRealTime(tmnl.getTmnlAssetNo());
					art.setIsOnline(true);
					art.setOnoffTime(new java.util.Date());
					art.setGateIp(model.getGateIp());
					art.setGatePort((short)model.getGatePort());
					art.setChged(true);
					shareGlobalObj.getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
				}
			}
		
		});
		
		log.info("-------------------------本轮置不在线结束END------------------------");
	}
	
}
