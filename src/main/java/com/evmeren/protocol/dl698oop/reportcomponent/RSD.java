/*
 * Decodes and encodes a row-selection descriptor. The byte constructor reads the choice byte,
 * hands the following bytes to the selector class for that layout, and adds that selector's
 * decoded length to the choice byte. build writes the stored choice byte in front of the
 * selector's own encoding.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_Null;

/**
 * 行选择描述符 RSD：CHOICE { 不选择 [0], Selector1 [1] … Selector10 [10] }
 */
public class RSD extends ReportComponent {
	private final int choice;
	private final ReportComponent selector;

	public RSD(int choice, ReportComponent selector) {
		this.choice = choice;
		this.selector = selector;
	}

	public RSD(byte[] buf, int offset) {
		this.choice = buf[offset] & 0xFF;
		int pos = offset + 1;
		// Choices 4 and 5 share one class, as do 6, 7 and 8, so only the stored choice byte tells
		// them apart when the descriptor is rebuilt; any value above 10 is rejected.
		switch (choice) {
		case 0:
			selector = new Data_Null();
			break;
		case 1:
			selector = new RSD_Selector1(buf, pos);
			break;
		case 2:
			selector = new RSD_Selector2(buf, pos);
			break;
		case 3:
			selector = new RSD_Selector3(buf, pos);
			break;
		case 4:
		case 5:
			// 方法4与方法5结构相同：时间 + MS
			selector = new RSD_Selector5(buf, pos);
			break;
		case 6:
		case 7:
		case 8:
			// 方法6、7、8结构相同：起始时间 + 结束时间 + TI + MS
			selector = new RSD_Selector7(buf, pos);
			break;
		case 9:
			selector = new RSD_Selector9(buf, pos);
			break;
		case 10:
			selector = new RSD_Selector10(buf, pos);
			break;
		default:
			throw new IllegalArgumentException("不支持的行选择方法:" + choice);
		}
		this.decodeLen = 1 + selector.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) choice }, selector.build());
	}

	public int getChoice() {
		return choice;
	}

	public ReportComponent getSelector() {
		return selector;
	}
}
