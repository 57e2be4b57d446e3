/*
 * Converts between java.util.Date and java.time values in the system default zone; every
 * Date-producing method goes through LocalDateTime2Date, and the reverse conversions go through
 * Date2LocalDateTime.
 */
package com.evmeren.qmy.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * java.util.Date与java.time之间的转换(系统默认时区)
 */
public class DateTimeUtil {

	public static LocalDateTime Date2LocalDateTime(Date date) {
		// java.sql.Date不支持toInstant(),统一按毫秒数转换
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}

	public static LocalDate Date2LocalDate(Date date) {
		return Date2LocalDateTime(date).toLocalDate();
	}

	public static Date LocalDateTime2Date(LocalDateTime dateTime) {
		// A local time falling in a daylight-saving gap is moved forward by atZone before it
		// becomes an instant.
		return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date LocalDate2Date(LocalDate date) {
		return LocalDateTime2Date(date.atStartOfDay());
	}

	public static Date LocalTime2Date(LocalDate date, LocalTime time) {
		return LocalDateTime2Date(LocalDateTime.of(date, time));
	}
}
