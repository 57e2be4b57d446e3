/*
 * Builds one terminal task from console arguments and queues it only when the terminal is handled
 * locally. The arguments are the terminal asset number, the meter address, a switch flag and an
 * optional hex meter type. They fill a single MeterInfo, and a single ParamItem carries six fixed
 * items; both hang on a TermTaskInfo keyed from the shared task id. Any exception, such as a
 * missing argument or bad hex, becomes a failure message. Exactly one response line is appended to
 * the command return.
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
public class Water_Meter_Ctrl extends CommandModel{

	public Water_Meter_Ctrl(){
		this.setCommandName("watermeter");
		this.setCommandHelp("水表控制,有参数.终端资产号/电表地址/开关");
		this.register();
	}
	
	@Override
	public void function(String[] args){
		String response = "";
		try {
			// args[0] is the command name. Fewer than four args throws
			// ArrayIndexOutOfBoundsException, which is reported as failure.
			String tmnlAssetNo = args[1];
			String meterAddr = args[2];
			String result = args[3];
			
			String note = "4;17A0;";
			// Only the exact string "1" selects the first suffix; any other value, such as "0" or
			// "on", gets the other.
			if (result.equals("1")) {
				note = note + "85";
			} else {
				note = note + "153";
			}
			int meterType = 0;
			// The meter type is parsed only when exactly five args are given; otherwise it stays
			// 0. For example, "1A" becomes 26, and invalid hex throws and is reported as failure.
			if(args.length == 5){
				meterType = Integer.parseInt(args[4], 16);
			}
			
			List<ParamItem> paramItems = new ArrayList<ParamItem>();
			ParamItem paramItem = new ParamItem();
			paramItem.setFn((short) 1);
			paramItem.setPoint((short) 0);
			ArrayList<Item> lItems = new ArrayList<Item>();
			Item item1 = new Item("61001001");
			item1.setValue("31");
			lItems.add(item1);
			Item item2 = new Item("61001002");
			// The item is stored as the decimal text "107".
			item2.setValue(String.valueOf(0x6b));
			lItems.add(item2);
			Item item3 = new Item("61001003");
			item3.setValue("188");
			lItems.add(item3);
			Item item4 = new Item("61001004");
			item4.setValue("188");
			lItems.add(item4);
			Item item5 = new Item("61001005");
			item5.setValue("1");
			lItems.add(item5);
			Item item6 = new Item("61001006");
			item6.setValue("日");
			lItems.add(item6);
			paramItem.setItems(lItems);
			paramItems.add(paramItem);

			List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
			MeterInfo meterInfo = new MeterInfo();
			meterInfo.setCmdType(188);
			meterInfo.setMeterAddr(meterAddr);
			meterInfo.setNote(note);
			meterInfo.setVersion(meterType);
			meterInfos.add(meterInfo);

			TermTaskInfo taskInfo = new TermTaskInfo();
			taskInfo.setFuncCode((short) 16);
			taskInfo.setMeterInfos(meterInfos);

			List<Object> objList = new ArrayList<Object>();
			// Prefixes the digit 1 to the task id's decimal text, so task id 42 gives key 142. A
			// result too large for long makes parseLong throw, which is reported as failure.
			long key = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
			taskInfo.setKey(key);
			for (int i = 0; i < paramItems.size(); i++) {
				objList.add(paramItems.get(i));
			}
			taskInfo.setObjList(objList);
			taskInfo.setTmnlAssetNo(tmnlAssetNo);

			// The asset number is mapped to an address, and the task is queued only if that
			// address is local; otherwise nothing is added.
			String tmnlAddr = ShareGlobalObj.getInstance().getAddrByAssetNo(tmnlAssetNo);
			boolean isLocal = ShareGlobalObj.getInstance().isLocalTmnl(tmnlAddr);
			if(isLocal){
				ShareGlobalObj.getInstance().getChTaskInfoInterface().add(taskInfo);
				
				response = "任务添加成功 \t\r\n";
			}else{
				response = "终端非本机终端  \t\r\n";
			}
		} catch (Exception e) {
			response = "任务添加失败  \t\r\n";
		}
		
		getCommandReturn().append(response);
	}
	
	
}
