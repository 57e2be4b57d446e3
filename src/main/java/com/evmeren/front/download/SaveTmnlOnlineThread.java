/*
 * Runs without end, saving real-time terminal information through GlobalResource about once a
 * minute; any exception is logged and the loop keeps going.
 */
package com.evmeren.front.download;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveTmnlOnlineThread extends Thread {
	
	private static final Logger log = LoggerFactory.getLogger(SaveTmnlOnlineThread.class);
	
	@Override
	public void run() {
		while(true) {
			try {
				
				GlobalResource.getInstance().saveAtmnlRealTimeInfo();
				
				log.info("ATMNLREALTIME状态更新完毕");
				
				try {
					Thread.sleep(1*60*1000);
				} catch (Exception e) {
					log.error("", e);
				}
			}catch(Exception e) {
				log.error("", e);
			}
		}
	}
	
}
