/*
 * Reads console commands line by line from standard input, lowercases them, and swaps in an alias
 * from GlobalResource.aliasCommand when one exists. It dispatches on the first space-separated
 * word to the matching CommandModel in GlobalResource.commands. Each command appends output to its
 * own buffer, which is logged and then replaced, so the next call starts empty.
 */
package com.evmeren.qmy.console;

import com.evmeren.front.download.GlobalResource;
import com.evmeren.qmy.console.command.CommandModel;

import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VncTypeInCommandHandler
{
	private static final Logger log = LoggerFactory.getLogger(VncTypeInCommandHandler.class);
	/**
	 * 处理系统命令行的子线程
	 */
	public void run()
	{
		String request = "";
		String response = "";
		CommandModel model = null;
		Scanner sc = null;
		while(true)
		{
			sc = new Scanner(System.in); // 创建Scanner对象，接收键盘输入内容
			try
			{
				while (sc.hasNextLine())
				{
					request = sc.nextLine().toLowerCase();									// 接收控制命令并将命令转化为小写
					log.info("【输入】收到控制指令:"+request+" \n");
					
					// The alias lookup uses the whole lowercased line, so an alias matches only
					// when typed with no extra text, and an empty alias value is ignored.
					if(GlobalResource.aliasCommand.get(request) != null && !GlobalResource.aliasCommand.get(request).isEmpty()){			// 支持别名命令
						request = GlobalResource.aliasCommand.get(request);
					}
					
					String[] cmds = request.split(" ");		 									// 按空格拆分指令及参数
					
					try
					{
					model = GlobalResource.commands.get(cmds[0]); 								// 取出对应指令的实体
					if(model !=  null){
						model.function(cmds);													// 执行code
						response = model.getCommandReturn().toString(); 						// 将回显存放到缓存当中
						model.setCommandReturn(new StringBuffer()); 							// 将回显暂存清空
					}else{
						response = "不识别的指令,参考help指令.  \r\n";
					}
					}catch(Exception e)
					{
						log.error("【执行】指令执行异常:"+request, e);
						response = "指令执行异常,参考help指令.  \r\n";
						if(model != null){
							model.setCommandReturn(new StringBuffer()); 						// 出错时同样清空回显暂存
						}
					}
					log.info(response);
				}
			}finally
			{
				sc.close();
			}
			break;																		// 标准输入已结束,退出命令行处理
		}
	}
}
