/*
 * For one terminal asset number, shows which live upgrade front and which live fee-control front
 * the consistent-hash locator assigns its work orders to. Each front list is printed before the
 * pick. An empty list skips the locator and prints a "none" line instead.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class Where_TmnlAssetNo extends CommandModel {

	public Where_TmnlAssetNo() {

		this.setCommandName("where_tmnlassetno");
		this.setCommandHelp("查询终端资产号对应的费控/升级工单属于哪个前置,有参数.终端资产号");
		this.register();
	}

	@Override
	public void function(String[] args) {
		StringBuffer sf = new StringBuffer();
		try {

			String tmnlAssetNo = args[1];
			List<Byte> list = ShareGlobalObj.getInstance().getAliveUpFrontList();
			if(list.size() == 0){
				sf.append("当前无升级前置 \r\n");		
			}else{
				sf.append("当前升级前置列表:" + list + " \r\n");
	
				KetamaNodeLocator<Byte> locator = new KetamaNodeLocator<Byte>(list);
	
				// getPrimary's Byte is printed with its own toString, so values above 127 appear
				// negative.
				sf.append("终端资产号" + tmnlAssetNo + "的升级工单分配在" + locator.getPrimary(tmnlAssetNo) + "上 \r\n");
			}
			
			// The variable is reused for the fee-control fronts, and the same steps are repeated.
			list = ShareGlobalObj.getInstance().getAliveImFrontList();
			if(list.size() == 0){
				sf.append("当前无费控前置 \r\n");		
			}else{
				sf.append("当前费控前置列表:" + list + " \r\n");
	
				KetamaNodeLocator<Byte> locator = new KetamaNodeLocator<Byte>(list);

				sf.append("终端资产号" + tmnlAssetNo + "的费控工单分配在" + locator.getPrimary(tmnlAssetNo) + "上 \r\n");
			}

		} catch (Exception e) {
			sf.append("不能识别命令\r\n");
		}

		getCommandReturn().append(sf.toString());
	}

}
