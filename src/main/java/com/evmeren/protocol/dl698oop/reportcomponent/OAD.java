/*
 * Object attribute descriptor holding an OI, attribute id, attribute feature and element index. It
 * parses a 12-character clear code, an 8-character wire-form hex string, or four buffer bytes. It
 * writes four bytes: OI high and low, then the feature in bits 5 to 7 with the id in bits 0 to 4,
 * then the index byte. An index above 255 is kept but encoded and shown in the clear code as 0.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 对象属性描述符 OAD：OI(2) + 属性标识及特征(1) + 属性内元素索引(1)。
 * 明码形式 "OOOO01AAIIFF"，元素索引也可写作后缀 ",n"（如 "F205010200FF,1"）
 */
public class OAD extends ReportComponent {
	private final int oi;
	private final int attributeId;
	private final int attributeFeature;
	private final int elementIndex;

	public OAD(String clearCode) {
		String code = clearCode.trim();
		int suffix = -1;
		// A ",n" suffix overrides the index digits in the code, so "F205010200FF,1" gives index 1.
		int comma = code.indexOf(',');
		if (comma >= 0) {
			suffix = Integer.parseInt(code.substring(comma + 1).trim());
			code = code.substring(0, comma);
		}
		// 12位明码：OI + "01" + 属性 + 索引 + "FF"；8位：报文形式 OI + 属性 + 索引
		int attrPos = code.length() >= 12 ? 6 : 4;
		this.oi = Integer.parseInt(code.substring(0, 4), 16);
		int attr = Integer.parseInt(code.substring(attrPos, attrPos + 2), 16);
		this.attributeId = attr & 0x1F;
		// An attribute byte of 0x22 splits into feature 1 and id 2.
		this.attributeFeature = attr >> 5;
		this.elementIndex = suffix >= 0 ? suffix : Integer.parseInt(code.substring(attrPos + 2, attrPos + 4), 16);
	}

	public OAD(int oi, int attributeId, int attributeFeature, int elementIndex) {
		this.oi = oi & 0xFFFF;
		this.attributeId = attributeId & 0x1F;
		this.attributeFeature = attributeFeature & 0x07;
		// Not masked, so a record number above 255 can be held.
		this.elementIndex = elementIndex;
	}

	public OAD(byte[] buf, int offset) {
		this.oi = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
		this.attributeId = buf[offset + 2] & 0x1F;
		this.attributeFeature = (buf[offset + 2] & 0xFF) >> 5;
		this.elementIndex = buf[offset + 3] & 0xFF;
		this.decodeLen = 4;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) (oi >> 8), (byte) oi, (byte) (attributeFeature << 5 | attributeId), (byte) indexByte() };
	}

	// 超过一个字节的索引是记录序号，由选择方法带出，OAD 本身取整个属性
	private int indexByte() {
		// An index of 300 encodes as 0, and 5 encodes as 5.
		return elementIndex > 0xFF ? 0 : elementIndex;
	}

	public int getOi() {
		return oi;
	}

	public String getOiHexStr() {
		return String.format("%04X", oi);
	}

	public int getAttributeId() {
		return attributeId;
	}

	public int getAttributeFeature() {
		return attributeFeature;
	}

	public int getElementIndex() {
		return elementIndex;
	}

	/**
	 * 明码 "OOOO01AAIIFF"
	 */
	public String getClearCode() {
		// OI 0x4000, attribute 2 and index 0 give "4000010200FF".
		return String.format("%04X01%02X%02XFF", oi, attributeFeature << 5 | attributeId, indexByte());
	}

	/**
	 * 所设置的值的明码，即数据字典中查值类型所用的明码，与 getClearCode() 相同
	 */
	public String getClearCodeValue() {
		return getClearCode();
	}

	/**
	 * 文本形式 "OOOO01AA00FF[,n]"，可由 OAD(String) 还原
	 */
	public String toStringValue() {
		// The index digits are always "00" and a nonzero index goes in the ",n" suffix, so the
		// text reads back through OAD(String) even for indices above 255.
		String attr = String.format("%04X01%02X00FF", oi, attributeFeature << 5 | attributeId);
		return elementIndex == 0 ? attr : attr + "," + elementIndex;
	}

	@Override
	public String toString() {
		return "OAD[" + toStringValue() + "]";
	}
}
