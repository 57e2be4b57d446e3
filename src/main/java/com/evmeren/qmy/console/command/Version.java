/*
 * Console command "version" that appends one fixed version line to the command output and ignores
 * its arguments.
 */
package com.evmeren.qmy.console.command;

import org.springframework.stereotype.Component;

@Component
public class Version extends CommandModel {

	public Version(){
		this.setCommandName("version");
		this.setCommandHelp("版本信息");
		this.register();
	}
	
	@Override
	public void function(String[] args){
		getCommandReturn().append("[20210427]v7.2.8\r\n");
	}
	
}
