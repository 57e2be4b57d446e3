/*
 * Runs an endless loop on a thread named FrontTasksQuery, pausing about 30 ms between passes. Each
 * pass moves pending tasks from four source queues into the combined queue, calls chTask and reads
 * the resulting task collection. Each task is then validated and wrapped in a TaskQueueObject,
 * which is appended to its terminal's queue. A task is dropped when its task info is missing, its
 * function code is negative, its protocol is null, its address conversion fails or its terminal is
 * unknown. Dropping means removing both its task info and its terminal's exec status.
 */
package com.evmeren.edasmain;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.global.TaskInfoSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @project_desc  获取采集任务缓存中的任务信息
 * 
 */
public class QueryFrontTasksService extends Thread 
{
	/**
	 * 日志对象
	 */
	private final static Logger log = LoggerFactory.getLogger(QueryFrontTasksService.class);
	/**
	 * 共享全局变量对象
	 */
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	
	/**
	 * 获取采集任务缓存中的任务信息
	 */
	public QueryFrontTasksService()
	{
		super("FrontTasksQuery");
	}

	@Override
	public void run() 
	{
		// Holds the time of the last processed batch or the last idle message, and drives the
		// 10-minute idle log.
		long lasttime = System.currentTimeMillis();
		
		while (true)
		{
			try
			{
				
					long beforeTaskTime =System.currentTimeMillis();
					Collection<TermTaskInfoLocal> frontTasks = getFrontTasks();
					long getTaskTime =System.currentTimeMillis();
					int frontTaskSize = 0;
					if (null != frontTasks && frontTasks.size() > 0)
					{
						
						frontTaskSize = frontTasks.size();
						log.info("从前置内存取[{}]个任务 花费时间[{}]毫秒",frontTaskSize,getTaskTime - beforeTaskTime);
						Collection<TermTaskInfoLocal> tasks = frontTasks;
						Iterator<TermTaskInfoLocal> i = tasks.iterator();
						while (i.hasNext())
						{
							TermTaskInfoLocal info = i.next();
							
							TaskInfo taskInfo = null;
							
							try
							{
								// If this lookup throws, the error is only logged and the task
								// goes on with taskInfo still null.
								taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(info.getTaskId());
								if (null == taskInfo)
								{
									log.error("任务ID:[{}] 任务信息为空", info.getTaskId());
									// Removing both the task info and the terminal exec status
									// discards the task; every reject path below repeats this
									// pair.
									shareGlobalObjVar.removeFrontTaskInfo(info.getTaskId());
									shareGlobalObjVar.removeTmnlExecStatus(info.getTmnlAssetNo());
									continue;
									
								}
							}
							catch (Exception e)
							{
								log.error("",e);
							}
							
							// When the function code is negative and the protocol is also null,
							// the message reports the null protocol.
							if ((info.getFuncCode()<0) || (info.getProtocol()==null)) 
							{
								StringBuffer err = new StringBuffer("Info.FuncCode <0");
								if (info.getProtocol()==null) 
								{
									err.setLength(0);
									err.append("Protocol == null");
								}
								log.error("任务错误,任务结束 ,任务ID:[{}],错误信息:[{}]",info.getTaskId(),err.toString());	
								shareGlobalObjVar.removeFrontTaskInfo(info.getTaskId());
								shareGlobalObjVar.removeTmnlExecStatus(info.getTmnlAssetNo());

								
								log.info("从分布式缓存获取1个任务-->任务ID:[{}] 地址:[{}] 通讯类型:[{}]" + " 任务结束,原因:功能码:[{}] 规约:[{}]",
										info.getTaskId(),info.getTerminalAddr(),info.getCollMode(),info.getFuncCode(),info.getProtocol());
								continue;
							}
							
							log.info("获取1个任务:任务ID:[{}] 地址:[{}] 通讯类型:[{}]",
												info.getTaskId(),info.getTerminalAddr(),info.getCollMode());	
							

							// Protocols "5" and "6" carry decimal addresses; the hex form is
							// written back into info, so the terminal lookup and queue key below
							// use hex.
							if(info.getProtocol().equals("5") ||info.getProtocol().equals("6"))
							{
								String dexTermAddr =info.getTerminalAddr();
								try
								{
									String hexTermAddr =shareGlobalObjVar.transTmnlAddrDecToHex(dexTermAddr);
									if(hexTermAddr==null)
									{
										log.error("终端地址[{}]转换出错:终端资产号:[{}] 任务ID:[{}]",info.getTerminalAddr(),info.getTmnlAssetNo() ,info.getTaskId());
										shareGlobalObjVar.removeFrontTaskInfo(info.getTaskId());
										shareGlobalObjVar.removeTmnlExecStatus(info.getTmnlAssetNo());
										continue;
									}
									
									info.setTerminalAddr(hexTermAddr);

								}
								catch(Exception ex)
								{
									log.error("终端地址[{}]转换出错: 终端资产号:[{}] 任务ID:[{}]", info.getTerminalAddr(),info.getTmnlAssetNo() ,info.getTaskId(),ex);
									shareGlobalObjVar.removeFrontTaskInfo(info.getTaskId());
									shareGlobalObjVar.removeTmnlExecStatus(info.getTmnlAssetNo());
									continue;
								}
							}
							// A terminal with no parameters in memory causes the task to be
							// dropped.
							TerminalObject tObj = shareGlobalObjVar.getTerminalPara(info.getTerminalAddr());
							if (tObj == null)
							{
								log.info("采集服务器内存中无此终端:[{}],任务ID:[{}]",info.getTerminalAddr(),info.getTaskId());
								shareGlobalObjVar.removeFrontTaskInfo(info.getTaskId());
								shareGlobalObjVar.removeTmnlExecStatus(info.getTmnlAssetNo());
								continue;
							}	
							// The terminal's communication step is reset to -1 each time a task is
							// queued for it.
							tObj.setCommStep(-1);
							//从分布式缓存获取任务后  修改点号变量
							if(info.getFuncCode() == 0x04 || info.getFuncCode() == 0x05 )
							{
								// For function codes 4 and 5, the point list is rebuilt from
								// taskInfo; it is null when taskInfo is null.
								List<ResponseItem> pns = setPns(taskInfo, info);
								info.setPns(pns);
							}
							
							TaskQueueObject newTask = new TaskQueueObject();
							newTask.setTermTask(info);
							newTask.setTaskSrcType(0);
							newTask.setTaskExecStatus(0);
							newTask.setToAddr(info.getGateIp() + ":" + info.getGatePort());
																
							//设置采集任务的默认超时时间
							log.debug("更新任务状态为已用,任务ID:[{}]" , info.getTaskId());
							// The 60000 ms default timeout applies unless the segmentation branch
							// below replaces it with the protocol's configured timeout.
							newTask.setTimeOutTime(60000);
							
							//指定功能码且规约为5/6/24时,任务分段处理
		
							String protocol =info.getProtocol();
							// (byte)0x0C and (byte)0x0D are 12 and 13, so those casts leave the
							// comparison unchanged. Segmentation applies only to these five codes
							// combined with protocol "5", "6" or "24".
							if(((info.getFuncCode() == (byte)0x0C)||
								(info.getFuncCode() == (byte)0x0D )||
								(info.getFuncCode() == 0x5005) ||
								(info.getFuncCode() == 0x5002) ||
								(info.getFuncCode() == 0x5003))
									 && 				
							((protocol.equals("5"))||
							(protocol.equals("6"))||
							(protocol.equals("24"))))
							{
								// Falls back to 20 items per packet when reading the protocol
								// parameters throws.
								int perPackSize = 20;
								try
								{
									perPackSize = shareGlobalObjVar.getFrontProtocolPara(protocol).perPackSize;
								}
								catch (Exception e)
								{
									log.error("",e);
									perPackSize = 20;
								}
								boolean isFnSection = false;
								//超时时间改用规约参数中的配置
								newTask.setTimeOutTime(shareGlobalObjVar.getFrontProtocolPara(protocol).timeOut);
								// Splits taskInfo into sections of perPackSize with function-level
								// sectioning off; the task is then marked as multi-part and
								// carries the sections.
								List<TaskInfoSection>taskInfoSections = shareGlobalObjVar.subsectionTaskInfo(protocol, info.getFuncCode(),taskInfo,perPackSize,isFnSection);
								int size=taskInfoSections.size();
								log.debug("任务分成[{}]段,终端地址:[{}]终端资产号:[{}]",size,info.getTerminalAddr(),info.getTmnlAssetNo());
								newTask.setSplitMulti(true);
								newTask.setTaskInfoSections(taskInfoSections);
							}
							// The task goes to the queue keyed by the terminal address, which was
							// already converted to hex for protocols 5 and 6.
							shareGlobalObjVar.getTmnlTaskQueue(info.getTerminalAddr()).add(newTask);
						}
						frontTasks = null;
						tasks = null;
						// A non-empty batch resets the idle timer.
						lasttime = System.currentTimeMillis();
						log.info("循环处理 [{}]个任务 花费[{}]毫秒",frontTaskSize, lasttime - getTaskTime);
					}
					else
					{
						long curtime = System.currentTimeMillis();
						// 600000 ms is 10 minutes; for example, 620000 ms idle logs "10" through
						// integer division, and the count then restarts.
						if (curtime - lasttime > 600000)
						{
							log.info("获取前置任务线程:[{}]分钟未获取到任务",(curtime - lasttime)/60000);
							lasttime = curtime; 
						}
					}
					// Exceptions, including an interrupt during this sleep, are logged and the
					// loop continues.
					Thread.sleep(30);
			}
			catch (Exception e)
			{
				log.error("分布式缓存异常:",e);
			}
		}
	}
	/**
	 * 分配任务 给任务设置点号变量
	 * @param taskInfo 任务详细信息
	 * @param info 任务基本信息
	 * @return List<ResponseItem>  返回点号对象
	 */
	private List<ResponseItem> setPns(TaskInfo taskInfo, TermTaskInfoLocal info)
	{
		// Produces one ResponseItem per point and function pair; a point whose function map is
		// null or empty yields one item with fn -1. For example, {1:{10,11},2:{}} gives (1,10),
		// (1,11) and (2,-1).
		List<ResponseItem> pns = new ArrayList<ResponseItem>();
		try
		{
			if(taskInfo!=null)
			{
				log.debug("任务分配,任务ID:[{}] 终端资产号:[{}]",info.getTaskId(),info.getTmnlAssetNo());
				short pointNo = -1;
				short funNo = -1;
				Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
				ResponseItem resItem = null;
				for(Map.Entry<Short,Map<Short,List<Item>>> pointEntry: pointMap.entrySet())
				{
					pointNo =pointEntry.getKey();
					log.debug("任务ID:[{}] 点号:[{}]",info.getTaskId(),pointNo);
					Map<Short, List<Item>> funMap = pointEntry.getValue();
					if(funMap == null ||funMap.isEmpty())
					{
						resItem = new ResponseItem();
						resItem.setPn(pointNo);
						resItem.setFn((short)-1);
						pns.add(resItem);
						continue;
					}
					for(Map.Entry<Short, List<Item>> funEntry : funMap.entrySet())
					{
						funNo =  funEntry.getKey();
						resItem = new ResponseItem();
						log.debug("任务ID:[{}] 点号:[{}] 功能码:[{}]",info.getTaskId(),pointNo,funNo);
						resItem.setPn(pointNo);
						resItem.setFn(funNo);
						pns.add(resItem);
					}
				}
				return pns;
			}
			else
			{
				log.debug("任务分配 ID:[{}]的任务信息为空",info.getTaskId());	
			}
		}
		catch(Exception e)
		{
			log.error("",e);
		}
		// Reached when taskInfo is null or an exception occurs, so callers get null rather than an
		// empty list.
		return null;
	}
	

