/*
 * Loads sm.properties into one static Properties object the first time the class is used, then
 * serves single lookups by name or a map of all non-empty entries.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtils {
	private static final Logger log = LoggerFactory.getLogger(PropertiesUtils.class);
	
	private static Properties smProperties;

	static {
		smProperties = new Properties();
		
		try {
			
			// 配置文件位于工作目录上一级的 config/sm.properties
			String path = System.getProperty("user.dir");
			
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1);
			}
			// Keeps the path up to its last separator, dropping the working directory's last
			// segment: "/opt/app/bin" becomes "/opt/app/", then "/opt/app/config/sm.properties".
			int pos = path.lastIndexOf(File.separator);
			path = path.substring(0, pos + 1);
			path += "config";
			path += File.separator + "sm.properties";
			
			File pFile = new File(path);
			FileInputStream pInStream = new FileInputStream(pFile);
			smProperties.load(pInStream);
			
		} catch (Exception e) {
			// If loading fails the properties stay empty, so getProperty returns null and
			// getPropMap an empty map.
			log.error("", e);
		}
	}
	
	public static String getProperty(String name) {
		return smProperties.getProperty(name);
	}
	
	/**
	 * 读取配置文件到Map后返回
	 */
	public static Map<String, String> getPropMap() {
		Map<String, String> smMap = new HashMap<String, String>();
		String key;
		try {
			for(Iterator<?> iter = smProperties.keySet().iterator(); iter.hasNext(); ) {
				key = (String) iter.next();
				
				if(key != null) {
					String val = smProperties.getProperty(key);
					// Keys with empty values are still logged but left out of the map.
					if(val != null && val.length() > 0) {
						smMap.put(key, val);
					}
					log.info("[{}]------[{}]", key, val);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		
		return smMap;
	}
}
