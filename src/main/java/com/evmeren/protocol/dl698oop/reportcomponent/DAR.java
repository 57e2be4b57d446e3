/*
 * One-byte access result, masked to 0 to 255 and read from or written as a single byte;
 * E_DAR.getResult can turn getDar() into a named result.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 数据访问结果 DAR（enum，1 字节），0 表示成功
 */
public class DAR extends ReportComponent {
	private final int dar;

	public DAR(int dar) {
		this.dar = dar & 0xFF;
	}

	public DAR(byte[] buf, int offset) {
		this.dar = buf[offset] & 0xFF;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) dar };
	}

	public int getDar() {
		return dar;
	}
}
