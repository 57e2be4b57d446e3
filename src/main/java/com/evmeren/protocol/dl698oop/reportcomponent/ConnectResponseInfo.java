/*
 * Decodes a connection response: a result byte, a presence byte, and then SecurityData when the
 * presence byte is nonzero. build() writes the same layout back with a presence byte of 1 or 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * 连接响应对象 ConnectResponseInfo：认证结果 ConnectResult enum（0 允许建立应用连接，1 密码错误，2 对称解密错误，
 * 3 非对称解密错误，4 签名错误，5 协议版本不匹配，255 其他）+ 认证附加信息 SecurityData OPTIONAL
 */
public class ConnectResponseInfo extends ReportComponent {
	private final int connectResult;
	private final SecurityData securityData;

	public ConnectResponseInfo(byte[] buf, int offset) {
		this.connectResult = buf[offset] & 0xFF;
		// Any nonzero presence byte means SecurityData follows at offset + 2.
		if (buf[offset + 1] != 0) {
			securityData = new SecurityData(buf, offset + 2);
			// Two header bytes plus the length of the security data.
			this.decodeLen = 2 + securityData.getDecodeLen();
		} else {
			securityData = null;
			this.decodeLen = 2;
		}
	}

	@Override
	public byte[] build() {
		if (securityData == null) {
			return new byte[] { (byte) connectResult, 0 };
		}
		// Presence is written as 1 whatever nonzero byte was seen on decode.
		return ConvertUtils.concat(new byte[] { (byte) connectResult, 1 }, securityData.build());
	}

	public int getConnectResult() {
		return connectResult;
	}

	public SecurityData getSecurityData() {
		return securityData;
	}
}
