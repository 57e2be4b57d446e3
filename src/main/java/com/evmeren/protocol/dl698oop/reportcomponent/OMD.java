/*
 * Object method descriptor made of an OI, a method id and an operation mode. It is parsed from a
 * 12-character clear code, an 8-character wire-form hex string or four buffer bytes, and written
 * as four bytes.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 对象方法描述符 OMD：OI(2) + 方法标识(1) + 操作模式(1)。明码形式 "OOOO02MMXXFF"
 */
public class OMD extends ReportComponent {
	private final int oi;
	private final int methodId;
	private final int mode;

	public OMD(String clearCode) {
		String code = clearCode.trim();
		// A 12-character code skips the two characters after the OI: "4000027F00FF" and "40007F00"
		// both give OI 0x4000, method 127 and mode 0.
		int pos = code.length() >= 12 ? 6 : 4;
		this.oi = Integer.parseInt(code.substring(0, 4), 16);
		this.methodId = Integer.parseInt(code.substring(pos, pos + 2), 16);
		this.mode = Integer.parseInt(code.substring(pos + 2, pos + 4), 16);
	}

	public OMD(byte[] buf, int offset) {
		this.oi = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
		this.methodId = buf[offset + 2] & 0xFF;
		this.mode = buf[offset + 3] & 0xFF;
		this.decodeLen = 4;
	}

	@Override
	public byte[] build() {
		// The byte casts keep the low 8 bits of each field.
		return new byte[] { (byte) (oi >> 8), (byte) oi, (byte) methodId, (byte) mode };
	}

	public int getOi() {
		return oi;
	}

	public String getOiHexStr() {
		return String.format("%04X", oi);
	}

	public int getMethodId() {
		return methodId;
	}

	public String getClearCode() {
		// Rebuilds the 12-character form, so a clear code read by OMD(String) comes back unchanged
		// in method and mode.
		return String.format("%04X02%02X%02XFF", oi, methodId, mode);
	}

	public String toStringValue() {
		return getClearCode();
	}

	@Override
	public String toString() {
		return "OMD[" + getClearCode() + "]";
	}
}
