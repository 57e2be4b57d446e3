/*
 * Console command info that delegates to LogUtil.logInfo and appends the text it returns to the
 * command reply, ignoring any arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.qmy.logCtrl.LogUtil;

import org.springframework.stereotype.Component;

@Component
public class LogInfo extends CommandModel{
	public LogInfo()
	{
		setCommandName("info");
		setCommandHelp("设置全局日志等级为INFO,无参数");
		this.register();
		
	}

	
	@Override
	public void function(String args[])
	{
		String response=LogUtil.logInfo();
		getCommandReturn().append(response);
    }
}
