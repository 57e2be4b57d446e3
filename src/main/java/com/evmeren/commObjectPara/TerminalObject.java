package com.evmeren.commObjectPara;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataMpId;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.encrypt.STVariable;
import com.evmeren.fe.commdefine.task.FileTransItem;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.tmnl.pricectrl.MeterInfoBatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 维护终端运行时数据
 */
public class TerminalObject {
	private String tmnlAssetNo;
	private String terminalAllAddr;//终端集中器地址
	private String srcTerminalAddr;	//集中器地址
	private String msgTmnlAddr;		//GW协议的报文头里使用
	/////////////////协议公共字段///////////////////
	private int fileTransCount = 0;
	private int commStep; //0--开始 1--ands	i.range-1		
	//////////////////间隔///////////////////////
	private FileTransItem fileItem;//某个ami内存储了个间隔及其文件传输进度
	/////////////////报文帧///////////////
	private int brokenPoint;//该ami文件种类收到的最后一帧文件序号

	private boolean terminalTpV;//TpV标志
	private boolean terminalFIR;	//FIR 核检正常后赋值给终端	
	private boolean terminalFIN;	//FIN 核检正常后赋值给终端
	private boolean terminalCON;	//CON 核检正常后赋值给终端
	private boolean terminalFCB;	//FCB 核检正常后赋值给终端
	private boolean terminalFCV;	//FCV 核检正常后赋值给终端
	private byte terminalPFC;	//PFC核检正常后赋值给终端
	private byte terminalRSEQ;	//RSEQ核检正常后赋值给终端
	private byte terminalOOPSEQ;	//终端696协议SEQ，核检正常后赋值
	
	/**
	 * Send-side and read-side EC values are kept separately and both start at 0.
	 */
	private byte terminalEC1 = 0;	//EC1 postive核检正常后赋值给终端
	private byte terminalEC2 = 0;	//EC2 postive核检正常后赋值给终端
	
	private byte terminalReadEC1 = 0;//EC1 核检正常后赋值给终端
	private byte terminalReadEC2 = 0;//EC2 核检正常后赋值给终端

		
	////////////////终端端###################  　	
	private String collMode = "";//采集方式
	//兼容lte终端和gprs终端版本号
	private String protocolCode = "";
	/**
	 * Starts as null while the neighbouring strings start as "", so callers must null-check this
	 * one.
	 */
	private String termTypeCode = null;
	private String commMode = "";//通讯方式
	///////////FOR 07 CJ////////
	private int freezeCyCleNum=96;//曲线一次召测的条数
	private String freezeMode = "02";//总招的时候	01:准备 02：发日不帐不位 ；03：发日不账含位； 04：不发日发帐含位；
										//05；发日发帐不位；06：发日发帐含位；07：只发日
	private volatile boolean inexec=false; //属于共有资源 下发线程不要关心

	
	//当前amr是否被召测过 	false:没有未结束的消息 反之，就是还有未处理的消息  	是个标志位 控制进线程的时候 是否执行amr参数召测 
	public STVariable stVariable=new STVariable();
	/////////七七八协议的参数/////
	private boolean isAskMeterNo = false;
	/**
	 * Null until set. The getter and setter pass the same array reference, so writes through
	 * either side are shared.
	 */
	private byte[] meterNo = null;
	/**
	 * Left null until set, like needPwd, OOPVersion and utilityFlag. Using it directly in a
	 * condition unboxes it and throws NullPointerException. The OOP password flags below start at
	 * false instead.
	 */
	private Boolean askNeedPwd;//文件中读取是否需要密码
	private Boolean needPwd;//终端ANSY_032(53145)判断抄表前是否需要通信密码  1有加密
	//700协议
	private Boolean OOPVersion;	
	private Boolean askNeedPwdOOP = false;//文件中读取是否需要密码
	private Boolean needPwdOOP = false;

