/*
 * Console command that manages a Redis set of faulty terminal addresses. args[1] picks the action
 * (show, put, check, rm or rmall), and args[2], when present, holds comma-separated addresses that
 * are first normalised to hex form. Addresses that fail conversion are reported and skipped. All
 * output is gathered in one buffer and appended to the command return at the end.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ErrorTmnlConfig extends CommandModel {
	public ErrorTmnlConfig() {
		setCommandName("errortmnlconfig");
		setCommandHelp("异常终端的配置 show put");
		register();

	}

	@Override
	public void function(String args[]) {
		StringBuffer sf = new StringBuffer();
		List<String> hexAddrs = new ArrayList<String>();
		// Addresses are parsed before the switch, so show and rmall ignore them; with no third
		// argument the list stays empty and put, check and rm print nothing.
		if (args.length > 2) {
			String bcdAddrs[] = args[2].split(",");
			for (String bcdAddr : bcdAddrs) {
				String hexAddr = null;
				// A 12-character entry is taken as already in hex form; any other length goes
				// through the decimal-to-hex conversion, and a null result counts as a failure.
				if (bcdAddr.length() != 12) {
					hexAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(bcdAddr);
					if (hexAddr == null) {
						sf.append("地址[" + bcdAddr + "]转换失败 \r\n");
						continue;
					}
				} else {
					hexAddr = bcdAddr;
				}
				if (!StringUtil.isEmptyString(hexAddr))
					hexAddrs.add(hexAddr);
			}
		}

		switch (args[1]) {
		case "show":
			Set<String> errSet = RedisClient.showFromSet("FRONT_ERROR_TMNL");
			sf.append("所有异常终端为:" + errSet.toString() + "\r\n");
			break;
		case "put":
			for (String hexAddr : hexAddrs) {
				long addNum = RedisClient.putIntoSet(hexAddr, "FRONT_ERROR_TMNL");
				sf.append("添加异常终端[" + hexAddr + "]结果为:" + addNum + "\r\n");
			}
			break;
		case "check":
			for (String hexAddr : hexAddrs) {
				boolean isErr = RedisClient.judgeExistsInSet(hexAddr, "FRONT_ERROR_TMNL");
				sf.append("终端[" + hexAddr + "]查询结果为:" + isErr + "\r\n");
			}
			break;
		case "rm":
			for (String hexAddr : hexAddrs) {
				long rmNum = RedisClient.delOneInSet(hexAddr, "FRONT_ERROR_TMNL");
				sf.append("删除异常终端[" + hexAddr + "]结果为:" + rmNum + "\r\n");
			}
			break;
		case "rmall":
			long rmAllNum = RedisClient.delSet("FRONT_ERROR_TMNL");
			sf.append("删除全部异常终端结果为:" + rmAllNum + "\r\n");
			break;
		// An unrecognised action only returns any conversion-failure messages.
		default:
			break;
		}
		getCommandReturn().append(sf.toString());
	}
}
