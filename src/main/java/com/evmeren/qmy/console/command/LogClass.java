/*
 * Console command that sets the Logback root level from args[2] and the level of the logger named
 * by args[1] from args[3], then replies with a success or failure marker.
 */
package com.evmeren.qmy.console.command;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogClass extends CommandModel{
	public LogClass()
	{
		setCommandName("logclass");
		setCommandHelp("设置某个类的日志等级,需要三个入参,类名,全局等级,类等级");
		this.register();
		
	}
	
	
	@Override
	public void function(String args[])
	{
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");
		// The command name plus three values are required, and a blank class level fails before
		// the root level is touched.
		if(args.length>=4)
		{
			if(!StringUtils.isBlank(args[3]))
			{
				// Logback's toLevel falls back to DEBUG for an unrecognised name, so a mistyped
				// level still changes the setting.
				logger.setLevel(ch.qos.logback.classic.Level.toLevel(args[2])); ///设置整体等级
				////////////设置某个类的等级
				ch.qos.logback.classic.Logger loggerClass = loggerContext.getLogger(args[1]);
				// Logback's getLogger creates a logger when none exists, so any name succeeds
				// here, even one that matches no class.
				if (loggerClass != null) {
					loggerClass.setLevel(ch.qos.logback.classic.Level.toLevel(args[3]));
					getCommandReturn().append("设置成功#1\r\n");;
				} else {
					getCommandReturn().append("设置失败#0\r\n");;
				}
			}
			else
				getCommandReturn().append("设置失败#0\r\n");
		}
		else
			getCommandReturn().append("设置失败,请输入正确的指令#0\r\n");
    }
}
