/*
 * Stores date_time_s as separate fields and converts among the 7-byte wire form, text and
 * java.util.Date in the JVM's default time zone. Fields are kept exactly as read or parsed, and
 * getDateTime hands them to a default Calendar.
 */
package com.evmeren.protocol.dl698oop.data;

import java.util.Calendar;
import java.util.Date;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * date_time_s（标记28）：年(2) 月 日 时 分 秒，共7字节；文本形式 "yyyy-MM-dd HH:mm:ss"
 */
public class Data_DateTime_S extends ReportComponent {
	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;

	public Data_DateTime_S(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		this.year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to store months as 1 to 12.
		this.month = c.get(Calendar.MONTH) + 1;
		this.day = c.get(Calendar.DAY_OF_MONTH);
		this.hour = c.get(Calendar.HOUR_OF_DAY);
		this.minute = c.get(Calendar.MINUTE);
		this.second = c.get(Calendar.SECOND);
	}

	/**
	 * @param s 含 年月日时分秒 14 位数字的时间串，如 "2023-05-01 00:15:00" 或 "20230501001500"
	 */
	public Data_DateTime_S(String s) {
		// Every non-digit is dropped and the first 14 digits are used; fewer than 14 digits makes
		// substring throw.
		String d = s.replaceAll("[^0-9]", "");
		this.year = Integer.parseInt(d.substring(0, 4));
		this.month = Integer.parseInt(d.substring(4, 6));
		this.day = Integer.parseInt(d.substring(6, 8));
		this.hour = Integer.parseInt(d.substring(8, 10));
		this.minute = Integer.parseInt(d.substring(10, 12));
		this.second = Integer.parseInt(d.substring(12, 14));
	}

	public Data_DateTime_S(byte[] buf, int offset) {
		// Year is two big-endian bytes; every other field is one unsigned byte.
		this.year = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
		this.month = buf[offset + 2] & 0xFF;
		this.day = buf[offset + 3] & 0xFF;
		this.hour = buf[offset + 4] & 0xFF;
		this.minute = buf[offset + 5] & 0xFF;
		this.second = buf[offset + 6] & 0xFF;
		this.decodeLen = 7;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) (year >> 8), (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second };
	}

	public Date getDateTime() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds, so equal fields always give equal Dates.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTime();
	}

	public String toStringValue() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
}
