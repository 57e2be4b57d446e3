/*
 * Console command named exit that only appends a fixed reply to the command return and does
 * nothing else.
 */
package com.evmeren.qmy.console.command;

import org.springframework.stereotype.Component;

@Component
public class Exit extends CommandModel{
	public Exit()
	{
		setCommandName("exit");
		setCommandHelp("前置退出");
		this.register();
		
	}

	@Override
	public void function(String args[])
	{
		getCommandReturn().append("你再输个EXIT试试?\r\n");
	}



}
