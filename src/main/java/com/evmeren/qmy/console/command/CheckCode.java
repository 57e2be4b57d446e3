/*
 * Console command checkcode that hex-encodes the bytes returned by FileUtil and appends them after
 * an MD5 label.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.qmy.util.FileUtil;

import org.springframework.stereotype.Component;

/**
 * 查询程序的md5码。
 */
@Component
public class CheckCode extends CommandModel{
 	{
 		setCommandName("checkcode");
 		setCommandHelp("查询程序文件夹的累进MD5值,两个参数,一个是路径,一个是后缀");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		String response = null;
 		// With no arguments the default file is read, with one a path, with two a path and suffix;
 		// more arguments leave response null, so the output reads MD5:null.
 		switch(args.length){
 		case 1:
 			response = FileUtil.bufferToHex(FileUtil.readDefaultFile());
 			break;
 		case 2:
 			response = FileUtil.bufferToHex(FileUtil.readFile(args[1]));
 			break;
 		case 3:
 			response = FileUtil.bufferToHex(FileUtil.readFile(args[1],args[2]));
			break;
		default:
			break;
 		}

 		getCommandReturn().append("MD5:"+response+"\r\n");
 	}
}
