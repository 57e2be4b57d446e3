/*
 * Checks Data's A-XDR decoding and encoding on hand-laid bytes. Each case decodes the bytes,
 * compares the text form, re-encodes, and rebuilds from the type and text to the same bytes. The
 * cases cover scalars, date_time_s, GBK text, a length written in long form, and a structure
 * nesting an array.
 */
package com.evmeren.protocol.dl698oop.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * A-XDR 数据类型的解码与编码（按 DL/T 698.45 手工排出的字节）
 */
class DataTest {

	private static byte[] hex(String s) {
		// Spaces only group the bytes for reading, so they are removed before parsing.
		String h = s.replace(" ", "");
		return ConvertUtils.transStrToBuff(h, 0, h.length());
	}

	/** 解码、文本形式、由文本形式重建后编码得到原字节 */
	private static Data roundTrip(String frame, String text) {
		byte[] b = hex(frame);
		Data d = new Data(b, 0);
		// The decoded length must equal the whole input, so no byte is left unread.
		assertEquals(b.length, d.getDecodeLen(), frame);
		assertEquals(text, d.toStringValue(), frame);
		assertArrayEquals(b, d.build(), frame);
		// Rebuilding from the type code and text form proves that the text form loses nothing.
		assertArrayEquals(b, new Data(d.getType(), d.toStringValue()).build(), frame);
		return d;
	}

	@Test
	void scalarTypesDecodeEncodeAndTextRoundTrip() {
		// Type 06 with 075BCD15 = 123456789; type 12 with 01F4 = 500.
		assertEquals(123456789L, ((Data_DoubleLongUnsigned) roundTrip("06 07 5B CD 15", "123456789").getValue()).getValue());
		assertEquals(500, ((Data_LongUnsigned) roundTrip("12 01 F4", "500").getValue()).getValue());
		roundTrip("11 FF", "255");
		roundTrip("16 03", "3");
		assertTrue(((Data_Boolean) roundTrip("03 01", "true").getValue()).getValue());
		roundTrip("09 03 01 02 AB", "0102AB");
		roundTrip("0A 04 31 32 41 42", "12AB");
		// Signed types use two's complement: FF9C is -100 and FFFFFFFE is -2.
		roundTrip("10 FF 9C", "-100");
		roundTrip("05 FF FF FF FE", "-2");
		// Bit-string of length 03 taken from A0 (1010 0000), so its three bits read "101".
		roundTrip("04 03 A0", "101");
		roundTrip("00", "");
		// 07E7 05 01 00 0F 1E = 2023-05-01 00:15:30.
		Data t = roundTrip("1C 07 E7 05 01 00 0F 1E", "2023-05-01 00:15:30");
		Calendar c = Calendar.getInstance();
		c.setTime(((Data_DateTime_S) t.getValue()).getDateTime());
		assertEquals(2023, c.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
		assertEquals(15, c.get(Calendar.MINUTE));
		// 汉字按 GBK
		assertArrayEquals(hex("0A 04 B8 E6 BE AF"), new Data(10, new Data_VisibleString("告警")).build());
	}

	@Test
	void lengthOver127UsesLongForm() {
		StringBuilder v = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			v.append("5A");
		}
		// 200 bytes exceed 127, so the length takes the form 81 C8: 81 means one length byte
		// follows, and C8 = 200. The total is 1 + 2 + 200 = 203.
		byte[] b = new Data(9, v.toString()).build();
		assertEquals(203, b.length);
		assertArrayEquals(hex("09 81 C8 5A"), java.util.Arrays.copyOf(b, 4));
		assertEquals(200, ((Data_OctetString) new Data(b, 0).getValue()).getSize().getSize());
	}

	@Test
	@SuppressWarnings("unchecked")
	void structureAndArrayNestRecursively() {
		// structure { array { double-long-unsigned 1, double-long-unsigned 2 }, unsigned 5, OAD 40010200 }
		String frame = "02 03 01 02 06 00 00 00 01 06 00 00 00 02 11 05 51 40 01 02 00";
		// The text form of a structure is its full hex encoding.
		Data d = roundTrip(frame, frame.replace(" ", ""));
		List<Data> members = (List<Data>) d.getValue();
		assertEquals(3, members.size());
		List<Data> array = (List<Data>) members.get(0).getValue();
		assertEquals(2L, array.get(1).getItemValue());
		// The OAD's four bytes 40010200 read back as the 12-character text 4001010200FF.
		assertEquals("4001010200FF", members.get(2).toStringValue());
		// 十六进制文本形式整体解析
		assertArrayEquals(hex(frame), new Data(frame.replace(" ", "")).build());
	}
}