	//700协议报文类
	public SMOOPData smOOPData = null;	

	/**
	 * A plain HashMap; concurrent access from several threads needs outside coordination.
	 */
	private Map<EDataMpId,EDataMp> empMap = new HashMap<EDataMpId,EDataMp>();//EDataMp中设置组包过程中的总招标识

	//一个终端下各个mp按pn顺序排列，可通过tmnlAssetNo获取
	private Map<String,EDataMp> addrMap = new HashMap<String,EDataMp>();// key为"mpId-pn", 用于通讯参数更新后在界面刷新后台数据的时候删除对应的门限参数使用
	//一个终端不同MP的同一TN召测时，确保不重复，发送TG使用该MAP
	private ConcurrentHashMap<Integer, TTmnlTask> taskMap = new ConcurrentHashMap<Integer, TTmnlTask>();//保存本终端当前下发的所有tn的任务，解析应答报文用
	/**
	 * Null rather than an empty list until set, so iterate only after a null check.
	 */
	private List<MeterInfo> meterInfos = null;
	//透传下发表地址， 防止重复下发, 透传完成后在198任务中 清空
	public Map<String, MeterInfoBatch> currentMeterDownList = new HashMap<String, MeterInfoBatch>();
	private Boolean utilityFlag;
	//终端流量统计 （累计 单位--K要注意）
	private AtomicLong downFlow = new AtomicLong();//下发流量
	private AtomicLong downMsg = new AtomicLong();//下发信息数
	
	private AtomicLong upFlow = new AtomicLong();//上行流量
	private AtomicLong upMsg = new AtomicLong();//上行信息数
	private AtomicLong lawLessMsg = new AtomicLong();//非法报文
	
	//终端会话计数
	private AtomicLong loginNum = new AtomicLong();//登录次数计数
	//终端超时
	private AtomicLong timeOutNum = new AtomicLong();//超时次数计数
	//最后一次登录的时间
	private AtomicLong tmnlLastOnlineTime = new AtomicLong(System.currentTimeMillis());
	//终端在线的时间累计
	private AtomicLong tmnlOnlineTimeCnt = new AtomicLong();
	
	//置芯片状态了， 重连之前释放芯片
	private boolean setChipStatus = false;

	/**
	 * These defaults repeat the field initializers, so changing a default means editing both
	 * places.
	 */
	public TerminalObject()
	{
		freezeMode = "02";
		terminalAllAddr="";
		freezeCyCleNum=96;
		srcTerminalAddr="";
		// -1 marks "not started yet", one step before the 0 start value described on the field.
		// Code that checks for 0 will not see a fresh terminal as started.
		commStep = -1;
		meterInfos=null;
		meterNo= null;
	}
	
	public byte getTerminalPSEQ() {
		// Returns only the low 4 bits of PFC (0..15), for example 0x27 gives 7. Unlike the OOP SEQ
		// getter, the stored PFC is left untouched.
		return (byte)((terminalPFC) & 0xF);
	}
	
	// 取值时同时把存储的SEQ截断为低6位
	public byte getTerminalOOPSEQ() {
		// Reading also writes the field back masked to its low 6 bits, so the result is always
		// 0..63. For example, a stored 0x45 becomes 0x05, and -1 (0xFF) becomes 0x3F (63). The
		// setter stores the raw byte, so a getter call between two reads changes what later code
		// sees.
		terminalOOPSEQ &= 0x3F;
		return terminalOOPSEQ;
	}

	public String getTmnlAssetNo() {
		return tmnlAssetNo;
	}

	public void setTmnlAssetNo(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}

	public String getTerminalAllAddr() {
		return terminalAllAddr;
	}

	public void setTerminalAllAddr(String terminalAllAddr) {
		this.terminalAllAddr = terminalAllAddr;
	}

	public String getSrcTerminalAddr() {
		return srcTerminalAddr;
	}

