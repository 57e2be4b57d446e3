/*
 * Keeps a server address as hex text. Decoding reads the size prefix, takes the logic address and
 * address length from the flag byte, and turns that many bytes into hex. build turns the text back
 * into bytes behind a length byte and a flag, and a TSA built from text always has logic address
 * 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.DataSize;

/**
 * 目标服务器地址 TSA（octet-string）：长度 + 地址标志字节（bit0-3 地址长度-1，bit4-5 逻辑地址）+ 地址（高字节在前）
 */
public class TSA extends ReportComponent {
	private final String addr;
	private final int logicAddr;

	public TSA(String addr) {
		String a = addr.trim();
		// Odd-length text gets a leading 0 so that it splits into whole bytes, for example "12345"
		// becomes "012345".
		this.addr = a.length() % 2 == 0 ? a : "0" + a;
		this.logicAddr = 0;
	}

	public TSA(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		int pos = offset + size.getDecodeLen();
		int flag = buf[pos] & 0xFF;
		this.logicAddr = (flag >> 4) & 0x03;
		this.addr = ConvertUtils.toHexString(buf, pos + 1, (flag & 0x0F) + 1);
		// How far decoding advances is set by the size prefix, not by the length in the flag.
		this.decodeLen = size.getDecodeLen() + size.getSize();
	}

	@Override
	public byte[] build() {
		byte[] a = ConvertUtils.transStrToBuff(addr, 0, addr.length());
		// The length byte counts the flag plus the address, so a 6-byte address gives 0x07
		// followed by the flag 0x05.
		return ConvertUtils.concat(new byte[] { (byte) (a.length + 1), (byte) (logicAddr << 4 | (a.length - 1)) }, a);
	}

	public String getAddr() {
		return addr;
	}

	public String toStringValue() {
		return addr;
	}
}
