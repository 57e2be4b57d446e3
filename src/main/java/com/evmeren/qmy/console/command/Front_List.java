/*
 * Console command that lists front-end machines grouped by type code: 2, 8, 9 and everything else.
 * With no arguments it reads the in-memory map from front number to type. With any argument it
 * reads the ZooKeeper children of the root, parsing host number and type from each node name and
 * details from the node's JSON data.
 */
package com.evmeren.qmy.console.command;

import com.alibaba.fastjson.JSON;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.FrontModel;
import com.evmeren.qmy.zk.curator.CuratorClient;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Front_List extends CommandModel{
	public Front_List()
	{
		setCommandName("front_list");
		setCommandHelp("打印前置机列表,无参数.有参数时读Zookeeper");
		this.register();
		
	}

	@Override
	public void function(String args[])
	{

		StringBuffer sf = new StringBuffer();
		if(args.length==1)
		{
			Map<Byte,Byte> cpNoMap=ShareGlobalObj.getInstance().getFrontNoMap();
			Iterator<Byte> iter =cpNoMap.keySet().iterator(); 
			
			StringBuffer sb1=new StringBuffer();
			sb1.append("普通前置机列表:");
			StringBuffer sb2=new StringBuffer();
			sb2.append("费控前置机列表:");
			StringBuffer sb3=new StringBuffer();
			sb3.append("升级前置机列表:");
			StringBuffer sb4=new StringBuffer();
			sb4.append("其他前置机列表:");
		     while(iter.hasNext()){
		    	 byte cp = iter.next();
		    	 // Masking with 0xFF prints the byte as 0 to 255, so a stored byte of -1 shows as
		    	 // 255.
		    	 int tmp=((int)cp)& 0xFF;
		    		// Type 2 goes to the first list, 8 to the second, 9 to the third and any other
		    		// to the last; each entry is followed by a comma.
		    		if(cpNoMap.get(cp)==2) 
		    		{
		    			sb1.append(tmp+",");
		    		}
		    		else if(cpNoMap.get(cp)==8) 
		    		{
		    			sb2.append(tmp+",");
		    		}
		    		else if(cpNoMap.get(cp)==9) 
		    		{
		    			sb3.append(tmp+",");
		    		}
		    		else
		    		{
		    			sb4.append(tmp+",");
		    		}
		     }
		     
		     // The four groups are chained onto sb1 and written as one line.
		     sf.append(sb1.append(sb2).append(sb3).append(sb4)+"\n");
		}
		else
		{

			CuratorClient client = new CuratorClient();
			try {
				List<String> list= client.getChildPath(ShareGlobalObj.curator,"/");

				StringBuffer sb1=new StringBuffer();
				sb1.append("普通前置机列表:\n");
				StringBuffer sb2=new StringBuffer();
				sb2.append("费控前置机列表:\n");
				StringBuffer sb3=new StringBuffer();
				sb3.append("升级前置机列表:\n");
				StringBuffer sb4=new StringBuffer();
				sb4.append("其他前置机列表:\n");
				for (int i = 0; i < list.size(); i++) {
					String path = list.get(i);
					// Node names are split on the colon as host:type, e.g. "5:8" gives host number
					// 5 and type 8; a name without a colon throws, the empty catch absorbs it, and
					// no listing is appended at all.
					String masterNo=path.split("\\:")[0];///主机号
					String type=path.split("\\:")[1];///前置机类型
				    byte[] date1= client.getData(ShareGlobalObj.curator,"/"+path);
					String frontModelJsonStr = new String(date1);
					FrontModel frontModel=JSON.parseObject(frontModelJsonStr, FrontModel.class);
					String front = "前置机地址为"+frontModel.getFrontIp()+"主机号为"+masterNo+",上线时间为"+frontModel.getFrontTime()+";\r\n";
		    		if(type.equals("2")) 
		    		{
		    			sb1.append(front);
		    		}
		    		else if(type.equals("8")) 
		    		{
		    			sb2.append(front);
		    		}
		    		else if(type.equals("9")) 
		    		{
		    			sb3.append(front);
		    		}
		    		else
		    		{
		    			sb4.append(front);
		    		}
			     }
			     
			     sf.append(sb1.append(sb2).append(sb3).append(sb4)+"\r\n");;
			}
			catch(Exception e)
			{
				
			}

		}

		getCommandReturn().append(sf.toString());
	}

}
