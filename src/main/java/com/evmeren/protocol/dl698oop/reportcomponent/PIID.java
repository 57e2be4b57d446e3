/*
 * One-byte invocation id with the priority in bit 7 and the sequence in bits 0 to 5. Bit 6 is
 * dropped on decode and written as 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * PIID：bit7 服务优先级，bit0-5 服务序号
 */
public class PIID extends ReportComponent {
	private final int pri;
	private final int seq;

	public PIID(int pri, int seq) {
		this.pri = pri & 0x01;
		// Only 6 bits are kept, so sequence 64 wraps to 0.
		this.seq = seq & 0x3F;
	}

	public PIID(byte[] buf, int offset) {
		this.pri = (buf[offset] >> 7) & 0x01;
		this.seq = buf[offset] & 0x3F;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) ((pri << 7) | seq) };
	}

	public int getPri() {
		return pri;
	}

	public int getSeq() {
		return seq;
	}
}
