/*
 * Runs as an endless background thread that watches cluster membership held in the ShareGlobalObj
 * singleton. Every 30 seconds it copies the cluster node map and compares the copy with the cached
 * front number map. A difference must still be there after a wait, 5 seconds in test mode and one
 * minute otherwise, before confirmFrontChg applies it. confirmFrontChg adds nodes that joined,
 * removes nodes that left, may set the shared change flag based on this machine's front type, and
 * records each change through FrontDBService. currentGateFrontMap is a separate static map that
 * this loop never touches.
 */
package com.evmeren.edasmain;

import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName:FrontMemberMng 
 * @Description: 常规前置成员管理
 */
public class FrontMemberMng extends Thread{

private static final Logger log = LoggerFactory.getLogger(FrontMemberMng.class);
	
	/**
	 * The map is handed out by reference, so every caller of the getter shares it. Nothing in this
	 * class reads or writes its entries.
	 */
	private static Map<String,byte[]> currentGateFrontMap = new ConcurrentHashMap<String,byte[]>();
	
	public static Map<String,byte[]> getCurrentGateFrontMap(){
		
		return currentGateFrontMap;
	}
	
	@Override
	public void run(){
		

		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();

		// The loop never exits. An exception in one pass is logged, and the next pass starts at
		// once without the 30-second pause.
		while(true){
			try {
				// 首先检测结果是否有变化
				ConcurrentHashMap<Byte, Byte> tmpMap = getTmpFrontMap(); //构造集群节点数据副本
				boolean isChg1st = false; //标识集群前置是否有变化
				// map对象不等,则证明集群有变化,
				if(!tmpMap.equals(shareGlobalObj.getFrontNoMap())){ //对比集群节点数据和本机缓存数据
					isChg1st = true; //如果不一致,说明有变化
				}
				if (isChg1st) { //如果集群模式有变化
					
					// 如果结果是有变化,休眠二次,以缓解网络波动
					if (ShareGlobalObj.getInstance().isTest())
					{
						try 
						{
							log.info("5秒后再次查询节点列表,防止网络波动");
							Thread.sleep(5000);
						}
						catch (Exception e)
						{
						}
						log.info("5秒钟结束,开始查询节点列表");
					}
					else
					{
						try {
							log.info("1分钟后再次查询节点列表,防止网络波动");
							Thread.sleep(1*60 * 1000); //休眠1分钟
						} catch (Exception e) {
						}
						log.info("1分钟结束,开始查询节点列表");
					}
					// The second comparison is made against the cache, not against the first copy.
					// Any difference after the wait therefore confirms a change, even if it is not
					// the one first seen.
					boolean isChg2nd = false; //再次对比之前的原始数据
					tmpMap = getTmpFrontMap();
					if (!tmpMap.equals(shareGlobalObj.getFrontNoMap())) 
					{
						isChg2nd = true;
					}
					if(isChg2nd) { //如果多次都判断集群模式有变化
						confirmFrontChg(tmpMap); //对变化的下标进行装载
					}
				}
				//检测完成后,休息30秒,再看选举结果有无变化
				try {
					Thread.sleep(30*1000); //休眠半分钟
				} catch (Exception e) {
				}
			} catch (Exception e) {
				log.error("",e);
			}
		}
		
	}
	
