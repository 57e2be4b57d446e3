/*
 * Reads isReport2Db once when the class loads and logs it; only the text false, in any case, turns
 * storing off, so a missing or misspelt value leaves it on.
 */
package com.evmeren.fe.dbservice;

import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库相关开关
 */
public class DBConn {
	private static final Logger log = LoggerFactory.getLogger(DBConn.class);

	/** 上行报文是否入库(sm.properties: isReport2Db, 默认入库) */
	private static final boolean report2Db = !"false".equalsIgnoreCase(PropertiesUtils.getProperty("isReport2Db"));

	static {
		log.info("【配置】上行报文是否入库:[{}]", report2Db);
	}

	public static boolean isReport2Db() {
		return report2Db;
	}
}
