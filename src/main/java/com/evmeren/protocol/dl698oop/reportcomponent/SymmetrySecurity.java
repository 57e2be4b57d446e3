/*
 * Symmetric-mode security data made of two octet-strings, ciphertext then client signature. They
 * are created from hex text and encoded in that order, and this class has no decoding constructor.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 对称加密 SymmetrySecurity（认证机制选择2）：密文1 octet-string + 客户机签名1 octet-string
 */
public class SymmetrySecurity extends ReportComponent {
	private final Data_OctetString cipher;
	private final Data_OctetString sign;

	public SymmetrySecurity(String cipher1, String sign1) {
		this.cipher = new Data_OctetString(cipher1);
		this.sign = new Data_OctetString(sign1);
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(cipher.build(), sign.build());
	}
}
