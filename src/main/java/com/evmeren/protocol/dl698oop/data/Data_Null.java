/*
 * Null data with no content bytes: build() yields an empty array and its text form is empty.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * null（标记0），无内容
 */
public class Data_Null extends ReportComponent {

	@Override
	public byte[] build() {
		return new byte[0];
	}

	public String toStringValue() {
		return "";
	}
}
