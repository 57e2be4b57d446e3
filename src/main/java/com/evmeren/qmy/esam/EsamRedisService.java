/*
 * Stores and fetches a terminal's TmnlESAM record as JSON in a Redis hash keyed by the terminal's
 * full address.
 */
package com.evmeren.qmy.esam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.qmy.redis.RedisClient;

import org.springframework.stereotype.Service;

/**
 * ESAM芯片密钥Redis缓存
 * 
 */
@Service
public class EsamRedisService {
	
	/**
	 * 保存到缓存
	 * @param to
	 * @param tEsam
	 */
	public void save(TerminalObject to, TmnlESAM tEsam){
		String tmnlAllAddr = to.getTerminalAllAddr();
		// Upper-casing makes the key case-insensitive: address ab12 maps to key TmnlInfo+AB12,
		// field ESAM_INFO.
		String keyName = "TmnlInfo+" + tmnlAllAddr.toUpperCase();
		RedisClient.putInfoIntoMap(keyName, "ESAM_INFO", JSON.toJSONString(tEsam));
	}
	
	/**
	 * 从缓存获取
	 * @param to
	 * @return
	 */
	public TmnlESAM get(TerminalObject to){
		String tmnlAllAddr = to.getTerminalAllAddr();
		String keyName = "TmnlInfo+" + tmnlAllAddr.toUpperCase();
		String esamInfo = RedisClient.getInfoFromMap(keyName, "ESAM_INFO");
		TmnlESAM model = null;
		// A missing or empty entry yields a fresh record holding only the address, so get never
		// returns null.
		if(esamInfo == null || esamInfo.isEmpty()){
			model = new TmnlESAM(to.getTerminalAllAddr());
		}else{
			model = JSONObject.parseObject(esamInfo, TmnlESAM.class);
		}
		
		return model;
	}
}