	public void setSrcTerminalAddr(String srcTerminalAddr) {
		this.srcTerminalAddr = srcTerminalAddr;
	}

	public String getMsgTmnlAddr() {
		return msgTmnlAddr;
	}

	public void setMsgTmnlAddr(String msgTmnlAddr) {
		this.msgTmnlAddr = msgTmnlAddr;
	}

	public int getFileTransCount() {
		return fileTransCount;
	}

	public void setFileTransCount(int fileTransCount) {
		this.fileTransCount = fileTransCount;
	}

	public int getCommStep() {
		return commStep;
	}

	public void setCommStep(int commStep) {
		this.commStep = commStep;
	}

	public FileTransItem getFileItem() {
		return fileItem;
	}

	public void setFileItem(FileTransItem fileItem) {
		this.fileItem = fileItem;
	}

	public int getBrokenPoint() {
		return brokenPoint;
	}

	public void setBrokenPoint(int brokenPoint) {
		this.brokenPoint = brokenPoint;
	}

	public boolean isTerminalTpV() {
		return terminalTpV;
	}

	public void setTerminalTpV(boolean terminalTpV) {
		this.terminalTpV = terminalTpV;
	}

	public boolean isTerminalFIR() {
		return terminalFIR;
	}

	public void setTerminalFIR(boolean terminalFIR) {
		this.terminalFIR = terminalFIR;
	}

	public boolean isTerminalFIN() {
		return terminalFIN;
	}

	public void setTerminalFIN(boolean terminalFIN) {
		this.terminalFIN = terminalFIN;
	}

	public boolean isTerminalCON() {
		return terminalCON;
	}

	public void setTerminalCON(boolean terminalCON) {
		this.terminalCON = terminalCON;
	}

	public boolean isTerminalFCB() {
		return terminalFCB;
	}

	public void setTerminalFCB(boolean terminalFCB) {
		this.terminalFCB = terminalFCB;
	}

	public boolean isTerminalFCV() {
		return terminalFCV;
	}

	public void setTerminalFCV(boolean terminalFCV) {
		this.terminalFCV = terminalFCV;
	}

	public byte getTerminalPFC() {
		return terminalPFC;
	}

	public void setTerminalPFC(byte terminalPFC) {
		this.terminalPFC = terminalPFC;
	}

	public byte getTerminalRSEQ() {
		return terminalRSEQ;
	}

	public void setTerminalRSEQ(byte terminalRSEQ) {
		this.terminalRSEQ = terminalRSEQ;
	}

	public void setTerminalOOPSEQ(byte terminalOOPSEQ) {
		this.terminalOOPSEQ = terminalOOPSEQ;
	}

	public byte getTerminalEC1() {
		return terminalEC1;
	}

	public void setTerminalEC1(byte terminalEC1) {
		this.terminalEC1 = terminalEC1;
	}

	public byte getTerminalEC2() {
		return terminalEC2;
	}

	public void setTerminalEC2(byte terminalEC2) {
		this.terminalEC2 = terminalEC2;
	}

	public byte getTerminalReadEC1() {
		return terminalReadEC1;
	}

	public void setTerminalReadEC1(byte terminalReadEC1) {
		this.terminalReadEC1 = terminalReadEC1;
	}

	public byte getTerminalReadEC2() {
		return terminalReadEC2;
	}

	public void setTerminalReadEC2(byte terminalReadEC2) {
		this.terminalReadEC2 = terminalReadEC2;
	}

	public String getCollMode() {
		return collMode;
	}

	/**
	 * @param collMode
	 */
	public void setCollMode(String collMode) {
		this.collMode = collMode;
	}
	/**
	 * @return the protocolCode
	 */
	public String getProtocolCode() {
		return protocolCode;
	}

	/**
	 * @param protocolCode the protocolCode to set
	 */
	public void setProtocolCode(String protocolCode) {
		this.protocolCode = protocolCode;
	}

	public String getTermTypeCode() {
		return termTypeCode;
	}

