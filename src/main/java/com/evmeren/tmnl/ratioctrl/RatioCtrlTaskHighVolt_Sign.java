/*
 * Runs a polling loop that, only on the front machine elected as main, reads high-voltage open
 * (type 03) and close (type 04) control orders from R_WS_RCA_FK_CTRLINFO and starts a
 * HighVoltCtrlProcess for each on FixedThreadPool. Each doJob cycle closes finished or stale
 * batches and gathers open orders from newly signed batches, keeping only those that pass the
 * switch check and MAC verification. It then gathers close orders. taskMap groups orders per
 * terminal so that an open and a close on one switch cancel each other. Rejected orders collect in
 * cancleList and are written back as status 15 or 16 before the rest are launched.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.global.FixedThreadPool;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.rpc.SMService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * A Thread whose run never returns. Both collections below are static, so every instance shares
 * them, and each cycle relies on doJob emptying them.
 */
public class RatioCtrlTaskHighVolt_Sign extends Thread {
	private static final Logger log = LoggerFactory.getLogger(RatioCtrlTaskHighVolt_Sign.class);
	@Autowired
	private SMService smService;
	/**
	 * Orders of the current cycle, keyed by terminal id. joinExecQueue fills it, and doJob clears
	 * it once it has been flattened into the launch list.
	 */
	private static Map<String,List<HighVoltOrder>> taskMap=new HashMap<String,List<HighVoltOrder>>();
	/**
	 * Orders rejected this cycle, each carrying a fail type and memo. getValidOpenTask, verifyMAC
	 * and joinExecQueue fill it, and updateConfirmFailedTask drains it.
	 */
	private static List<HighVoltOrder> cancleList=new ArrayList<HighVoltOrder>();
		
	/**
	 * Logs the start time, then calls doJob forever with a 20 000 ms pause after each call.
	 */
	public void run(){
		 LocalTime time = LocalTime.now();
		 
		 log.info("【高压费控】**********[{}]:[{}]:[{}]启动费控任务**************",time.getHour(),time.getMinute(),time.getSecond());
			while(true){
			    try{
					doJob();
					// An exception that escapes doJob skips this sleep, so the next cycle starts
					// at once after the error is logged. hostSwitchStandby can throw one, since it
					// sits outside doJob's try.
					Thread.sleep(20000);
			    }catch(Exception e){
				    log.error("费控执行异常",e);
			    }
				
		    }
	}
	
