/*
 * The help command registers under "help" when it is constructed. It lists every registered
 * command with its help text.
 */
package com.evmeren.qmy.console.command;

import java.util.TreeMap;

import com.evmeren.front.download.GlobalResource;

import org.springframework.stereotype.Component;

@Component
public class Help extends CommandModel {

	public Help() {
		setCommandName("help");
		setCommandHelp("列出全部指令及其说明,无参数");
		register();
	}

	@Override
	public void function(String[] args) {
		// 按指令名排序输出
		for (CommandModel model : new TreeMap<>(GlobalResource.commands).values()) {
			// The name is left-aligned and padded to 30 characters, followed by the help text and
			// CRLF.
			getCommandReturn().append(String.format("%-30s%s\r\n", model.getCommandName(), model.getCommandHelp()));
		}
	}
}