	public void setTermTypeCode(String termTypeCode) {
		this.termTypeCode = termTypeCode;
	}

	public String getCommMode() {
		return commMode;
	}

	public void setCommMode(String commMode) {
		this.commMode = commMode;
	}

	public int getFreezeCyCleNum() {
		return freezeCyCleNum;
	}

	public void setFreezeCyCleNum(int freezeCyCleNum) {
		this.freezeCyCleNum = freezeCyCleNum;
	}

	public String getFreezeMode() {
		return freezeMode;
	}

	public void setFreezeMode(String freezeMode) {
		this.freezeMode = freezeMode;
	}
	
	public boolean isInexec() {
		return inexec;
	}

	public void setInexec(boolean inexec) {
		this.inexec = inexec;
	}

	public boolean isAskMeterNo() {
		return isAskMeterNo;
	}

	public void setAskMeterNo(boolean isAskMeterNo) {
		this.isAskMeterNo = isAskMeterNo;
	}

	public byte[] getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(byte[] meterNo) {
		this.meterNo = meterNo;
	}

	/**
	 * @return the askNeedPwd
	 */
	public Boolean getAskNeedPwd() {
		return askNeedPwd;
	}

	/**
	 * @param askNeedPwd the askNeedPwd to set
	 */
	public void setAskNeedPwd(Boolean askNeedPwd) {
		this.askNeedPwd = askNeedPwd;
	}

	/**
	 * @return the needPwd
	 */
	public Boolean getNeedPwd() {
		return needPwd;
	}

	/**
	 * @param needPwd the needPwd to set
	 */
	public void setNeedPwd(Boolean needPwd) {
		this.needPwd = needPwd;
	}

	/**
	 * @return the oOPVersion
	 */
	public Boolean getOOPVersion() {
		return OOPVersion;
	}

	/**
	 * @param oOPVersion the oOPVersion to set
	 */
	public void setOOPVersion(Boolean oOPVersion) {
		OOPVersion = oOPVersion;
	}

	/**
	 * @return the askNeedPwdOOP
	 */
	public Boolean getAskNeedPwdOOP() {
		return askNeedPwdOOP;
	}

	/**
	 * @param askNeedPwdOOP the askNeedPwdOOP to set
	 */
	public void setAskNeedPwdOOP(Boolean askNeedPwdOOP) {
		this.askNeedPwdOOP = askNeedPwdOOP;
	}

	/**
	 * @return the needPwdOOP
	 */
	public Boolean getNeedPwdOOP() {
		return needPwdOOP;
	}

	/**
	 * @param needPwdOOP the needPwdOOP to set
	 */
	public void setNeedPwdOOP(Boolean needPwdOOP) {
		this.needPwdOOP = needPwdOOP;
	}

	/**
	 * @return the sMOOPData
	 */
	public SMOOPData getSmOOPData() {
		return smOOPData;
	}

	/**
	 * @param sMOOPData the sMOOPData to set
	 */
	public void setSmOOPData(SMOOPData sMOOPData) {
		smOOPData = sMOOPData;
	}

	/**
	 * Returns the live HashMap, not a copy. Callers change this terminal's state directly.
	 */
	public Map<EDataMpId, EDataMp> getEmpMap() {
		return empMap;
	}

	public Map<String, EDataMp> getAddrMap() {
		return addrMap;
	}

	/**
	 * Returns the live concurrent map, so every thread handling this terminal sees tasks added or
	 * removed here. The other two maps are plain HashMaps with no such guarantee.
	 */
	public ConcurrentHashMap<Integer, TTmnlTask> getTaskMap() {
		return taskMap;
	}
	
	public List<MeterInfo> getMeterInfos() {
		return meterInfos;
	}

	public void setMeterInfos(List<MeterInfo> meterInfos) {
		this.meterInfos = meterInfos;
	}

