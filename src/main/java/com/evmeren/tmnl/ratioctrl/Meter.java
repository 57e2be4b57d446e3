/*
 * Drives one remote-control job for a single meter through a small state machine held in step: 0
 * reads the meter clock (province code "3" only), 1 sends the alarm, trip or switch command, and
 * 10 reads the meter status word to confirm it. run picks a task builder from the meter's CommNo
 * (object-oriented or 645) and the terminal protocol code ("24" or other). Each builder either
 * caches its task in ShareGlobalObj through ImageTask, goes through qstTermParamTask, setTask and
 * referTask, or submits it to the NP executor pool. Replies come back through returnResponse,
 * which counts attempts in sendCnt and writes statuses through Dao. It then resubmits this object
 * to RatioCtrlTask.threadPool with a new step, registers it in the call map for a status read, or
 * finishes by removing it from RatioCtrlTask and the terminal execution status. An RcException
 * thrown while dispatching is counted as a failed attempt by excpProc.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.ImageFrontTask;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.FeeCtrlProcess;
import com.evmeren.qmy.util.DateTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 控制电表类，存储电表控制信息。<br>
 * 用于执行远程任务.
 * 
 *
 */
public class Meter extends Thread{
	private static final Logger log = LoggerFactory
			.getLogger(com.evmeren.tmnl.ratioctrl.Meter.class);// 记录Log用
	
	/**
	 * One ImageFrontTask per meter; ImageTask on it fills a TermTaskInfoLocal and a TaskInfo,
	 * which the builders using it cache in ShareGlobalObj only when the returned relation carries
	 * no error message.
	 */
	private ImageFrontTask imageFrontTask = new ImageFrontTask();
	
	/**
	 * Key for every ShareGlobalObj lookup here (terminal object, protocol code, real-time status)
	 * and the only entry in each terminal list built; the chained getProtocolCode() calls in run
	 * assume a terminal is found for it.
	 */
	private String tmnlAssetNo = null;// 电表对应终端所属的资产编号
	
	private long meterId;// 电表标号
	private String appNo ;// 申请单号
	private String areaCode ;// 区域号
	private String meterCtrlFlag;// 电表控制类型，10-下发报警门限控制;11-下发跳闸门限控制;12-下发远程跳闸控制（包括远程合闸）
	private int flagValue;// 标志值，含义随电表控制类型而定；远程控制时0、3、4为分闸，1为合闸，2为恢复正常状态
	/**
	 * Attempt count: returnResponse adds one per command reply and excpProc one per failed
	 * dispatch, capped at 99; every limit check compares it with RatioCtrl.getTotalSendCnt().
	 */
	private int sendCnt ;// 发送次数
	private Date execTime ;// 执行时间，时钟池任务下发时间
	private int startCall ;// 是否启动状态字召测，1启动，0不启动
	/**
	 * Set in returnResponse to now plus RatioCtrl.getCallDelay() seconds and passed to
	 * updateIMetCallStatus with the status-read outcome; early exits in run pass whatever value it
	 * holds at that moment.
	 */
	private Date callTime;// 启动状态字召测时间
	private Integer callExecStatus;// 状态字召测的执行状态，1-5,0，-1
	/**
	 * Compared by unboxing (== 14, == 50) in run and returnResponse, so it must be non-null by
	 * then; returnResponse sets it from a Status id on every command reply, and step 10 reads the
	 * value left by the last one.
	 */
	private Integer statusCode;// 控制下发执行状态，14、15、16
	/**
	 * Meter master data every builder reads: CommNo picks the protocol branch, CommAddr1 and
	 * AssetNo identify the meter, CollPort and BandRate fill the port and control items,
	 * EncryptType becomes the identity type. Nothing here checks it for null, so it must be set
	 * before run.
	 */
	private CMeter cmeter;
	/**
	 * Current stage: 0 clock read, 1 command dispatch, 10 status-word read. returnResponse moves 0
	 * to 1 itself; nothing in this class assigns 10, so that value arrives through setStep. Any
	 * other value makes run throw ERROR1.
	 */
	private int step;
	/**
	 * Status bit taken from a 645 success reply's code string in returnResponse; it stays null
	 * when no code came back or parsing failed, and the null case selects the fixed -1 / 1-or-0
	 * form of updateIMetCallStatus instead of writing this value.
	 */
	private Integer backOrderStatus = null;
	
	/**
	 * All database writes go through this: saveResult for the command status, updateIMetCallStatus
	 * for the status-read outcome, updateMeterClock for the clock offset, saveEntryPt for a
	 * returned meter number and saveExceptionResult for dispatch errors.
	 */
	private Dao dao = new Dao();
	/**
	 * Reason text stored with failing statuses; failProcess cuts a front-end error string to its
	 * first 12 characters, so a 20-character message keeps characters 0 to 11.
	 */
	private String failureCode;
	
	/**
	 * Holds the 645 date reply between the two clock replies; a time reply is only combined when
	 * this is non-empty, so the date reply must arrive first.
	 */
	private String meterDate;
	
	/**
	 * Milliseconds since the epoch, taken right after the clock task is dispatched in step 0;
	 * returnResponse subtracts it from the meter time to store the clock offset.
	 */
	private long serverTime;
	
	/**
	 * Appended to the command note only for flagValue 3 and 4, so 30 with flagValue 3 gives the
	 * note "09:30"; downNPRcTask does not read it.
	 */
	private int delayTime;

