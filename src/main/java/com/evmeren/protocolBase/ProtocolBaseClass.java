package com.evmeren.protocolBase;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;

import java.util.ArrayList;

/**
 * 协议解释基类,子项的实现继承自该类，对所有提供的接口进行复写
 * 提供数据初始化接口 initial()
 * 提供数据还原接口 quit()
 * 提供具体任务项的解释接口 taskInterpret()
 * 
 */
public abstract class  ProtocolBaseClass 
{	
	/**
	 * 协议版本描述
	 */
	private String version;
	/**
	 * 构造函数
	 */
    public ProtocolBaseClass()
	{
    	// initial() runs inside this constructor before any subclass field initializers, so an
    	// override must not rely on subclass fields.
    	initial();
	}
	/**
	 * 构造函数
	 * @param ver 协议的版本描述信息
	 */
	public ProtocolBaseClass(String ver)
	{
		initial();
		// version is assigned after initial(), so initial() always sees it as null.
		version = ver;
	}
	/**
	 * 协议的初始化工作
	 */
	public void initial()
	{
		return;
	}	
	/**
	 * 协议的数据还原工作
	 */
	public void quit()
	{	
		return;	
	}
	/**
	 * 协议的任务解析
	 * @param curTaskQueue 描述某台终端的具体某项任务
	 * @return 返回该任务解析出来的结果序列
	 */
	abstract public ArrayList<TaskResultObject> taskInterpret(TaskQueueObject curTaskQueue);
	
	abstract public ArrayList<TaskResultObject> downTaskInterpret(TaskQueueObject taskQueue);

	abstract public ArrayList<TaskResultObject> packetInterpret(TaskQueueObject taskQueue);
	/**
	 * 协议的报文封装
	 * @param interpResult 描述协议的解析结果
	 * @param taskResult 封装报文所属的任务结果
	 */
	abstract public void linkDataPackage(String interpResult,TaskResultObject taskResult);
	/**
	 * 协议的超时处理
	 * @return 超时处理得到的结果序列
	 */
	abstract public ArrayList<TaskResultObject> timeOutProcess(TaskQueueObject curTaskQueue);
	/**
	 * 协议的测试数据解释工作
	 * @return 缺省处理
	 */
	protected String reportExplain(String targetReport, byte Dir)
	{
		// The default gives null for every input, so callers must handle null unless a subclass
		// overrides it.
		return null;
	}

	/**
	 * 协议的版本描述
	 * @return 返回该协议的版本描述
	 */
	public String getVersion()
	{
		return version;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}   
	
	/**
	 * Defaults to true until setResend changes it.
	 */
	private boolean resend = true;

	public boolean isResend() {
		return resend;
	}
	public void setResend(boolean resend) {
		this.resend = resend;
	}
}
