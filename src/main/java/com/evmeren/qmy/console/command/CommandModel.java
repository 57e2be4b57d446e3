/*
 * Base class for console commands. A subclass sets its name and help, calls register to publish
 * itself in GlobalResource.commands, and appends output to commandReturn when function runs. The
 * console reads that buffer and then replaces it.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.front.download.GlobalResource;

/**
 * 控制台指令基类:子类在构造时设定名称与帮助并注册,function把回显追加到commandReturn
 */
public abstract class CommandModel {

	private String commandName;

	private String commandHelp;

	private StringBuffer commandReturn = new StringBuffer();

	/** 注册到GlobalResource.commands,以指令名为键 */
	public void register() {
		// Call this only after setCommandName, because the name is the key, and an unset name
		// would register under null.
		GlobalResource.commands.put(commandName, this);
	}

	/** 执行指令,args[0]为指令名,其后为参数 */
	public abstract void function(String[] args);

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandHelp() {
		return commandHelp;
	}

	public void setCommandHelp(String commandHelp) {
		this.commandHelp = commandHelp;
	}

	public StringBuffer getCommandReturn() {
		return commandReturn;
	}

	public void setCommandReturn(StringBuffer commandReturn) {
		this.commandReturn = commandReturn;
	}
}
