/*
 * Console command cache_edatamp_size that walks every terminal in the shared terminal map and adds
 * up the sizes of their measurement-point maps. It appends the total, kept in a long, to the
 * output buffer and ignores arguments.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import java.util.Iterator;

import org.springframework.stereotype.Component;

/**
 * 查询E_DATA_MP的数量。
 */
@Component
public class Cache_E_DATA_MP_Size extends CommandModel{
 	{
 		setCommandName("cache_edatamp_size");
 		setCommandHelp("查看E_DATA_MP的数量,无参数");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		Iterator<TerminalObject> iter = ShareGlobalObj.getInstance().getTerminalMap().values().iterator();
 		long empSize = 0l;
 		while(iter.hasNext()){
 			empSize += iter.next().getEmpMap().size();
 		}
 		String response = "本前置机EDATAMP记录条数:"+ empSize +"\r\n";
 		getCommandReturn().append(response);
 	}
}