	/**
	 * The election runs on every cycle before the main check, so a machine can take over or step
	 * down within one 20 s interval.
	 */
	public void doJob(){
		hostSwitchStandby();
		if(!ImFrontMng.isMain()){
			log.info("【高压费控】****************本机作为费控备用前置机***********");
			return;
		}
       try{
			long ct = System.currentTimeMillis();
			log.debug("【高压费控】开始查询是否存在总表未更新");
			// Only looks at batches already at READ_FLAG 1, which queryOpenTask claimed in earlier
			// cycles, because batches for this cycle are claimed later on.
			updateFinishBatch();
			log.debug("【高压费控】更新已完成的任务批次花费:[{}]<ms>",System.currentTimeMillis()-ct);
			
			log.debug("【高压费控】开始查询是否存在终端控制超时");
			// Times out work older than 12 hours before fetching, so expired rows no longer have
			// APP_STATUS '0' and are not picked up below.
			checkTaskTime();
			log.debug("【高压费控】查询是否存在终端控制超时结束");
			
			log.debug("【高压费控】开始查询所有停电工单");
			List<HighVoltOrder> openTaskList = getValidOpenTask();
			log.debug("【高压费控】查询所有停电工单结束,分闸数目为[{}]",openTaskList.size());
			
			log.debug("【高压费控】开始查询所有复电工单");
			List<HighVoltOrder> closeTaskList = getValidCloseTask();
			log.debug("【高压费控】查询所有复电工单结束,合闸数目为[{}]",closeTaskList.size());
			
			log.debug("【高压费控】开始逻辑验证是否存在同一终端同一轮次同时存在分闸合闸的");
			// Must run after both lists are fetched. It may add conflicting orders to cancleList,
			// which is why updateConfirmFailedTask comes after it.
			joinExecQueue(openTaskList,closeTaskList);
			log.debug("【高压费控】逻辑验证结束");
						
			log.debug("【高压费控】压入任务到堆栈开始,待压任务数目为[{}]",taskMap.size());
			// Flattens every terminal's list into one launch list. Clearing taskMap right after
			// keeps orders from carrying over into the next cycle.
			List<HighVoltOrder> taskList =new ArrayList<HighVoltOrder>();
			Iterator<Entry<String, List<HighVoltOrder>>> entries = taskMap.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<String, List<HighVoltOrder>> entry = entries.next();
				taskList.addAll(entry.getValue());
			}
			taskMap.clear();
			log.debug("【高压费控】压入任务到堆栈结束,任务堆栈数目为[{}]待压任务数目[{}]",taskList.size(),taskMap.size());
			
			
			log.debug("【高压费控】垃圾桶数据入库开始,垃圾桶数目为[{}]",cancleList.size());
			// Writes this cycle's rejected orders back to the detail table before any remaining
			// order starts. These come from the switch check, the MAC check and the conflict
			// check.
			updateConfirmFailedTask();
			log.debug("【高压费控】垃圾桶数据入库结束,垃圾桶数目为[{}]",cancleList.size());
			
			log.debug("【高压费控】操作线程准备开始,就绪数目为[{}]",taskList.size());
			// Each order gets its own HighVoltCtrlProcess. This method does not wait for them; the
			// pool runs them.
			for(int i=0;i<taskList.size();i++){
				HighVoltOrder order  = taskList.get(i);
				HighVoltCtrlProcess process = new HighVoltCtrlProcess(order);
				FixedThreadPool.startWithoutResult(process);
			}
			log.debug("【高压费控】操作线程准备结束");
		}catch(Exception e){
			 log.error("【高压费控】出错:",e);
		 }
	}
	
	/*同类型前置机中编号最大者为主机*/
	private void hostSwitchStandby(){
		// Elects the main machine: the highest front number among fronts of this machine's own
		// type wins, and this machine becomes main only when that number equals its master number.
		// Example: front map {1:A, 3:A, 5:B} with own type A gives max 3. With master number 3 it
		// calls setMain(true); otherwise setMain(false).
		int max=0;
		ShareGlobalObj.getInstance().setFrontChged((byte)0);
		Set<Byte> keySet = ShareGlobalObj.getInstance().getFrontNoMap().keySet();
		Iterator<Byte> iter = keySet.iterator();
		Byte no = (byte)0;
		while(iter.hasNext()){
			no = iter.next();
			byte frontType = ShareGlobalObj.getInstance().getFrontType();
			// Masking with 0xff reads the byte key as unsigned. Key (byte)200, stored as -56,
			// therefore compares as 200 instead of losing to every positive number.
			if((ShareGlobalObj.getInstance().getFrontNoMap().get(no) == frontType) && ((0xff &(no))> max)){
				max = 0xff & no;
			}
		}
		
		// An empty map, or no front of this type, leaves max at 0, so only a master number of 0
		// makes this machine main.
		if(max==(0xff & ShareGlobalObj.getInstance().getMasterNo()))
		{
			if(!ImFrontMng.isMain()){
				ImFrontMng.setMain(true);
			}
		}else{
			if(ImFrontMng.isMain()){
				ImFrontMng.setMain(false);
			}
		}
	}
	
	/**
	 * Finds batches that queryOpenTask claimed (READ_FLAG 1) within the last day. A batch is
	 * marked READ_FLAG 2 once the detail table has no row left at APP_STATUS '0' for it. One
	 * detail query is issued per batch.
	 */
	private void updateFinishBatch(){
		List<String> unFinTask=new ArrayList<String>();
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT R.CR_BATCH_NO	\n");
		sf.append("  FROM R_WS_RCA_FK_CTRLINFO_SIGN R	\n");
		sf.append(" WHERE (R.APP_SIGN_RESULT = '1' AND R.READ_FLAG = '1')	\n");
		sf.append("   AND R.PLAN_EXEC_DATE >= SYSDATE - 1	\n");
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString());
		for(int i=0;i<list.size();i++){
			unFinTask.add(StringUtil.removeNull(list.get(i).get("CR_BATCH_NO")));
		}
		List<String> finTask =new ArrayList<String>();
		for(String batchNo:unFinTask){
			sf = new StringBuffer();
			sf.append("SELECT *	\n");
			sf.append("  FROM R_WS_RCA_FK_CTRLINFO R	\n");
			sf.append(" WHERE R.CR_BATCH_NO = ?	\n");
			sf.append("   AND R.APP_STATUS = '0'	\n");
			List<?> cnt = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(),new Object[]{batchNo});
			if(cnt.size()==0){
				finTask.add(batchNo);
			}
		}
		log.debug("【高压费控】需要更新已完成的任务[{}]条",finTask.size());
		updateSummary(finTask);
		
		
	}
	
	/**
	 * Sets READ_FLAG '2' and READ_DATE for each batch number in one JDBC batch. An empty list
	 * skips the call entirely.
	 */
	private void updateSummary(final List<String> finTask){
		if(finTask.size()>0){
			String sql="UPDATE R_WS_RCA_FK_CTRLINFO_SIGN SET READ_FLAG='2',READ_DATE=SYSDATE WHERE CR_BATCH_NO = ?";
			ShareGlobalObj.jdbcTemplate.batchUpdate(sql,new BatchPreparedStatementSetter() {
				
				@Override
				public void setValues(PreparedStatement pps, int i) throws SQLException {
					pps.setString(1, finTask.get(i));
				}
				
				@Override
				public int getBatchSize() {
					return finTask.size();
				}
			});
		}
	}
	
	/**
	 * Looks up the smService bean from the application context on each call, replacing whatever
	 * was injected into the field, and returns its switch state. An exception here is caught by
	 * the caller.
	 */
	private boolean checkSwitch(){
		smService = (SMService) ShareGlobalObj.context.getBean("smService"); 
		return smService.CheckSwitchStat();
	}
		
	/**
	 * Each stage has its own try, so a failing stage leaves an empty list and later stages still
	 * run. The result is empty unless the switch reports open. queryOpenTask sets READ_FLAG '1' on
	 * the batches before their details are read, so an exception in a later stage does not return
	 * them to READ_FLAG '0'.
	 */
	private List<HighVoltOrder> getValidOpenTask(){
		/*1.查询R_WS_RCA_FK_CTRLINFO_SIGN状态为0的任务进行处理*/
		List<String> allOpenBatchNoList=new ArrayList<String>();
		try{
			long stime = System.currentTimeMillis();
			allOpenBatchNoList = queryOpenTask();
			log.info("【高压费控】从 R_WS_RCA_FK_CTRLINFO_SIGN取汇总表全部任务花费:[{}]<ms>,共取出批次号[{}]个",System.currentTimeMillis()-stime,allOpenBatchNoList.size());
		}catch(Exception e){
			log.error("【高压费控】分闸任务(汇总)获取异常:",e);
		}
		/*2.查询R_WS_RCA_FK_CTRLINFO中(状态回执成功17；或者状态回执失败但是执行次数<3的)*/
		List<HighVoltOrder> tmpOpenList=new ArrayList<HighVoltOrder>();
		try{
			 long st = System.currentTimeMillis();
			 tmpOpenList = queryOpenTaskDetail(allOpenBatchNoList);
			 log.info("【高压费控】从 R_WS_RCA_FK_CTRLINFO 取<分闸>任务明细花费<ms>:[{}],共取出待核验分闸任务明细[{}]个",System.currentTimeMillis()-st,tmpOpenList.size());
		}catch(Exception e){
			log.error("【高压费控】分闸任务明细获取异常:",e);
		}
		
		/*3.验证费控密码机状态*/
		boolean switchOpen=false;
		try{
		    log.info("【高压费控】*****开始查询费控软开关状态*****");
			switchOpen = checkSwitch();
		}catch(Exception e){
			log.error("【高压费控】费控软开关状态查询异常:",e);
		}
		
		// A false switch state or a failed check rejects every fetched open order with fail type
		// 07. These orders then reach updateConfirmFailedTask instead of being dropped.
		if(!switchOpen){
			log.error("【高压费控】费控软开关状态查询失败,更新全部分闸工单为失败");
			for(int i=0;i<tmpOpenList.size();i++){
				tmpOpenList.get(i).setFailType("07");
				tmpOpenList.get(i).setFailMemo("控制密码机关闭");
				cancleList.add(tmpOpenList.get(i));
			}
			tmpOpenList.clear();
		}
		List<HighVoltOrder> result = new ArrayList<HighVoltOrder>();
		if(switchOpen)
		{
			log.info("【高压费控】费控软开关为开启状态");
			/*4.开关有效时候验证MAC*/
			try{
				log.info("【高压费控】*****开始验MAC*****");
				result= verifyMAC(tmpOpenList);
			}catch(Exception e){
				log.error("【高压费控】验签汇总分闸任务异常",e);
			}
		}	
		
		return result;
	}
	
	/**
	 * Returns whatever queryCloseTaskDetail found, or an empty list if it threw. Close orders get
	 * no switch or MAC check here.
	 */
	private List<HighVoltOrder> getValidCloseTask(){
		/*1.查询R_WS_RCA_FK_CTRLINFO中(状态回执成功17；或者状态回执失败但是执行次数<3的)*/
		List<HighVoltOrder> closeTaskList=new ArrayList<HighVoltOrder>();
		try{
			long  tt = System.currentTimeMillis();
			closeTaskList = queryCloseTaskDetail();
			log.info("【高压费控】从 R_WS_RCA_FK_CTRLINFO 取<合闸>任务明细花费:[{}]<ms>",System.currentTimeMillis()-tt);
		}catch(Exception e){
			log.error("【高压费控】合闸任务明细获取异常:",e);
		}
		
		return closeTaskList;
	}
	
	/**
	 * Groups orders by terminal id, open orders first, then close orders. An order is rejected
	 * with fail type 06 when its terminal already holds the opposite type on the same switch
	 * number, and the matching opposite orders are rejected and removed too. Otherwise the order
	 * is appended to its terminal's list, or starts a new one.
	 */
	private void joinExecQueue(List<HighVoltOrder> openTaskList,List<HighVoltOrder> closeTaskList){
		/*1.分闸任务构建taskList*/
		for(int i=0;i<openTaskList.size();i++){
			HighVoltOrder order = openTaskList.get(i);
			if(taskMap.containsKey(order.getTerminalId())){
				List<HighVoltOrder> tmnlTaskList = taskMap.get(order.getTerminalId());
				List<String> controlList = new ArrayList<String>();
				for(int j=0;j<tmnlTaskList.size();j++){
					controlList.add(tmnlTaskList.get(j).getSwitchNo()+"+"+tmnlTaskList.get(j).getTypeCode());
				}
				// Keys are switch number plus type code; for example, switch 2 with type 04 gives
				// "2+04". A match means a close on the same switch is already queued for this
				// terminal.
				if(controlList.contains(order.getSwitchNo()+"+"+"04")){
					order.setFailType("06");
					order.setFailMemo("当前该终端该轮次同时存在复电,不执行");
					cancleList.add(order);
					for(int j=0;j<tmnlTaskList.size();j++){
						if(order.getSwitchNo().equals(tmnlTaskList.get(j).getSwitchNo()) && tmnlTaskList.get(j).getTypeCode().equals("04")){
							tmnlTaskList.get(j).setFailType("06");
							tmnlTaskList.get(j).setFailMemo("当前该终端该轮次同时存在停电,不执行");
							cancleList.add(tmnlTaskList.get(j));
							tmnlTaskList.remove(j);
						}
					}
				}else{
					tmnlTaskList.add(order);
				}
			}else{
				taskMap.put(order.getTerminalId(), new ArrayList<HighVoltOrder>(Arrays.asList(order)));
			}
		}
		for(int i=0;i<closeTaskList.size();i++){
			HighVoltOrder order = closeTaskList.get(i);
			if(taskMap.containsKey(order.getTerminalId())){
				List<HighVoltOrder> tmnlTaskList = taskMap.get(order.getTerminalId());
				List<String> controlList = new ArrayList<String>();
				for(int j=0;j<tmnlTaskList.size();j++){
					controlList.add(tmnlTaskList.get(j).getSwitchNo()+"+"+tmnlTaskList.get(j).getTypeCode());
				}
				// Example: terminal T holds an open "2+03", and a close on switch 2 arrives. Both
				// are rejected with fail type 06 and the open is taken out of T's list, leaving
				// nothing to launch for switch 2.
				if(controlList.contains(order.getSwitchNo()+"+"+"03")){
					order.setFailType("06");
					order.setFailMemo("当前该终端该轮次同时存在停电,不执行");
					cancleList.add(order);
					for(int j=0;j<tmnlTaskList.size();j++){
						if(order.getSwitchNo().equals(tmnlTaskList.get(j).getSwitchNo()) && tmnlTaskList.get(j).getTypeCode().equals("03")){
							tmnlTaskList.get(j).setFailType("06");
							tmnlTaskList.get(j).setFailMemo("当前该终端该轮次同时存在复电,不执行");
							cancleList.add(tmnlTaskList.get(j));
							tmnlTaskList.remove(j);
							// Stepping j back after remove keeps the element that slid into slot j
							// from being skipped.
							j--;
						}
					}
				}else{
					tmnlTaskList.add(order);
				}
			}else{
				taskMap.put(order.getTerminalId(), new ArrayList<HighVoltOrder>(Arrays.asList(order)));
			}
		}
	}
	
	/**
	 * Oracle date arithmetic counts in days, so SYSDATE - 0.5 selects rows planned more than 12
	 * hours ago. Pending detail rows are failed with fail type 06, and summary rows get READ_FLAG
	 * '2', so neither is fetched again.
	 */
	private void checkTaskTime(){
	
		StringBuffer sf =new StringBuffer();
		sf.append("UPDATE R_WS_RCA_FK_CTRLINFO R	\n");
		sf.append("   SET R.APP_STATUS = '1',	\n");
		sf.append("       R.RLT_FLAG   = '0',	\n");
		sf.append("       R.FAIL_TYPE  = '06',	\n");
		sf.append("       R.FAIL_MEMO  = '任务超时'	\n");
		sf.append(" WHERE R.APP_STATUS = '0'	\n");
		sf.append("   AND R.PLAN_EXEC_DATE < SYSDATE - 0.5	\n");
		ShareGlobalObj.jdbcTemplate.update(sf.toString());
		
		sf = new StringBuffer();
		sf.append("UPDATE R_WS_RCA_FK_CTRLINFO_SIGN R	\n");
		sf.append("   SET R.READ_FLAG = '2'	\n");
		sf.append(" WHERE R.READ_FLAG <> '2'	\n");
		sf.append("   AND R.PLAN_EXEC_DATE < SYSDATE - 0.5	\n");
		ShareGlobalObj.jdbcTemplate.update(sf.toString());
	}
	
	/**
	 * Claims every signed summary batch (APP_SIGN_RESULT '1') from the last day that is still at
	 * READ_FLAG '0'.
	 */
	private List<String> queryOpenTask(){
		List<String> tmpList=new ArrayList<String>();
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT R.CR_BATCH_NO  \n");
		sf.append("  FROM R_WS_RCA_FK_CTRLINFO_SIGN R	\n");
		sf.append(" WHERE R.APP_SIGN_RESULT = '1'  	\n");
		sf.append("   AND R.READ_FLAG = '0' 	\n");
		sf.append("   AND R.PLAN_EXEC_DATE >= SYSDATE - 1	\n");
		List<Map<String, Object>> openTaskList = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString());
	
		for (int i = 0; i < openTaskList.size(); i++) {
			Map<String, Object> map = openTaskList.get(i);
			String batchNo = StringUtil.removeNull(map.get("CR_BATCH_NO"));
			tmpList.add(batchNo);
		}
		// Setting READ_FLAG '1' claims each batch so the next cycle's query skips it, and makes it
		// visible to updateFinishBatch. One update is issued per batch.
		for(String batchNo:tmpList){
		    String sql="UPDATE R_WS_RCA_FK_CTRLINFO_SIGN  SET READ_FLAG='1', READ_DATE=SYSDATE WHERE CR_BATCH_NO = ?";
		    ShareGlobalObj.jdbcTemplate.update(sql, new Object[]{batchNo});
		}
					
		return tmpList;
	}
	
	/**
	 * Runs one query per batch for pending open orders (type 03) that either succeeded (status 17)
	 * or failed (status 15) with fewer than 3 executions, oldest SG_TIME first. CR_BATCH_NO is
	 * taken from the loop variable, not the row.
	 */
	private List<HighVoltOrder> queryOpenTaskDetail(List<String> batchNoList){
		List<HighVoltOrder> taskList =  new ArrayList<HighVoltOrder>();
		for(String batchNo:batchNoList){
			StringBuffer sf = new StringBuffer();
			sf.append("SELECT R.CR_BATCH_NO,	\n");
			sf.append("       R.CR_ID,	\n");
			sf.append("       R.CP_NO,	\n");
			sf.append("       R.ORG_NO,	\n");
			sf.append("       R.CONS_NO,	\n");
			sf.append("       R.TYPE_CODE,	\n");
			sf.append("       R.TERMINAL_ID,	\n");
			sf.append("       R.SWITCH_NO,	\n");
			sf.append("       R.FAIL_TYPE,	\n");
			sf.append("       R.MAC,	\n");
			sf.append("       R.EXEC_NUM,	\n");
			sf.append("       R.CALL_STATUS,	\n");
			sf.append("       R.STATUS_CODE	\n");
			sf.append("  FROM R_WS_RCA_FK_CTRLINFO R	\n");
			sf.append(" WHERE (R.CR_BATCH_NO = ? AND R.APP_STATUS = '0' AND R.TYPE_CODE = '03' AND	\n");
			sf.append("       (R.STATUS_CODE = '17' OR	\n");
			sf.append("       (R.STATUS_CODE = '15' AND EXEC_NUM < 3)))	\n");
			sf.append(" ORDER BY R.SG_TIME ASC	\n");
			
			List<Map<String, Object>> result = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(),new Object[]{batchNo});
			
			for (int i = 0; i < result.size(); i++) {
				Map<String, Object> map = result.get(i);
				HighVoltOrder o = new HighVoltOrder();
				o.setCrBatNo(batchNo);
				o.setCrId(StringUtil.removeNull(map.get("CR_ID")));
				o.setCpNo(StringUtil.removeNull(map.get("CP_NO")));
				o.setOrgNo(StringUtil.removeNull(map.get("ORG_NO")));
				o.setConsNo(StringUtil.removeNull(map.get("CONS_NO")));
				o.setTypeCode(StringUtil.removeNull(map.get("TYPE_CODE")));
				o.setTerminalId(StringUtil.removeNull(map.get("TERMINAL_ID")));
				o.setSwitchNo(StringUtil.removeNull(map.get("SWITCH_NO")));
				o.setFailType(StringUtil.removeNull(map.get("FAIL_TYPE")));
				o.setMac(StringUtil.removeNull(map.get("MAC")));
				String execNum = StringUtil.removeNull(map.get("EXEC_NUM"));
				// An empty EXEC_NUM counts as 0 executions. A non-numeric value throws
				// NumberFormatException, which getValidOpenTask catches, leaving its open list
				// empty for this cycle.
				if(execNum.isEmpty()){
					o.setExecNum(0);
				}else{
					o.setExecNum(Integer.parseInt(execNum));
				}
				o.setCallStatus(StringUtil.removeNull(map.get("CALL_STATUS")));
				o.setStatusCode(StringUtil.removeNull(map.get("STATUS_CODE")));
				taskList.add(o);
			}
		} 
		return taskList;
		
	}
	
	/**
	 * Fetches close orders (type 04) across all batches and dates under the same status and retry
	 * rule as open orders. It then sets STATUS_CODE '08' on each fetched row.
	 */
	private List<HighVoltOrder> queryCloseTaskDetail(){
		List<HighVoltOrder> taskList =  new ArrayList<HighVoltOrder>();
		StringBuffer sf=new StringBuffer();
		sf.append("SELECT R.CR_BATCH_NO,	\n");
		sf.append("       R.CR_ID,	\n");
		sf.append("       R.CP_NO,	\n");
		sf.append("       R.ORG_NO,	\n");
		sf.append("       R.CONS_NO,	\n");
		sf.append("       R.TYPE_CODE,	\n");
		sf.append("       R.TERMINAL_ID,	\n");
		sf.append("       R.SWITCH_NO,	\n");
		sf.append("       R.FAIL_TYPE,	\n");
		sf.append("       R.MAC,	\n");
		sf.append("       R.EXEC_NUM,	\n");
		sf.append("       R.CALL_STATUS,	\n");
		sf.append("       R.STATUS_CODE	\n");
		sf.append("  FROM R_WS_RCA_FK_CTRLINFO R	\n");
		sf.append(" WHERE (R.APP_STATUS = '0' AND R.TYPE_CODE = '04' AND	\n");
		sf.append("       (R.STATUS_CODE = '17' OR	\n");
		sf.append("       (R.STATUS_CODE = '15' AND EXEC_NUM < 3)))	\n");
		sf.append(" ORDER BY R.SG_TIME ASC	\n");
		
		List<Map<String, Object>> result = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString());
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> map = result.get(i);
			HighVoltOrder o = new HighVoltOrder();
			o.setCrBatNo(StringUtil.removeNull(map.get("CR_BATCH_NO")));
			o.setCrId(StringUtil.removeNull(map.get("CR_ID")));
			o.setCpNo(StringUtil.removeNull(map.get("CP_NO")));
			o.setOrgNo(StringUtil.removeNull(map.get("ORG_NO")));
			o.setConsNo(StringUtil.removeNull(map.get("CONS_NO")));
			o.setTypeCode(StringUtil.removeNull(map.get("TYPE_CODE")));
			o.setTerminalId(StringUtil.removeNull(map.get("TERMINAL_ID")));
			o.setSwitchNo(StringUtil.removeNull(map.get("SWITCH_NO")));
			o.setFailType(StringUtil.removeNull(map.get("FAIL_TYPE")));
			o.setMac(StringUtil.removeNull(map.get("MAC")));
			String execNum = StringUtil.removeNull(map.get("EXEC_NUM"));
			if(execNum.isEmpty()){
				o.setExecNum(0);
			}else{
				o.setExecNum(Integer.parseInt(execNum));
			}
			o.setCallStatus(StringUtil.removeNull(map.get("CALL_STATUS")));
			o.setStatusCode(StringUtil.removeNull(map.get("STATUS_CODE")));
			taskList.add(o);
		}
		
		// The '08' status takes these rows out of the 17/15 filter above, so the same close order
		// is not fetched again in later cycles. One update is issued per row.
		for(HighVoltOrder order:taskList){
			String sql="UPDATE R_WS_RCA_FK_CTRLINFO  SET STATUS_CODE='08', WRITE_TIME = SYSDATE WHERE CR_ID = ?";
			ShareGlobalObj.jdbcTemplate.update(sql, new Object[]{order.getCrId()});
		}
		
		return taskList;
	}
	
		
	/**
	 * Asks smService to verify each order's user data. Passing orders are returned; failing ones
	 * get fail type 03 and go to cancleList. An exception ends the loop, returning the orders
	 * verified before it and leaving the rest in neither list.
	 */
	private List<HighVoltOrder> verifyMAC(List<HighVoltOrder> openList){
		List<HighVoltOrder> succOpenTaskList = new ArrayList<HighVoltOrder>();
		
		try{
			for(HighVoltOrder order:openList){
				smService = (SMService) ShareGlobalObj.context.getBean("smService"); 
				if(smService.VerifyMac1(order.toUserData())){
					succOpenTaskList.add(order);
				}else{
					order.setFailType("03");
					order.setFailMemo("MAC验证未通过");
					cancleList.add(order);
				}
			}
		}catch(Exception e){
			log.error("【高压费控】验签分闸任务异常",e);
		}
		
		return succOpenTaskList;
	}
	
	
	/**
	 * Splits rejected orders on their execution count before updateDetail increments it: below 3
	 * gets status 15, and 3 or more gets status 16. Example: execNum 0 is stored as status 15 with
	 * EXEC_NUM 1 and can be fetched again. execNum 2 is stored as status 15 with EXEC_NUM 3, which
	 * the fetch rule EXEC_NUM < 3 excludes.
	 */
	private void updateConfirmFailedTask(){
		List<HighVoltOrder> overCnt =new ArrayList<HighVoltOrder>();
		List<HighVoltOrder> inCnt =new ArrayList<HighVoltOrder>();
		for(int i=0;i<cancleList.size();i++){
			HighVoltOrder order = cancleList.get(i);
			if(order.getExecNum()<3){
				inCnt.add(order);
			}else{
				overCnt.add(order);
			}
		}
		
		updateDetail("16",overCnt);
		updateDetail("15",inCnt);
		// Clearing here keeps the next cycle from writing the same orders again.
		cancleList.clear();
	}
	
	/**
	 * For each order, looked up by CR_ID, writes the fail type, memo, the given status, an
	 * incremented execution count, WRITE_TIME and RLT_FLAG '0' in one JDBC batch. An empty list
	 * skips the call.
	 */
	private void updateDetail(final String statusCode,final List<HighVoltOrder> orders){
		if(orders.size()>0){
			StringBuffer sf =new StringBuffer();
			sf.append("UPDATE R_WS_RCA_FK_CTRLINFO	\n");
			sf.append("   SET RLT_FLAG   = '0',	\n");
			sf.append("       FAIL_TYPE  = ?,	\n");
			sf.append("       FAIL_MEMO  = ?,	\n");
			sf.append("       STATUS_CODE  = ?,	\n");
			sf.append("       EXEC_NUM  = ?,	\n");
			sf.append("       WRITE_TIME = SYSDATE	\n");
			sf.append(" WHERE CR_ID = ?	 \n");
			ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(),new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement pps, int i) throws SQLException {
					HighVoltOrder order = orders.get(i);
					// The increment also changes the order object itself, so the stored EXEC_NUM
					// and the in-memory count stay equal.
					order.setExecNum(order.getExecNum()+1);
					pps.setString(1, order.getFailType());
					pps.setString(2, order.getFailMemo());
					pps.setString(3, statusCode);
					pps.setInt(4, order.getExecNum());
					pps.setString(5, order.getCrId());
				}
				public int getBatchSize() {
					return orders.size();
				}
			});
		}
	}
	
}
