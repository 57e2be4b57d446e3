/*
 * Console command that sets the maximum task size in ShareGlobalObj from its first argument and
 * echoes the value back.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class Task_Max_Size extends CommandModel {

    public Task_Max_Size() {
        // 指定命令名称
        setCommandName("task_max_size");
        // 指定命令提示信息
        setCommandHelp("设置全局日志为关闭,无参数");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        // A missing or non-numeric args[1] throws here, before the setter or the reply runs,
        // because nothing in this method catches it.
        ShareGlobalObj.getInstance().setMaxTaskSize(Integer.valueOf(args[1]));
        String response = "设置任务最大长度为:" + args[1] + "\r\n";
        this.getCommandReturn().append(response);
    }
}
