package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * DL/T 698.45 报文组成部分的基类：组帧得到字节，解码时记录读过的字节数
 */
public abstract class ReportComponent {
	// 解码时从报文中读取的字节数
	protected int decodeLen;

	/**
	 * 组帧
	 * @return 按 A-XDR 编码的字节
	 */
	public abstract byte[] build();

	public int getDecodeLen() {
		return decodeLen;
	}
}
