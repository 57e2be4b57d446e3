/*
 * Runs a background loop that finds protocol-6 terminals listed in I_SEND_ENCRYPTIONKEY_TMNL that
 * have no row yet in I_TMNL_ENCRYPTIONKEY_SEND, and hands each one to a fixed thread pool for a
 * per-terminal key download. Each worker drives an ordered chain of AFN 6 requests (F11 read,
 * session init, negotiation, chip status switch, symmetric key update, certificate update,
 * optional offline counter set) through getSendResult, which queues a front task and blocks up to
 * 120 seconds for its reply. The outcome of each finished attempt is inserted into
 * I_TMNL_ENCRYPTIONKEY_SEND, which drops the terminal from later queries. The shared
 * tmnlsInSending list keeps a terminal from being dispatched again while its worker is still
 * running.
 */
package com.evmeren.edasmain;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class TmnlEncryptionKeySendThread extends Thread
{
	private static final Logger log=LoggerFactory.getLogger(TmnlEncryptionKeySendThread.class);
	/**
	 * Assigned in run after the startup wait; the pool workers reach it through the enclosing
	 * instance, since the worker class is a non-static inner class.
	 */
	private ShareGlobalObj shareGlobalObj;//公共数据
	private static JdbcTemplate jdbcTemplate = ShareGlobalObj.jdbcTemplate;	
	/**
	 * Pool size is the processor count plus one, e.g. 8 cores give 9 worker threads.
	 */
	private static int fixedThreadPoolNums = Runtime.getRuntime().availableProcessors()+1;
	/**
	 * Static, so every instance of this thread shares one pool; checkThreadPool replaces it if it
	 * has been shut down.
	 */
	private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
	// 由主循环和线程池中的处理线程同时访问
	public static List<String> tmnlsInSending = Collections.synchronizedList(new ArrayList<String>());
	@Override
	public void run() 
	{
		try
		{
			log.info("密钥下装线程开始等待前置机加载完成档案");
			// 等待系统配置完成（档案、根据通道同步方式、档案和通道对应关系初始化、命令初始化等）
			long waitTime = 5000L;
			Thread.sleep(waitTime);
			log.info("密钥下装线程时间等待结束");					
			shareGlobalObj = ShareGlobalObj.getInstance();	   
		}
		catch(Exception e)
		{
			log.error("密钥下装线程时间启动失败"+e.getMessage());
		}		
		log.info("前置即将开始密钥下装的线程循环");
		// Endless polling: each round queries, dispatches and sleeps 60 seconds, and an exception
		// anywhere in a round is logged and followed by the same 60 second wait, so the loop never
		// exits.
		for (;;) {
		    try {
		        List<String> tmnlIds = queryTmnls();
		        for (int i = 0; i < tmnlIds.size(); i++) {
		            // Pauses 120 seconds before items 1000, 2000 and so on, never before item 0; a
		            // list of 2500 terminals gets two pauses.
		            if (i % 1000 == 0 && i != 0) {
		                Thread.sleep(120000);
		            }
		            String tmnlId = tmnlIds.get(i);
		            // Skips a terminal whose earlier worker has not finished; the worker removes
		            // its id in its finally block.
		            if (!tmnlsInSending.contains(tmnlId)) {
		                // Parameters are loaded before the lookup; if the lookup still returns
		                // null nothing is dispatched and the terminal comes back in the next
		                // round.
		                GlobalResource.getInstance().loadRTmnlParam(tmnlId);
		                TerminalObject terminalObject = shareGlobalObj.getTmnlByAssetNo(tmnlId);
		                try { 
		                if (terminalObject != null) {
						    log.info("开始终端[{}]密钥下装线程,加入正在下发队列当中",tmnlId);
		                	// Added before submission so the next round already sees it as in
		                	// progress.
		                	tmnlsInSending.add(tmnlId);
		                	TmnlEncryptionKeySendDiffuenceProcess process = new TmnlEncryptionKeySendDiffuenceProcess(terminalObject);
		                	startWithoutResult(process);
		                }
		                }catch(Exception e) {
		                	log.error("",e);
		                }
		            }
		        }
		        try {
		            Thread.sleep(60000);
		        }catch(Exception e) {
		            log.error("",e);
		        }
		    }catch(Exception e) {
		        log.error("",e);
		        try {
		            Thread.sleep(60000);
		        }catch(Exception ex) {
		            log.error("",ex);
		        }
		    }
		}
	}
	
	/**
	 * Per-terminal download sequence; failures before session init are recorded by the outer catch
	 * as ("0","0","0"), and failures from session init onward by the inner catch as ("1","3","0")
	 * with the exception text as reason.
	 */
	private class TmnlEncryptionKeySendDiffuenceProcess implements Runnable {
		
		private TerminalObject terminalObject;
		
		protected TmnlEncryptionKeySendDiffuenceProcess(TerminalObject terminalObject) {
			this.terminalObject = terminalObject;
		}
		
		@Override
		public void run() {
		    try {
		        log.debug("密钥下装线程开始处理终端[{}]", this.terminalObject.getTmnlAssetNo());
		        // Rechecked here because a row may have been written after queryTmnls ran; this
		        // return writes no row, but the finally block still frees the terminal.
		        if (isTmnlEncryptionKeyAlreadySend(this.terminalObject.getTmnlAssetNo())) {
		        	return;
		        }
		        
				log.debug("密钥下装线程该终端数据库表I_TMNL_ENCRYPTIONKEY_SEND无记录[{}]", this.terminalObject.getTmnlAssetNo());
				Map<String,String> tmnlInfoAFN06F11 = new HashMap<String, String>();
		        terminalObject.stVariable.setStStep(STPublicConstant.END_TMNL_13VER);
		        terminalObject.stVariable.setUsed(false);
		        // Fills the map with the reply's codes; false means no reply arrived within the
		        // 120 second wait.
		        boolean result = hasSafeChip(this.terminalObject.getTmnlAssetNo(),tmnlInfoAFN06F11);
		        if (!result) {
		            saveTmnlEncryptionKeyResult(this.terminalObject, "0", "0", "0", "通讯不正常或未安装安全芯片");
		            return;
		        }
			    log.debug("终端信息终端芯片状态为[{}]", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B004")));
			    log.debug("终端信息终端版本为[{}]", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B005")));

		        // 版本是否为0000000000000000
		        if (tmnlInfoAFN06F11.get("6060B005") == null) {
					log.debug("密钥下装线程该终端召测失败:[{}]", this.terminalObject.getTmnlAssetNo());
		            saveTmnlEncryptionKeyResult(this.terminalObject, "1", "0", "1", "召测F11失败无结果");
		            return;
		        }
		        // Only the all-zero version continues; any other version is recorded as already
		        // downloaded with result "1".
		        if (!StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B005")).equals("0000000000000000")) {
					log.debug("密钥下装线程该终端已经下过密钥:[{}]", this.terminalObject.getTmnlAssetNo());
		            saveTmnlEncryptionKeyResult(this.terminalObject, "1", "0", "1", "判定为已经下装过密钥");
		            return;
		        }
		        
		        try {
		        	//芯片状态为01时先进行状态切换
		        	if (StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B004")).equals("01")) {
		        		// The flag is set only around this early switch; switchChipStatus throws
		        		// on any failed step, which lands in the inner catch.
		        		terminalObject.setSetChipStatus(true);
		        		switchChipStatus(terminalObject);
		        		terminalObject.setSetChipStatus(false);
		        	}else {
		        		terminalObject.setSetChipStatus(false);
		        	}
		        	
					log.debug("密钥下装线程,该终端[{}]开始会话初始化", this.terminalObject.getTmnlAssetNo());
		            Map<String,String> sessionInitMap = new HashMap<String, String>();
		            // Uses the map variant so the reply's "600" code can be checked below.
		            result = sendAFN06Fn(this.terminalObject.getTmnlAssetNo(), (short)12,sessionInitMap);
		            if (!result) {
		                throw new Exception("会话初始化");
		            }
		            //否认或失败的两种错误需要区分
		            if (sessionInitMap.containsKey("600")&&!StringUtil.removeNull(sessionInitMap.get("600")).equals("1")){
		            	// A "600" code present with any value other than "1" aborts: "23" is
		            	// reported as a denial, every other value as a security authentication
		            	// failure; when the code is absent the step passes.
		            	if (StringUtil.removeNull(sessionInitMap.get("600")).equals("23")) {
		            		throw new Exception("会话初始化回复否认");
		            	}else {
		            		throw new Exception("会话初始化回复安全认证失败");
		            	}
		            	
		            }
		            
		            //协商
					log.debug("密钥下装线程,该终端[{}]开始会话协商", this.terminalObject.getTmnlAssetNo());
		            result = sendAFN06Fn(this.terminalObject.getTmnlAssetNo(), (short)13);
		            if (!result) {
		                throw new Exception("会话协商");
		            }
		            
		            // Runs the three-step switch after negotiation and rereads F11 into the same
		            // map, so the checks below see the post-switch status; a status still "00"
		            // aborts.
		            if (!terminalObject.isSetChipStatus()) {
		            	switchChipStatus(terminalObject);
		            	
		            	//状态切换后，立即再次读取ESAM版本信息
					    log.debug("密钥下装线程,该终端[{}]开始获取终端ESAM版本信息第二次", this.terminalObject.getTmnlAssetNo());
		            	result = hasSafeChip(this.terminalObject.getTmnlAssetNo(),tmnlInfoAFN06F11);
					    log.debug("终端[{}]信息第二次芯片状态为", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B004")));
					    log.debug("终端[{}]信息第二次版本为", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B005")));
			            if (!result) {
			                throw new Exception("第二次获取终端ESAM版本信息失败");
			            }
			            
			            //有可能未操作成功
			            if (StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B004")).equals("00")) {
			            	throw new Exception("状态切换失败,仍然是测试证书");
			            }
				            
		            }
		            
		            //对称密钥更新		
					log.debug("密钥下装线程,该终端[{}]开始对称密钥更新", this.terminalObject.getTmnlAssetNo());
		            result = sendAFN06Fn(this.terminalObject.getTmnlAssetNo(), (short)14);
		            if (!result) {
		                throw new Exception("对称密钥更新失败");
		            }
		            
		            //第三次获取终端ESAM版本信息
					log.debug("密钥下装线程对终端[{}]第三次获取终端ESAM版本信息", this.terminalObject.getTmnlAssetNo());
		            // Third read into the same map; the map is never cleared, so codes missing
		            // from this reply keep their earlier values.
		            result = hasSafeChip(this.terminalObject.getTmnlAssetNo(),tmnlInfoAFN06F11);
					log.debug("终端[{}]信息芯片第三次状态为", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B004")));
					log.debug("终端[{}]信息版本第三次为", StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B005")));
					//第三次判断
			        if (!result) {
			            throw new Exception("第三次获取终端ESAM版本信息失败");
			        }
			        
			        //版本是否为0000000000000000		
			        if (StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B005")).equals("0000000000000000")) {
			            // After the symmetric key update the version must no longer be all zeros,
			            // otherwise the download counts as failed.
			            throw new Exception("对称密钥更新后仍然是第一套密钥");
			        }
			        //证书更新
			        
					log.debug("密钥下装线程,该终端[{}]开始证书更新", this.terminalObject.getTmnlAssetNo());
		            result = sendAFN06Fn(this.terminalObject.getTmnlAssetNo(), (short)16);
		            if (!result) {
		                throw new Exception("证书更新失败");
		            }

					//离线计数器小于500时重新设置
		            int countMachine = Integer.parseInt(StringUtil.removeNull(tmnlInfoAFN06F11.get("6060B003")),16);
		        	if (countMachine < 500) {
		        		result = sendAFN06Fn(this.terminalObject.getTmnlAssetNo(), (short)20);
			            if (!result) {
			                throw new Exception("设置离线计数器失败");
			            }

		        	}
						
					log.debug("密钥下装线程该终端[{}]全部结束", this.terminalObject.getTmnlAssetNo());
		            // Success row: chip present, step "3", result "1".
		            saveTmnlEncryptionKeyResult(this.terminalObject, "1", "3", "1", "ok");
					            
		        }catch(Exception e) {
		            saveTmnlEncryptionKeyResult(this.terminalObject, "1", "3", "0", "密钥下装失败,原因为"+e.getMessage());
		            
		        }

		    }catch(Exception e) {
		        // Covers failures outside the inner try, such as the first F11 read or the
		        // database calls.
		        saveTmnlEncryptionKeyResult(this.terminalObject, "0", "0", "0", "终端密钥下装失败,原因为"+e.getMessage());
		    }
		    finally {
                log.info("正在下发队列移除下发完成终端[{}]",this.terminalObject.getTmnlAssetNo());			    
			    // Runs on every path, including the early return when a row already exists.
			    TmnlEncryptionKeySendThread.tmnlsInSending.remove(this.terminalObject.getTmnlAssetNo());
		    }
		}
	}
	/**
	 * Sends requests 17, 18 and 19 in that order and throws, naming the step, at the first request
	 * that gets no reply, so a normal return is always true.
	 */
	private boolean switchChipStatus(TerminalObject terminalObject) throws Exception{
        //状态切换
		boolean result=true;
		log.debug("密钥下装线程,该终端[{}]开始内部认证", terminalObject.getTmnlAssetNo());
        result = sendAFN06Fn(terminalObject.getTmnlAssetNo(), (short)17);
        if (!result) {
            throw new Exception("内部认证");
        }
        
		log.debug("密钥下装线程,该终端[{}]开始外部认证", terminalObject.getTmnlAssetNo());
        result = sendAFN06Fn(terminalObject.getTmnlAssetNo(), (short)18);
        if (!result) {
            throw new Exception("外部认证");
        }
		log.debug("密钥下装线程,该终端[{}]开始状态切换", terminalObject.getTmnlAssetNo());
        result = sendAFN06Fn(terminalObject.getTmnlAssetNo(), (short)19);
        if (!result) {
            throw new Exception("状态切换");
        }
		return result;
	}
	/*******************************************************************************
	 * 函数名 : isTmnlEncryptionKeyAlreadySend
	 * 函数功能描述 : 密钥下装线程该终端是否下装过
	 * @param terminalId
	 * @return 
	 ********************************************************************************/
	private boolean isTmnlEncryptionKeyAlreadySend(String terminalId) {
		// Any row counts, whatever its result, so a recorded failure is not retried by the polling
		// loop.
		String sql = "SELECT * FROM I_TMNL_ENCRYPTIONKEY_SEND I WHERE I.TMNL_ASSET_NO = ?";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, new Object[] {terminalId});
		if (list.size() > 0) {
			return true;

		}
		return false;
	}
	
	/*******************************************************************************
	 * 函数名 : queryTmnls
	 * 函数功能描述 : 查询需要下装密钥的终端
	 * @return 
	 ********************************************************************************/
	private List<String> queryTmnls() {
		List<String> tmnlIds = new ArrayList<String>();
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT TERMINAL_ID\t\n");
		// The flag from ShareGlobalObj chooses between the table and the view with the same alias.
		if(ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sf.append("  FROM R_TMNL_RUN R\t\n");
		}else {
			sf.append("  FROM VW_R_TMNL_RUN R\t\n");
		}
			
		sf.append(" WHERE R.PROTOCOL_CODE = '6'\t\n");
		sf.append("   AND NOT EXISTS (SELECT 1\t\n");
		sf.append("          FROM I_TMNL_ENCRYPTIONKEY_SEND I\t\n");
		sf.append("         WHERE I.TMNL_ASSET_NO = R.TERMINAL_ID)\t\n");
		// The exclusion compares the sent table's asset number with TERMINAL_ID, this filter
		// matches on TMNL_ASSET_NO, and TERMINAL_ID is what the loop later uses as the asset
		// number.
		sf.append(" AND EXISTS( SELECT 1 FROM I_SEND_ENCRYPTIONKEY_TMNL T WHERE T.TMNL_ASSET_NO=R.TMNL_ASSET_NO)");
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sf.toString());
		for (int i = 0; i < list.size(); i++) {
			String tmnlId = StringUtil.removeNull(list.get(i).get("TERMINAL_ID"));
			tmnlIds.add(tmnlId);
		}
		return tmnlIds;
	}
	
	
	/*******************************************************************************
	 * 函数名 : saveTmnlEncryptionKeyResult
	 * 函数功能描述 : 密钥下装线程返回结果存储
	 * @param terminalObject
	 * @param hasKey
	 * @param step
	 * @param result
	 * @param errMsg
	 ********************************************************************************/
	private void saveTmnlEncryptionKeyResult(TerminalObject terminalObject,String hasKey,String step,String result,String errMsg) {
		// Always inserts a new row, never updates; hasKey goes into ENCRYPTION_CHIP and the save
		// time comes from the database clock.
		StringBuffer sf = new StringBuffer();
		sf.append("INSERT INTO I_TMNL_ENCRYPTIONKEY_SEND\t\n");
		sf.append("  (TMNL_ASSET_NO,\t\n");
		sf.append("   TMNL_ADDR,\t\n");
		sf.append("   PROTOCOL_CODE,\t\n");
		sf.append("   ENCRYPTION_CHIP,\t\n");
		sf.append("   STEP,\t\n");
		sf.append("   RESULT,\t\n");
		sf.append("   ERR_MSG,\t\n");
		sf.append("   SAVE_TIME)\t\n");
		sf.append("VALUES\t\n");
		sf.append("  (?, ?, ?, ?, ?, ?, ?, SYSDATE)\t\n");
		
		jdbcTemplate.update(sf.toString(), new Object[] {
				terminalObject.getTmnlAssetNo(),terminalObject.getSrcTerminalAddr(),terminalObject.getProtocolCode(),
				hasKey,step,result,errMsg});
		
	}
	
	/*******************************************************************************
	 * 函数名 : hasSafeChip
	 * 函数功能描述 : 判断是否有安全芯片(召测F11)
	 * @param tmnlId
	 * @param tmnlInfo
	 * @return 
	 ********************************************************************************/
	private boolean hasSafeChip(String tmnlId,Map<String, String> tmnlInfo) {
		// Builds a single F11 request at point 0 with one item whose value is "0"; the reply's
		// codes are merged into tmnlInfo by getSendResult.
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem  paramItem = new ParamItem();
		paramItem.setFn((short) 11);
		paramItem.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		Item item = new Item("6060B001");
		item.setValue("0");
		items.add(item);
		paramItem.setItems(items);
		paramItems.add(paramItem);
		
		return getSendResult(tmnlId, (short) 6,paramItems,tmnlInfo);
	}
	
	/*******************************************************************************
	 * 函数名 : sendAFN06Fn
	 * 函数功能描述 : sendAFN06Fn(发送06数据并返回结果)
	 * @param tmnlId
	 * @param fn
	 * @return 
	 ********************************************************************************/
	private boolean sendAFN06Fn(String tmnlId,short fn) {
		// Same request as the three-argument overload, but the reply codes go into a throwaway
		// map, so only the reply/no-reply result is used.
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem  paramItem = new ParamItem();
		paramItem.setFn(fn);
		paramItem.setPoint((short) 0);
		paramItem.setItems(new ArrayList<Item>());
		paramItems.add(paramItem);
		return getSendResult(tmnlId, (short) 6,paramItems,new HashMap<String, String>());
	}
	
	/*******************************************************************************
	 * 函数名 : sendAFN06Fn
	 * 函数功能描述 : sendAFN06Fn(发送06数据并返回结果)
	 * @param tmnlId
	 * @param fn
	 * @param map
	 * @return 
	 ********************************************************************************/
	private boolean sendAFN06Fn(String tmnlId,short fn,Map<String, String> map) {
		// Sends function fn at point 0 with no items and merges the reply's codes into the
		// caller's map.
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem  paramItem = new ParamItem();
		paramItem.setFn(fn);
		paramItem.setPoint((short) 0);
		paramItem.setItems(new ArrayList<Item>());
		paramItems.add(paramItem);
		return getSendResult(tmnlId, (short) 6,paramItems,map);
	}
	
	
	/*******************************************************************************
	 * 函数名 : getSendResult
	 * 函数功能描述 : 组装之后发送给前置
	 * @param tmnlId
	 * @param sendAFN
	 * @param paramItems
	 * @param tmnlInfo
	 * @return 
	 ********************************************************************************/
	private boolean getSendResult(String tmnlId,short sendAFN,List<ParamItem> paramItems,Map<String, String> tmnlInfo) {
		// ImageTask fills termTaskInfo and taskInfo from chTask; the reply queue is registered
		// under the task id before waiting, so a reply that arrives early still has a place to
		// land.
		TermTaskInfo chTask = qstTermParamTask(tmnlId,sendAFN,paramItems);
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask,termTaskInfo,taskInfo);
		
		termTaskInfo.setTaskType((short)99);	// 99: 密钥下装任务, 应答不改变终端的安全会话步骤(Dl698ReceivePacket_13.receiveKeyNegotiation)
		/*鉴别队列*/
		shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue <Response> ());
		
		// A null error message means the task was created and is appended to the front task lists;
		// otherwise nothing is sent, but the queue is already registered, so the poll below waits
		// the full 120 seconds and returns false.
		if (chRet.getErrMsg() == null)
        {
            log.error("终端资产号:[{}] 任务生产ID:[{}]", tmnlId,chRet.getTaskId());
            ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);			       
        }
        else
        {
            log.error("终端资产号:[{}] 任务生产失败:[{}]", tmnlId,chRet.getErrMsg());
		}
		// The reply is delivered into the queue by whatever reads responseMap; the entry is
		// removed on both the reply and timeout paths.
		try {
			//等待前置返回结果，超时时间为120秒
			Response response=(Response)((BlockingQueue)shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId())).poll(120, TimeUnit.SECONDS);
			//处理消息队列
			if (response!=null)
			{
				List<ResponseItem> responseItems = response.getResponseItems();
				for(int i=0; i<responseItems.size(); i++) {
					// A code already in the map is overwritten by the value in this reply.
					tmnlInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
				}
				shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return true;
			}
			else
			{
				shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}
		} catch (InterruptedException e) {
			log.error("",e);
			return false;
		}
	}
	
	/************************************************************************
	 * 函数名 : qstTermParamTask
	 * 函数功能描述：任务生成模板
	 *************************************************************************/
	private TermTaskInfo qstTermParamTask(String tmnlAssetNo,short funccode, List<ParamItem> paramItems) {
		TermTaskInfo taskInfo = new TermTaskInfo();
		taskInfo.setFuncCode(funccode);
		taskInfo.setMeterInfos(null);
		List<Object> objList = new ArrayList<Object>();

		// Prefixes the digit 1 to the global task id, e.g. task id 42 gives key 142; an id long
		// enough to overflow a long makes parseLong throw NumberFormatException.
		long key = Long.parseLong(String.format("1%d", shareGlobalObj.getTaskId()));
		taskInfo.setKey(key);
		
		for (int i = 0; i < paramItems.size(); i++) {
			objList.add(paramItems.get(i));
		}
		taskInfo.setObjList(objList);
		taskInfo.setTmnlAssetNo(tmnlAssetNo);
		return taskInfo;
	}
	
    /**
     * Fire-and-forget: the task's outcome is only visible through the rows it writes.
     */
    private void startWithoutResult(Runnable task) {
		checkThreadPool();

	    fixedThreadPool.execute(task);
	}
	
	/*******************************************************************************
	 * 函数名 : checkThreadPool
	 * 函数功能描述 : 检查线程池，如果关闭新建
	 ********************************************************************************/
	private void checkThreadPool() {
		// Replaces the static pool when it has been shut down or terminated, so submissions keep
		// working after a shutdown.
		if (fixedThreadPool.isShutdown() || fixedThreadPool.isTerminated() ) {
			fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums);
		}
	}
}
