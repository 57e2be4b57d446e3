/*
 * Decodes a server random number RN followed by a server signature octet-string, and re-encodes
 * them in the same order. It has no constructor that takes parts.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 认证附加信息 SecurityData：服务器随机数 RN + 服务器签名信息 octet-string
 */
public class SecurityData extends ReportComponent {
	private final RN rn;
	private final Data_OctetString serverSignInfo;

	public SecurityData(byte[] buf, int offset) {
		this.rn = new RN(buf, offset);
		// RN's decoded length locates the octet-string, and the total length is the sum of both
		// parts.
		this.serverSignInfo = new Data_OctetString(buf, offset + rn.getDecodeLen());
		this.decodeLen = rn.getDecodeLen() + serverSignInfo.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(rn.build(), serverSignInfo.build());
	}

	public RN getRn() {
		return rn;
	}

	public Data_OctetString getServerSignInfo() {
		return serverSignInfo;
	}
}
