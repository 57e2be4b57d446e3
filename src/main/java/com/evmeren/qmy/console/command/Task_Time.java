/*
 * Console command that lists every entry of TaskDispatch's task map, one "key-->value" line per
 * entry, with both sides printed as byte numbers.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.taskautoschedule.TaskDispatch;

import java.util.Iterator;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Task_Time extends CommandModel {

    public Task_Time() {
        // 指定命令名称
        setCommandName("tasktime");
        // 指定命令提示信息
        setCommandHelp("查看任务时间,无参数");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        StringBuffer sf = new StringBuffer();
        Map<Byte,Byte> tasks = TaskDispatch.getTaskGuidMap();
        Iterator<Map.Entry<Byte, Byte>> iter = tasks.entrySet().iterator();
        // An empty map produces an empty reply. Line order follows the map's own iteration order.
        while (iter.hasNext()) {
            Map.Entry<Byte, Byte> entry = iter.next();
            sf.append(entry.getKey() + "-->" + entry.getValue() + " \r\n");
        }
        this.getCommandReturn().append(sf.toString());
    }
}
