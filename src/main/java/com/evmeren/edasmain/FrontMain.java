/*
 * Starts the process. main creates an instance and runs initial, which sets up logging, runs
 * FrontPropInit.initProp and writes the version text. It then starts the telnet console and the
 * VNC command console on the shared pool when they are switched on, builds a Spring context and
 * stores it in the ShareGlobalObj singleton. Failures in the version step are only logged. A
 * failure while building the context leaves initial, and main then logs it and calls
 * LogUtil.logOff.
 */
package com.evmeren.edasmain;

import com.evmeren.global.FixedThreadPool;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.console.NettyConsoleConfig;
import com.evmeren.qmy.console.VncTypeInCommandHandler;
import com.evmeren.qmy.logCtrl.LogUtil;
import com.evmeren.qmy.util.SiteInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 
 * @ClassName: FrontMain
 * @Description: 前置启动类
 * 
 */
public class FrontMain {

	private static final Logger log = LoggerFactory.getLogger(FrontMain.class);

	public static final String version = "[20210427]v7.2.8";

	/**
	 * Any exception from initialisation, including a failure to build the Spring context, is
	 * logged and followed by LogUtil.logOff, and then main returns.
	 */
	public static void main(String[] args) {
		try {

			FrontMain wjhMain = new FrontMain();
			// 系统初始化
			wjhMain.initial();
		} catch (Exception e) {
			log.error("", e);
			com.evmeren.qmy.logCtrl.LogUtil.logOff();
		}
	}

	/**
	 * 
	 * @描述: 系统初始化
	 */
	private void initial() {
		String msg = "";

		// 日志初始化
		LogUtil.init();
		LogUtil.logInfo();

		msg = "【配置】全局参数初始化";
		log.info(msg);

		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();// 获得单例
		
		log.info("【配置】配置系统属性参数");
		FrontPropInit.initProp();
		
		log.info("【配置】输出当前系统版本信息");
		try {
			outputSeaInfo(); //输出版本信息
		}
		catch (Exception exception) //非核心模块配置，非致命错误，打印日志，继续执行
		{
			log.error("",exception);
		}
		
		// 开启管理telnet后台
		if (SiteInfo.consolePort > 0)
		{
			log.info("【配置】即将开启TELNET控制台的端口为[{}]", SiteInfo.consolePort);
			NettyConsoleConfig configConsole = new NettyConsoleConfig();
			FixedThreadPool.startWithoutResult(configConsole::run);
		}
	    
	        // 开启VNC指令输入控制台
	    	if(SiteInfo.vncSwitch) { //开启VNC指令输入
	    		log.info("【配置】开启VNC指令输入控制台");
	    		VncTypeInCommandHandler commandHandler = new VncTypeInCommandHandler();
		    	FixedThreadPool.startWithoutResult(commandHandler::run);
	    	}
		
		// 拼接spring配置文件路径
		StringBuffer buff = new StringBuffer();
		buff.append("classpath*:applicationContext-main.xml");

		try {

			/**
			 * 获取上一级目录，保存配置文件所在路径
			 */
			URL base = FrontMain.class.getResource("/");
			// Resolves a config directory next to the classpath root. For example, a root of
			// /app/classes/ gives /app/config, so the pattern becomes
			// file:/app/config/applicationContext-*.xml.
			String path = new File(base.getFile(),"../config").getCanonicalPath();
			path = "file:"+path+"/applicationContext-*.xml";

			buff.append(",").append(path);
			log.info("【配置】加载上下文路径为:[{}]", buff.toString());
		} catch (Exception se) {
			log.error("", se);

		}
		// 加载spring配置文件
		ApplicationContext context = new FileSystemXmlApplicationContext(buff.toString().split(","));
		
		shareGlobalObj.context = context;
	}
	
	/**
	 * Builds one line for each child of the root element of /sea.xml, logs the result and
	 * overwrites version.txt in the parent of the classpath root. When the resource is absent it
	 * returns an empty buffer but still writes an empty file.
	 */
	private StringBuffer outputSeaInfo() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		
		InputStream is = FrontMain.class.getResourceAsStream("/sea.xml");
		if (is != null)
		{

			SAXBuilder sax = new SAXBuilder();
			// 禁止解析外部实体
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(is);
			Element root = doc.getRootElement();
			List<?> eleList = root.getChildren();
			Iterator<?> elementIterator = eleList.iterator();
			while (elementIterator.hasNext())
			{
				Element element = (Element)elementIterator.next();
				sb.append("\t\t\t\t\t\t\t" + element.getName());
				sb.append(":");
				// For the child named 版本, the version constant goes between the colon and the
				// element's own text. For 发布人 with blank text, a fixed name is written instead,
				// and the blank text follows it.
				if (element.getName().equals("版本"))
				{
					sb.append(FrontMain.version);
				}
				else if (element.getName().equals("发布人") && element.getText().trim().equals(""))
				{
					sb.append("用电主站开发部");
				}
				sb.append(element.getText());
				sb.append("\n");
			}
		}
		
		 File f = null;
		 try 
		 {
			 URL base = FrontMain.class.getResource("/");
			 String path="";
			 path = new File(base.getFile(),"../").getCanonicalPath();
			 path = path+"/version.txt";
		     f = new File(path);
		     if (!f.exists()) 
		     {
		         f.createNewFile(); 
		     }
			 // FileWriter opens without append, so each start replaces what version.txt held
			 // before. Write errors are only logged, and the buffer is still returned.
			 BufferedWriter output = new BufferedWriter(new FileWriter(f));
			 log.info("\n [{}]", sb.toString());
			 output.write(sb.toString()); 
		     output.flush();
		     output.close();
		 }
		 catch (Exception e)
		 {
			 log.error("",e);
		 }
		
		return sb;
	}
}
