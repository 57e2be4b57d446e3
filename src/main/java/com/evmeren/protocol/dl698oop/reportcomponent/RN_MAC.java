/*
 * Pairs a random number and a MAC, each a length-prefixed octet string, placed one after the
 * other.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * RN_MAC：随机数 RN + 数据MAC
 */
public class RN_MAC extends ReportComponent {
	private final RN rn;
	private final MAC mac;

	public RN_MAC(RN rn, MAC mac) {
		this.rn = rn;
		this.mac = mac;
	}

	public RN_MAC(byte[] buf, int offset) {
		this.rn = new RN(buf, offset);
		// The MAC starts where the random number's decoded length ends, so the random number must
		// be decoded first.
		this.mac = new MAC(buf, offset + rn.getDecodeLen());
		this.decodeLen = rn.getDecodeLen() + mac.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(rn.build(), mac.build());
	}

	public RN getRn() {
		return rn;
	}

	public MAC getMac() {
		return mac;
	}
}
