/*
 * Content for meter-set choice 1, which has no bytes; the static getChoice returns that number.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * MS 选择1：全部用户地址，无内容
 */
public class MS_AllAddress extends ReportComponent {

	public static int getChoice() {
		return 1;
	}

	@Override
	public byte[] build() {
		return new byte[0];
	}
}
