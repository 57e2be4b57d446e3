/*
 * Console command that removes the locally held records of one or more terminals, given as decimal
 * addresses after the command name, and reports per address whether a record existed.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class Front_Delete extends CommandModel{
	public Front_Delete()
	{
		setCommandName("front_delete");
		setCommandHelp("前置删除档案,有参数.可以跟多个终端地址,空格间隔");
		this.register();
		
	}
	
	@Override
	public void function(String args[])
	{

		StringBuffer sf = new StringBuffer();
		if(args.length>1)
		{
			for(int i=1;i<args.length;i++)
			{
				String hexAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(args[i]);
				// The record is looked up before removeMp so the reply can tell whether anything
				// was present; removeMp is called either way.
				TerminalObject to = ShareGlobalObj.getInstance().getTerminalMap().get(hexAddr);
				ShareGlobalObj.getInstance().removeMp(hexAddr);
				if(to!=null)
					sf.append("终端:"+args[i]+"档案被移除 \r\n");
				else
					sf.append("终端:"+args[i]+"在本机找不到档案 \r\n");
			}
			
		}
		else
			sf.append("指令错误\r\n");
		getCommandReturn().append(sf.toString());
	}

}
