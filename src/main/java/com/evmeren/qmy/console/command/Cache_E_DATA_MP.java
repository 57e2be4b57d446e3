/*
 * Console command cache_edatamp that prints measurement-point records cached on a terminal found
 * by asset number. With only the asset number it dumps every record in the terminal's map as JSON.
 * With more arguments it builds an EDataMpId from the asset number, point number and data source,
 * then prints that one record or a not-found line.
 */
package com.evmeren.qmy.console.command;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataMpId;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 查询E_DATA_MP内容,3个参数:终端资产号,测量点号,DATA_SRC, 如果只有终端资产号,则列出终端所有测量点档案
 */
@Component
public class Cache_E_DATA_MP  extends CommandModel{
 	{
 		setCommandName("cache_edatamp");
 		setCommandHelp("查看E_DATA_MP,有3个参数:终端资产号,测量点号,DATA_SRC, 如果只有终端资产号,则列出终端所有测量点档案");
 		register();
	}
 	@Override
 	public void function(String[] args)
 	{
 		StringBuffer sf = new StringBuffer();
 		// Expects at least one argument after the command name.
 		String tmnlAssetNo = args[1];
 		
 	    TerminalObject obj = (TerminalObject) ShareGlobalObj.getInstance().getAssetNoParamMap().get(tmnlAssetNo);
	    if(obj == null){
	    	sf.append("根据终端资产号:"+tmnlAssetNo+"在本前置机查不到终端对象\t\n");
	    }else{
	    	// Exactly two tokens, the command plus the asset number, select the list-all branch;
	    	// any other count goes to the single-record branch, which also needs args[2] and
	    	// args[3].
	    	if(args.length == 2){
	    		sf.append(new StringBuilder("终端共[").append(obj.getEmpMap().size()).append("]个测量点档案\r\n").toString());
		    	for(Map.Entry<EDataMpId, EDataMp> entry : obj.getEmpMap().entrySet()){
		    		sf.append(JSONObject.toJSONString(entry.getValue())+"\r\n");
		    	}
	    	}else{
	    		// Short.parseShort throws NumberFormatException for non-numeric or out-of-range
	    		// text, which the console dispatcher catches and reports as an execution error.
	    		short mpSn = Short.parseShort(args[2]);
	    		String dataSrc = args[3];
	    		EDataMpId id = new EDataMpId();
	    		id.setTmnlAssetNo(tmnlAssetNo);
	    		id.setMpSn(mpSn);
	    		id.setDataSrc(dataSrc);
	    		EDataMp mp = ((TerminalObject) ShareGlobalObj.getInstance().getAssetNoParamMap().get(tmnlAssetNo)).getEmpMap().get(id);
	    		if(mp == null){
	    			sf.append(new StringBuilder("tmnlassetno:").append(id.getTmnlAssetNo()).append(",mpsn=").append(id.getMpSn()).append(",src=").append(id.getDataSrc()).append("缓存无记录\t\r\n").toString());
	    		}else{
	    			sf.append(JSONObject.toJSONString(mp)+"\r\n");
	    		}
	    	}
	    }
	    getCommandReturn().append(sf.toString());
 	}
}
