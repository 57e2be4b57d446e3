/*
 * A transparent-forward result: a choice byte followed by a DAR when the choice is 0, or an
 * octet-string for any other value. Exactly one of errInfo and returnReport is set, and the
 * getters return null for the other one.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 透明转发命令返回结果 TransResult：CHOICE { 错误信息 [0] DAR, 返回信息 [1] octet-string }
 */
public class TransResult extends ReportComponent {
	private final int choice;
	private final DAR errInfo;
	private final Data_OctetString returnReport;

	public TransResult(byte[] buf, int offset) {
		this.choice = buf[offset] & 0xFF;
		if (choice == 0) {
			errInfo = new DAR(buf, offset + 1);
			returnReport = null;
			this.decodeLen = 1 + errInfo.getDecodeLen();
		} else {
			errInfo = null;
			returnReport = new Data_OctetString(buf, offset + 1);
			this.decodeLen = 1 + returnReport.getDecodeLen();
		}
	}

	@Override
	public byte[] build() {
		// The choice byte is written back as it was read, and build picks the same branch that
		// decoding took.
		return ConvertUtils.concat(new byte[] { (byte) choice }, choice == 0 ? errInfo.build() : returnReport.build());
	}

	public int getChoice() {
		return choice;
	}

	public DAR getErrInfo() {
		return errInfo;
	}

	public Data_OctetString getReturnReport() {
		return returnReport;
	}
}
