/*
 * Queue-backed EventListener: onEvent enqueues events, and threadNum worker threads started by the
 * constructor take them and run the Handler registered for each event's type. While userPolicy is
 * on and the queue holds QUEUE_LIMIT or more events, the calling thread runs the handler itself
 * instead.
 */
package com.evmeren.event.listener.impl;

import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.Handler;
import com.evmeren.event.listener.EventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带事件队列和工作线程的监听器, 工作线程按事件类型调用登记的处理器
 */
public class SimpleEventListener implements EventListener {
	private static final Logger log = LoggerFactory.getLogger(SimpleEventListener.class);
	private static final int QUEUE_LIMIT = 10000;
	private final String name;
	private final Map<EventType, Handler> handlers = new ConcurrentHashMap<>();
	private final LinkedBlockingQueue<EventSource> queue = new LinkedBlockingQueue<>();
	// true: 队列积压超过QUEUE_LIMIT时由发出事件的线程直接处理(限流, 处理器自己发出的事件也不会阻塞); false: 始终排队
	private volatile boolean userPolicy = true;

	public SimpleEventListener(String name, int threadNum) {
		this.name = name;
		for (int i = 0; i < threadNum; i++) {
			// Workers start here, before any registerEvent call, so handlers need to be registered
			// before events arrive; an event whose type has no handler ends in handle's catch and
			// is logged.
			new Thread(this::work, name + "-" + i).start();
		}
	}

	public void setUserPolicy(boolean userPolicy) { this.userPolicy = userPolicy; }

	@Override
	public void registerEvent(EventType type, Handler handler) {
		handlers.put(type, handler);
	}

	@Override
	public boolean isRegistered(EventType type) {
		return handlers.containsKey(type);
	}

	@Override
	public void onEvent(EventSource es) {
		// With 10000 events already queued, the next event runs inline on the caller. The size
		// check and the offer are separate steps, so concurrent callers can push the queue
		// slightly past the limit.
		if (userPolicy && queue.size() >= QUEUE_LIMIT) {
			log.warn("【事件】监听器[{}]队列积压[{}],由当前线程处理[{}]", name, queue.size(), es.getEventType().getDescription());
			handle(es);
			return;
		}
		queue.offer(es);
	}

	private void work() {
		while (true) {
			try {
				handle(queue.take());
			} catch (InterruptedException e) {
				// An interrupt ends this worker for good; nothing starts a replacement.
				return;
			}
		}
	}

	private void handle(EventSource es) {
		try {
			handlers.get(es.getEventType()).action(es);
		} catch (Exception e) {
			log.error("【事件】监听器[{}]处理[{}]出错", name, es.getEventType().getDescription(), e);
		}
	}
}
