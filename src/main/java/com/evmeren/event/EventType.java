/*
 * Enumerates event kinds used to build EventSource objects, each carrying a fixed description set
 * by the constructor and read via getDescription.
 */
package com.evmeren.event;

/**
 * 事件类型
 */
public enum EventType {
    MSG_SEND("发送下行报文"),
    MSG_RESPONSE("响应消息"),
    RETURN_TASK("任务返回"),
    MSG_RESPONSE2DB("数据入库"),
    MSG_DI2DB("数据完整性入库"),
    MSG_RECV("报文消费");

    /**
     * 事件类型描述
     */
    private String description;

    EventType(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

}
