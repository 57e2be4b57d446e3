/*
 * Reports where a terminal should be handled and whether it is online here. The given address is
 * normalised to a 12-character form. For an ordinary address, the consistent-hash locator over
 * live fronts picks a front. For a cascaded marker, the front number stored in Redis is shown
 * instead. Local terminal parameters and real-time status follow. Output collects in one buffer
 * appended once at the end, so an exception adds its line after whatever was already gathered.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;
import com.evmeren.qmy.redis.RedisClient;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WhereTmnl extends CommandModel {

	public WhereTmnl() {
		this.setCommandName("where_tmnl");
		this.setCommandHelp("查找终端相关信息,有参数.终端地址");
		this.register();
	}

	@Override
	public void function(String[] args) {
		StringBuffer sf = new StringBuffer();
		try {
			String hexAddr = "";
			String name = args[1];

			// Names of exactly 12 characters are used as is. Others go through the database
			// lookup, falling back to decimal-to-hex conversion when that returns null.
			if (name.length() != 12) {
				hexAddr = GlobalResource.getInstance().transTmnlAddrbyDb(name);
				if (hexAddr == null) {
					sf.append("地址转换失败,强制转换16进制地址进行HASH \r\n");
					hexAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(name);
					sf.append("转换后地址:" + hexAddr + "\r\n");
				}
			} else {
				hexAddr = name;
			}

			// A converted value of "K" (any case) marks a cascaded terminal. Redis is read from
			// hash "TmnlInfo+" plus the uppercased name, field FRONT_NO. The name is then restored
			// as the lookup address.
			if (hexAddr.equalsIgnoreCase("K")) {
				String keyName = "TmnlInfo+" + name.toUpperCase();
				String frontNo = RedisClient.getInfoFromMap(keyName, "FRONT_NO");
				if (frontNo == null || frontNo.isEmpty()) {
					sf.append("终端地址" + name + "为级联终端,redis中未查询到档案分配前置号");
				} else {
					sf.append("终端地址" + name + "为级联终端,redis中,如果终端存在,应分配在(ipaddr):" + frontNo + "\r\n");
				}
				hexAddr = name ;
			} else {
				List<Byte> frontNodes = ShareGlobalObj.getInstance().getAliveFrontList();
				KetamaNodeLocator<Byte> locator = new KetamaNodeLocator<Byte>(frontNodes);
				Byte b = locator.getPrimary(hexAddr);
				// Masking prints the byte unsigned, so -56 is shown as 200.
				int bint = b & 0xff;
				sf.append("使用终端地址" + hexAddr + "查询,如果终端存在,应分配在(ipaddr):" + bint + "\r\n");
			}

			// A missing parameter record and a missing real-time record both produce the same "no
			// online record" line.
			TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(hexAddr);
			if (to != null) {
				sf.append("通过终端地址在本机查询档案成功,获取到终端资产号" + to.getTmnlAssetNo() + "\r\n");
				// The real-time map is keyed by asset number, not by address.
				ATmnlRealTime art = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(to.getTmnlAssetNo());

				if (art != null) {
					sf.append("终端地址:" + name + ",在线:" + art.getIsOnline() + "\r\n");
					sf.append("详细信息:" + art.toString() + "\r\n");
				}else{
					sf.append("终端地址:" + name + "没有在线记录\r\n");
				}
			}else{
				sf.append("终端地址:" + name + "没有在线记录\r\n");
			}
		} catch (Exception e) {
			sf.append("不能识别命令\r\n");
		}
		getCommandReturn().append(sf.toString());
	}

}
