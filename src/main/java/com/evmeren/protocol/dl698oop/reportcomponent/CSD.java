/*
 * Column selector that is either an OAD (choice 0) or a ROAD (choice 1). It is encoded as the
 * choice byte followed by the chosen descriptor, and decoding picks the class from that byte.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * 列选择描述符 CSD：CHOICE { 对象属性描述符 [0] OAD, 记录型对象属性描述符 [1] ROAD }
 */
public class CSD extends ReportComponent {
	private final int choice;
	private final ReportComponent value;

	public CSD(OAD oad) {
		this.choice = 0;
		this.value = oad;
	}

	public CSD(ROAD road) {
		this.choice = 1;
		this.value = road;
	}

	public CSD(byte[] buf, int offset) {
		this.choice = buf[offset] & 0xFF;
		// Any nonzero choice byte is decoded as a ROAD.
		this.value = choice == 0 ? new OAD(buf, offset + 1) : new ROAD(buf, offset + 1);
		// One choice byte plus the descriptor, so a column given by an OAD takes 5 bytes.
		this.decodeLen = 1 + value.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) choice }, value.build());
	}

	public int getChoice() {
		return choice;
	}

	/**
	 * @return 列为 OAD 时的 OAD，否则 null
	 */
	public OAD getOad() {
		// The choice check keeps the cast from throwing when the column holds a ROAD.
		return choice == 0 ? (OAD) value : null;
	}

	/**
	 * @return 列为 ROAD 时的 ROAD，否则 null
	 */
	public ROAD getRoad() {
		return choice == 1 ? (ROAD) value : null;
	}
}
