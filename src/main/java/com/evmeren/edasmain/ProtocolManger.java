/*
 * Starts one background thread per protocol entry in the shared global list. Each thread checks
 * every 5 seconds whether a parser is registered for its protocol ID. When none is, it loads the
 * parser class by name through reflection, applies the entry's resend setting and registers the
 * object in the shared global store. The no-argument constructor is used unless a version string
 * is given and the class has more than one public constructor; in that case a constructor taking a
 * String first is called with the version.
 */
package com.evmeren.edasmain;

import com.evmeren.commObjectPara.ProtocolPara;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocolBase.ProtocolBaseClass;

import java.lang.reflect.Constructor;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规约处理插件管理
 * 每启动一个规约处理插件(通道),就会启动一个线程管理
 * 功能:用于加载规约插件包
 */
public class ProtocolManger
{
	private final static Logger log = LoggerFactory.getLogger(ProtocolManger.class);
	/**
	 * 共享全局对象
	 */
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	/**
	 * 线程退出标识
	 */
	private boolean exitFlag = false;
	
	@SuppressWarnings("all")
    public ProtocolManger()
	{
		//保存规约参数数组
		final List<ProtocolPara> protocolList = shareGlobalObjVar.getProtocolList();
		
		// A null list starts no threads, and only the finish message is logged.
		if (protocolList != null)
		{
			int size = protocolList.size();
			for (int k=0; k < size; k++)
			{
				// Declared final so the anonymous thread can capture it; each thread owns exactly
				// one entry.
				final ProtocolPara protocolPara = protocolList.get(k);
				
				Thread protocolThread = new Thread()
				{
					public void run()
					{
						try
						{
							protocolProc(protocolPara);
						}
						catch (Exception ex)
						{
							// Any exception from the polling loop is rethrown unchecked, which
							// ends that channel's thread.
							throw new RuntimeException(ex);
						}
					}
				};
				protocolThread.start();
			}
		}
		log.debug("【配置】启动规约管理器FINISH");
	}

	
	/**
	 * 循环检查规约解析对象,未加载时每5秒尝试加载一次
	 */
	public void protocolProc(ProtocolPara protocolPara) throws Exception
	{
		while (!exitFlag)
		{
			// A parser already registered for this ID is left untouched, so loading happens only
			// while the slot is empty and is retried on every pass.
			if(shareGlobalObjVar.getProtoParser(protocolPara.protocol_ID) == null) //加载规约解析类
			{
				try
				{
					ProtocolBaseClass tmpProtoParserObj =null ;
					
					//加载通道规约解析类
					tmpProtoParserObj =loadProtocolJar(protocolPara.protocol_Desc,protocolPara.protocol_Ver);

					if(tmpProtoParserObj != null)
					{
						tmpProtoParserObj.setResend(protocolPara.protocol_Resend);
						//更新全局规约解析对象数组
						shareGlobalObjVar.updateProtoParserArray(protocolPara.protocol_ID, tmpProtoParserObj);
					}
					else {
						log.debug("【配置】加载JAR文件失败:[{}]" , protocolPara.protocol_Desc);
					}
				}
				catch(Exception ex)
				{
					log.error("", ex);
					ProtocolBaseClass tmpProtoParserObj =null ;
					// A failed load stores null for this ID, so the next pass tries to load it
					// again.
					shareGlobalObjVar.updateProtoParserArray(protocolPara.protocol_ID, tmpProtoParserObj);
				}
			}
			
			try
			{
				// A 5000 ms pause between checks; an interrupt ends the thread through the
				// RuntimeException.
				Thread.sleep(5000);
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		
		}
	}
	
	/**
	 * 按类名加载指定的规约类
	 */
	public ProtocolBaseClass loadProtocolJar(String protoName,String protVer) throws Exception
	{
		ProtocolBaseClass tmpProtoObj = null;
		try
		{
			Class<?> protocolClass = Class.forName(protoName);
			
			// For example, a version of "" or a class with one public constructor goes through the
			// no-argument newInstance path.
			if(protVer.equals("") || protocolClass.getConstructors().length <= 1)
			{
				tmpProtoObj =(ProtocolBaseClass)protocolClass.newInstance();
			}
			else
			{
				for(Constructor<?> constructor:protocolClass.getConstructors())
				{	
					// Every constructor whose first parameter is String is called with the version
					// alone; each match overwrites the last, so the final match in getConstructors
					// order is kept.
					if(constructor.getParameterTypes().length >0&&constructor.getParameterTypes()[0] == String.class ) 
					{
						tmpProtoObj =(ProtocolBaseClass)constructor.newInstance(protVer);
					}
				}
				if(tmpProtoObj==null)
				{
					log.debug("未找到对应的构造函数,请确认存在带版本的构造函数,规约:[{}]",protoName);
				}
			}
		
		}
		catch(ClassNotFoundException e)
		{
			// A missing class yields null, which the caller logs before retrying 5 seconds later.
			log.error("规约处理插件:[{}] 加载类:[{}]失败!",protoName,protoName);
		}
		return tmpProtoObj;
	}        
}
