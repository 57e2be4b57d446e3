/*
 * Holds one information point number (pn) and its DA2 byte as a mutable pair, read and written
 * only through plain getters and setters.
 */
package com.evmeren.protocolBase;

/**
 * 每个C段数据对应的DA2数据 DAM用
 * 
 *
 */
class C_DA2{
	/**
	 * 信息点
	 */
	private int pn = 0;

	/**
	 * 同一个C段内DA2数据
	 */
	private byte da2 = 0;

	public int getPn()
	{	
		return pn;
	}

	public void setPn(int pn)
	{
		this.pn = pn;
	}

	public byte getDa2()
	{
		return da2;
	}

	public void setDa2(byte da2)
	{
		this.da2 = da2;
	}
}
