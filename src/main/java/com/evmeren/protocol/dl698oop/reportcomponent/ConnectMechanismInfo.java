/*
 * Authentication request wrapper. It writes a choice byte picked from the mechanism's class,
 * followed by the mechanism's own encoding; there is no decoding constructor.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * 认证请求对象 ConnectMechanismInfo：CHOICE { 公共连接 [0] NullSecurity, 一般密码 [1], 对称加密 [2] SymmetrySecurity,
 * 数字签名 [3] SignatureSecurity }，选择由认证机制对象的类决定
 */
public class ConnectMechanismInfo extends ReportComponent {
	private final int choice;
	private final ReportComponent mechanism;

	public ConnectMechanismInfo(ReportComponent mechanism) {
		this.mechanism = mechanism;
		// SymmetrySecurity gives 2 and SignatureSecurity gives 3. Anything else, including
		// NullSecurity, gives 0, so no object here produces choice 1.
		if (mechanism instanceof SymmetrySecurity) {
			choice = 2;
		} else if (mechanism instanceof SignatureSecurity) {
			choice = 3;
		} else {
			choice = 0;
		}
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) choice }, mechanism.build());
	}

	public int getChoice() {
		return choice;
	}
}