	/**
	 * 临时获取前置机集群列表Map
	 * @return
	 */
	private ConcurrentHashMap<Byte, Byte> getTmpFrontMap(){
		// The fresh copy gives the comparison and the later update a fixed snapshot to work on,
		// while the cluster node map may go on changing.
		ConcurrentHashMap<Byte, Byte> tmpMap = new ConcurrentHashMap<Byte, Byte>();
		// 遍历集群节点信息,将节点存入临时map对象
		for (Map.Entry<Byte, Byte> entry : ShareGlobalObj.getInstance().getClusterNodeMap().entrySet()) { //遍历最新的节点装载
			tmpMap.put(entry.getKey(), entry.getValue());
		}
		
		return tmpMap;
	}

	
	/**
	 * 
	 * @描述: 确认前置集群模式已经变化,调整本机缓存
	 * @param tmpMap
	 */
	private void confirmFrontChg(ConcurrentHashMap<Byte, Byte> tmpMap){
		
		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
        /**
         * 如果没有注册此机器下标,则直接装载下标和类型,标识有机器连接过来了
         */
		//遍历副本数据进行对比
		for (Iterator<Byte> iterator = tmpMap.keySet().iterator(); iterator.hasNext();) 
		{
			// Keys are unboxed to byte. In the log text, key&0xff turns a negative byte such as -1
			// into 255.
			byte key = iterator.next();
			if (!shareGlobalObj.isExistFrontNo(key)) 
			{
				shareGlobalObj.getFrontNoMap().put(key,tmpMap.get(key));  //新增最新前置机下标

				// The flag is set only while it is still 0, and only when the joining node has the
				// same type as this machine: type 2 gives 1, type 8 gives 11 and type 9 gives 21.
				// For example, a local type of 8 with a joining type 8 node sets 11, while a
				// joining type 2 node leaves the flag at 0.
				if(shareGlobalObj.getFrontChged()==0){
                    if(shareGlobalObj.getFrontType()== 2) {
                        if (tmpMap.get(key) == 2) {//标识定位机同步
                        	
                            shareGlobalObj.setFrontChged((byte) 1);
                        }

                    }else if(shareGlobalObj.getFrontType()== 8) { //标识升级机同步
                        if (tmpMap.get(key) == 8) {

                            shareGlobalObj.setFrontChged((byte) 11);
                        }
                    }
                    else if(shareGlobalObj.getFrontType()== 9) { //标识终端机同步
                        if (tmpMap.get(key) == 9) {

                            shareGlobalObj.setFrontChged((byte) 21);
                        }
                    }
                }
				FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),"监测到集群变化,有前置机加入,机器号"+(key&0xff)+", 类型"+tmpMap.get(key));
				FrontDBService.getInstance().addSeaFrontMonitor(3, ShareGlobalObj.getInstance().getLocalIp(),"1;"+(key&0xff)+";"+tmpMap.get(key));
			}
		}
		//遍历本机数据
	    for(Iterator<Byte> iterator = shareGlobalObj.getFrontNoMap().keySet().iterator();
				iterator.hasNext();) 
	    {
			byte key = iterator.next();
			// A departed node is handled only while the change flag is 0. If a join above or an
			// earlier departure in this call has set the flag, the other departed nodes are not
			// logged and stay in the cache after this call. For the same type, the departure
			// values are 2, 12 and 22.
			if(!tmpMap.containsKey(key) && shareGlobalObj.getFrontChged()==0){ //如果节点离线

                    if(shareGlobalObj.getFrontType()== 2){
                        if (shareGlobalObj.getFrontNoMap().get(key) == 2) {  //标识定位机同步
                            shareGlobalObj.setFrontChged((byte) 2);
                        }

                    }else if(shareGlobalObj.getFrontType()== 8) { //标识升级机同步
                        if (shareGlobalObj.getFrontNoMap().get(key) == 8) {

                            shareGlobalObj.setFrontChged((byte) 12);
                        }
                    }
                    else if(shareGlobalObj.getFrontType()== 9) { //标识终端机同步
                        if (shareGlobalObj.getFrontNoMap().get(key) == 9) {

                            shareGlobalObj.setFrontChged((byte) 22);
                        }
                    }
				FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),"监测到集群变化,有前置机离线,机器号"+(key&0xff)+",类型"+shareGlobalObj.getFrontNoMap().get(key));
				FrontDBService.getInstance().addSeaFrontMonitor(3, ShareGlobalObj.getInstance().getLocalIp(),"2;"+(key&0xff)+";"+shareGlobalObj.getFrontNoMap().get(key));
				
				//调整数组
				shareGlobalObj.getFrontNoMap().remove(key);
			}
		}
	  //构造当前在线的机器列表
		int normalCount = ShareGlobalObj.getInstance().getAliveFrontList().size();
		int eiCount = ShareGlobalObj.getInstance().getAliveImFrontList().size();
		int upCount = ShareGlobalObj.getInstance().getAliveUpFrontList().size();
		StringBuffer sb = new StringBuffer();
		sb.append("当前在线前置机个数:"+(normalCount+eiCount+upCount));//拼接前置机总数量
		sb.append(",其中普通前置"+(normalCount)+"个");//拼接普通前置数量
		sb.append(",其中费控前置"+(eiCount)+"个");//拼接费控前置数量
		sb.append(",其中升级前置"+(upCount)+"个");//拼接升级前置数量
		log.info(sb.toString());//打印汇总信息
	}
	
	
}
