/*
 * Pairs a SID with a MAC. Decoding places the MAC right after the SID's variable length, and build
 * concatenates the two in that order.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * SID_MAC：安全标识 SID + 数据MAC
 */
public class SID_MAC extends ReportComponent {
	private final SID sid;
	private final MAC mac;

	public SID_MAC(SID sid, MAC mac) {
		this.sid = sid;
		this.mac = mac;
	}

	public SID_MAC(byte[] buf, int offset) {
		this.sid = new SID(buf, offset);
		this.mac = new MAC(buf, offset + sid.getDecodeLen());
		this.decodeLen = sid.getDecodeLen() + mac.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(sid.build(), mac.build());
	}

	public SID getSid() {
		return sid;
	}

	public MAC getMac() {
		return mac;
	}

	/**
	 * 文本形式：编码的十六进制串，可作 SID_MAC 类型的数据项值
	 */
	public String toStringValue() {
		// The result is the hex text of what build produces for the SID and MAC together.
		return ConvertUtils.bytes2hex(build());
	}
}
