package com.evmeren.fe.commdefine.terminal;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 645 数据标识的值解析: 按 Dl645Global 字典解出数据域各项.
 * 数据标识按报文传输顺序(DI0在前), 数据域为倒序后(高字节在前)的十六进制串.
 */
public class ProtocolDataFlag {
	private static Map<String, String> flagValueFlagMap;

	/** 数据标识 -> 名称(645-2007 四字节标识与 645-1997 两字节标识) */
	public static synchronized Map<String, String> getFlagValueFlagMap() {
		if (flagValueFlagMap == null) {
			Map<String, String> map = new HashMap<>();
			for (int version : new int[] { 97, 13 }) {
				Dl645Global.getInstance().getDl645ItemMap(version).forEach((flag, item) -> map.put(flag, item.getName()));
			}
			flagValueFlagMap = map;
		}
		return flagValueFlagMap;
	}

	/** 645-2007: 解出的各项加入 dataCodes, 返回以逗号连接的各项值; 字典中没有该标识时返回 null */
	public String parseValue(String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		return parse(13, dataFlag, value, dataCodes);
	}

	public String parseValue_97(String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		return parse(97, dataFlag, value, dataCodes);
	}

	private String parse(int version, String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setVersion(version);
		DbData db = new DbData();
		db.setTime(new Date());
		List<DbData> dbDatas = new Dl645AsduDataParser().asduParse(meterInfo, HexDump.hexStringToByteArray(dataFlag),
				HexDump.hexStringToBByteArray(value), db);
		if (dbDatas == null || dbDatas.isEmpty()) {
			return null;
		}
		StringJoiner values = new StringJoiner(",");
		for (DbData data : dbDatas) {
			for (DataCode dataCode : data.getDataCodes()) {
				dataCodes.add(dataCode);
				values.add(String.valueOf(dataCode.getValue()));
			}
		}
		return values.toString();
	}
}
