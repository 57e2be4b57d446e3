/*
 * Console command cache_rtmnlrun_list_all that writes the size of the shared terminal map, then
 * each key on its own line in the map's iteration order, and ignores arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

/**
 * 查询本机全部的R_TMNL_RUN。
 */
@Component
public class Cache_R_TMNL_RUN_List_All  extends CommandModel{
 	{
 		setCommandName("cache_rtmnlrun_list_all");
 		setCommandHelp("查看本机全部的R_TMNL_RUN,无参数");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		StringBuffer sf = new StringBuffer();
 		sf.append(new StringBuilder("内存RTMNLRUN记录条数:").append(ShareGlobalObj.getInstance().getTerminalMap().size()).append("\t\r\n").toString());
 		for(String key : ShareGlobalObj.getInstance().getTerminalMap().keySet()){
 			sf.append(key+"\r\n");
 		}
 		getCommandReturn().append(sf.toString());
 	}
}
