/*
 * Static dispatcher that offers each event to every registered listener whose isRegistered accepts
 * its type, and logs a warning when none does.
 */
package com.evmeren.event.listener;

import com.evmeren.event.EventSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件分发: 把事件交给登记了该事件类型的监听器
 */
public class EventLsnrManager {
	private static final Logger log = LoggerFactory.getLogger(EventLsnrManager.class);
	/**
	 * Copy-on-write list, so a listener added during dispatch does not disturb the loop already
	 * running; that loop keeps iterating its snapshot.
	 */
	private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

	public static void registerEventListener(EventListener lsnr) {
		listeners.add(lsnr);
	}

	public static void onEvent(EventSource es) {
		boolean handled = false;
		for (EventListener lsnr : listeners) {
			if (lsnr.isRegistered(es.getEventType())) {
				lsnr.onEvent(es);
				handled = true;
			}
		}
		if (!handled) {
			log.warn("【事件】[{}]没有监听器,事件丢弃", es.getEventType().getDescription());
		}
	}
}
