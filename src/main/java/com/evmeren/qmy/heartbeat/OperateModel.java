/*
 * Serializable holder for a key, its key type and an operation type, with accessors generated by
 * Lombok's @Data.
 */
package com.evmeren.qmy.heartbeat;

import java.io.Serializable;

import lombok.Data;

@Data
public class OperateModel implements Serializable{
	private static final long serialVersionUID = -7839743554821306507L;
	//key值
    private String key;
    //key类型
    private int keyType;
    //操作类型
    private int opsType;
}
