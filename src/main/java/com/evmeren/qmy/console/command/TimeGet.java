/*
 * Console command that prints the JVM's default time zone, as given by TimeZone.toString, followed
 * by CRLF. No arguments are read.
 */
package com.evmeren.qmy.console.command;

import java.util.TimeZone;

import org.springframework.stereotype.Component;

@Component
public class TimeGet extends CommandModel {

    public TimeGet() {
        // 指定命令名称
        setCommandName("timeget");
        // 指定命令提示信息
        setCommandHelp("查看时区,无参数");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        String response = null;
        TimeZone timeZone = TimeZone.getDefault();
        response = timeZone.toString();

        this.getCommandReturn().append(response+"\r\n");
    }

}