	/**
	 * @return the utilityFlag
	 */
	public Boolean getUtilityFlag() {
		return utilityFlag;
	}

	/**
	 * @param utilityFlag the utilityFlag to set
	 */
	public void setUtilityFlag(Boolean utilityFlag) {
		this.utilityFlag = utilityFlag;
	}

	/**
	 * @return the currentMeterDownList
	 */
	public Map<String, MeterInfoBatch> getCurrentMeterDownList() {
		return currentMeterDownList;
	}

	/**
	 * @return the downFlow
	 */
	public AtomicLong getDownFlow() {
		return downFlow;
	}

	/**
	 * @param downFlow the downFlow to set
	 */
	public void setDownFlow(AtomicLong downFlow) {
		// Replacing the counter object splits the count. Any thread still holding the old
		// AtomicLong from the getter keeps adding to the discarded one. The same holds for every
		// AtomicLong setter below.
		this.downFlow = downFlow;
	}

	/**
	 * @return the downMsg
	 */
	public AtomicLong getDownMsg() {
		return downMsg;
	}

	/**
	 * @param downMsg the downMsg to set
	 */
	public void setDownMsg(AtomicLong downMsg) {
		this.downMsg = downMsg;
	}

	/**
	 * @return the upFlow
	 */
	public AtomicLong getUpFlow() {
		return upFlow;
	}

	/**
	 * @param upFlow the upFlow to set
	 */
	public void setUpFlow(AtomicLong upFlow) {
		this.upFlow = upFlow;
	}

	/**
	 * @return the upMsg
	 */
	public AtomicLong getUpMsg() {
		return upMsg;
	}

	/**
	 * @param upMsg the upMsg to set
	 */
	public void setUpMsg(AtomicLong upMsg) {
		this.upMsg = upMsg;
	}

	/**
	 * @return the lawLessMsg
	 */
	public AtomicLong getLawLessMsg() {
		return lawLessMsg;
	}

	/**
	 * @param lawLessMsg the lawLessMsg to set
	 */
	public void setLawLessMsg(AtomicLong lawLessMsg) {
		this.lawLessMsg = lawLessMsg;
	}

	/**
	 * @return the loginNum
	 */
	public AtomicLong getLoginNum() {
		return loginNum;
	}

	/**
	 * @param loginNum the loginNum to set
	 */
	public void setLoginNum(AtomicLong loginNum) {
		this.loginNum = loginNum;
	}

	/**
	 * @return the timeOutNum
	 */
	public AtomicLong getTimeOutNum() {
		return timeOutNum;
	}

	/**
	 * @param timeOutNum the timeOutNum to set
	 */
	public void setTimeOutNum(AtomicLong timeOutNum) {
		this.timeOutNum = timeOutNum;
	}	

	/**
	 * @return the tmnlLastOnlineTime
	 */
	public AtomicLong getTmnlLastOnlineTime() {
		return tmnlLastOnlineTime;
	}

	/**
	 * @param tmnlLastOnlineTime the tmnlLastOnlineTime to set
	 */
	public void setTmnlLastOnlineTime(AtomicLong tmnlLastOnlineTime) {
		this.tmnlLastOnlineTime = tmnlLastOnlineTime;
	}

	/**
	 * @return the tmnlOnlineTimeCnt
	 */
	public AtomicLong getTmnlOnlineTimeCnt() {
		return tmnlOnlineTimeCnt;
	}

	/**
	 * @param tmnlOnlineTimeCnt the tmnlOnlineTimeCnt to set
	 */
	public void setTmnlOnlineTimeCnt(AtomicLong tmnlOnlineTimeCnt) {
		this.tmnlOnlineTimeCnt = tmnlOnlineTimeCnt;
	}

	public boolean isSetChipStatus() {
		return setChipStatus;
	}

	public void setSetChipStatus(boolean setChipStatus) {
		this.setChipStatus = setChipStatus;
	}
	

}
