/*
 * Single-method contract each event handler implements to process one EventSource.
 */
package com.evmeren.event;

/**
 * 事件处理器接口
 */
public interface Handler {
    void action(EventSource es);
}