	/**
	 * Runs one stage of the job on whatever thread calls it; returnResponse resubmits this object
	 * to RatioCtrlTask.threadPool, which works because Thread is a Runnable. Only RcException is
	 * caught and routed to excpProc; other exceptions leave run unhandled.
	 */
	public void run(){
		log.debug("meterId:[{}],current exec step:[{}]", meterId, step);
		try{
			switch(step){
			case 0:// 召测电表时钟
				// Only province code "3" reads the clock first; for any other province the if is
				// skipped and, because the break sits inside the if, control falls through into
				// case 1 and sends the command at once.
				if(ShareGlobalObj.getInstance().getSysProvince().equals("3")){
					GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);				
					// Object-oriented meters use callOOPVerMeterClock whatever the terminal
					// protocol, while 645 meters choose by terminal protocol "24"; a CommNo
					// matching neither aborts with ERROR1, which excpProc counts as an attempt.
					if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
						// 向终端下发召测最新版终端GetRequest电表时钟任务
						log.info("JB费控任务面向对象电表时钟召测");
						callOOPVerMeterClock();
						
						// Recorded after the dispatch returns, so the offset stored later is meter
						// time minus this moment, in whole seconds.
						serverTime = System.currentTimeMillis();
					}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
						if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")){
							downOOPMeterClockTask();
						}
						else{
							downMeterClockTask();
						}
						
						this.serverTime = System.currentTimeMillis();
					}else{
						log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
						throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + this.getCmeter().getCommNo());
					}
					// The job now waits for returnResponse, which sets step 1 and resubmits this
					// object once the clock reply is parsed or the front end reports no more
					// replies.
					break;
				}
				// 其余省份直接下发跳闸或合闸任务
			case 1: // 下发跳闸或合闸任务
				// 参数初始化
				GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
				// statusCode 14 marks a command already confirmed (returnResponse stores it on a
				// successful reply), so nothing is resent and only a status read may follow. The
				// unboxing here means statusCode must already be set on the first run that reaches
				// this stage.
				if(statusCode == 14) {// 执行成功的,放入召测状态字队列当中
					// Success limit: with getTotalSendCnt() = 3, a meter already at sendCnt 3 is
					// closed as s14 with result 1 instead of being queued for another status read.
					if(sendCnt >= RatioCtrl.getTotalSendCnt()) {// 已经超过次数，不再进行召测，直接更新状态成功
						log.error("下发前检查次数已经超次数,更新状态成功 ,meterId:[{}],appNo:[{}]", meterId, appNo);
						RatioCtrlTask.removeMeterTask(meterId);
						RatioCtrlTask.removeCallMap(this);
						dao.saveResult(Status.s14, sendCnt, appNo, meterId, failureCode);
						dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
					}
					else {
						// Object-oriented meters join the call map only when RatioCtrl.isCallOOP()
						// is on, otherwise the job is closed as success here; 645 meters join it
						// unconditionally.
						if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
							// 开启状态字召测才启动表状态召测
							boolean isCallOOP = RatioCtrl.isCallOOP();
							if(isCallOOP){
								RatioCtrlTask.appendCallMap(this);
							}else {
								// 未开启状态字召测，直接更新成功
								log.error("面向对象电表任务下发时已经为S14,且未开启状态字召测,直接更新状态成功,meterId:[{}],appNo:[{}]", meterId, appNo);
								RatioCtrlTask.removeMeterTask(meterId);
								RatioCtrlTask.removeCallMap(this);
								dao.saveResult(Status.s14, sendCnt, appNo, meterId, failureCode);
								dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
							}
						}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
							RatioCtrlTask.appendCallMap(this);
						}else {
							log.error("未开启面向对象未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
							throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + this.getCmeter().getCommNo());
						}
					}
				}
				else {// 未执行成功的进行重新下发,重新生产任务
					// The resend limit is one above the success limit: with getTotalSendCnt() = 3,
					// sendCnt 3 still resends and only sendCnt 4 closes the job as s16 with result
					// 0.
					if(sendCnt >= RatioCtrl.getTotalSendCnt()+1) {// 已经超过次数，不再进行重新下发
						log.error("下发前检查次数已经超次数,更新状态失败,meterId:[{}],appNo:[{}]", meterId, appNo);
						RatioCtrlTask.removeMeterTask(meterId);
						RatioCtrlTask.removeCallMap(this);
						dao.saveResult(Status.s16, sendCnt, appNo, meterId, failureCode);
						dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
					}
					else {
						// Looked up before the province test but dereferenced only when the
						// province is "6", because the && stops at the first false operand.
						TerminalObject to = (TerminalObject) ShareGlobalObj.getInstance().getAssetNoParamMap().get(tmnlAssetNo);// 资产号与终端对象的配置信息
						// Province "6" with terminal type "20" marks the terminal in the NP map
						// and uses downNPRcTask, which bypasses the CommNo test below.
						if(ShareGlobalObj.getInstance().getSysProvince().equals("6") && to.getTermTypeCode().equals("20")){
							log.debug("发现该费控终端是农排终端,则电表是农排电表,放入农排数组当中");
							ShareGlobalObj.getInstance().getNPterminalParaMap().put(tmnlAssetNo, true);
							downNPRcTask();// 下发农排任务
						}else{
							// 根据该电表的协议版本，下发最新版本面向对象费控参数任务/下发非最新版本645费控参数任务
							if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
								if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")){
									// 下发最新版本终端面向对象费控任务
									GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
									downOOPRcTask();
								}else{
									// 向终端下发非最新版本645费控参数下发
									GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
									downRcTask();
								}
							}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
								// 对于645电表,终端规约需要判断终端是否最新版本
								if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")){
									// 向终端下发最新版本终端费控参数下发
									GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
									downOOPRcTask();
								}else{
									GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
									downRcTask();
								}
							}else{
								log.error("未开启面向对象未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
								throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + this.getCmeter().getCommNo());
								}
						}
					}
				}
				break;
			// The same family and protocol test as the command step picks callOOPVerMeterStatus,
			// callOOPMeterStatus or callMeterStatus; the reply is judged in returnResponse's step
			// 10 branch.
			case 10: // 召测电表状态字
				if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
					GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);	
					// 如果终端是645规约最新版，则召测面向对象电表状态字；终端是645旧版本不区分电表通信规约召测645电表状态字
					if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24"))
						callOOPVerMeterStatus();//向终端下发召测最新版终端面向对象电表状态字任务
					else
						callMeterStatus();
				}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
					GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
					if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24"))
						callOOPMeterStatus();//向终端下发召测面向对象电表状态字任务（645规约最新版本）
					else 
						callMeterStatus();
				}else{
					log.error("未开启面向对象未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
					throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + this.getCmeter().getCommNo());
				}
				break;
			// Any step other than 0, 1 or 10 goes to excpProc through the catch below and is
			// counted as an attempt.
			default:
				log.error("MeterId:[{}]错误的STEP:[{}]", meterId, step);
				throw new RcException(RcError.ERROR1, "未知STEP=" + step);
			}
		} catch(RcException e){
			// The exception is logged with its stack trace and excpProc records it; no reply will
			// arrive for this attempt and run does not retry.
			log.error("meterexecerror,meterid:[{}]", meterId, e);
			excpProc(e);
		}
	}
	/**
	 * 异常处理
	 * @param e
	 */
	private void excpProc(RcException e) {
		// Deregisters the meter from both RatioCtrlTask tables first, so the failed dispatch is
		// not waited on, then counts the attempt. The cap holds sendCnt at 99: 98 becomes 99, and
		// 99 becomes 100 then is reset to 99.
		log.debug("移除meterId:[{}]", meterId);
		RatioCtrlTask.removeMeterTask(meterId);
		RatioCtrlTask.removeCallMap(this);
		sendCnt++;
		
		if(sendCnt>=99){
			sendCnt = 99;
		}
		
		// Writes the exception result with the capped count; the job is not resubmitted here.
		dao.saveExceptionResult(e, appNo, meterId, sendCnt);
	}

	/**
	 * 向终端下发召测电表状态字任务
	 */
	private void callMeterStatus() throws RcException {
		// Builds a status-word read for an older terminal protocol: one ParamItem (fn 1, point 0)
		// holding port, control word, two timeouts, resend count and priority items, plus one
		// MeterInfo, sent through qstTermParamTask with function code 16. It returns normally only
		// when the first relation has a positive task id.
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			// A missing terminal or failed lookup is only logged; the item codes below then use
			// the fallback prefix.
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		// With no protocol code the prefix is "5", so the port item code becomes "51001001" and
		// the others follow the same pattern.
		if (protcolCode == null) protcolCode = "5";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		
		// The port is written as its decimal text; toString on a null Integer throws
		// NullPointerException, which run does not catch.
		item.setValue(collPort.toString());
		
		String brate = this.getCmeter().getBandRate();
		
		// Baud text maps to a 3-bit index: 300→0, 600→1, 1200→2, 2400→3, 4800→4, 7200→5, 9600→6,
		// 19200→7; null and any other text keep 3.
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		// Example 2400: 3<<5 = 96, plus 11 gives 107. From 4800 up the sum passes 127 and the byte
		// cast turns it negative: 9600 gives 192+11 = 203, stored as -53, so the item text is
		// "-53".
		byte ctrlCode = (byte) (0x0b + (bandrate << 5));// bit5~7表示波特率
		
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
		items.add(item);
		
		// 接收超时时间(后台)
		item = new Item(protcolCode + "1001003", "188");
		items.add(item);
		
		// 接收超时时间(前置机)
		item = new Item(protcolCode + "1001004", "188");
		items.add(item);
		
		// 重发次数
		item = new Item(protcolCode + "1001005", "1");
		items.add(item);
		
		// 优先级
		item = new Item(protcolCode + "1001006", "高");
		items.add(item);
		
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		mi.setCmdType(12);//串口透传标识：透传命令
		mi.setNote("03050004");
		
		// Object-oriented meters reuse this builder with command type 10, their own query note and
		// a version from CommNo, overwriting the 645 settings just made; Integer.valueOf needs
		// CommNo to be numeric text.
		if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
			mi.setCmdType(10);//FLAG标志，面向对象规约标识
			mi.setNote("2014010200FF");//面向对象命令 查询电表状态字
			mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));
		}
		

		meterInfos.add(mi);
		
		List<TaskTermRelations> relationsList = null;
		
		try {
			// Any exception from task creation is logged and leaves relationsList null, which the
			// check below turns into ERROR3.
			relationsList = qstTermParamTask(tmnlAssetNos, (short) 16, paramItems, meterInfos);
			
		} catch(Exception e){
			log.error("", e);
		}
		if (relationsList == null || relationsList.size() == 0) {
			log.error("meterId:[{}], gettaskerror", meterId);
			throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
		}
		
		long taskId = relationsList.get(0).getTaskId();
		// A non-positive task id means referTask refused the terminal; the reasons it collected in
		// the relation's error message become the exception text.
		if (taskId <= 0) {
			throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
		}
		log.info("终端:[{}]任务:[{}]放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
	}
	
	/**
	 * 面向对象版终端召测面向对象规约电表状态字任务
	 */
	private void callOOPVerMeterStatus() throws RcException{
		// Object-oriented variant for terminals on protocol "24": the port is given as an address
		// string, the control item carries the bare baud index rather than the shifted byte, both
		// timeouts come from getRatioMeterOvertime(), and the task goes through ImageTask with
		// function code 0x1007 instead of qstTermParamTask.
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "24";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		// 0-230M；1-窄带宽；2-RS485-1；3-RS485-2；4-RS485-3；5-载波；31-RS485-I(P分量)；32-RS485-II(Q分量)；33-RS485-III(接继电器);
		if(collPort == 2){
			item.setValue("F201010200FF,1");// RS485-1
		}		
		else if(collPort == 3)
			item.setValue("F201010200FF,2");// RS485-2
		else if (collPort == 31)
			item.setValue("F209010200FF,1");// RS485-I			

		
		//波特率
		String brate = this.getCmeter().getBandRate();
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
		items.add(item);
		
		// 1S为单位的超时时间
		        /////获取系统管理参数中的相关参数/////
		 item = new Item(protcolCode+"1001003",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 // 接收超时时间(前置机)
		 item = new Item(protcolCode+"1001004",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setCmdType(10);// FLAG标志，面向对象规约标识
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));
		String note = "2014010200FF";//OAD查看状态字
		mi.setNote(note);
		
		meterInfos.add(mi);
		
		TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x1007);// 4103
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		
		TermTaskInfo chTask = taskInfo;
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();// 本地缓存任务
		TaskInfo tInfo = new TaskInfo();// 接收前置返回结果
		// ImageTask fills termTaskInfo and tInfo; they are cached in ShareGlobalObj only when no
		// error message comes back, otherwise nothing is cached and ERROR3 is thrown.
		TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, tInfo);// 生产任务前置
			// 判断是否生产任务前置时,返回有错误的
		if(chRet.getErrMsg() == null){
			// 缓存任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);// 缓存前置采集执行任务
		}else{
			log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg()); // 日志记录
		    throw new RcException(RcError.ERROR3, "生产任务失败");
		}
	}
	
	
	/**
	 * 面向对象终端召测面向对象规约电表状态字任务(645规约终端最新版程序)
	 */
	private void callOOPMeterStatus() throws RcException {
		// For a 645 meter behind a protocol "24" terminal: items are built as in
		// callOOPVerMeterStatus, but the MeterInfo uses command type 12 with a 645 query note and
		// the task goes through qstTermParamTask with function code 4103, the decimal form of
		// 0x1007.
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "24";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		// 0-230M；1-窄带宽；2-RS485-1；3-RS485-2；4-RS485-3；5-载波；31-RS485-I(P分量)；32-RS485-II(Q分量)；33-RS485-III(接继电器);
		if(collPort == 2){
			item.setValue("F201010200FF,1");// RS485-1
		}		
		else if(collPort == 3)
			item.setValue("F201010200FF,2");// RS485-2
		else if(collPort == 31)
			item.setValue("F209010200FF,1");// RS485-I			

		
		//波特率
		String brate = this.getCmeter().getBandRate();
		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		
	
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
		items.add(item);
		
		// 1S为单位的超时时间
		        /////获取系统管理参数中的相关参数/////
		 item = new Item(protcolCode+"1001003",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 // 接收超时时间(前置机)
		 item = new Item(protcolCode+"1001004",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		mi.setCmdType(12);//透传方式：645；请求电表数据
		mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));

		mi.setNote("03050004");//查询电表状态字
		
		meterInfos.add(mi);
		
		List<TaskTermRelations> relationsList = null;
		
		try {
			relationsList = qstTermParamTask(tmnlAssetNos, (short) 4103, paramItems, meterInfos);
			
		} catch(Exception e){
			log.error("", e);
		}
		if (relationsList == null || relationsList.size() == 0) {
			log.error("meterId:[{}], gettaskerror", meterId);
			throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
		}
		
		long taskId = relationsList.get(0).getTaskId();//任务信息（任务代码）
		if (taskId <= 0) {
			throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
		}
		log.info("终端:[{}] 任务:[{}] 放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
	}
	
	
	
	/***
	 * 采用645版本，向终端下发电表拉闸合闸任务
	 */
	private void downRcTask() throws RcException{
		// Sends the alarm, trip or switch command through an older terminal protocol: 645-style
		// items (shifted baud byte, overtime with bit 0x80 set, fixed front-end timeout, resend
		// count, priority) and one MeterInfo with command type 0 whose note encodes the command,
		// queued through ImageTask with function code 0x0010 and cached only on success.
		log.debug("meterId = [{}] ,资产号:[{}]下发费控任务", meterId, tmnlAssetNo);
		
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "5";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		
		item.setValue(collPort.toString());
		String brate = this.getCmeter().getBandRate();
		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		byte ctrlCode = (byte) (0x0b + (bandrate << 5));
		
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
		items.add(item);
		
		// 接收超时时间(后台)
		int overtime = ShareGlobalObj.getInstance().getRatioMeterOvertime() | 0x80;

		item = new Item(protcolCode + "1001003", String.valueOf(overtime));
		items.add(item);
		
		// 接收超时时间(前置机)
		item = new Item(protcolCode + "1001004", "188");
		items.add(item);
		
		// 重发次数
		item = new Item(protcolCode + "1001005", "1");
		items.add(item);
		
		// 优先级
		item = new Item(protcolCode + "1001006", "高");
		items.add(item);
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setCmdType(0);//透传方式：无技术
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());

		// Object-oriented meters behind an older terminal also get their CommNo as version; 645
		// meters get none here.
		if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
			mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));
		}
		
		// meterCtrlFlag "10" gives 06 for flagValue 0 else 05, "11" gives 02 or 01, and "12" gives
		// 04, 03, 07 for 0, 1, 2 and "09:" or "08:" plus delayTime for 3 or 4. Any other flag, or
		// "12" with another value, leaves the note empty. Example: "12" with flagValue 1 gives
		// "03".
		String note = "";// 命令及参数
		if (this.getMeterCtrlFlag().equals("10")){
			if (this.getFlagValue() == 0)
				note = "06";
			else
				note = "05";
		}
		else if (this.getMeterCtrlFlag().equals("11")){
			if (this.getFlagValue() == 0)
				note = "02";
			else
				note = "01";
		}
		else if (this.getMeterCtrlFlag().equals("12")){
			if (this.getFlagValue() == 0)
				note = "04";
			else if (this.getFlagValue() == 1)
				note = "03";
			else if (this.getFlagValue() == 2)
				note = "07";
			else if(this.getFlagValue() == 3)
				note = "09:" + delayTime;
			else if(this.getFlagValue() == 4)
				note = "08:" + delayTime;
		}
		mi.setNote(note);

		meterInfos.add(mi);
		
		TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x0010);// 16
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		// 下发单个终端任务就好了
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		
		TermTaskInfo chTask = taskInfo;
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();// 本地缓存任务
		TaskInfo tInfo = new TaskInfo();// 接收前置返回结果
		TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, tInfo);// 生产任务前置
			// 判断是否生产任务前置时,返回有错误的
		if(chRet.getErrMsg() == null){
			// 缓存任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);// 缓存前置采集执行任务
		}else{
			log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg()); // 日志记录
		    throw new RcException(RcError.ERROR3, "生产任务失败");
		}
	}
	
	/**
	 * 下发农排电表费控任务
	 */
	private void downNPRcTask() throws RcException {
		// Builds the same 645-style items and command note as downRcTask, without a meter version,
		// and runs the task as a FeeCtrlProcess submitted to GlobalResource's NP executor instead
		// of ImageTask, so nothing is cached here and the method returns once the task is queued.
		log.debug("meterId = [{}],资产号:[{}]下发农排电表费控任务", meterId, tmnlAssetNo);
		
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "5";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		
		item.setValue(collPort.toString());
		
		String brate = this.getCmeter().getBandRate();
		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		byte ctrlCode = (byte) (0x0b + (bandrate << 5));
		
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
		items.add(item);
		
		// 1S为单位的超时时间
		int overtime = ShareGlobalObj.getInstance().getRatioMeterOvertime() | 0x80;

		item = new Item(protcolCode + "1001003", String.valueOf(overtime));
		items.add(item);
		
		// 接收超时时间(前置机)
		item = new Item(protcolCode + "1001004", "188");
		items.add(item);
		
		// 重发次数
		item = new Item(protcolCode + "1001005", "1");
		items.add(item);
		
		// 优先级
		item = new Item(protcolCode + "1001006", "高");
		items.add(item);
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setCmdType(0);//透传方式：无技术
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		
		String note = "";// 命令及参数
		if (this.getMeterCtrlFlag().equals("10")){
			if (this.getFlagValue() == 0)// 返回报警动作值
				note = "06";
			else// 返回报警
				note = "05";
		}
		else if (this.getMeterCtrlFlag().equals("11")){
			if (this.getFlagValue() == 0)// 跳闸动作发生
				note = "02";
			else// 跳闸解除
				note = "01";
		}
		else if (this.getMeterCtrlFlag().equals("12")){
			// This note table handles remote flagValue 0, 1 and 2 only; 3 and 4 leave the note
			// empty.
			if (this.getFlagValue() == 0)// 分闸动作
				note = "04";
			else if (this.getFlagValue() == 1)// 合闸动作
				note = "03";
			else if (this.getFlagValue() == 2)// 属于报警状态，恢复正常状态
				note = "07";
		}
		mi.setNote(note);
		
		meterInfos.add(mi);
		
		TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x0010);// 16
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		// 下发单个终端任务就好了
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		// The task runs later on the NP pool; this method has no throw statement of its own, so
		// run learns nothing here about the task's outcome.
		FeeCtrlProcess process = new FeeCtrlProcess(taskInfo);
		GlobalResource.getInstance().getFrontNPTasksExecutePool().submit(process);
	}
	
	/**
	 * 面向对象版本终端下发面向对象规约电表费控任务
	 */
	private void downOOPRcTask() throws RcException {
		// Object-oriented-terminal form of the command: items as in callOOPVerMeterStatus, the
		// same note table as downRcTask including the delayTime forms, command type 0 and the
		// CommNo version, sent through ImageTask with function code 0x1007.
		log.debug("meterId = [{}],资产号:[{}]下发面向对象费控任务", meterId, tmnlAssetNo);
		
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "24";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		// 0-230M；1-窄带宽；2-RS485-1；3-RS485-2；4-RS485-3；5-载波；31-RS485-I(P分量)；32-RS485-II(Q分量)；33-RS485-III(接继电器);
		if(collPort == 2)
			item.setValue("F201010200FF,1");// RS485-1
		else if(collPort == 3)
			item.setValue("F201010200FF,2");// RS485-2		
		else if(collPort == 31)
			item.setValue("F209010200FF,1");// RS485-I
		
		
		String brate = this.getCmeter().getBandRate();		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		
		// 控制字
		item = new Item(protcolCode+"1001002",String.valueOf(bandrate));
		items.add(item);
		
		        /////获取系统管理参数中的相关参数/////
        
		 item = new Item(protcolCode+"1001003",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 // 接收超时时间(前置机)
		 item = new Item(protcolCode+"1001004",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		 
		 MeterInfo mi = new MeterInfo();
		 mi.setMeterAddr(this.getCmeter().getCommAddr1());
		 mi.setBakString(this.getCmeter().getAssetNo());
		 mi.setCmdType(0);//透传方式：无技术
		 mi.setMeterID(this.getMeterId());
		 mi.setIdentityType(this.getCmeter().getEncryptType());
		 mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));
		 
		 String note = "";// 命令及参数
		 if(this.getMeterCtrlFlag().equals("10")){
			 if(this.getFlagValue() == 0) // 返回报警动作值
				 note = "06";
			 else // 返回告警
				 note = "05";
		 }else if(this.getMeterCtrlFlag().equals("11")){
			 if(this.getFlagValue() == 0) // 跳闸动作发生
				 note = "02";
			 else // 跳闸解除
				 note = "01";
		 }else if(this.getMeterCtrlFlag().equals("12")){
			 if(this.getFlagValue() == 0) // 分闸动作
				 note = "04";
			 else if(this.getFlagValue() == 1) // 合闸动作
				 note = "03";
			 else if(this.getFlagValue() == 2) // 属于报警状态，恢复正常状态
				 note = "07";
			 else if(this.getFlagValue() == 3)
				 note = "09:" + delayTime;
			 else if(this.getFlagValue() == 4)
				 note = "08:" + delayTime;
		 }
		 mi.setNote(note);
		 meterInfos.add(mi);
		 
		 TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x1007);// 4103
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		// 下发单个终端任务就好了
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		
		TermTaskInfo chTask = taskInfo;
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();// 本地缓存任务
		TaskInfo tInfo = new TaskInfo();// 接收前置返回结果
		TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, tInfo);// 生产任务前置
			// 判断是否生产任务前置时,返回有错误的
		if(chRet.getErrMsg() == null){
			// 缓存任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);// 缓存前置采集执行任务
		}else{
			log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg()); // 日志记录
		    throw new RcException(RcError.ERROR3, "生产任务失败");
		}
		
	}

	/***
	 * 下发645电表时钟召测任务
	 */
	private void downMeterClockTask() throws RcException{
		// Reads a 645 meter's clock through an older terminal: two MeterInfos with command type 12
		// ask for the date and the time in one task, so returnResponse sees two replies; items
		// match downRcTask and the task goes through ImageTask with 0x0010.
		log.debug("meterId = [{}],资产号:[{}]下发召测时钟任务", meterId, tmnlAssetNo);
		
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "5";
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		
		item.setValue(collPort.toString());
		
		String brate = this.getCmeter().getBandRate();
		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		byte ctrlCode = (byte) (0x0b + (bandrate << 5));
		
		// 控制字
		item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
		items.add(item);
		
		// 接收超时时间(后台)
		int overtime = ShareGlobalObj.getInstance().getRatioMeterOvertime() | 0x80;
		item = new Item(protcolCode + "1001003", String.valueOf(overtime));
		items.add(item);
		// 接收超时时间(前置机)
		item = new Item(protcolCode + "1001004", "188");
		items.add(item);
		
		// 重发次数
		item = new Item(protcolCode + "1001005", "1");
		items.add(item);
		
		// 优先级
		item = new Item(protcolCode + "1001006", "高");
		items.add(item);
		// 从电表中取得表计信息再次设值
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setCmdType(12);//透传方式：645
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		
		mi.setNote("01010004");// 电表日期周次
		
		meterInfos.add(mi);

		// The time entry follows the date entry; returnResponse needs the date reply before this
		// one to build the full timestamp.
		MeterInfo miTime = new MeterInfo();
		miTime.setMeterAddr(this.getCmeter().getCommAddr1());
		miTime.setBakString(this.getCmeter().getAssetNo());
		miTime.setCmdType(12);//透传方式：645
		miTime.setMeterID(this.getMeterId());
		miTime.setIdentityType(this.getCmeter().getEncryptType());	
		miTime.setNote("02010004");// 电表时间
		meterInfos.add(miTime);
		
		TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x0010);// 16
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		// 下发单个终端任务就好了
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		
		TermTaskInfo chTask = taskInfo;
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();// 本地缓存任务
		TaskInfo tInfo = new TaskInfo();// 接收前置返回结果
		TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, tInfo);// 生产任务前置
			// 判断是否生产任务前置时,返回有错误的
		if(chRet.getErrMsg() == null){
			// 缓存任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);// 缓存前置采集执行任务
		}else{
			log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg()); // 日志记录
		    throw new RcException(RcError.ERROR3, "生产任务失败");
		}
	}
	
	/***
	 * 下发最新版本终端任务（面向对象），做电表时钟召测
	 */
	private void downOOPMeterClockTask() throws RcException {
		// Same two-part 645 clock read for a terminal on protocol "24": object-oriented-style
		// items, each MeterInfo carrying the CommNo version, and function code 0x1007 through
		// ImageTask.
		log.debug("meterId = [{}],资产号:[{}]下发面向对象终端召测时钟任务", meterId, tmnlAssetNo);
		
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		String protcolCode = null;
		
		try{
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			protcolCode = to.getProtocolCode();
		} catch(Exception e){
			log.error("", e);
		}
		
		//抄表端口
		Item item = new Item("");
		items.add(item);
		
		if (protcolCode == null) protcolCode = "24";// 采用规约类别24
		item.setCode(protcolCode + "1001001");
		Integer collPort = null;
		collPort = this.getCmeter().getCollPort();
		// 0-230M；1-窄带宽；2-RS485-1；3-RS485-2；4-RS485-3；5-载波；31-RS485-I(P分量)；32-RS485-II(Q分量)；33-RS485-III(接继电器);
		if(collPort == 2)
			item.setValue("F201010200FF,1");// RS485-1
		else if(collPort == 3)
			item.setValue("F201010200FF,2");// RS485-2		
		else if(collPort == 31)
			item.setValue("F209010200FF,1");// RS485-I
		
		
		String brate = this.getCmeter().getBandRate();
		
		if (brate == null) brate = "2400";// 默认情况下2400
		int bandrate = 3; // 2400bps
		if (brate.equals("2400"))
			bandrate = 3;
		else if (brate.equals("300"))
			bandrate = 0;
		else if (brate.equals("600"))
			bandrate = 1;
		else if (brate.equals("1200"))
			bandrate = 2;
		else if (brate.equals("4800"))
			bandrate = 4;
		else if (brate.equals("7200"))
			bandrate = 5;
		else if (brate.equals("9600"))
			bandrate = 6;
		else if (brate.equals("19200"))
			bandrate = 7;
		
		// 控制字
		item = new Item(protcolCode+"1001002",String.valueOf(bandrate));
		items.add(item);
		
		        /////获取系统管理参数中的相关参数/////
        
		 item = new Item(protcolCode+"1001003",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 // 接收超时时间(前置机)
		 item = new Item(protcolCode+"1001004",String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
		 items.add(item);
		 
		 ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		 
		 MeterInfo mi = new MeterInfo();
		 mi.setMeterAddr(this.getCmeter().getCommAddr1());
		 mi.setBakString(this.getCmeter().getAssetNo());
		 mi.setCmdType(12);//透传方式：645
		 mi.setMeterID(this.getMeterId());
		 mi.setIdentityType(this.getCmeter().getEncryptType());
		 mi.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));

		 mi.setNote("01010004");// 电表日期周次
		
		meterInfos.add(mi);
		

		MeterInfo miTime = new MeterInfo();
		miTime.setMeterAddr(this.getCmeter().getCommAddr1());
		miTime.setBakString(this.getCmeter().getAssetNo());
		miTime.setCmdType(12);//透传方式：645
		miTime.setMeterID(this.getMeterId());
		miTime.setIdentityType(this.getCmeter().getEncryptType());	
		miTime.setVersion(Integer.valueOf(this.getCmeter().getCommNo()));

		miTime.setNote("02010004");// 电表时间
		meterInfos.add(miTime);

		
		TermTaskInfo  taskInfo = new TermTaskInfo(); 
		taskInfo.setFuncCode((short) 0x1007);// 最新型费控 4103
		List<Object> objList = new ArrayList<Object>();
		long key = ShareGlobalObj.getInstance().getTaskId();// 任务号
		taskInfo.setKey(key);
		int size = paramItems.size();
		for (int j = 0; j < size; j ++)
			objList.add(paramItems.get(j));           
		taskInfo.setObjList(objList);             
		taskInfo.setMeterInfos(meterInfos);    
		// 下发单个终端任务就好了
		taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
		
		TermTaskInfo chTask = taskInfo;
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();// 本地缓存任务
		TaskInfo tInfo = new TaskInfo();// 接收前置返回结果
		TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, tInfo);// 生产任务前置
			// 判断是否生产任务前置时,返回有错误的
		if(chRet.getErrMsg() == null){
			// 缓存任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);// 缓存前置采集执行任务
		}else{
			log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg()); // 日志记录
		    throw new RcException(RcError.ERROR3, "生产任务失败");
		}
	}
	
	
	/**
	 * 面向对象版终端召测面向对象规约电表时钟（主电表用）
	 */
	private void callOOPVerMeterClock() throws RcException{
		// Clock read for object-oriented meters, used in step 0 whatever the terminal protocol:
		// one empty item with no port, baud or timeout, and one MeterInfo with command type 10,
		// sent through qstTermParamTask with function code 0x1001 (4097).
		List<String> tmnlAssetNos = new ArrayList<String>();
		tmnlAssetNos.add(tmnlAssetNo);
		
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem pi = new ParamItem();
		pi.setFn((short) 1);
		pi.setPoint((short) 0);
		ArrayList<Item> items = new ArrayList<Item>();
		pi.setItems(items);
		paramItems.add(pi);
		
		Item item = new Item("");
		items.add(item);
		
		ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo mi = new MeterInfo();
		mi.setMeterAddr(this.getCmeter().getCommAddr1());
		mi.setBakString(this.getCmeter().getAssetNo());
		mi.setMeterID(this.getMeterId());
		mi.setIdentityType(this.getCmeter().getEncryptType());
		mi.setCmdType(10);//FLAG标志，面向对象命令标识
		mi.setNote("4000010200FF");//面向对象命令 4000010200FF 查询电表时钟
		meterInfos.add(mi);
		
		List<TaskTermRelations> relationsList = null;
		
		try {
			relationsList = qstTermParamTask(tmnlAssetNos, (short) 0x1001, paramItems, meterInfos);
		} catch(Exception e){
			log.error("", e);
		}
		if (relationsList == null || relationsList.size() == 0) {
			log.error("meterId:[{}], gettaskerror", meterId);
			throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
		}
		
		long taskId = relationsList.get(0).getTaskId();
		if (taskId <= 0) {
			throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
		}
		log.info("终端:[{}]任务:[{}]放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
	}
	
	/**
	 * 合并taskParam的Key,Value匹配
	 * @param mFn
	 * @param fn
	 * @param items
	 * @return
	 * @throws Exception 
	 */
	private Map<Short, List<Item>> setFnList(Map<Short, List<Item>> mFn,
			short fn, List<Item> items) throws Exception {
		// Returns a map holding items under fn: a null or empty map is replaced by a new HashMap,
		// and an existing map gets its fn entry put whether or not one was there, so a repeated fn
		// keeps only the last list. Any failure is rethrown as a plain Exception carrying the
		// cause's text.
		try {
			if(mFn == null || mFn.size() <= 0){
				mFn = new HashMap<Short, List<Item>>();
				mFn.put(new Short(fn), items);
				
				return mFn;
			}
			List<Item> tmpmFn = mFn.get(new Short(fn));
			if(tmpmFn == null) {
				mFn.put(new Short(fn), items);
				
				return mFn;
			} else {
				mFn.put(new Short(fn), items);
				
				return mFn;
			}
		} catch(Exception e) {
			throw new Exception("接口调用设置FN出错," + e.toString());
		}
	}
	
	
/**
 * Turns paramItems into TaskInfo's point→fn→items map and passes it with meterInfos to setTask.
 * With the single item every caller here uses (fn 1, point 0) the map is {0: {1: items}}. An empty
 * paramItems returns null and an empty terminal list returns an empty list; callers treat both as
 * ERROR3.
 */
private List<TaskTermRelations> qstTermParamTask(List<String> tmnlAssetNos, short funccode, List<ParamItem> paramItems,
			List<MeterInfo> meterInfos) throws Exception  {
		List<TaskTermRelations> relations = new ArrayList<TaskTermRelations>();
		 
		// 清除已经下发成功的
		if (relations.size() > 0) {
			for (TaskTermRelations r : relations) {
				tmnlAssetNos.remove(r.getTmnlAssetNo());
			}
		}
		
		if (tmnlAssetNos.size() <= 0)
			return relations;
		
		TaskInfo taskInfo = new TaskInfo();
		boolean ok = false;
		log.debug("开始下发费控参数 !");
		try {	
				int size = paramItems.size();
				for (int i = 0; i < size; i++) {
					short fn = paramItems.get(i).getFn();
					List<Item> items = paramItems.get(i).getItems();
					
					short point = paramItems.get(i).getPoint();
				
					// An existing point map is merged through setFnList, otherwise a new one is
					// built; it is set back after each item so the next item sees it.
					Map<Short, Map<Short, List<Item>>> mPn = taskInfo.getPnFuncs();
					if (mPn == null) {
						Map<Short, List<Item>> mFn = new HashMap<Short, List<Item>>();
						mFn.put(new Short(fn), items);
						if(mPn == null) {
							mPn = new HashMap<Short, Map<Short,List<Item>>>();
						}
						mPn.put(new Short(point), mFn);
					} else {
						Map<Short, List<Item>> mFnList = mPn.get(new Short(point));
						Map<Short, List<Item>> newFnList = setFnList(mFnList, fn, items); 
						mPn.put(new Short(point), newFnList);
					}
					taskInfo.setPnFuncs(mPn);
					ok = true;
			}
			
			if(ok) {
				taskInfo.setMeterInfos(meterInfos);
				// A null computerName makes setTask use the referTask overload without a node
				// name.
				List<TaskTermRelations> retRelations = setTask(tmnlAssetNos, funccode, taskInfo, null);
				
				return retRelations;
			} else {
				return null;
			}
		} catch(Exception e) {
			log.error("", e);
			throw new Exception("召唤参数错," + e.toString());
		}
	}
	
	/**
	 * @param tmnlAssetNos 终端资产号集合
	 * @param funcCode 功能码
	 * @param taskinfo 任务信息：包括参数、命令信息等
	 * @param computerName 计算机名称
	 * @throws Exception
	 */
	private List<TaskTermRelations> setTask(List<String> tmnlAssetNos, short funcCode,
			TaskInfo taskinfo, String computerName) throws Exception {
		// Produces one TaskTermRelations per terminal, in list order. A failure for one terminal
		// becomes task id -1 with the collected reasons as its error message and does not stop the
		// loop; callers here read only the first entry.
		List<TaskTermRelations> relationsList;
		int size = tmnlAssetNos.size();
		relationsList = new ArrayList<TaskTermRelations>();
		long taskId = -1;
		StringBuffer msg;
		try {
			for (int i = 0; i < size; i++ ) {
				ArrayList<TermTaskInfoLocal> termTaskInfoList = new ArrayList<TermTaskInfoLocal>();
				// 保存返回错误信息
				msg = new StringBuffer();
				// 取出当前终端
				String tmnlAssetNo = tmnlAssetNos.get(i);
				TaskTermRelations trelations = new TaskTermRelations();
				trelations.setTmnlAssetNo(tmnlAssetNo);
				if(taskinfo == null) {
					log.debug("终端号:[{}]taskinfo == null!", tmnlAssetNo);
				}
	
				try {
					if (computerName == null) {
						taskId = referTask(tmnlAssetNo, funcCode, taskinfo, msg, termTaskInfoList);
						log.debug("computerName == null");
					} else {
						taskId = referTask(tmnlAssetNo, funcCode, taskinfo, computerName, msg, termTaskInfoList);
						log.debug("computerName != null,节点名:[{}]", computerName);
					}
				} catch (Exception e) {
					taskId = -1;
					 log.error("Exception::::终端号:[{}]获得任务号:[{}]", tmnlAssetNo, taskId, e);
				}
				
				log.debug("终端号:[{}] 获得任务号:[{}]", tmnlAssetNo, taskId);
				//判断taskId的正负
				trelations.setTaskId(taskId);
				// A rejected terminal also has its temporary task info cleared, so only accepted
				// terminals carry one.
				if(taskId <= 0) {
						trelations.setTmpTermTaskInfo(null);
				}
					
				// msg is created for every terminal, so the error message is set each time; an
				// accepted terminal gets an empty string.
				if(msg != null)
					trelations.setErrMsg(msg.toString());
				relationsList.add(trelations);
			}
		} catch (Exception e) {
			log.error("", e);
			throw new Exception(e.toString());
		}
		
		return relationsList;
	}
	
	/** 
	 * 
	 * @param tmnlAssetNo 
	 * @param funcCode 功能码
	 * @param taskInfo 终端任务信息：
	 * @param msg 消息体
	 * @return
	 * @throws Exception
	 */
	private long referTask(String tmnlAssetNo, short funcCode,
			TaskInfo taskInfo, StringBuffer msg,
			ArrayList<TermTaskInfoLocal> termTaskInfoList) throws Exception {
		// Delegates with a null node name.
		return referTask(tmnlAssetNo, funcCode, taskInfo, null, msg, termTaskInfoList);
	}
	
	/**
	 * Checks in order that the terminal exists, taskInfo is present, collection mode is set, a
	 * real-time status exists, the gateway IP and port are usable and funcCode is positive; the
	 * first failed check appends its reason to msg and returns -1. Otherwise it builds a
	 * TermTaskInfoLocal of type 5 under a fresh task id, caches it with taskInfo in ShareGlobalObj
	 * and returns the id. An exception returns -1 with no message.
	 */
	private long referTask(String tmnlAssetNo, short funcCode,
			TaskInfo taskInfo, String compterName, StringBuffer msg, 
			ArrayList<TermTaskInfoLocal> termTaskInfoList) throws Exception {
		try {
			// 判断全局缓存区的终端是否为空
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			if(to == null ) {
				log.error("tmnlRun == null");
				log.debug("tmnlRun == null;");
				msg.append("终端为空,");
				return -1;
			}
			if(taskInfo == null) {
				log.error("taskInfo == null");
				log.debug("taskInfo == null");
				msg.append("任务信息为空,");
				return -1;
			}
			
			String collMode = to.getCollMode();
			if(collMode == null) {
				log.error("召唤任务通讯类型为空");
				log.debug("召唤任务通讯类型为空");
				log.debug("collMode == null)");
				msg.append("通讯类型为空,");
				return -1;
			}
			String protocolCode = to.getProtocolCode();

			// 判断终端状态如何
			ATmnlRealTime tstatus = (ATmnlRealTime) ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
			if(tstatus == null) {
				log.debug("serverMode == true");
				msg.append("服务端方式,上线状态为空,");
				return -1;
			}
			//到此表示serverMode
			TermTaskInfoLocal info = new TermTaskInfoLocal();
			long taskId = ShareGlobalObj.getInstance().getTaskId();
			info.setTaskId(taskId);
			info.setTaskType((short) 5);
			info.setTmnlAssetNo(tmnlAssetNo);
			info.setTerminalAddr(to.getSrcTerminalAddr());

			info.setProtocol(protocolCode);

			info.setTaskStartTimeForApp(new Date());// Task初始时间

			info.setCollMode(collMode);
			if (tstatus.getGateIp() == null) {
				log.error("召唤任务ip为空");
				msg.append("服务端方式,网关IP为空,");
				return -1;
			}
			if(tstatus.getGatePort() <= 0) {
				log.error("召唤任务port<=0");
				msg.append("服务端方式,网关端口为空,");
				return -1;
			}
			// funcCode is a short, so 0x1001 (4097) and 0x1007 (4103) pass this check, while any
			// value from 0x8000 up reads as negative and is rejected.
			if(funcCode <= 0) {
				log.error("召唤任务funcCode<=0");
				msg.append("服务端方式,funcCode<=0,");
				return -1;
			}
			
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			info.setFuncCode(funcCode);

			// This list belongs to setTask's loop and is not returned; the two ShareGlobalObj
			// caches below are what make the task visible to the front end.
			termTaskInfoList.add(info);
			
			
			ShareGlobalObj.getInstance().appendFrontTaskInfo(taskId, taskInfo);// 缓存前置接收任务
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);// 缓存前置采集执行任务			
						
			return taskId;
		} catch (Exception e) {
			log.error("", e);
			return -1;
		}
		
	}

	/**
	 * 前置处理
	 * 在实现类中调用
	 * 
	 */
	
	public void returnResponse(Response resp) {
		// Handles every front-end reply for this meter: step 0 in province "3" is the clock read
		// and resubmits as step 1, steps 0 and 1 otherwise judge the command reply, and step 10
		// judges the status-word reply. The RatioCtrl switches are read once at the top. Paths
		// that keep the job alive return early; the rest end by dropping the meter task and the
		// terminal's execution status.
		boolean isCall = RatioCtrl.isCall();
		boolean isCallOOP = RatioCtrl.isCallOOP();
		int delayCall = RatioCtrl.getCallDelay();
		boolean isOpenOnce = RatioCtrl.isOpenOnce();
		boolean isOpenRelay = RatioCtrl.isOpenRelay();
		// Step 0 also arrives here for provinces other than "3", because run fell through to case
		// 1 without changing step, and is handled as a command reply.
		if(step == 0 || step == 1){
			if(ShareGlobalObj.getInstance().getSysProvince().equals("3") && step == 0){
				if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
					// A positive error code id marks success. The first data code must be the
					// clock code shown, parsed as yyyy-MM-dd HH:mm:ss. Example: meter 12 s ahead
					// of serverTime gives 12000 ms and a stored offset of 12; integer division
					// truncates toward zero, so -1500 ms becomes -1.
					if(resp.getErrorCodeId() > 0){
						// 成功获取到终端主电表时间
						List<DbData> dbs = resp.getDbDatas();
						if(dbs != null && !dbs.isEmpty()){
							List<DataCode> dataCodes = dbs.get(0).getDataCodes();
							if(dataCodes != null && !dataCodes.isEmpty() && dataCodes.get(0).getName().equals("400001020001")){
								// 数据代码：400001020001 含义：电表日历时钟
								try {
									String metDate = (String)dataCodes.get(0).getValue();
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									long metTime = sdf.parse(metDate).getTime();
									long timeDiffVal = (metTime - serverTime)/1000;
									
									dao.updateMeterClock(appNo, meterId, serverTime, metTime, timeDiffVal);
									
									this.step = 1;// 召测电表时钟成功,下发费控任务
									// The same object runs again on the pool as step 1 and sends
									// the command; returning here skips the cleanup at the end, so
									// the meter stays registered.
									RatioCtrlTask.threadPool.execute(this);
									return ;
								} catch (Exception e) {
									log.error("JB费控任务面向对象电表时钟处理异常");
								}
							}
						}
					}
					
					// An unusable clock reply advances only when the front end reports no more
					// replies; otherwise the method returns and waits for the next one.
					if(!resp.isContinue()){
						log.error("终端[{}]面向对象电表[{}]召测电表时间异常,跳过该步骤", tmnlAssetNo, meterId);
						
						this.step = 1;// 召测电表时钟失败,同样下发费控任务
						RatioCtrlTask.threadPool.execute(this);
					}
					return ;
				}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
					// 成功读取到主电表时钟
					if(resp.getErrorCodeId() > 0){
						List<DbData> dbDatas = resp.getDbDatas();
						if(dbDatas != null && !dbDatas.isEmpty()){
							List<DataCode> dataCodes = dbDatas.get(0).getDataCodes();
							if(dataCodes != null && !dataCodes.isEmpty()){
								// 645 clock replies come one per data item: the date reply is only
								// stored, and nothing advances until a time reply arrives with a
								// stored date.
								if(dataCodes.get(0).getName().equals("01010004001")){// 获取该终端下主电表日期
									this.meterDate = (String)dataCodes.get(0).getValue();
								}else if(dataCodes.get(0).getName().equals("02010004001") && (this.meterDate != null && !this.meterDate.equals(""))){
									// Date and time are joined with a space and parsed with a
									// weekday field (E), which SimpleDateFormat reads in the
									// default locale; a ParseException is logged and the reply
									// falls to the isContinue check below.
									String meterTimeStr = String.format("%s %s", this.meterDate, dataCodes.get(0).getValue());
									try {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss");
										long meterTime = sdf.parse(meterTimeStr).getTime();
										long timeDiffVal = (meterTime - this.serverTime)/1000;
										dao.updateMeterClock(appNo, meterId, this.serverTime, meterTime, timeDiffVal);
										
										this.step = 1;// 召测电表时钟成功，下发费控任务
										RatioCtrlTask.threadPool.execute(this);
										return ;
									} catch (ParseException e) {
										log.error("", e);
									}
								}
							}
						}
					}
					if(!resp.isContinue()){
						log.error("终端[{}]电表[{}]召测电表时间异常,跳过该步骤", tmnlAssetNo, meterId);
						
						this.step = 1;// 召测电表时钟失败,同样下发费控任务
						RatioCtrlTask.threadPool.execute(this);
					}
				}else{
					log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
				}
				// Returning here keeps the meter task and terminal status registered while the
				// clock read is in progress or step 1 has just been resubmitted.
				return ;
			}
			
			// Each command reply counts as an attempt before any limit check, so with
			// getTotalSendCnt() = 3 the third reply already meets the limit.
			sendCnt ++;
			LocalDateTime dateTime = LocalDateTime.now();
			// A call delay of 60 puts callTime one minute after this reply; it is stored with the
			// status-read outcome.
			dateTime = dateTime.plusSeconds(delayCall);
			callTime = DateTimeUtil.LocalDateTime2Date(dateTime);
			List<ResponseItem> items = resp.getResponseItems();
			// No response items, or a null first item, is handled as a failed attempt in
			// failProcess.
			if(items == null || items.size() <= 0){// 分析结果失败
				failProcess(isCall, isCallOOP, isOpenOnce, isOpenRelay, resp);
			}else{
				ResponseItem item = items.get(0);
				if (item == null) {
					failProcess(isCall, isCallOOP, isOpenOnce, isOpenRelay, resp);
				} else if (item.getErrorCode() > 0) {
					log.debug("终端:[{}]任务返回成功,移除meterId:[{}]", resp.getTmnlAssetNo(), meterId);
					dao.saveResult(Status.s14, sendCnt, appNo, meterId);
					statusCode = Integer.parseInt(Status.s14.getId());
					
					if (ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){			
						if(ShareGlobalObj.getInstance().isCallStatus()){
							// 开启状态字召测才启动表状态召测
							if(meterCtrlFlag.equals("12") && isCall && isCallOOP && sendCnt <= RatioCtrl.getTotalSendCnt()) {
								RatioCtrlTask.appendCallMap(this);
							}
						}
					}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
						if(ShareGlobalObj.getInstance().isCallStatus()){
							if(item.getCode() != null && item.getCode().length() > 0){// 召测到正确的状态字
								// 根据报文解析返回电表状态字
								try {
									// A 645 reply may already carry the status word as
									// ';'-separated "name:value" fields; the field index depends
									// on meterCtrlFlag and flagValue, and the number after the
									// colon is stored. Example: if field 2 is "x:1", a power-off
									// command stores 1. Bad indices or numbers are logged and
									// leave backOrderStatus unchanged.
									String[] tmps = item.getCode().split(";");
									// 根据召测报文内容,分析得到backOrderStatus 的值
									if(getMeterCtrlFlag().equals("10")){// 报警
										if(this.flagValue == 0){
											backOrderStatus = Integer.parseInt(tmps[7].split(":")[1]);// 报警动作值
										}else if(this.flagValue == 1){
											backOrderStatus = Integer.parseInt(tmps[6].split(":")[1]);// 报警值
										}
									}else if(getMeterCtrlFlag().equals("11")){// 跳闸
										if(this.flagValue == 0){
											backOrderStatus = Integer.parseInt(tmps[9].split(":")[1]);// 跳闸解除
										}else if(this.flagValue == 1){
											backOrderStatus = Integer.parseInt(tmps[8].split(":")[1]);// 跳闸动作发生
										}
									}else if(getMeterCtrlFlag().equals("12")){// 远程
										// isPowerOff covers flagValue 0, 3 and 4, so all three
										// read field 2.
										if(isPowerOff()){// 分闸
											backOrderStatus = Integer.parseInt(tmps[2].split(":")[1]);// 分闸动作
										}else if(this.flagValue == 1){// 合闸
											backOrderStatus = Integer.parseInt(tmps[1].split(":")[1]);// 合闸动作
										}else if(this.flagValue == 2){
											backOrderStatus = Integer.parseInt(tmps[0].split(":")[1]);// 恢复正常状态
										}
									}
									log.debug("帧2格式相应命令状态为[{}]", backOrderStatus);
								} catch (Exception e) {
									log.error("", e);
								}
								
							}else{// 未召测到正确的状态字
								// Without a status word in the reply, a remote command is queued
								// for a separate status read when isCall is on and the limit is
								// not passed.
								if(meterCtrlFlag.equals("12") && isCall && sendCnt <= RatioCtrl.getTotalSendCnt()){
									RatioCtrlTask.appendCallMap(this);
								}
							} 
					    	
							// 返回的电表表号,与应用单元存储的电表资产号比较,并更新应用单元
							if(item.getBlockSN() != null){
								// blockSN "1;<number>" reports the meter number just read; if it
								// does not end with the stored asset number the returned number is
								// saved, otherwise the stored one.
								String[] tmp = item.getBlockSN().split(";");
								if(tmp.length > 1 && tmp[0].equals("1")){// 1代表返回为立即测量的电表表号
									if(!tmp[1].endsWith(this.getCmeter().getAssetNo())){
										log.error("meterId=[{}]*******************重要错误:表号和存储的资产号不一致", meterId);
										dao.saveEntryPt(meterId, tmp[1], 1);// 表示返回的是真实的资产号,exec_status=1为成功
									}else{
										dao.saveEntryPt(meterId, this.cmeter.getAssetNo(), 1);
									}
								}
							}
						}
					}else{
						log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
					}
				} else {
					Status status = null;
	
					// Authentication and password errors give s50 until the limit, then s16;
					// no-data gives s51, then s16; anything else gives s15 or s16 at the limit.
					// Example with limit 3: a password error at sendCnt 2 gives s50, at sendCnt 3
					// gives s16.
					if (item.getErrorCode() == ErrorCode.Authentication_Err.getId()) { // 密码错
						failureCode = Status.s50.getDesc();
						// 密码错误的要区分状态16和50
						if (sendCnt >= RatioCtrl.getTotalSendCnt()) { // 尝试次数大于指定次数
							status = Status.s16; // 执行失败
						} else {
							status = Status.s50; // 密码错误（再次尝试）
						}
						
					} else if (item.getErrorCode() == ErrorCode.Password_Err.getId()) { // 密码错
						failureCode = Status.s50.getDesc();
						if (sendCnt >= RatioCtrl.getTotalSendCnt()) { // 尝试次数大于指定次数
							status = Status.s16; // 状态为执行失败
							// With isOpenRelay on, a remote power-off that hits the limit on a
							// password error is recorded as success s14.
							if(isOpenRelay && meterCtrlFlag.equals("12") && isPowerOff()){
								status = Status.s14;
							}
						} else {
							status = Status.s50; // 密码错误
						}
						
					} else if (item.getErrorCode() == ErrorCode.NoData_Err.getId()) { // 无请求数据
						failureCode = Status.s51.getDesc();
						if (sendCnt >= RatioCtrl.getTotalSendCnt()) { // 尝试次数大于指定次数
							status = Status.s16;// 执行失败
						} else {
							status = Status.s51; // 无此数据（再次尝试）
						}
					}
					if(status == null){
						if (sendCnt >= RatioCtrl.getTotalSendCnt()) { // 尝试次数大于指定次数
							status = Status.s16;// 状态为执行失败
							// The same isOpenRelay rule applies to unlisted errors; authentication
							// and no-data errors have no such case.
							if(isOpenRelay && meterCtrlFlag.equals("12") && isPowerOff()){
								status = Status.s14;
							}
							if(item.getErrorCode() == ErrorCode.NakAnswer.getId()){
								failureCode = "否认报文";
							} else if(item.getErrorCode() == ErrorCode.NoAnswer.getId()) {
								failureCode = "终端无响应";
							} else if(item.getErrorCode() == ErrorCode.B_UP_REPORT_ERROR.getId()) {
								failureCode = "上行报文错误";
							}
						} else { // 尝试次数小于指定次数
							status = Status.s15; // 重试
							failureCode = Status.s15.getDesc();
							if(item.getErrorCode() == ErrorCode.NakAnswer.getId()){
								failureCode = "否认报文";
							} else if(item.getErrorCode() == ErrorCode.NoAnswer.getId()) {
								failureCode = "终端无响应";
							} else if(item.getErrorCode() == ErrorCode.B_UP_REPORT_ERROR.getId()) {
								failureCode = "上行报文错误";
							}
						}
					}
					// isOpenOnce makes any failed remote power-off final at once: s16 is saved
					// whatever sendCnt is, and no status read is queued.
					if(isOpenOnce && meterCtrlFlag.equals("12") && isPowerOff()){// 分闸需要一次成功，否则直接执行失败
						statusCode = Integer.parseInt(Status.s16.getId());
						dao.saveResult(Status.s16, sendCnt, appNo, meterId, failureCode);
					}else{
						statusCode = Integer.parseInt(status.getId());
						// 判断需不需要进行召测；密码错误不进行召测，省份编码1返回否认报文时也不召测
						if(meterCtrlFlag.equals("12") && isCall && item.getErrorCode() != ErrorCode.Authentication_Err.getId() && item.getErrorCode() != ErrorCode.Password_Err.getId() && sendCnt <= RatioCtrl.getTotalSendCnt()
								&& (!ShareGlobalObj.getInstance().getSysProvince().equals("1") || item.getErrorCode() != ErrorCode.NakAnswer.getId())){
							if (ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){			
								// 开启状态字召测才启动表状态召测
								if(!isCallOOP){
									log.info("未开启面向对象规约电表状态字召测");
								}else{
									RatioCtrlTask.appendCallMap(this);
								}
							}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
								RatioCtrlTask.appendCallMap(this);
							}else{
								log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
							}
						}
						dao.saveResult(status, sendCnt, appNo, meterId, failureCode);
					}
				}
			}
			
			// With no status read queued, the outcome is written now with a null callTime.
			// Example: s14 with no parsed status writes result 1, any other status writes 0, and a
			// parsed backOrderStatus is written as both state and result unless statusCode is 50.
			if(!RatioCtrlTask.isCallMapContains(meterId)){// 不需要召测
				log.error("backOrderStatus:[{}]StatusCode:[{}]meterId:[{}]appNo:[{}]", backOrderStatus, statusCode, meterId, appNo);
				if(backOrderStatus ==  null || statusCode == 50){
					if(statusCode == 14){
						dao.updateIMetCallStatus(null, -1, -1, 1, 1, appNo, meterId);
					}else{
						dao.updateIMetCallStatus(null, -1, -1, 0, 1, appNo, meterId);
					}
				}else{
					if(statusCode == 14){
						dao.updateIMetCallStatus(null, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
					}else{
						dao.updateIMetCallStatus(null, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
					}
				}
			}else{
				log.info("appNo:[{}],meterId:[{}],prepare to call ", appNo, meterId);
			}
		}else if(step == 10){
			if (ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())) {
				List<DbData> dbs = resp.getDbDatas();
				if(dbs != null && dbs.size() > 0){
					try{
						int hezha = -1;// 合闸状态
						int ctrlstatus = -1;// 用户配置合闸或跳闸状态
						int orderstatus = -1;// 继电器命令状态
						int result = 0;
						if(dbs.get(0).getDataCodes() != null && dbs.get(0).getDataCodes().size() > 0){
							for(DataCode data : dbs.get(0).getDataCodes()){
								// Two data-code names carry the relay state and two the relay
								// command state; value 1 maps to 0 and 0 to 1 in hezha and
								// orderstatus, and any other value leaves -1.
								if(data.getName().equalsIgnoreCase("20140102000303") || data.getName().equalsIgnoreCase("201401020003500003")){
									log.debug("面向对象电表运行状态字继电器状态:[{}]", (int)data.getValue());
									if((int)data.getValue() == 1){
										hezha = 0;
									}else if((int)data.getValue() == 0){
										hezha = 1;
									}
								}else if(data.getName().equalsIgnoreCase("20140102000304") || data.getName().equalsIgnoreCase("201401020003500004")){
									log.debug("面向对象电表运行状态字继电器命令状态:[{}]", (int)data.getValue());
									if((int)data.getValue() == 1){
										orderstatus = 0;// 断
									}else if((int)data.getValue() == 0){
										orderstatus = 1;// 通
									}
								}
							}
							// For a remote power-off the command state is inverted into ctrlstatus
							// so that 1 means the requested state was reached; other remote
							// commands copy it. Other flags keep ctrlstatus -1 and result 0.
							if(getMeterCtrlFlag().equals("12")){// 远程
								if(isPowerOff()){
									if(orderstatus == 1){// 当前是通
										ctrlstatus =  0;// 则改为断
									}else if(orderstatus == 0){
										ctrlstatus = 1;// 当前是断
									}
								}else{
									ctrlstatus = orderstatus;
								}
							}
							if(getMeterCtrlFlag().equals("12")){
								// Power-off succeeds on ctrlstatus 1 with hezha 0, or on hezha 0
								// alone in province "1"; switch-on needs ctrlstatus 1; restore
								// needs ctrlstatus 1 with hezha 1, or hezha 1 alone in province
								// "1". Example: flagValue 0 with both data values 1 gives hezha 0,
								// orderstatus 0, ctrlstatus 1 and result 1.
								switch (flagValue) {
								case 0: // 分闸动作
								case 3:
								case 4:
									if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {// 电表状态字表明已经跳闸则算成功
										if(hezha == 0) {
											result = 1;
										} else {
											result = 0;
										}
									}
									else {
										if(ctrlstatus == 1 && hezha == 0){
											result = 1;
										}else{
											result = 0;
										}
									}
									break;
								case 1: // 合闸动作
									if(ctrlstatus == 1){
										result = 1;
									}else{
										result = 0;
									}
									break;
								case 2: // 恢复正常状态
									if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {// 电表状态字表明已经合闸则算成功
										if(hezha == 1) {
											result = 1;
										} else {
											result = 0;
										}
									}
									else {
										if(ctrlstatus == 1 && hezha == 1){
											result = 1;
										}else{
											result = 0;
										}
									}
									break;
								default:
									result = -1;
									break;
								}
							}
							log.debug("statusCode:[{}] result:[{}] sendCnt:[{}]", statusCode, result, sendCnt);
							// A password-error status (50) forces result 0 but still lets the
							// write below happen once the limit is reached.
							if(statusCode == 50){// 密码错误依旧处理状态字逻辑
								result = 0;
							}
							// Otherwise nothing is written for this read.
							if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt() || result == 1){// 重试结束或者操作成功的情况更新,其余等待重试
								log.error("update db record: ctrlstatus = [{}] hezha= [{}] result [{}] meterId: [{}] appNo:[{}]", ctrlstatus, hezha, result, meterId, appNo);
								dao.updateIMetCallStatus(callTime, ctrlstatus, hezha, result, 1, appNo, meterId);
							}
						}else{
							// With no data codes, the command outcome is used instead: province
							// "1" records result 2 for an unconfirmed failure, and a parsed
							// backOrderStatus is written as state and result when statusCode is
							// 14.
							if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt()){
								log.error("召测状态字3无结果更新:statuscode:[{}] backOrderStatus:[{}] meterId:[{}] appNo:[{}]", statusCode, backOrderStatus, meterId, appNo);
								if(backOrderStatus ==  null){
									if(statusCode == 14){
										dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
									}else{
										if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
											dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
										} else {
											dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
										}
									}
								}else{
									if(statusCode == 14){
										dao.updateIMetCallStatus(callTime, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
									}else{
										if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
											dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
										} else {
											dao.updateIMetCallStatus(callTime, backOrderStatus, -1, 0, 1, appNo, meterId);
										}
									}
								}
							}
						}
					}
					catch(Exception e){
						log.error("面向对象费控召测状态字处理异常",e);
					}
				}else{
					if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt()){
						log.error("召测状态字3无结果更新:statuscode:[{}] backOrderStatus:[{}] meterId:[{}] appNo:[{}]", statusCode, backOrderStatus, meterId, appNo);
						// With no data at all, province "3" and the one area number compared here
						// in province "5" write result 0; all others use the same table as above.
						if(ShareGlobalObj.getInstance().getSysProvince().equals("3") || (ShareGlobalObj.getInstance().getSysProvince().equals("5") && cmeter.getAreaCode() != null && "3640101".equalsIgnoreCase(cmeter.getAreaNo()))){
							dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
						}else{
							if(backOrderStatus ==  null){
								if(statusCode == 14){
									dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
								}else{
									if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
										dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
									} else {
										dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
									}
								}
							}else{
								if(statusCode == 14){
									dao.updateIMetCallStatus(callTime, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
								}else{
									dao.updateIMetCallStatus(callTime, backOrderStatus, -1, 0, 1, appNo, meterId);
								}
							}
						}
					}
				}
				// 移除该map
				
				RatioCtrlTask.removeCallMap(this);
			} else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())) {
				// The first item's code is split at ':' and the part after it at ';' into at least
				// four fields (alarm, relay, command state, protect), each matched against fixed
				// words; an unmatched word leaves -1.
				List<ResponseItem> items = resp.getResponseItems();
				if(items == null || items.size() <= 0){
					if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt()){
						log.error("召测状态字3无结果更新:statuscode:[{}] backOrderStatus:[{}] meterId:[{}] appNo:[{}]", statusCode, backOrderStatus, meterId, appNo);
						if(ShareGlobalObj.getInstance().getSysProvince().equals("3") || (ShareGlobalObj.getInstance().getSysProvince().equals("5") && cmeter.getAreaCode() != null && "3640101".equalsIgnoreCase(cmeter.getAreaNo()))){
							dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
						}else{
							if(backOrderStatus ==  null){
								if(statusCode == 14){
									dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
								}else{
									if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
										dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
									} else {
										dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
									}
								}
							}else{
								if(statusCode == 14){
									dao.updateIMetCallStatus(callTime, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
								}else{
									dao.updateIMetCallStatus(callTime, backOrderStatus, -1, 0, 1, appNo, meterId);
								}
							}
						}
					}
				}
				else{
					try {
						ResponseItem item = items.get(0);
						if(item.getCode() != null){
							String[] val = item.getCode().split(":");
							// Fewer than two ':' parts or fewer than four fields write nothing;
							// the call-map entry is still removed below.
							if(val.length > 1){
								String v = val[1];
								String vv[] = v.split(";");
								
								int gaojing = -1;// 报警
								int hezha = -1;// 合闸状态
								int baodian = -1;// 保电状态
								int ctrlstatus = -1;// 用户配置合闸或跳闸状态
								int orderstatus = -1;// 继电器状态
								int result = 0;
								if(vv.length >= 4){
									if(vv[0].equals("已告警")){
										gaojing = 1;
									}else if(vv[0].equals("未告警")){
										gaojing = 0;
									}
									if(vv[1].equals("断闸")){
										hezha = 0;
									}else if(vv[1].equals("合闸")){
										hezha = 1;
									}
									if(vv[2].equals("通")){
										orderstatus = 1;
									}else if(vv[2].equals("断")){
										orderstatus = 0;
									}
									if(vv[3].equals("保电")){
										baodian = 1;
									}else if( vv[3].equals("非保电")){
										baodian = 0;
									}
									
									// Flags "10" and "11" derive ctrlstatus from the protect and
									// alarm fields, but only "12" computes a result, so for them
									// result stays 0 and a write happens only on status 14 or at
									// the limit.
									if(getMeterCtrlFlag().equals("10")){
										if(getFlagValue() == 0){// 报警动作状态
											if(baodian == 1){
												ctrlstatus = 0;
											}else if(baodian == 0){
												ctrlstatus = 1;
											}
										}else{// 报警状态
											ctrlstatus = baodian;
										}
									}else if(getMeterCtrlFlag().equals("11")){
										if(getFlagValue() == 0){// 跳闸动作状态
											if(gaojing == 1){
												ctrlstatus = 0;
											}else if(gaojing == 0){
												ctrlstatus = 1;
											}
										}else{// 跳闸状态
											ctrlstatus = gaojing;
										}
									}else if(getMeterCtrlFlag().equals("12")){// 远程
										if(isPowerOff()){
											if(orderstatus == 1){// 当前是通
												ctrlstatus = 0;// 则改为断
											}else if(orderstatus == 0){
												ctrlstatus = 1;// 当前是断
											}
										}else{
											ctrlstatus = orderstatus;
										}
									}
									
									// Example: flagValue 0 with fields 已告警;断闸;断;非保电 gives hezha 0,
									// orderstatus 0, ctrlstatus 1 and, outside province "1",
									// result 1.
									if(getMeterCtrlFlag().equals("12")){
										switch (flagValue) {
										case 0: // 分闸动作
										case 3:
										case 4:
											if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {// 电表状态字表明已经跳闸则算成功
												if(hezha == 0) {
													result = 1;
												} else {
													result = 0;
												}
											}
											else {
												if(ctrlstatus == 1 && hezha == 0){
													result = 1;
												}else{
													result = 0;
												}
											}
											break;
										case 1: // 合闸动作
											if(ctrlstatus == 1){
												result = 1;
											}else{
												result = 0;
											}
											break;
										case 2: // 恢复正常状态
											if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {// 电表状态字表明已经合闸则算成功
												if(hezha == 1) {
													result = 1;
												} else {
													result = 0;
												}
											}
											else {
												if(ctrlstatus == 1 && hezha == 1){
													result = 1;
												}else{
													result = 0;
												}
											}
											break;
										default:
											result = -1;
											break;
										}
									}
									log.debug("statusCode:[{}] result:[{}] sendCnt:[{}]", statusCode, result, sendCnt);
									if(statusCode == 50){// 密码错误依旧处理状态字逻辑
										result = 0;
									}
									if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt() || result == 1){// 重试结束或者操作成功的情况更新,其余等待重试
										log.error("update db record: ctrlstatus=[{}] hezha=[{}] result[{}] meterId:[{}] appNo:[{}]", ctrlstatus, hezha, result, meterId, appNo);
										dao.updateIMetCallStatus(callTime, ctrlstatus, hezha, result, 1, appNo, meterId);
									}
								}
							}
						}else{
							// A null code uses the same fallback table as the object-oriented
							// branch.
							if(statusCode == 14 || sendCnt >= RatioCtrl.getTotalSendCnt()){
								log.error("召测状态字3无结果更新:statuscode:[{}] backOrderStatus:[{}] meterId:[{}] appNo:[{}]", statusCode, backOrderStatus, meterId, appNo);
								if(backOrderStatus ==  null){
									if(statusCode == 14){
										dao.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
									}else{
										if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
											dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
										} else {
											dao.updateIMetCallStatus(callTime, -1, -1, 0, 1, appNo, meterId);
										}
									}
								}else{
									if(statusCode == 14){
										dao.updateIMetCallStatus(callTime, backOrderStatus, -1, backOrderStatus, 1, appNo, meterId);
									}else{
										if(ShareGlobalObj.getInstance().getSysProvince().equals("1")) {
											dao.updateIMetCallStatus(callTime, -1, -1, 2, 1, appNo, meterId);
										} else {
											dao.updateIMetCallStatus(callTime, backOrderStatus, -1, 0, 1, appNo, meterId);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("召测任务返回分析结果异常:", e);
					}
				}
				// 移除该map
				
				RatioCtrlTask.removeCallMap(this);
			}else{
				log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
				// 移除该map
				RatioCtrlTask.removeCallMap(this);
			}
		}
		
		// Final cleanup for every path that did not return early; the meter task is dropped here
		// even when a status read was just queued in the call map.
		RatioCtrlTask.removeMeterTask(meterId);
		
		// 执行分析完成后，移除终端执行状态
		ShareGlobalObj.getInstance().getTmnlExecStatus().remove(tmnlAssetNo);
	}

	/**
	 * Records a failed command reply. A negative response error code supplies failureCode, cut to
	 * 12 characters. At the limit the job ends as s16, or s14 for a remote power-off with
	 * isOpenRelay; below it the result is s15, or s16 at once for a remote power-off with
	 * isOpenOnce. Remote commands with isCall on may queue a status read; otherwise the
	 * five-argument updateIMetCallStatus records the outcome.
	 */
	private boolean failProcess(boolean isCall, boolean isCallOOP, boolean isOpenOnce, boolean isOpenRelay, Response response) {
		boolean isFail = false;
		if (response.getErrorCode().getId() < 0) {
			failureCode = response.getErrorCodeStr();
			if(failureCode.length() > 12){
				failureCode = failureCode.substring(0, 12);
			}
		}
		
		// sendCnt was already incremented in returnResponse, so with limit 3 the third failed
		// reply lands here.
		if(sendCnt >= RatioCtrl.getTotalSendCnt()) {// 超过次数没执行完成，改为16更新
			if(isOpenRelay && meterCtrlFlag.equals("12") && isPowerOff()){// 分闸此时认为成功14，失败16
				log.debug("终端:[{}]分闸任务设置为成功,移除meterId:[{}]", tmnlAssetNo, meterId);
				statusCode = Integer.parseInt(Status.s14.getId());
				dao.saveResult(Status.s14, sendCnt, appNo, meterId);
				dao.updateIMetCallStatus(callTime, -1, -1, appNo, meterId);
			}else{
				statusCode = Integer.parseInt(Status.s16.getId());
				dao.saveResult(Status.s16, sendCnt, appNo, meterId, failureCode);
				// 判断需不需要进行状态召测
				if(meterCtrlFlag.equals("12") && isCall && sendCnt <= RatioCtrl.getTotalSendCnt()){
					if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){				
						// 开启状态字召测才启动表状态召测
						if(!isCallOOP){
							log.info("未开启面向对象规约电表状态字召测");
						}else{
							RatioCtrlTask.appendCallMap(this);
						}
					}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
						RatioCtrlTask.appendCallMap(this);
					}else{
						log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
					}
				}else{
					dao.updateIMetCallStatus(callTime, -1, -1, appNo, meterId);
				}
			}
		} else {
			if(isOpenOnce && meterCtrlFlag.equals("12") && isPowerOff()){// 分闸执行需要一次成功
				statusCode = Integer.parseInt(Status.s16.getId());
				dao.saveResult(Status.s16, sendCnt, appNo, meterId, failureCode);
				dao.updateIMetCallStatus(callTime, -1, -1, appNo, meterId);
			}else{
				statusCode = Integer.parseInt(Status.s15.getId());
				dao.saveResult(Status.s15, sendCnt, appNo, meterId);
				failureCode = Status.s15.getDesc();
				if(meterCtrlFlag.equals("12") && isCall && sendCnt <= RatioCtrl.getTotalSendCnt()){
					if(ShareGlobalObj.getInstance().isOOPMeter(this.getCmeter().getCommNo())){
						// 开启状态字召测才启动表状态召测
						if(!isCallOOP){
							log.info("未开启面向对象规约电表状态字召测");
						}else{
							RatioCtrlTask.appendCallMap(this);
						}
					}else if(ShareGlobalObj.getInstance().is645Meter(this.getCmeter().getCommNo())){
						RatioCtrlTask.appendCallMap(this);
					}else{
						log.error("未匹配到正确的CommNo, CMeter中为:[{}]", this.getCmeter().getCommNo());
					}
				}else{
					dao.updateIMetCallStatus(callTime, -1, -1, appNo, meterId);
				}
			}
		}
		return isFail;
	}
	
	/**
	 * 此次数是否为分闸
	 * @return
	 */
	protected boolean isPowerOff() {
		// flagValue 0, 3 and 4 count as power-off; 3 and 4 are the forms that carry delayTime in
		// the note. Every power-off rule in returnResponse and failProcess goes through this.
		if (flagValue == 0 || flagValue == 3 || flagValue == 4) return true;
		return false;
	}

	public String getTmnlAssetNo() {
		return tmnlAssetNo;
	}

	public void setTmnlAssetNo(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}

	public long getMeterId() {
		return meterId;
	}

	public void setMeterId(long meterId) {
		this.meterId = meterId;
	}

	public String getAppNo() {
		return appNo;
	}

	public void setAppNo(String appNo) {
		this.appNo = appNo;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getMeterCtrlFlag() {
		return meterCtrlFlag;
	}

	public void setMeterCtrlFlag(String meterCtrlFlag) {
		this.meterCtrlFlag = meterCtrlFlag;
	}

	public int getFlagValue() {
		return flagValue;
	}

	public void setFlagValue(int flagValue) {
		this.flagValue = flagValue;
	}

	public int getSendCnt() {
		return sendCnt;
	}

	public void setSendCnt(int sendCnt) {
		// Seeds the attempt count that every limit check compares with
		// RatioCtrl.getTotalSendCnt().
		this.sendCnt = sendCnt;
	}

	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	public int getStartCall() {
		return startCall;
	}

	public void setStartCall(int startCall) {
		this.startCall = startCall;
	}

	public Date getCallTime() {
		return callTime;
	}

	public void setCallTime(Date callTime) {
		// returnResponse overwrites this on each command reply.
		this.callTime = callTime;
	}

	public Integer getCallExecStatus() {
		return callExecStatus;
	}

	public void setCallExecStatus(Integer callExecStatus) {
		this.callExecStatus = callExecStatus;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		// run unboxes this value at step 1, so it needs a non-null value before that stage.
		this.statusCode = statusCode;
	}

	public CMeter getCmeter() {
		return cmeter;
	}

	public void setCmeter(CMeter cmeter) {
		this.cmeter = cmeter;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		// The only way step becomes 10; values other than 0, 1 and 10 make run throw ERROR1.
		this.step = step;
	}

	public Integer getBackOrderStatus() {
		return backOrderStatus;
	}

	public void setBackOrderStatus(Integer backOrderStatus) {
		this.backOrderStatus = backOrderStatus;
	}

	public String getFailureCode() {
		return failureCode;
	}

	public void setFailureCode(String failureCode) {
		this.failureCode = failureCode;
	}

	public String getMeterDate() {
		return meterDate;
	}

	public void setMeterDate(String meterDate) {
		// A non-empty value left here lets a later 645 time reply be combined without a fresh date
		// reply.
		this.meterDate = meterDate;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		// Read only when a command note is built for flagValue 3 or 4.
		this.delayTime = delayTime;
	}
	
	
}
