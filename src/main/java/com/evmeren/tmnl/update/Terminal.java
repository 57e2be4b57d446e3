/*
 * Runs a file upgrade for one terminal as a step machine. Each call to run performs one step,
 * posts a task to the shared front-end queues and returns. returnResponse reads the terminal's
 * reply for the current step and sets the flags, bitmap and counters that the next run reads. The
 * path is: send a clear command, check that it was accepted, send every file section, then keep
 * querying the receive status and resending missing sections until every section is acknowledged.
 * Progress and the final result are written to the task tables through FrontDBService.
 */
package com.evmeren.tmnl.update;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.FileTransItem;
import com.evmeren.fe.commdefine.task.FileTransSection;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.RealDataItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Terminal extends Thread
{
	private static final Logger log = LoggerFactory.getLogger(Terminal.class);
    /**
     * Current state of the upgrade. The upgrade path starts at 1; run sends the initial value 0,
     * like any value without its own case, to the default failure branch. Value -1 records failure
     * and value 20 records success.
     */
    private int  step = 0;
    private boolean isContinue = false;
    /**
     * Any positive value makes the next run go to step -1. run sets it to 100 when it catches an
     * exception.
     */
    private int  exceptionOccur = 0;
    private String errorMsg = null;
    private boolean clearOk = false;
    /**
     * File sections in order. The list index is the section offset sent to the terminal, and the
     * list size is the section count used in all bounds checks.
     */
    private List<byte[]>  buffers = new ArrayList<>();
    /**
     * Status string for group recvOffset, one character per section. A '1' at index i means
     * section recvOffset*1024+i was not received.
     */
    private StringBuffer recvedBuff = new StringBuffer();
    /**
     * Group number from the last status reply. Group g covers sections g*1024 up to g*1024+1023.
     */
    private int recvOffset = 0;
    private String tmnlAssetNo;
    private long taskId;
    /**
     * Consecutive retries or bad replies, compared with ShareGlobalObj's update count. A valid
     * acknowledgement or status reply resets it to 0.
     */
    private int fileTransCount = 0;
    /**
     * Total number of sections expected. It sets how many bits of the last bitmap byte are checked
     * and is the divisor in process(), so it must be nonzero.
     */
    private int updateDataCnt;
    /**
     * Receipt bitmap: section v sets bit v%8 of byte v/8. isAllRecevied and process expect exactly
     * ceil(updateDataCnt/8) bytes.
     */
    private byte[] recvFlags;
    /**
     * Acknowledgements counted since progress was last written to the database.
     */
    private int recvCnt = 0;
    private String reMark;
    private int identity;
    private int order;
    private int sendType;
    /**
     * Set while a run is in progress, so an overlapping call on the same object skips its step.
     */
    private boolean isStarted = false;



    @Override
    public void run()
    {
        // Proceeds only when the shared object does not report the terminal as busy and no run of
        // this object is in progress.
        if(!ShareGlobalObj.getInstance().isTmnlBusy(tmnlAssetNo) && !isStarted)
        {
            isStarted = true;
            try {
                // Pauses one second before acting on the step; an interrupt only cuts the pause
                // short.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {

            }
            // A recorded exception overrides whatever step was set.
            if(this.exceptionOccur > 0){
                step = -1;
            }
            try
            {
                switch(step)
                {
                    // Writes a failed result with the saved error message, then removes this task
                    // from the registry.
                    case -1:
                    {
                        log.error("终端[{}]更新任务失败",this.getTmnlAssetNo());
                        //升级异常
                        updateTaskStatus(0,taskId,errorMsg,reMark);
                        removeme();
                        return;
                    }
                    // Sends the clear command and moves to step 2, where returnResponse sets
                    // clearOk from the terminal's reply.
                    case 1:
                    {
                        GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                        downClearTask();
                        step++;
                        log.debug("终端[{}]下发清除终端升级 文件",this.getTmnlAssetNo());
                        return;
                    }
                    case 2:
                    {
                    	// On success this leaves the switch with step 3 and reaches the full send
                    	// below, which moves it on to 4 in the same pass. Without a confirmed
                    	// clear the task fails on the next run.
                    	if(clearOk){
                    		step++;
                    		log.info("终端[{}]升级文件清除成功",this.getTmnlAssetNo());
                    		break;
                    	}
                        step = -1;
                        log.debug("终端[{}]升级文件清除失败",this.getTmnlAssetNo());
                        return;
                    }
                    case 3:
                    {
                        // Step 3 reaches the same full send directly, then moves to 4.
                        break;
                    }
                    // No break, so execution falls into step 5 with step already set to 5.
                    case 4:
                    {
                        //等待第一包报文传出去
                        step++;
                        log.debug("终端[{}]升级报文返回完毕",this.getTmnlAssetNo());
                    }
                    case 5:
                    {
                        GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                        Thread.sleep(1000);
                        // Counts query passes. For example, with an update count of 3, the third
                        // pass without a reset gives 3 > 2 and marks failure.
                        fileTransCount++;
                        if(fileTransCount > (ShareGlobalObj.getInstance().getUpdateCnt() - 1)){
                            log.error("终端资产号[{}]下发查询报文超过[{}]次,任务设置失败,下发次数为[{}]",tmnlAssetNo,(ShareGlobalObj.getInstance().getUpdateCnt() - 1),fileTransCount);
                            step = -1;
                        }
                        // Every bit is set, so the next run records success at step 20.
                        if(isAllRecevied()){
                            log.error("终端[{}]已经收到所有数据段的响应帧,升级完成",this.getTmnlAssetNo());
                            step = 20;
                            return;
                        }
                        // A false result means the terminal has no online status. step stays 5, so
                        // the next run retries and keeps counting toward the limit.
                        if(downQueryTask()){
                        	step++;
                        	log.debug("终端[{}]下发查询报文接收情况任务",this.getTmnlAssetNo());
                        	return;
                        }else{
                        	//终端离线
                        	log.error("终端[{}]查询任务下发失败:终端不在线",this.getTmnlAssetNo());
                        	return;
                        }

                    }
                    case 6:
                    {
                    	// By now returnResponse has filled recvOffset and recvedBuff from the
                    	// status reply. Execution falls through to step 7.
                    	log.debug("终端[{}]查询报文接收情况任务返回",this.getTmnlAssetNo());
                    	step++;
                    }
                    case 7:
                    {
                    	// true means a resend was queued, or no status string arrived, and the
                    	// loop returns to querying. false means nothing is missing, so 10000
                    	// (100.00%) is stored and success follows on the next run.
                    	if(downUpdate2Task())
                    	{
                    		//下发补发任务，回退到下发查询报文步骤
                        	log.debug("终端[{}]补发升级文件段",this.getTmnlAssetNo());
                        	step = 5;
                        	return;
                    	}
                    	else
                    	{
                    		//所有报文介绍完，退出处理
                    		step = 20;
                    		updateProcess(taskId, 10000);
                    		log.debug("终端[{}]所有文件段接收完毕",this.getTmnlAssetNo());
                    		
                    		return;
                    	}
                    }
                    case 20:
                    {
                        //升级完毕
                        log.debug("更新任务成功");
                        // Records success and removes this task from the registry.
                        updateTaskStatus(1,taskId,errorMsg,reMark);
                        removeme();
                        return;
                    }
                    default:
                    {
                        // Reached for step 0 or any other value without a case.
                        log.error("终端[{}]更新任务未知失败",this.getTmnlAssetNo());
                        updateTaskStatus(0,taskId,errorMsg,reMark);
                        removeme();
                        return;
                    }

                }
                // Reached only by a break from step 2 or 3. It queues every section in one task
                // and advances the step.
                downUpdateTask();
                step++;
                log.debug("终端[{}]下发升级报文",this.getTmnlAssetNo());
            }
            catch(Exception e)
            {
                // The next run sees exceptionOccur and fails, storing this message as the failure
                // reason.
                exceptionOccur = 100;
                errorMsg = e.getMessage();
                log.error("终端[{}]任务异常,信息如下...",this.getTmnlAssetNo(), e);
            }
            finally
            {
                log.debug("当前step=[{}]",step);
                // Cleared on every exit path so the next call can proceed.
                isStarted = false;
            }
        }
        else
        {
            log.info("终端当前:[{}]有任务正在执行",tmnlAssetNo);
        }
    }

    private void removeme()
    {    
        // Removes this task from the TmnlUpdateTask registry, keyed by asset number.
        TmnlUpdateTask.removeTmnlTask(tmnlAssetNo);
    }

    /**
     * Interprets a reply according to the current step. Replies arriving in any other step are
     * ignored.
     */
    public void returnResponse(Response resp)
    {
        try {
            if(step == 2 ) {
                // An error code id above 0 counts as a successful clear.
                if (resp.getErrorCode().getId() > 0)
                    clearOk = true;
            }
            else if(step == 6 ){
            	if(resp.getDbDatas() != null && resp.getDbDatas().size() > 0){
            		// The first data code holds the group number and the second holds that group's
            		// status string. A valid reply resets the retry count. An empty reply sends
            		// the machine back to query again.
            		int groupNo = (int)(resp.getDbDatas().get(0).getDataCodes().get(0).getValue());
            		recvOffset = groupNo;
            		String sb = (String)(resp.getDbDatas().get(0).getDataCodes().get(1).getValue());
                    fileTransCount = 0;
                    recvedBuff.setLength(0);
                    recvedBuff.append(sb);
            	}
            	else{
            		step = 5;
            		log.debug("终端[{}]查询报文接收情况失败,累计下发次数:[{}]",tmnlAssetNo,fileTransCount);
            	}
            }else if(step == 4 || step == 5) {
                // The first response item's value is the index of an acknowledged section.
                List<ResponseItem> items = resp.getResponseItems();
                if (items != null && items.size() > 0) {
                    ResponseItem respItem = items.get(0);
                    long val = Long.parseLong(respItem.getValue());
                    if (val >= 0 && val < buffers.size()) {
                        log.info("终端[{}]升级包返回序号:[{}]", getTmnlAssetNo(), val);
                        int v = (int)val ;
                        // Example: index 13 sets bit 13%8=5 of byte 13/8=1, so recvFlags[1] is
                        // ORed with 0x20.
                        recvFlags[v / 8] = (byte)(recvFlags[v / 8] | (1 << (v % 8)));
                        recvCnt++;
                        // Progress is written after more than updateDataCnt/10 acknowledgements,
                        // or on completion. For example, with 250 sections it is written on every
                        // 26th acknowledgement.
                        if (recvCnt > updateDataCnt / 10 || isAllRecevied()) {
                            updateProcess(taskId, process());
                            recvCnt = 0;
                        }
                        fileTransCount = 0;
                    } else {
                        // An out-of-range index counts as a bad reply. Going past the update count
                        // fails the task.
                        fileTransCount++;
                        if (fileTransCount > ShareGlobalObj.getInstance().getUpdateCnt()) {
                            log.error("文件检验错误或超时超次数任务失败[{}]:[{}]", tmnlAssetNo, fileTransCount);
                            step = -1;
                            fileTransCount = 0;
                        }
                        log.error("终端[{}]升级文件包返回序号错误", getTmnlAssetNo());
                    }
                } else {
                    // A reply with no items returns to querying and counts against the same limit.
                    step = 5;
                    fileTransCount++;
                    if (fileTransCount > ShareGlobalObj.getInstance().getUpdateCnt()) {
                        log.error("文件检验错误或超时超次数任务失败[{}]:[{}]", tmnlAssetNo, fileTransCount);
                        step = -1;
                        fileTransCount = 0;
                    }
                    log.error("升级返回包异常");
                }
            }
        }catch (Exception e) {
                // Any parse or lookup error, such as a non-numeric value or missing data codes,
                // fails the task.
                step = -1;
                log.error("responseItem error:", e);
            }

    }

    /**
     * Uses one connection and two commits. The first sets TASK_CUR_STATUS to 3 whatever val is,
     * and stays committed even if the second statement fails. The second upserts the result row by
     * TASK_ID. When val > 0 the fail reason is stored as null.
     */
    private void updateTaskStatus(int val, long taskId,String errorMsg,String reMark) throws Exception
    {
        String taskSql1 = "UPDATE T_INTER_TASK SET TASK_CUR_STATUS = ? WHERE TASK_ID = ?";
        String taskSql2 = "MERGE INTO T_INTER_TASK_RESULT T USING (SELECT ? TASK_ID, ? TASK_RESULT, ? as TASK_FAIL_REASON, ? as REMARK FROM DUAL)D ON (T.TASK_ID = D.TASK_ID)"
                +" WHEN MATCHED THEN UPDATE SET T.TASK_RESULT = D.TASK_RESULT, T.TASK_FAIL_REASON=D.TASK_FAIL_REASON,T.REMARK=D.REMARK WHEN NOT MATCHED THEN INSERT(TASK_ID, TASK_RESULT,TASK_FAIL_REASON,REMARK) VALUES(D.TASK_ID, D.TASK_RESULT,D.TASK_FAIL_REASON,D.REMARK)";
        Connection conn = null;
        PreparedStatement psmt = null;
        conn = FrontDBService.getInstance().getConn();
        psmt = conn.prepareStatement(taskSql1);
        psmt.setInt(1, 3);
        psmt.setLong(2, taskId);
        psmt.execute();
        conn.commit();
        psmt.close();

        psmt = conn.prepareStatement(taskSql2);
        psmt.setLong(1, taskId);
        psmt.setString(2, val > 0 ? "成功" : "失败");
        if(val > 0){
        	errorMsg = null;
        }
        psmt.setString(3, errorMsg);
        psmt.setString(4, reMark);

        log.debug("更新Id=[{}] 结果=[{}]",taskId, val > 0 ? "成功" : "失败");
        psmt.execute();

        conn.commit();

        FrontDBService.freeConn(conn, psmt);
    }

    /**
     * Stores progress in TASK_REGULAR_INTERVAL as hundredths of a percent. For example, 5263 is
     * logged as 52.63.
     */
    private void updateProcess(long taskId,int process) throws Exception
    {
        String taskSql1 = "UPDATE T_INTER_TASK SET TASK_REGULAR_INTERVAL = ? WHERE TASK_ID = ?";
        Connection conn = null;
        PreparedStatement psmt = null;
        conn = FrontDBService.getInstance().getConn();
        psmt=conn.prepareStatement(taskSql1);
        psmt.setInt(1, process);
        psmt.setLong(2, taskId);
        log.debug("保存终端[{}] 升级进度[{}]%",tmnlAssetNo,process/100.0f);
        psmt.execute();
        conn.commit();

        FrontDBService.freeConn(conn, psmt);
    }

    /**
     * 下发查询保文任务
     * @throws Exception 
     */
    private boolean downQueryTask() throws Exception
    {
        // Builds a status query for point 0, with function code 12 and fn 14, and posts it to the
        // shared queues. It throws when the communication mode is null and returns false when the
        // terminal has no realtime status or is offline.
        List<RealDataItem> realDataItems = new ArrayList<RealDataItem>();

        RealDataItem realItem = new RealDataItem();
        /** 数据项标识 */
        ArrayList<Item> itemList = new ArrayList<Item>();
        Item item = new Item("0C0EFF","");
        itemList.add(item);
        realItem.setCodes(itemList);
        /** 点号 */
        realItem.setPoint((short) 0);

        realDataItems.add(realItem);

        TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);

        TermTaskInfoLocal info = new TermTaskInfoLocal();

        long taskId = 0;
        // A fresh id from the shared generator. This local variable hides the field, so the
        // upgrade's own task id is unchanged.
        taskId = ShareGlobalObj.getInstance().getTaskId();

        String collMode = to.getCollMode();
        if(collMode == null)
            throw new Exception("召唤任务通讯类型为空");
		
		ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
        if(tstatus == null)
		{
			return false;
		}
		
		boolean isOnline = tstatus.getIsOnline();
		
		if(!isOnline)
		{
			return false;
		}

        info.setTaskId(taskId);
        info.setTmnlAssetNo(tmnlAssetNo);
        /*任务类型*/
        info.setTaskType((short)5);
        /** 协议号 */
        info.setProtocol(to.getProtocolCode());
        info.setTaskStartTimeForApp(new Date());

        info.setGateIp(tstatus.getGateIp());

        // Falls back to port 9001 when the realtime status has no gate port.
        if(tstatus.getGatePort() == null )
            info.setGatePort((short)9001);
        else
            info.setGatePort(tstatus.getGatePort());

        info.setTerminalAddr(to.getSrcTerminalAddr());

        info.setCollMode(collMode);

        info.setFuncCode(12);
        TaskInfo taskInfo = new TaskInfo();
        List<Short> fnList = new ArrayList<>();
        fnList.add((short)14);
        if(fnList == null || fnList.size() == 0)
        {
            throw new Exception("终端资产号:" + tmnlAssetNo + " fn is null");
        }
        Map<Short,List<Item>> itemMap = new HashMap<>();
        for(Short fn : fnList)
        {
            itemMap.put(fn,null);
        }
        List<Short> points = new ArrayList<>();
        points.add((short)0);

        // Maps point 0 to fn 14 with a null item list; fn 14 is the only function requested.
        Map<Short,Map<Short,List<Item>>> pnFuncs = new HashMap<>();
        for(Short point : points)
        {
            pnFuncs.put(point,itemMap);
        }
        taskInfo.setPnFuncs(pnFuncs);
        taskInfo.setStartTime(new Date());


        // The task is posted to two queues under the same generated id.
        ShareGlobalObj.getInstance().appendFrontTaskInfo(taskId,taskInfo);

        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

        log.debug("生成任务成功!TaskId:[{}] TmnlAssetNo:[{}]",info.getTaskId(),tmnlAssetNo);
        return true;
    }



    private boolean downUpdate2Task() throws Exception
    {
    	// Collects the missing sections of one group for a resend. It returns true when a resend
    	// was queued or no status string is present, and false when nothing is missing or the
    	// bitmap is already complete.
    	List<FileTransSection> sections = new ArrayList<FileTransSection>();
    	if(recvedBuff.length() == 0)
    		return true;
    	// Sets the window size. Example: with 2500 sections, group 0 gives 1024 (capped) and group
    	// 2 gives 2500-2048=452. recvedBuff must have at least this many characters.
    	int len = buffers.size() - recvOffset * 1024;
    	if(len > 1024)
    		len = 1024;
    	for(int i = 0; i < len; i++)
    	{
    		if(recvedBuff.charAt(i) == '1'){
	    		log.info("第[{}]组,off=[{}]未收到",recvOffset,i);
	    		FileTransSection sec = new FileTransSection();
	            int pos = recvOffset * 1024 + i; 
	            sec.setBytes(buffers.get(pos));
	            sec.setLen(buffers.get(pos).length);
	            sec.setOffset(pos);
	            sections.add(sec);
    		}
    	}
    	// Cleared so that each resend round needs a fresh status reply.
    	recvedBuff.setLength(0);
    	if(sections.size() == 0)
    		return false;
    	// Even if the status string lists gaps, nothing is sent once every acknowledgement bit is
    	// set.
    	if(isAllRecevied())
        {
            log.error("已经收到所有数据段的响应帧,升级完成");
            return false;
        }
        FileTransItem fileTransItem = new FileTransItem();
        fileTransItem.setFileIdentiy(identity);
        fileTransItem.setFileOrder(order);
        fileTransItem.setSendType(sendType != 0);
        fileTransItem.setSections(sections);
        // The file property carries the total section count, the same as in the full send.
        fileTransItem.setFileProperty(buffers.size());
        fileTrans(fileTransItem);
        return true;
    }
    
    /**
     * Queues the clear command: file identity 0, property 1, and one zero byte at offset 0.
     */
    private void downClearTask()
    {
        FileTransItem tmpFileTransItem = new FileTransItem();
        tmpFileTransItem.setFileIdentiy(0);
        tmpFileTransItem.setFileProperty(1);
        tmpFileTransItem.setFileOrder(order);
        tmpFileTransItem.setSendType(sendType != 0);

        List<FileTransSection> tmpSections = new ArrayList<>();
        FileTransSection tmpSec = new FileTransSection();
        tmpSec.setBytes(new byte[1]);
        tmpSec.setLen(1);
        tmpSec.setOffset(0);
        tmpSections.add(tmpSec);

        tmpFileTransItem.setSections(tmpSections);
        fileTrans(tmpFileTransItem);
    }

    private void downUpdateTask()
    {
        // Puts every section in one item, with each section's offset equal to its list index.
        List<FileTransSection> sections = new ArrayList<>();
        int size = buffers.size();
        for(int i = 0;i < size;i++)
        {
            FileTransSection sec = new FileTransSection();
            sec.setBytes(buffers.get(i));
            sec.setLen(buffers.get(i).length);
            sec.setOffset(i);
            sections.add(sec);
        }

        FileTransItem fileTransItem = new FileTransItem();
        fileTransItem.setFileIdentiy(identity);
        fileTransItem.setFileOrder(order);
        fileTransItem.setSendType(sendType != 0);
        fileTransItem.setSections(sections);
        fileTransItem.setFileProperty(sections.size());
        fileTrans(fileTransItem);
    }

    /**
     * Wraps the item in a TaskInfo with function code 15 and posts it. It returns without queuing
     * when the terminal, its communication mode, its realtime status, its gate IP or a positive
     * gate port is missing. Errors are only logged, so callers cannot tell whether the task was
     * queued.
     */
    private void fileTrans(FileTransItem fileTransItem)
    {
        TaskInfo taskInfo = new TaskInfo();

        taskInfo.setFileTransItem(fileTransItem);

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            if(to == null)
            {
                log.error("tmnlRun == null,终端资产号:[{}]",tmnlAssetNo);
                return;
            }
            String collMode = to.getCollMode();
            if(collMode == null)
            {
                    log.error("召唤任务通讯类型为空,collMode:[{}] 终端资产号:[{}]",collMode,tmnlAssetNo);
                    return;
            }
            String protocolCode = to.getProtocolCode();
            ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
            if(tstatus == null)
			{
				log.debug("是服务端模式,但终端未上线,终端资产号:[{}]",tmnlAssetNo);
				return;
			}
            TermTaskInfoLocal info = new TermTaskInfoLocal();
            long key = ShareGlobalObj.getInstance().getTaskId();
            info.setTaskId(key);
            info.setTaskType((short)5);
            info.setTmnlAssetNo(tmnlAssetNo);
            info.setTerminalAddr(to.getSrcTerminalAddr());
            /** 协议号 */
            info.setProtocol(protocolCode);
            info.setTaskStartTimeForApp(new Date());
            info.setCollMode(collMode);

            log.info("serverMode == true,终端资产号:[{}]",tmnlAssetNo);
            if(tstatus.getGateIp() == null ){
                log.error("是服务端模式,tstatus.getGateIp() == null 终端资产号:[{}]",tmnlAssetNo);
                return;
			}
			else if(tstatus.getGatePort() == null || tstatus.getGatePort() <= 0 ){
                log.error("是服务端模式,tstatus.getGatePort() == null || tstatus.getGatePort() <= 0 终端资产号:[{}]",tmnlAssetNo);
                return;
			}
			else{
				info.setGateIp(tstatus.getGateIp());
            	info.setGatePort(tstatus.getGatePort());
			}
            info.setFuncCode(15);
            ShareGlobalObj.getInstance().appendFrontTaskInfo(key, taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Every byte except the last needs all 8 bits set. The last byte needs its low updateDataCnt%8
     * bits, or all 8 when that is 0. Example: 19 sections gives 3 bytes, and the last byte checks
     * bits 0 to 2. recvFlags must hold at least one byte.
     */
    public boolean isAllRecevied()
    {
        boolean result = true;
        final int length = recvFlags.length - 1;
        for(int i = 0; i < length; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                if(((recvFlags[i] >> j) & 1) == 0)
                    return false;
            }
        }

        int mod = updateDataCnt % 8;
        if(mod == 0) mod = 8;

        for(int j = 0; j < mod; j++)
        {
            if(((recvFlags[length] >> j) & 1) == 0)
                return false;
        }
        return result;
    }

    /**
     * Counts the set bits over the same bit layout and returns progress in hundredths of a
     * percent. Example: 10 of 19 sections gives 10*10000/19 = 5263, which is 52.63%.
     */
    public  int process()
    {
        int  cnt = 0;
        final int length = recvFlags.length - 1;
        for(int i = 0; i < length; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                if(((recvFlags[i] >> j) & 1) == 1)
                    cnt++;
            }
        }

        int mod = updateDataCnt % 8;
        if(mod == 0) mod = 8;

        for(int j = 0; j < mod; j++)
        {
            if(((recvFlags[length] >> j) & 1) == 1)
                cnt++;
        }

        return cnt*10000/updateDataCnt;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public int getExceptionOccur() {
        return exceptionOccur;
    }

    public void setExceptionOccur(int exceptionOccur) {
        this.exceptionOccur = exceptionOccur;
    }

    public boolean isClearOk() {
        return clearOk;
    }

    public void setClearOk(boolean clearOk) {
        this.clearOk = clearOk;
    }

    public List<byte[]> getBuffers() {
        return buffers;
    }

    public void setBuffers(List<byte[]> buffers) {
        this.buffers = buffers;
    }

    public StringBuffer getRecvedBuff() {
        return recvedBuff;
    }

    public void setRecvedBuff(StringBuffer recvedBuff) {
        this.recvedBuff = recvedBuff;
    }

    
    
    public int getRecvOffset() {
		return recvOffset;
	}

	public void setRecvOffset(int recvOffset) {
		this.recvOffset = recvOffset;
	}

	public String getTmnlAssetNo() {
        return tmnlAssetNo;
    }

    public void setTmnlAssetNo(String tmnlAssetNo) {
        this.tmnlAssetNo = tmnlAssetNo;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getFileTransCount() {
        return fileTransCount;
    }

    public void setFileTransCount(int fileTransCount) {
        this.fileTransCount = fileTransCount;
    }

    public int getUpdateDataCnt() {
        return updateDataCnt;
    }

    public void setUpdateDataCnt(int updateDataCnt) {
        this.updateDataCnt = updateDataCnt;
    }

    public byte[] getRecvFlags() {
        return recvFlags;
    }

    public void setRecvFlags(byte[] recvFlags) {
        this.recvFlags = recvFlags;
    }

    public int getRecvCnt() {
        return recvCnt;
    }

    public void setRecvCnt(int recvCnt) {
        this.recvCnt = recvCnt;
    }

    public String getReMark() {
        return reMark;
    }

    public void setReMark(String reMark) {
        this.reMark = reMark;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

}
