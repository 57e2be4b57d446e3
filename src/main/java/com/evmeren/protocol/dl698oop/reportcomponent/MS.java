/*
 * Meter set selector: a choice byte followed by content that depends on the choice. Decoding
 * builds Data_Null for 0, MS_AllAddress for 1 and MS_UserAddress for 3. Every other choice is kept
 * as raw bytes whose length rawLength works out. build() writes the choice byte and whatever the
 * held component encodes.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_OctetString_NoLength;

/**
 * 电能表集合 MS：CHOICE { 无电能表 [0], 全部用户地址 [1], 一组用户类型 [2], 一组用户地址 [3], 一组配置序号 [4],
 * 一组用户类型区间 [5], 一组用户地址区间 [6], 一组配置序号区间 [7] }
 */
public class MS extends ReportComponent {
	private final int choice;
	private final ReportComponent value;

	public MS(int choice, ReportComponent value) {
		this.choice = choice;
		this.value = value;
	}

	public MS(byte[] buf, int offset) {
		this.choice = buf[offset] & 0xFF;
		int pos = offset + 1;
		switch (choice) {
		case 0:
			// Choices 0 and 1 carry no content bytes after the choice byte.
			value = new Data_Null();
			break;
		case 1:
			value = new MS_AllAddress();
			break;
		case 3:
			value = new MS_UserAddress(buf, pos);
			break;
		default:
			// 用户类型、配置序号及区间按原字节保留
			value = new Data_OctetString_NoLength(buf, pos, rawLength(buf, pos));
			break;
		}
		this.decodeLen = 1 + value.getDecodeLen();
	}

	/**
	 * Measures a sequence without keeping its items: first the length field, then per item 1 byte
	 * for user types (choice 2), 2 bytes for configuration numbers (choice 4), or an enum byte
	 * plus two tagged Data for the range choices. Example: choice 4 with a count of 2 spans the
	 * length field plus 4 bytes.
	 */
	private int rawLength(byte[] buf, int pos) {
		DataSize size = new DataSize(buf, pos);
		int p = pos + size.getDecodeLen();
		for (int i = 0; i < size.getSize(); i++) {
			if (choice == 2) {
				p += 1;
			} else if (choice == 4) {
				p += 2;
			} else {
				// 区间：单位 enum + 起始值 Data + 结束值 Data
				p += 1;
				// The start and end values are tagged Data whose lengths vary, so each is decoded
				// only to learn its decodeLen.
				p += new Data(buf, p).getDecodeLen();
				p += new Data(buf, p).getDecodeLen();
			}
		}
		// Span from the length field to the end of the last item; it becomes the raw value's
		// length.
		return p - pos;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) choice }, value.build());
	}

	public int getChoice() {
		return choice;
	}

	public ReportComponent getValue() {
		return value;
	}
}
