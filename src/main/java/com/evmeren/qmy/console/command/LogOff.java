/*
 * Console command off that delegates to LogUtil.logOff and appends the text it returns to the
 * command reply, ignoring arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.qmy.logCtrl.LogUtil;

import org.springframework.stereotype.Component;

@Component
public class LogOff extends CommandModel{
	public LogOff()
	{
		setCommandName("off");
		setCommandHelp("设置全局日志为关闭,无参数");
		this.register();
		
	}
	
	@Override
	public void function(String args[])
	{
		String response=LogUtil.logOff();
		getCommandReturn().append(response);
	}


}
