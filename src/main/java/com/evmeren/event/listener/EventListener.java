/*
 * Contract for listeners: register one Handler per EventType, answer whether a type is registered,
 * and accept events of those types.
 */
package com.evmeren.event.listener;

import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.Handler;

/**
 * 事件监听器: 登记关心的事件类型及其处理器
 */
public interface EventListener {
	void registerEvent(EventType type, Handler handler);

	boolean isRegistered(EventType type);

	/** 接收一个已登记类型的事件 */
	void onEvent(EventSource es);
}
