/*
 * A plain serializable bean with getters and setters only. outputs stays null until it is set.
 */
package com.evmeren.qmy.rpc;

import java.io.Serializable;
import java.util.Map;

/** 加密服务的返回: ret 为加密机返回码(0成功), outputs 为按序号(从1起)的输出参数 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ret;
	private Map<Integer, StringBuffer> outputs;

	public int getRet() { return ret; }
	public void setRet(int ret) { this.ret = ret; }
	public Map<Integer, StringBuffer> getOutputs() { return outputs; }
	public void setOutputs(Map<Integer, StringBuffer> outputs) { this.outputs = outputs; }
}
