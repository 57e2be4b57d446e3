/*
 * Console command that builds a read task for one terminal and queues it. Every code after the
 * asset number becomes an Item in a single ParamItem with fn 0 and point 0. That ParamItem is
 * wrapped in a TermTaskInfo with function code 10 and a numeric key. The task is added to the
 * shared task channel only when the terminal's address is judged local, and any exception yields a
 * failure reply.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class Tmnl_get extends CommandModel {

    public Tmnl_get() {
        // 指定命令名称
        setCommandName("tmnl_get");
        // 指定命令提示信息
        setCommandHelp("OOP终端召测任务生成,有参数.终端资产号 若干召测code(例如4000010200FF)");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        String response = "";
        try {
            String tmnlAssetNo = args[1];
            List<ParamItem> paramItems = new ArrayList<ParamItem>();
            ParamItem paramItem = new ParamItem();
            paramItem.setFn((short) 0);
            paramItem.setPoint((short) 0);
            ArrayList<Item> lItems = new ArrayList<Item>();
            // With no codes given, the item list is empty and the task is still built and queued.
            for(int i = 2;i<args.length;i++){
                lItems.add(new Item(args[i]));
            }
            paramItem.setItems(lItems);
            paramItems.add(paramItem);

            TermTaskInfo taskInfo = new TermTaskInfo();
            taskInfo.setFuncCode((short)10);;
            List<Object> objList = new ArrayList<Object>();

            // The key is "1" followed by the task id's digits, e.g. id 57 gives 157. An id too
            // long to fit in a long after the prefix makes parseLong throw, which lands in the
            // catch.
            long key = Long.parseLong(String.format("1%d",ShareGlobalObj.getInstance().getTaskId()));
            taskInfo.setKey(key);

            for (int i = 0; i < paramItems.size(); i++) {
                objList.add((Object) paramItems.get(i));
            }

            taskInfo.setObjList(objList);
            taskInfo.setTmnlAssetNo(tmnlAssetNo);
            //判断是否是本机终端
            String tmnlAddr = ShareGlobalObj.getInstance().getAddrByAssetNo(tmnlAssetNo);
            boolean isLocal = ShareGlobalObj.getInstance().isLocalTmnl(tmnlAddr);
            if (isLocal) {
                ShareGlobalObj.getInstance().getChTaskInfoInterface().add(taskInfo);
                response = "任务添加成功 " + "\t\r\n";
            } else {
                response = "终端非本机终端  " + "\t\r\n";
            }
        } catch (Exception e) {
            response = "任务添加失败  " + "\t\r\n";
        }
        this.getCommandReturn().append(response);
    }
}
