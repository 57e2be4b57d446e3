/*
 * Carries an EventType fixed at construction, plus a free-form map of named attributes that
 * handlers read back.
 */
package com.evmeren.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件源: 事件类型及其属性(一般为"object")
 */
public class EventSource {
	private final EventType eventType;
	/**
	 * A plain HashMap, so getAttribute returns null for any name that was never set.
	 */
	private final Map<String, Object> attributes = new HashMap<>();

	public EventSource(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() { return eventType; }
	public Object getAttribute(String name) { return attributes.get(name); }
	public void setAttribute(String name, Object value) { attributes.put(name, value); }
}
