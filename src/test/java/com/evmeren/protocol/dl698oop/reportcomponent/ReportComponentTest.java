/*
 * Checks the byte encodings of OAD, OMD, ROAD, the row selectors RSD, the address field AF and the
 * target server address TSA against hex written out by hand. Each test builds a component from its
 * clear code or fields and compares build() with hex(). Where a class takes a buffer and offset,
 * it also decodes the same bytes and checks getDecodeLen, the recovered text, or a rebuild.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;

/**
 * OAD、ROAD、行选择、地址域与目标服务器地址的编码（按 DL/T 698.45 手工排出的字节）
 */
class ReportComponentTest {

	/**
	 * Spaces only make the expected frames readable; they are removed before the whole string is
	 * converted, so hex("40 01 02 00") yields four bytes.
	 */
	private static byte[] hex(String s) {
		String h = s.replace(" ", "");
		return ConvertUtils.transStrToBuff(h, 0, h.length());
	}

	/**
	 * clear() zeroes every field first, so seconds and milliseconds are 0 and only the given
	 * fields count; Calendar months start at 0, hence mo - 1, and the default time zone applies.
	 */
	private static Data_DateTime_S time(int y, int mo, int d, int h, int mi) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, 0);
		return new Data_DateTime_S(c.getTime());
	}

	@Test
	void oadAndRoadFromClearCodes() {
		// Of the 12-digit clear code only the OI (4001), the attribute (02) and the index pair
		// (00) reach the four bytes; the 01 and FF pairs are dropped.
		assertArrayEquals(hex("40 01 02 00"), new OAD("4001010200FF").build());
		assertArrayEquals(hex("20 22 02 00"), new OAD(0x2022, 2, 0, 0).build());
		// The number after the comma becomes the element index: ",1" gives last byte 01, and
		// getClearCode puts it back into the fifth pair (…0201FF).
		OAD relay = new OAD("F205010200FF,1");
		assertArrayEquals(hex("F2 05 02 01"), relay.build());
		assertEquals("F205010200FF,1", relay.toStringValue());
		assertEquals("F205010201FF", new OAD(hex("F2 05 02 01"), 0).getClearCode());
		// 元素索引超过一个字节时由记录选择带出，OAD 取整个属性
		assertArrayEquals(hex("60 00 02 00"), new OAD("6000010200FF,300").build());
		// For OMD the pair after 02, here 81, becomes the third byte, so the same clear-code
		// layout carries a method number where OAD carries an attribute.
		assertEquals(0x8000, new OMD("8000028100FF").getOi());
		assertArrayEquals(hex("80 00 81 00"), new OMD("8000028100FF").build());

		// 13 bytes: the 4-byte main OAD, one count byte 02, then the two 4-byte related OADs;
		// getDecodeLen reports that total.
		byte[] road = hex("50 04 02 00 02 00 10 02 00 00 20 02 00");
		ROAD r = new ROAD(new OAD("5004010200FF"), Arrays.asList(new OAD("0010010200FF"), new OAD("0020010200FF")));
		assertArrayEquals(road, r.build());
		// The text from toStringValue parses back into the same ROAD, so both constructors agree
		// byte for byte.
		assertArrayEquals(road, new ROAD(r.toStringValue()).build());
		assertEquals(13, new ROAD(road, 0).getDecodeLen());
		// Tag 82 is 0x52, the first byte, followed by the OAD with index 1, the count 01 and the
		// single related OAD.
		assertArrayEquals(hex("52 F2 09 02 01 01 F2 10 02 00"),
				new Data(82, "{oad:\"F209010200FF,1\",oads:[\"F210010200FF\"]}").build());
	}

	@Test
	void rowSelectors() {
		// 选择方法9：上第1次记录
		RSD last = new RSD(RSD_Selector9.getChoice(), new RSD_Selector9(1));
		assertArrayEquals(hex("09 01"), last.build());
		assertArrayEquals(hex("09 01"), new RSD(hex("09 01"), 0).build());

		// 选择方法2：冻结时间 20210200 在 [2023-05-01 00:00, 2023-05-02 00:00)，间隔15分钟
		String sel2 = "02 20 21 02 00 1C 07 E7 05 01 00 00 00 1C 07 E7 05 02 00 00 00 54 01 00 0F";
		// Data tags 28 and 84 encode as 1C and 54, the year 2023 as 07 E7, and TI(1, 15) as 01
		// followed by 15 in two bytes, 00 0F.
		RSD range = new RSD(RSD_Selector2.getChoice(), new RSD_Selector2(new OAD("2021010200FF"),
				new Data(28, time(2023, 5, 1, 0, 0)), new Data(28, time(2023, 5, 2, 0, 0)), new Data(84, new TI(1, 15))));
		assertArrayEquals(hex(sel2), range.build());
		// The decoded length must cover the whole selector, including the method byte 02.
		assertEquals(hex(sel2).length, new RSD(hex(sel2), 0).getDecodeLen());

		// 选择方法7：采集存储时间区间、间隔1小时、一组用户地址
		String sel7 = "07 07 E7 05 01 00 00 00 07 E7 05 02 00 00 00 02 00 01 03 01 07 05 00 00 00 00 00 01";
		// Unlike selector 2, the two times here are written without a 1C tag byte before 07 E7.
		RSD task = new RSD(RSD_Selector7.getChoice(), new RSD_Selector7(time(2023, 5, 1, 0, 0), time(2023, 5, 2, 0, 0),
				new TI(2, 1L), new MS(MS_UserAddress.getChoice(), new MS_UserAddress(Arrays.asList(new TSA("000000000001"))))));
		assertArrayEquals(hex(sel7), task.build());
		assertArrayEquals(hex(sel7), new RSD(hex(sel7), 0).build());

		// 选择方法10：上1条记录、全部用户地址
		assertArrayEquals(hex("0A 01 01"), new RSD(RSD_Selector10.getChoice(),
				new RSD_Selector10(1, new MS(MS_AllAddress.getChoice(), new MS_AllAddress()))).build());
	}

	@Test
	void serverAddressIsReversedInAfButNotInTsa() {
		AF af = new AF(0, "123456789012", (byte) 0x10);
		// The address digits go in reversed byte order, so 123456789012 becomes 12 90 78 56 34 12,
		// followed by client address 10; decoding restores the digit order and counts all 8 bytes.
		assertArrayEquals(hex("05 12 90 78 56 34 12 10"), af.build());
		AF decoded = new AF(hex("05 12 90 78 56 34 12 10"), 0);
		assertEquals("123456789012", decoded.getAddr());
		assertEquals(0x10, decoded.getClientAddr());
		assertEquals(8, decoded.getDecodeLen());
		// 逻辑地址1（交采）在标志字节 bit4
		assertArrayEquals(hex("15 12 90 78 56 34 12 10"), new AF(0, "123456789012", (byte) 0x10, 1).build());

		// TSA keeps the digits in their written order after its two leading bytes.
		assertArrayEquals(hex("07 05 12 34 56 78 90 12"), new TSA("123456789012").build());
		assertEquals("123456789012", new TSA(hex("07 05 12 34 56 78 90 12"), 0).getAddr());
	}
}