	/**
	 * @desc  获取分布式缓存中的所有任务
	 * @return Collection<TermTaskInfoLocal>
	 */
	private Collection<TermTaskInfoLocal>getFrontTasks()
	{
		
		// The source queues must be drained and chTask run before getTermTaskInfo is read.
		Collection<TermTaskInfoLocal> tasks = null;
		try
		{
			long startTime = System.currentTimeMillis();
			
			getAllTaskByriority();
			ShareGlobalObj.getInstance().chTask();
			tasks= ShareGlobalObj.getInstance().getTermTaskInfo();
			// A null collection throws here; the exception is caught and the method still returns
			// an empty list, so run never receives null.
			if (!tasks.isEmpty())
			{
				log.info("获取任务花费:[{}]毫秒",System.currentTimeMillis() - startTime);
			}
		}
		catch (Exception e)
		{
			log.error("前置缓存异常:",e);
		}
		if (tasks == null) 
		{
			tasks = new ArrayList<TermTaskInfoLocal>();
		}
		return tasks;
	}
	
	/**
	 * 按优先级排序取任务
	 */
	private void  getAllTaskByriority()
	{
		// Each source queue is fully drained before the next, in the order web, interface, pursue,
		// background; every element is cast to TermTaskInfo.
		while(!shareGlobalObjVar.getChTaskInfoWeb().isEmpty())
		{
			shareGlobalObjVar.getChTaskInfo().add((TermTaskInfo) shareGlobalObjVar.getChTaskInfoWeb().remove());
		}
		while(!shareGlobalObjVar.getChTaskInfoInterface().isEmpty())
		{
			shareGlobalObjVar.getChTaskInfo().add((TermTaskInfo) shareGlobalObjVar.getChTaskInfoInterface().remove());
		}
		while(!shareGlobalObjVar.getChTaskInfoPursue().isEmpty())
		{
			shareGlobalObjVar.getChTaskInfo().add((TermTaskInfo) shareGlobalObjVar.getChTaskInfoPursue().remove());
		}
		while(!shareGlobalObjVar.getChTaskInfoBg().isEmpty())
		{
			shareGlobalObjVar.getChTaskInfo().add((TermTaskInfo) shareGlobalObjVar.getChTaskInfoBg().remove());
		}
	}
}
