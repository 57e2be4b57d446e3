/*
 * Console command that prints two sizes on one line: the front task queue length and the number of
 * entries in the terminal execution status map.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class ShowTaskQueue extends CommandModel {

    public ShowTaskQueue() {
        // 指定命令名称
        setCommandName("showtaskqueue");
        // 指定命令提示信息
        setCommandHelp("展示当前任务队列.");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        //获取任务队列及终端执行队列的长度
        long num = ShareGlobalObj.getInstance().getFrontTaskQueueSize();
        // mappingCount, a ConcurrentHashMap method returning long, gives an estimate that can
        // change while other threads update the map.
        long exeNum = ShareGlobalObj.getInstance().getTmnlExecStatus().mappingCount();
        //输出任务队列长度
        StringBuffer sf = new StringBuffer();
        sf.append("当前任务队列长度为" + Long.toString(num));
        sf.append("," + "当前终端队列长度为" + Long.toString(exeNum));
        sf.append("\r\n");
        this.getCommandReturn().append(sf.toString());
    }
}
