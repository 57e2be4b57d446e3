/*
 * Console command that reloads the records of one or more terminals given as addresses. For each
 * address it fetches the run record, rebuilds the terminal object group, then runs EDataMpLoad for
 * the resulting terminal object on the calling thread.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.front.download.EDataMpLoad;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class Front_Load extends CommandModel{
	public Front_Load()
	{
		setCommandName("front_load");
		setCommandHelp("前置加载档案,有参数.可以跟多个终端地址,空格间隔");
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
				RTmnlRun run= GlobalResource.getInstance().loadRTmnlRunFromAddr(args[i]);
				if(run==null)
				{
					sf.append("根据终端地址"+args[i]+"查不到R_TMNL_RUN\r\n");
				}
				else
				{
					StringBuffer sb = new StringBuffer();
					// loadTerminalObjGroup fills sb with the key used to fetch the rebuilt
					// terminal object from the shared store, so sb is read only after it returns
					// true.
					if(GlobalResource.getInstance().loadTerminalObjGroup(run, sb))
					{
						TerminalObject to=ShareGlobalObj.getInstance().getTerminalPara(sb.toString());
						EDataMpLoad load = new EDataMpLoad(to);
						// run() is called directly, so the load finishes before the next address
						// is handled.
						load.run();
					}
					else
					{
						sf.append("终端地址:"+args[i]+"加载TERMINALOBJECT失败\r\n");
					}

					// This runs after both branches, so a failed object load is reported and then
					// followed by the completion message.
					sf.append("终端地址:"+args[i]+"档案更新完毕\r\n");
				}
		
				
			}
			
		}
		else
			sf.append("指令错误.\r\n");
		getCommandReturn().append(sf.toString());
	}

}
