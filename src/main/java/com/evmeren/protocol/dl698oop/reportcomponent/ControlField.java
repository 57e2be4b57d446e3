/*
 * Packs and unpacks the one-byte control field. The constructor from parts always leaves the
 * segment flag off, while decoding reads it from bit 5. Bit 3 is not stored, so build() writes it
 * as 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 控制域 C：bit7 DIR，bit6 PRM，bit5 分帧标志，bit3 扰码标志，bit0-2 功能码
 */
public class ControlField extends ReportComponent {
	private final int dir;
	private final int prm;
	private final boolean segment;
	private final int funcCode;

	public ControlField(int dir, int prm, int funcCode) {
		this.dir = dir & 0x01;
		this.prm = prm & 0x01;
		this.segment = false;
		// Function code is limited to three bits, so 3 stays 3 and 9 becomes 1.
		this.funcCode = funcCode & 0x07;
	}

	public ControlField(byte[] buf, int offset) {
		int c = buf[offset] & 0xFF;
		this.dir = c >> 7;
		this.prm = (c >> 6) & 0x01;
		this.segment = (c & 0x20) != 0;
		this.funcCode = c & 0x07;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		// Example: dir 1, prm 0 and function code 3 give 0x83.
		return new byte[] { (byte) ((dir << 7) | (prm << 6) | (segment ? 0x20 : 0) | funcCode) };
	}

	public int getDir() {
		return dir;
	}

	public int getPrm() {
		return prm;
	}

	public boolean isSegment() {
		return segment;
	}

	public int getFuncCode() {
		return funcCode;
	}
}
