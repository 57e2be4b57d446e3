/*
 * Console command error that delegates to LogUtil.logError and appends the text it returns to the
 * command reply, ignoring any arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.qmy.logCtrl.LogUtil;

import org.springframework.stereotype.Component;

@Component
public class LogError  extends CommandModel{
	public LogError()
	{
		setCommandName("error");
		setCommandHelp("设置全局日志等级为ERROR,无参数");
		this.register();
		
	}
	
	@Override
	public void function(String args[])
	{
		String response=LogUtil.logError();
		getCommandReturn().append(response);
	}

}
