/*
 * Public-connection mechanism with no content bytes; ConnectMechanismInfo gives it choice 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 公共连接 NullSecurity（认证机制选择0），无内容
 */
public class NullSecurity extends ReportComponent {

	@Override
	public byte[] build() {
		return new byte[0];
	}
}
