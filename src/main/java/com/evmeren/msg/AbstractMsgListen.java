/*
 * Base for task-channel listeners that captures the concrete T so MsgConsumer can parse JSON into
 * it.
 */
package com.evmeren.msg;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 任务通道消息监听器, T为消息类型(JSON格式的主题按T解析)
 */
public abstract class AbstractMsgListen<T> {
	private final Type msgType;

	protected AbstractMsgListen() {
		Type t = getClass().getGenericSuperclass();
		// Only the direct superclass is read, so a subclass of a subclass gets Object.class.
		msgType = (t instanceof ParameterizedType) ? ((ParameterizedType) t).getActualTypeArguments()[0] : Object.class;
	}

	public Type getMsgType() { return msgType; }

	public abstract void MsgHandler(T msg);
}
