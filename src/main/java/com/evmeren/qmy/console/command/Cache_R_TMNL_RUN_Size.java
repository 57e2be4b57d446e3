/*
 * Console command cache_rtmnlrun_size that appends the entry count of the shared terminal map; it
 * registers itself from its instance initializer and ignores arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

/**
 * 查询R_TMNL_RUN的数量。
 */
@Component
public class Cache_R_TMNL_RUN_Size extends CommandModel
{
	{
		setCommandName("cache_rtmnlrun_size");
		setCommandHelp("查看R_TMNL_RUN的数量,无参数");
		register();
	}

	@Override
	public void function(String[] args)
	{
		String response = "内存RTMNLRUN记录条数:" + ShareGlobalObj.getInstance().getTerminalMap().size() + "\t\r\n";
		getCommandReturn().append(response);
	}
}
