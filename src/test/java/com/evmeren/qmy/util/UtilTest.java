package com.evmeren.qmy.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void dateConversionsRoundTrip() {
		LocalDateTime t = LocalDateTime.of(2021, 4, 27, 23, 59, 58);
		Date d = DateTimeUtil.LocalDateTime2Date(t);
		assertEquals(t, DateTimeUtil.Date2LocalDateTime(d));
		assertEquals(LocalDate.of(2021, 4, 27), DateTimeUtil.Date2LocalDate(d));
		assertEquals(LocalDate.of(2021, 4, 27).atStartOfDay(), DateTimeUtil.Date2LocalDateTime(DateTimeUtil.LocalDate2Date(LocalDate.of(2021, 4, 27))));
		assertEquals(LocalDateTime.of(2021, 4, 27, 8, 30), DateTimeUtil.Date2LocalDateTime(DateTimeUtil.LocalTime2Date(LocalDate.of(2021, 4, 27), LocalTime.of(8, 30))));
		// 数据库取出的java.sql.Date/Timestamp
		assertEquals(LocalDate.of(2021, 4, 27), DateTimeUtil.Date2LocalDate(java.sql.Date.valueOf("2021-04-27")));
		assertEquals(t, DateTimeUtil.Date2LocalDateTime(java.sql.Timestamp.valueOf(t)));
	}

	@Test
	void stringHelpers() {
		assertEquals("000012345678", CommMethods.StretchStringByLen("12345678", "0", 12));
		assertEquals("1234567890123", CommMethods.StretchStringByLen("1234567890123", "0", 12));
		assertEquals("0000123456789012", CommMethods.ConvertMeterAddr("123456789012"));
		assertEquals("", StringUtil.removeNull(null));
		assertEquals("5", StringUtil.removeNull(5));
		assertTrue(StringUtil.isEmptyString(null));
		assertTrue(StringUtil.isEmptyString(" "));
		assertFalse(StringUtil.isEmptyString("A0"));
		assertEquals("68 0F A0", MathUtils.parseBytes2Str(new byte[] { 0x68, 0x0F, (byte) 0xA0 }));
	}
}
