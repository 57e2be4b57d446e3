/*
 * One-byte id laid out like PIID but keeping bit 6 as the ACD flag, packed and unpacked with
 * shifts and masks.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * PIID-ACD：bit7 服务优先级，bit6 请求访问标志 ACD，bit0-5 服务序号
 */
public class PIID_ACD extends ReportComponent {
	private final int pri;
	private final int acd;
	private final int seq;

	public PIID_ACD(int pri, int acd, int seq) {
		this.pri = pri & 0x01;
		this.acd = acd & 0x01;
		this.seq = seq & 0x3F;
	}

	public PIID_ACD(byte[] buf, int offset) {
		this.pri = (buf[offset] >> 7) & 0x01;
		this.acd = (buf[offset] >> 6) & 0x01;
		this.seq = buf[offset] & 0x3F;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		// Example: pri 1, acd 1 and seq 5 give 0xC5.
		return new byte[] { (byte) ((pri << 7) | (acd << 6) | seq) };
	}

	public int getPri() {
		return pri;
	}

	public int getAcd() {
		return acd;
	}

	public int getSeq() {
		return seq;
	}
}
