/*
 * Signature-mode security data made of two octet-strings, ciphertext then client signature. They
 * are created from hex text and encoded in that order, and this class has no decoding constructor.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 数字签名 SignatureSecurity（认证机制选择3）：密文2 octet-string + 客户机签名2 octet-string
 */
public class SignatureSecurity extends ReportComponent {
	private final Data_OctetString cipher;
	private final Data_OctetString sign;

	public SignatureSecurity(String cipher2, String sign2) {
		this.cipher = new Data_OctetString(cipher2);
		this.sign = new Data_OctetString(sign2);
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(cipher.build(), sign.build());
	}
}
