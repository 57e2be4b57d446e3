/*
 * Console command cache_bcommprotocolitem_size, registered from its instance initializer, that
 * ignores arguments and appends the entry count of the shared protocol data item map to its output
 * buffer.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

/**
 * 查询B_COMM_PROTOCOL_ITEM的数量。
 */
@Component
public class Cache_B_COMM_PROTOCOL_ITEM_Size extends CommandModel{
 	{
 		setCommandName("cache_bcommprotocolitem_size");
 		setCommandHelp("查看B_COMM_PROTOCOL_ITEM的数量,无参数");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		String response = "内存B_COMM_PROTOCOL_ITEM记录条数:"+ ShareGlobalObj.getInstance().getProtoDataItemMap().size() +"\t\r\n";
 		getCommandReturn().append(response);
 	}
}
