/*
 * Console command debug that delegates to LogUtil.logDebug and appends the text it returns to the
 * command reply, ignoring any arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.qmy.logCtrl.LogUtil;

import org.springframework.stereotype.Component;

@Component
public class LogDebug extends CommandModel{
	public LogDebug()
	{
		setCommandName("debug");
		setCommandHelp("设置全局日志等级为DEBUG,无参数");
		this.register();
		
	}
	
	@Override
	public void function(String args[])
	{
		String response = LogUtil.logDebug();
		getCommandReturn().append(response);
    }
}
