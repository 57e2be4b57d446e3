/*
 * Console command cache_ttmnltask_size that walks every terminal in the shared terminal map and
 * sums the sizes of their task maps. It appends the total, held in an int, to the output buffer
 * and ignores arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import java.util.Iterator;

import org.springframework.stereotype.Component;

/**
 * 查询T_TMNL_TASK的数量。
 */
@Component
public class Cache_T_TMNL_TASK_Size extends CommandModel{
 	{
 		setCommandName("cache_ttmnltask_size");
 		setCommandHelp("查看T_TMNL_TASK的数量,无参数");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		Iterator<TerminalObject> iter = ShareGlobalObj.getInstance().getTerminalMap().values().iterator();
 		int taskSize = 0;
 		while(iter.hasNext()){
 			taskSize += iter.next().getTaskMap().size();
 		}
 		String response = "本前置机T_TMNL_TASK记录条数:"+ taskSize +"\r\n";
 		getCommandReturn().append(response);
 	}
}
