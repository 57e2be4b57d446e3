/*
 * Console command that builds a pass-through task to one meter behind a terminal and queues it.
 * Nine positional arguments are parsed. Port and baud rate are mapped to fixed item values, and
 * the meter details go into a MeterInfo. The task carries function code 4103, one ParamItem with
 * four items and a key built from the task id, and it is queued only for a local terminal. Any
 * parse or lookup failure is caught and reported as a failed add.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class Trans_Meter_Task extends CommandModel {

    public Trans_Meter_Task() {
        // 指定命令名称
        setCommandName("transtask");
        // 指定命令提示信息
        setCommandHelp("OOP终端透传任务,9个参数:tmnlAssetNo meterAddr collPort brate cmdType note meterVersion identityType bakString");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        String response = "";
        try {
            String tmnlAssetNo = args[1];
            String meterAddr = args[2];
            Integer collPort = Integer.parseInt(args[3]);
            Integer brate = Integer.parseInt(args[4]);
            // cmdType alone is read as hex, e.g. "1F" gives 31; the other numeric arguments are
            // decimal.
            Integer cmdType = Integer.parseInt(args[5], 16);
            String note = args[6];
            Integer meterVersion = Integer.parseInt(args[7]);
            Integer identityType = Integer.parseInt(args[8]);
            // Fewer than ten elements in args throws here and ends in the failure reply.
            String bakString = args[9];

            List<ParamItem> paramItems = new ArrayList<ParamItem>();
            ParamItem paramItem = new ParamItem();
            paramItem.setFn((short)1);
            paramItem.setPoint((short)0);
            ArrayList<Item> lItems = new ArrayList<Item>();
            Item item = new Item("");
            item.setCode("241001001");
            // Only ports 2, 3 and 31 set a value. Any other port leaves the item with code
            // 241001001 and no value assigned by this method.
            if(collPort == 2){
                item.setValue("F201010200FF,1");
            }else if(collPort == 3){
                item.setValue("F201010200FF,2");
            }else if(collPort == 31){
                item.setValue("F209010200FF,1");
            }
            lItems.add(item);
            // Baud rates map to codes in ascending order: 300→0, 600→1, 1200→2, 2400→3, 4800→4,
            // 7200→5, 9600→6, 19200→7. Any unlisted rate, e.g. 115200, keeps the default 3.
            int bandrate = 3;
            if(brate != 2400){
                if(brate == 300){
                    bandrate = 0;
                }else if(brate == 600){
                    bandrate = 1;
                }else if(brate == 1200){
                    bandrate = 2;
                }else if(brate == 4800){
                    bandrate = 4;
                }else if(brate == 7200){
                    bandrate = 5;
                }else if(brate == 9600){
                    bandrate = 6;
                }else if(brate == 19200){
                    bandrate = 7;
                }
            }

            item = new Item("241001002",String.valueOf(bandrate));
            lItems.add(item);
            // Items 241001003 and 241001004 always carry "90", whatever the arguments.
            item = new Item("241001003","90");
            lItems.add(item);
            item = new Item("241001004","90");
            lItems.add(item);

            paramItem.setItems(lItems);
            paramItems.add(paramItem);

            List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();

            MeterInfo meterInfo = new MeterInfo();
            meterInfo.setCmdType((int)cmdType);
            meterInfo.setMeterAddr(meterAddr);
            meterInfo.setNote(note);
            meterInfo.setVersion((int)meterVersion);
            meterInfo.setIdentityType((int)identityType);
            meterInfo.setBakString(bakString);
            meterInfos.add(meterInfo);

            TermTaskInfo taskInfo = new TermTaskInfo();
            taskInfo.setFuncCode((short)4103);;
            taskInfo.setMeterInfos(meterInfos);
            List<Object> objList = new ArrayList<Object>();

            // The key is "1" followed by the task id's digits, e.g. id 57 gives 157. A parse
            // failure here is caught like any other.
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
            // For a non-local terminal the built task is not queued and only the refusal message
            // is returned.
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
