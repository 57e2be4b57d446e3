/*
 * Maps each A-XDR data type to the tag byte written before its value. The numbers are not
 * contiguous; for example 7, 8, 11, 13, 14, 19 and 29 to 79 have no constant.
 */
package com.evmeren.protocol.dl698oop.enumtype;

/**
 * A-XDR Data 的类型标记
 */
public enum E_DataType {
	NULL(0), ARRAY(1), STRUCTURE(2), BOOL(3), BITSTRING(4), DOUBLELONG(5), DOUBLELONGUNSIGNED(6), OCTETSTRING(9),
	VISIABLESTRING(10), UTF8STRING(12), INTEGER(15), LONG(16), UNSIGNED(17), LONGUNSIGNED(18), LONG64(20),
	LONG64UNSIGNED(21), ENUM(22), FLOAT32(23), FLOAT64(24), DATETIME(25), DATE(26), TIME(27), DATETIME_S(28),
	OI(80), OAD(81), ROAD(82), OMD(83), TI(84), TSA(85), MAC(86), RN(87), REGION(88), SCALER_UNIT(89), RSD(90),
	CSD(91), MS(92), SID(93), SID_MAC(94), COMDCB(95), RCSD(96);

	private final int dataType;

	E_DataType(int dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns the tag number; STRUCTURE gives 2 and OAD gives 81.
	 */
	public int getDataType() {
		return dataType;
	}
}
