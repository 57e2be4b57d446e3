/*
 * Console command "clear" that pushes earlier output off the screen by appending 500 CRLF line
 * breaks to the command return.
 */
package com.evmeren.qmy.console.command;

import org.springframework.stereotype.Component;

@Component
public class ScreenClear extends CommandModel {

    public ScreenClear() {
        // 指定命令名称
        setCommandName("clear");
        // 指定命令提示信息
        setCommandHelp("清屏,无参数");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        //输出500个空行
        String response = "";
        // The count of 500 is fixed, and no arguments are read.
        for (int i = 0; i < 500; i++) {
            response = response + "\r\n";
        }
        this.getCommandReturn().append(response);
    }
}
