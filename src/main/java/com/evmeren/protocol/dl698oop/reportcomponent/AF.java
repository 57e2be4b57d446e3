/*
 * Encodes and decodes the address field. A flag byte packs the address type, the logical address
 * and the server-address length minus one; the server address bytes follow in reverse of display
 * order, then one client address byte. build() recomputes the flag from the current address, which
 * setAddr can replace after construction.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * 地址域 AF：SA标志字节（bit0-3 地址长度-1，bit4-5 逻辑地址，bit6-7 地址类型）+ 服务器地址SA（低字节在前）+ 客户机地址CA
 */
public class AF extends ReportComponent {
	private final int saType;
	private final int logicAddr;
	private String addr;
	private final int clientAddr;

	/**
	 * @param saType 地址类型：0 单地址，1 通配地址，2 组地址，3 广播地址
	 * @param serverAddr 服务器地址（显示顺序的十六进制串，如 12 位表地址）
	 * @param clientAddr 客户机地址（主站编号）
	 */
	public AF(int saType, String serverAddr, byte clientAddr) {
		this(saType, serverAddr, clientAddr, 0);
	}

	public AF(int saType, String serverAddr, byte clientAddr, int logicAddr) {
		// Only 2 bits are kept for type and logical address, and the client address is held as 0
		// to 255.
		this.saType = saType & 0x03;
		this.addr = serverAddr;
		this.clientAddr = clientAddr & 0xFF;
		this.logicAddr = logicAddr & 0x03;
	}

	public AF(byte[] buf, int offset) {
		int flag = buf[offset] & 0xFF;
		// The low nibble holds length minus one, so lengths run from 1 to 16 bytes; flag 0x05
		// means 6 bytes.
		int len = (flag & 0x0F) + 1;
		this.saType = flag >> 6;
		this.logicAddr = (flag >> 4) & 0x03;
		byte[] sa = new byte[len];
		for (int i = 0; i < len; i++) {
			// Reverses byte order: wire bytes 01 02 03 04 05 06 become display order 06 05 04 03
			// 02 01.
			sa[i] = buf[offset + len - i];
		}
		this.addr = ConvertUtils.bytes2hex(sa);
		// The client address sits right after the address bytes, so the whole field is the flag,
		// len bytes and one more, i.e. len + 2.
		this.clientAddr = buf[offset + 1 + len] & 0xFF;
		this.decodeLen = len + 2;
	}

	@Override
	public byte[] build() {
		// An odd-length address gets a leading 0 so each byte has two digits; "12345" becomes
		// "012345".
		String a = addr.length() % 2 == 0 ? addr : "0" + addr;
		byte[] sa = ConvertUtils.transStrToBuff(a, 0, a.length());
		byte[] b = new byte[sa.length + 2];
		// Example: type 0, logic 0 and a six-byte address give flag 0x05; type 3 with the same
		// address gives 0xC5.
		b[0] = (byte) (saType << 6 | logicAddr << 4 | (sa.length - 1));
		for (int i = 0; i < sa.length; i++) {
			// Writes the last display byte first, the reverse of what the decoding constructor
			// does.
			b[1 + i] = sa[sa.length - 1 - i];
		}
		b[b.length - 1] = (byte) clientAddr;
		return b;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public int getSaType() {
		return saType;
	}

	public int getLogicAddr() {
		return logicAddr;
	}

	public int getClientAddr() {
		return clientAddr;
	}

	@Override
	public String toString() {
		return "AF[SA=" + addr + ",type=" + saType + ",logic=" + logicAddr + ",CA=" + clientAddr + "]";
	}
}
