/*
 * Reads startup settings through PropertiesUtils.getProperty and copies them into the
 * ShareGlobalObj singleton, into static fields of SiteInfo, and into static switches on
 * ConvertUtils and ResultRecord, so later code reading those globals sees the configured values.
 * The encryptor, the sign flag and the local address are handled first, in that order. Most later
 * settings sit in their own try block, so a bad value for one usually leaves only that setting at
 * a literal default or at whatever it already held, and loading continues. If the local host
 * address cannot be resolved, the method returns early and none of the later settings are applied.
 */
package com.evmeren.edasmain;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.apdu.ResultRecord;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.util.SiteInfo;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; all work is done by the static initProp, which mutates shared globals
 * and so should run once before their readers.
 */
public class FrontPropInit {
	
	private static final Logger log = LoggerFactory.getLogger(FrontPropInit.class);

	
	/**
	 * 初始化系统参数
	 */
	public static void initProp(){
		//初始化是否使用加密机
		if(Boolean.parseBoolean(PropertiesUtils.getProperty("sm.used"))){
			// Only the text "true", in any case, enables this branch; an absent sm.used parses as
			// false and takes the else branch.
			log.info("【配置】准备加载加密机动态库");
			try {
				// The flag and encryptor are stored before the address values are read, so a
				// missing or non-numeric sm.delay makes parseInt throw into the catch, leaving
				// smUsed true with an encryptor on which setIP was never called.
				ShareGlobalObj.getInstance().setSmUsed(true);
				Encryptor encryptor = new Encryptor();
				ShareGlobalObj.getInstance().setEncryptor(encryptor);
				String smIp = null, smPort = null,smDelay = null;
				smIp = PropertiesUtils.getProperty("sm.ip");
				smPort = PropertiesUtils.getProperty("sm.port");
				smDelay = PropertiesUtils.getProperty("sm.delay");
				int delay = Integer.parseInt(smDelay);
				
				
				String smTest = PropertiesUtils.getProperty("sm.test");
				// When sm.test is absent or anything but "true", the address is pushed into the
				// encryptor; in test mode it is only logged.
				if(null == smTest || !Boolean.parseBoolean(smTest)){
					// 非测试模式下设置IP地址
					encryptor.setIP(smIp,smPort,delay);
				}
				log.info("【配置】加密机IP地址:[{}]  端口号:[{}]",smIp,smPort);
			} catch (Exception e) {
				log.error("【配置】加载加密机动态库失败" ,e);
			}
			
			
		}
		else {
			// An Encryptor is stored in both branches; only the smUsed flag differs between them.
			ShareGlobalObj.getInstance().setSmUsed(false);
			Encryptor encryptor = new Encryptor();
			ShareGlobalObj.getInstance().setEncryptor(encryptor);
			log.info("【配置】使用加密机服务");
		}
		
		
		//8核前置且开启签名验签时，启用签名验签机
		if(Integer.parseInt(PropertiesUtils.getProperty("sm.frontType")) == 8){
			// Reached only when sm.frontType parses to 8; that parse sits outside any try, so an
			// absent or non-numeric sm.frontType throws out of initProp before the local address
			// and every later setting are applied. This block only sets the usedSign flag.
			if(PropertiesUtils.getProperty("sign.used") != null && Boolean.parseBoolean(PropertiesUtils.getProperty("sign.used"))){
				//加载签名验签机
				log.info("【配置】准备加载签名验签机动态库");
				try {
					ShareGlobalObj.getInstance().setUsedSign(true);
				} catch (Exception e) {
					log.error("【配置】加载签名验签机动态库失败" ,e);
				}
			}
		}
		
		//获取本机IP地址
		try {
			InetAddress ia = InetAddress.getLocalHost(); 
			// Each byte is masked with 0xFF because Java bytes are signed, e.g. byte -64 becomes
			// 192. Only the first four bytes are read, so for an IPv6 local address just its
			// leading four bytes are formatted.
			String ip = String.format("%d.%d.%d.%d", 0xFF & ia.getAddress()[0], 0xFF & ia.getAddress()[1], 
					0xFF & ia.getAddress()[2], 0xFF & ia.getAddress()[3]);
			ShareGlobalObj.getInstance().setLocalIp(ip);
			log.info("【配置】本台前置机IP:[{}]" , ShareGlobalObj.getInstance().getLocalIp());
			
			//设置主机号
			byte masterNo = (byte) (0xFF & ia.getAddress()[3]);
			// The host number is the last address octet cast back to a signed byte, so octets
			// above 127 are stored as negatives, e.g. 200 is stored as -56.
			ShareGlobalObj.getInstance().setMasterNo(masterNo);
			log.info("【配置】本台前置机主机号:[{}]" , ShareGlobalObj.getInstance().getMasterNo());
			
		}
		catch(Exception ex) {
			log.error("【配置】配置当前网络IP地址出错" , ex);
			// Returning here skips every setting below, which then keep whatever values
			// ShareGlobalObj and SiteInfo already hold.
			return;
		}
		
		//获取是否发送透传数据到DataObject
		try {
			// This only ever switches the flag on; false or absent leaves the current value
			// untouched. The same holds for the two group-mode and forced-end flags further down.
			if(Boolean.parseBoolean(PropertiesUtils.getProperty("issendtransdata")))
				ShareGlobalObj.getInstance().setSendTransData(true);
		}
		catch(Exception e) {
			log.error("【配置】获取<是否发送透传数据到DataObject>配置失败,默认设置为不发送");
		}
		
		//控制台接口
		try {
			// An absent value makes parseInt(null) throw NumberFormatException, so the catch sets
			// port 0, which the log reports as not opened.
			int consolePort = Integer.parseInt(PropertiesUtils.getProperty("consolePort"));
			SiteInfo.consolePort = consolePort;
			log.info("【配置】控制台端口为[{}]",consolePort);
		}
		catch(Exception e) {
			SiteInfo.consolePort = 0;
			log.info("【配置】未配置控制台端口,默认不开启");
		}
				
		//监控接口
		try {
			// Same pattern as the console port: absent or non-numeric gives 0.
			int webservicePort = Integer.parseInt(PropertiesUtils.getProperty("webservicePort"));
			SiteInfo.webservicePort = webservicePort;
			log.info("【配置】监控端口为[{}]",webservicePort);
		}
		catch(Exception e) {
			SiteInfo.webservicePort = 0;
			log.info("【配置】未配置监控端口,默认不开启");
		}
		
		//vnc开关,模拟控制台
		try {
			// parseBoolean does not throw, so an absent vncSwitch simply yields false here.
			boolean vncSwitch =  Boolean.parseBoolean(PropertiesUtils.getProperty("vncSwitch"));
			SiteInfo.vncSwitch = vncSwitch;
			
			if(vncSwitch)
				log.info("【配置】打开VNC控制台指令输入");
			else 
				log.info("【配置】关闭VNC控制台指令输入");
		}
		catch(Exception e) {
			SiteInfo.vncSwitch = false;
			log.info("【配置】未配置VNC命令开关,默认不开启");
		}
				
		//获取电表费控集群方式,默认为主备方式，如果为双主，请配置为true
		try {
			if(Boolean.parseBoolean(PropertiesUtils.getProperty("isMeterFeeCtrlGroupMode")))
				ShareGlobalObj.getInstance().setMeterFeeCtrlGroupMode(true);
		}
		catch(Exception e) {
			log.error("【配置】获取电表费控集群方式,默认设置为主备");
		}
		//设置停电工单强制终止策略:默认不开启
		try {
			if(Boolean.parseBoolean(PropertiesUtils.getProperty("isRatioCtrlOpenForcedEnd"))) {
				ShareGlobalObj.getInstance().setRatioCtrlOpenForcedEnd(true);
			}
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置停电工单强制终止策略为不开启",e);
		}
		
		//设置终端升级模式重发次数
		try {
			String updateCnt = PropertiesUtils.getProperty("updatecnt");
			// Null or empty leaves the retry count untouched; a non-numeric value goes to the
			// catch. The 3 named in the log is not assigned here.
			if(updateCnt!=null && !updateCnt.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setUpdateCnt(Integer.parseInt(updateCnt));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置终端升级模式重发次数为3",e);
		}
		
		//设置高压费控告警时间:默认为 15
		try {
			String highvoltwarntime = PropertiesUtils.getProperty("highvoltwarntime");
			// Stored as a string without numeric validation; only null or empty falls back to
			// "15".
			if(highvoltwarntime!=null && !highvoltwarntime.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setHighVoltWarnTime(highvoltwarntime);
			else 
				ShareGlobalObj.getInstance().setHighVoltWarnTime("15");
		}
		catch(Exception e) {
			log.error("【配置】高压费控告警时间",e);
		}
		
		//设置费控不下发帧2
		try {
			String ratioCtrlReport2 = PropertiesUtils.getProperty("ratioctrlreport2");
			if(ratioCtrlReport2!=null && !ratioCtrlReport2.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setRatioCtrlReport2(Boolean.parseBoolean(ratioCtrlReport2));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置费控不下发帧2",e);
		}
		
		//费控前置任务超时(配置单位为秒)
		try {
			String ratioFrontOvertime = PropertiesUtils.getProperty("ratiofrontovertime");
			// Configured in seconds and stored in milliseconds, e.g. 180 becomes 180000. Values
			// above 2147483 overflow int after multiplying.
			if(ratioFrontOvertime!=null && !ratioFrontOvertime.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setRatioFrontOvertime(Integer.parseInt(ratioFrontOvertime) * 1000);
		}
		catch(Exception e) {
			log.error("【配置】加载异常,费控前置任务超时时间配置180秒",e);
		}
		
		//费控645报文配置超时
		try {
			String ratioMeterOvertime = PropertiesUtils.getProperty("ratiometerovertime");
			// Unlike the front timeout, this value is stored as given, with no unit conversion.
			if(ratioMeterOvertime!=null && !ratioMeterOvertime.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setRatioMeterOvertime(Integer.parseInt(ratioMeterOvertime));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,费控645报文配置超时时间90秒",e);
		}
		
		//费控任务有效时常
		try {
			String ratioTaskOverhour = PropertiesUtils.getProperty("ratiotaskoverhour");
			// Stored as given; the 12 hours in the log is not assigned here.
			if(ratioTaskOverhour!=null && !ratioTaskOverhour.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setRatioTaskOverhour(Integer.parseInt(ratioTaskOverhour));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,费控任务有效时常设置为12个小时",e);
		}
		
		//费控645报文返回结果后,是否继续召测状态字
		try {
			String isCallStatus = PropertiesUtils.getProperty("iscallstatus");
			if(isCallStatus!=null && !isCallStatus.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setCallStatus(Boolean.parseBoolean(isCallStatus));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,费控返回结果报文后继续召测状态字",e);
		}
		
		//设置前置写库方式
		try {
			String writeDbType = PropertiesUtils.getProperty("writedbtype");
			if(writeDbType!=null && !writeDbType.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setWriteDbType(Integer.parseInt(writeDbType));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置默认前置只写Oracle",e);
		}
		
		//设置前置写Oracle方式
		try {
			String writeOracleType = PropertiesUtils.getProperty("writeOracleType");
			if(writeOracleType!=null && !writeOracleType.equalsIgnoreCase("")) 
				ShareGlobalObj.getInstance().setWriteOracleType(Integer.parseInt(writeOracleType));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置默认前置直接写Oracle",e);
		}

		//设置默认费控前置补招分表	  1.分表   0.不分表
		try {
			String purseTable = PropertiesUtils.getProperty("purseTable");
			if(purseTable!=null && !purseTable.equalsIgnoreCase("")) {
				ShareGlobalObj.getInstance().setPurseTable(Integer.parseInt(purseTable));
				// Values other than 0 or 1 are forced to 0, e.g. 2 becomes 0; non-numeric text
				// goes to the catch and leaves the field unchanged.
				if(!(ShareGlobalObj.getInstance().getPurseTable() == 0 || ShareGlobalObj.getInstance().getPurseTable() == 1)) {
					ShareGlobalObj.getInstance().setPurseTable(0);
					log.error("【配置】分表设置方式设置非法,改为默认0(不分表方式)");
				}
			}
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置默认前置补招不分表",e);
		}

		//设置是否有F306全量数据采集方案二
		try {
			String haveF306 = PropertiesUtils.getProperty("haveF306");
			if(haveF306!=null && !haveF306.equalsIgnoreCase(""))
				ShareGlobalObj.getInstance().setHaveF306(Boolean.parseBoolean(haveF306));
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置默认没有F306全量数据采集方案二",e);
		}

		//设置保存报文的方式 0:全保存(默认) 可选值0、1、2
		try {
			String saveMsg = PropertiesUtils.getProperty("saveMsgType");
			if (saveMsg != null && !saveMsg.equalsIgnoreCase("")) {
				ShareGlobalObj.getInstance().setSaveMsg(Integer.parseInt(saveMsg));
				// Only 0, 1 and 2 are accepted; anything else, e.g. 5, is reset to 0.
				if (!(ShareGlobalObj.getInstance().getSaveMsg() == 0 || ShareGlobalObj.getInstance().getSaveMsg() == 1 || ShareGlobalObj.getInstance().getSaveMsg() == 2)) {
					ShareGlobalObj.getInstance().setSaveMsg(0);
					log.error("【配置】保存报文的方式,改为默认全保存");
				}
			}
		} catch (Exception e) {
			log.error("【配置】加载异常,设置保存报文的方式", e);
		}
		
		//设置是否使用营销数模
		try {
			String usingYXTable = PropertiesUtils.getProperty("usingYXTable");
			if(null != usingYXTable && !usingYXTable.isEmpty()){
				ShareGlobalObj.getInstance().setUsingYXTable(Integer.parseInt(usingYXTable));
				// Only 0 or 1 are accepted; any other number is reset to 0.
				if(!(ShareGlobalObj.getInstance().getUsingYXTable() == 0 || ShareGlobalObj.getInstance().getUsingYXTable() == 1)) {
					ShareGlobalObj.getInstance().setUsingYXTable(0);
					log.error("【配置】是否使用营销数模,改为默认0(不使用)");
				}
			}
		}
		catch(Exception e) {
			log.error("【配置】加载异常,设置是否使用营销数模",e);
		}
		
		//配置645电表标识
		try {
			String commNo645 = PropertiesUtils.getProperty("commNo.645");
			if(commNo645 != null && !commNo645.equalsIgnoreCase("")){
				// Split on commas without trimming, so "645, 07" yields "645" and " 07".
				ShareGlobalObj.getInstance().setCommNo645(commNo645.split(","));
				log.info("【配置】645电表标识为:[{}]",commNo645);
			}
			else{
				ShareGlobalObj.getInstance().setCommNo645(new String[]{"645"});
				log.error("【配置】645电表标识配置值非法,设为默认:645");
			}
		}
		catch(Exception e) {
			ShareGlobalObj.getInstance().setCommNo645(new String[]{"645"});
			log.error("【配置】645电表标识配置值加载异常,设为默认:645",e);
		}

		//配置面向对象电表标识
		try {
			String commNoOOP = PropertiesUtils.getProperty("commNo.OOP");
			if(commNoOOP != null && !commNoOOP.equalsIgnoreCase("")){
				// Same splitting rule as the 645 list; null or empty falls back to the single
				// entry "698".
				ShareGlobalObj.getInstance().setCommNoOOP(commNoOOP.split(","));
				log.info("【配置】面向对象电表标识为:[{}]",commNoOOP);
			}
			else{
				ShareGlobalObj.getInstance().setCommNoOOP(new String[]{"698"});
				log.error("【配置】面向对象电表配置值非法,设为默认:698");
			}
		}
		catch(Exception e) {
			ShareGlobalObj.getInstance().setCommNoOOP(new String[]{"698"});
			log.error("【配置】面向对象电表配置值加载异常,设为默认:698",e);
		}
		
		//配置心跳周期
		try {
			String heartBeatTime = PropertiesUtils.getProperty("heartBeat.time");
			// Null or empty gives 15; non-numeric text reaches the catch and leaves the period
			// unchanged.
			if(null != heartBeatTime && !heartBeatTime.isEmpty()) {
				ShareGlobalObj.getInstance().setHeartBeatTime(Integer.parseInt(heartBeatTime));
			}else {
				ShareGlobalObj.getInstance().setHeartBeatTime(15);
				log.error("【配置】心跳周期时间配置项非法,设为默认:15");
			}
		}
		catch(Exception e) {
			log.error("【配置】心跳周期时间配置项加载异常",e);
		}
		
		
		//是否为测试系统
		try {
			String testSYS = PropertiesUtils.getProperty("testSYS");
			if(null != testSYS && !testSYS.isEmpty()) {
				ShareGlobalObj.getInstance().setTest(Boolean.parseBoolean(testSYS));
				// When the test flag is on and testTMNL is absent, split on null throws
				// NullPointerException, which the empty catch swallows, leaving isTest true with
				// no test terminal list stored.
				if(ShareGlobalObj.getInstance().isTest()) {
					//设置测试终端地址
					String testTmnlAddr = PropertiesUtils.getProperty("testTMNL");
					String[] testTmnlAddrs = testTmnlAddr.split(",");
					ShareGlobalObj.getInstance().setTestTmnlAddr(testTmnlAddrs);
				}
			}else {
				ShareGlobalObj.getInstance().setTest(false);
			}
		}
		catch(Exception e) {
		}
		//ESAM密钥有效时间
		try {
			String esamTime = PropertiesUtils.getProperty("ESAM_EFFECTIVE_TIME");
			// Null or empty gives 22; non-numeric text is swallowed silently and the field keeps
			// its current value.
			if(null != esamTime && !esamTime.isEmpty()) {
				ShareGlobalObj.getInstance().setEsamValidTime(Integer.parseInt(esamTime));
			}else {
				ShareGlobalObj.getInstance().setEsamValidTime(22);
			}
		}
		catch(Exception e) {
		}
		
		//ESAM密钥存放在Redis中
		try {
			String esamRedis = PropertiesUtils.getProperty("ESAM_REDIS");
			// Null or empty disables Redis storage; otherwise only "true" enables it.
			if(null != esamRedis && !esamRedis.isEmpty()) {
				ShareGlobalObj.getInstance().setEsamInRedis(Boolean.parseBoolean(esamRedis));
			}else {
				ShareGlobalObj.getInstance().setEsamInRedis(false);
			}
		}
		catch(Exception e) {
		}
		
		//是否使用虚拟逻辑地址
		try{
			String usingVirtualAddr = PropertiesUtils.getProperty("usingVirtualAddr");
			if(null != usingVirtualAddr && !usingVirtualAddr.isEmpty()){
				// Null or empty gives 0; non-numeric text is swallowed and the field stays
				// unchanged.
				ShareGlobalObj.getInstance().setUsingVirtualAddr(Integer.parseInt(usingVirtualAddr));
			}else{
				ShareGlobalObj.getInstance().setUsingVirtualAddr(0);
			}
		}catch(Exception e){
		}
		//是否需要将HPLC芯片ID号作倒序处理
		try{
			String isHPLCIDNeedInvert = PropertiesUtils.getProperty("isHPLCIDNeedInvert");
			if(null != isHPLCIDNeedInvert && !isHPLCIDNeedInvert.isEmpty()){
				// Both branches call the same setter; in the else branch parseBoolean of null or
				// empty yields false, so absence means no reversal.
				ConvertUtils.setHPLCIDNeedInvert(Boolean.parseBoolean(isHPLCIDNeedInvert));
				log.error("【配置】是否需要将终端上报的HPLC芯片ID数据作倒序处理[{}]",ConvertUtils.isHPLCIDNeedInvert());
			}else{
				ConvertUtils.setHPLCIDNeedInvert(Boolean.parseBoolean(isHPLCIDNeedInvert));
			}
		}catch(Exception e){

		}
		//现场面向对象终端冻结时间为23:59分的特殊处理
		try{
			String freeze2359 = PropertiesUtils.getProperty("freeze2359");
			if(null != freeze2359 && !freeze2359.isEmpty()){
				// Same shape as the HPLC switch: an absent value sets the 23:59 handling to false.
				ResultRecord.setFreeze2359(Boolean.parseBoolean(freeze2359));
				log.error("【配置】现场面向对象终端冻结时间为23:59分的特殊处理[{}]",ResultRecord.isFreeze2359());
			}else{
				ResultRecord.setFreeze2359(Boolean.parseBoolean(freeze2359));
			}
		}catch(Exception e){

		}

		//设置是否并行,获取并行前置运行的组号，主备前置不需配置此项
		try {
			String isParallel = PropertiesUtils.getProperty("isparallel");
			if(isParallel!=null && !isParallel.equalsIgnoreCase("")){
				ShareGlobalObj.getInstance().setParallel(Boolean.parseBoolean(isParallel));
				log.info("双轨运行标识为:[{}]",isParallel);
			}
			else{
				ShareGlobalObj.getInstance().setParallel(false);
			}
			
			// Parallel mode also needs frontgroup; if it is null or empty, parallel is switched
			// back off, and a non-numeric group reaches the catch, which resets both parallel and
			// the group to 0.
			if(ShareGlobalObj.getInstance().isParallel()){
				String frontGroup = PropertiesUtils.getProperty("frontgroup");
				if(frontGroup!=null && !frontGroup.equalsIgnoreCase("")){
					ShareGlobalObj.getInstance().setFrontGroup(Integer.parseInt(frontGroup));
					log.info("双轨运行,当前前置组别为:[{}]",frontGroup);
				}
				else{
					ShareGlobalObj.getInstance().setParallel(false);
				}
			}
		}
		catch(Exception e) {
			ShareGlobalObj.getInstance().setParallel(false);
			ShareGlobalObj.getInstance().setFrontGroup(0);
		}


		//quartz线程池大小
		try {
			String quartzPool = PropertiesUtils.getProperty("quartz_pool");
			if(null != quartzPool && !quartzPool.isEmpty()) {
				// Stored as a string without validation; null or empty gives "10".
				ShareGlobalObj.getInstance().setQuartzThreadPoolSize(quartzPool);
			}else {
				ShareGlobalObj.getInstance().setQuartzThreadPoolSize("10");
			}
		}
		catch(Exception e) {
		}

		//任务时间是否使用Cron表达式
		try {
			String usingCron = PropertiesUtils.getProperty("taskTime_usingCron");
			if(null != usingCron && !usingCron.isEmpty()) {
				// Null or empty gives false; otherwise only "true" enables cron expressions.
				ShareGlobalObj.getInstance().setTaskTimeCron(Boolean.parseBoolean(usingCron));
			}else {
				ShareGlobalObj.getInstance().setTaskTimeCron(false);
			}
		}
		catch(Exception e) {
		}

		//设置初始化完成为后日志的等级 0：OFF（默认） 1：ERROR 2：INFO 3：DEBUG
		try {
			String logLevel = PropertiesUtils.getProperty("logLevelAfterInit");
			if(null != logLevel && !logLevel.isEmpty()) {
				// Matching is case-insensitive through toLowerCase, and any unknown name such as
				// "warn" maps to 0, the same as off.
				switch (logLevel.toLowerCase()) {
					case "off":
						ShareGlobalObj.getInstance().setAfterInitLogLevel(0);
						break;
					case "error":
						ShareGlobalObj.getInstance().setAfterInitLogLevel(1);
						break;
					case "info":
						ShareGlobalObj.getInstance().setAfterInitLogLevel(2);
						break;
					case "debug":
						ShareGlobalObj.getInstance().setAfterInitLogLevel(3);
						break;
					default:
					ShareGlobalObj.getInstance().setAfterInitLogLevel(0);
					break;
				}
			}else {
				ShareGlobalObj.getInstance().setAfterInitLogLevel(0);
			}
		}
		catch(Exception e) {
		}
	}
}
