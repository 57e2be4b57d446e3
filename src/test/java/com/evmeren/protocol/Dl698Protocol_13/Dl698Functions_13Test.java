package com.evmeren.protocol.Dl698Protocol_13;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Q/GDW 376.1-2013 附录A数据格式与数据单元标识 */
class Dl698Functions_13Test {
	private final Dl698Functions_13 func = new Dl698Functions_13();

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	private static Date t(int y, int mo, int d, int h, int mi, int s) {
		return DateTimeUtil.LocalDateTime2Date(LocalDateTime.of(y, mo, d, h, mi, s));
	}

	@Test
	void bcdFormatsWithSign() {
		assertEquals(-234.3, func.TransData5(b(0x43, 0xA3), 0));
		assertEquals(12.34, func.TransData6(b(0x34, 0x12), 0));
		assertEquals(220.1, func.TransData7(b(0x01, 0x22), 0));
		assertEquals(1234, func.TransData8(b(0x34, 0x12), 0));
		assertEquals(-1.5, func.TransData9(b(0x00, 0x50, 0x81), 0));
		assertEquals(123456.78, func.TransData11(b(0x78, 0x56, 0x34, 0x12), 0));
		assertEquals(1234.5678, func.TransData13(b(0x78, 0x56, 0x34, 0x12), 0));
		assertEquals(12345.6789, func.TransData14(b(0x89, 0x67, 0x45, 0x23, 0x01), 0));
		assertEquals(12.3456, func.TransData23(b(0x56, 0x34, 0x12), 0));
		assertEquals(-1.234, func.TransData25(b(0x34, 0x12, 0x80), 0));
		// 非BCD(无效数据EE)
		assertEquals(Dl698Functions_13.INVALID, func.TransData7(b(0xEE, 0xEE), 0));
		assertEquals(Dl698Functions_13.INVALID, func.TransData25(b(0xEE, 0xEE, 0xEE), 0));
	}

	@Test
	void powerAndEnergyWithExponentAndUnit() throws Exception {
		// A.2:G=100(10^0)、G=101(10^-1),S为D4
		assertEquals(123.0, func.TransData2(b(0x23, 0x81), 0));
		assertEquals(-12.3, func.TransData2(b(0x23, 0xB1), 0));
		// A.3:D6=1为MWh,按kWh返回
		assertEquals(1234567L, func.TransData3(b(0x67, 0x45, 0x23, 0x01), 0));
		assertEquals(-1234567000L, func.TransData3(b(0x67, 0x45, 0x23, 0x51), 0));
		assertArrayEquals(b(0x23, 0xB1), func.encodeData(2, "-12.3", 2));
		assertArrayEquals(b(0x43, 0xA3), func.TransToBcd(-234.3, 2, 1, true));
	}

	@Test
	void dateFormats() throws Exception {
		// A.1 秒分时日 星期|月 年
		assertEquals(t(2020, 12, 31, 23, 59, 30), func.getDate1(b(0x30, 0x59, 0x23, 0x31, 0x92, 0x20), 0));
		// A.15 分时日月年
		assertEquals(t(2024, 2, 28, 13, 45, 0), func.getDate15(b(0x45, 0x13, 0x28, 0x02, 0x24), 0));
		// A.18 分时日,年月取时标
		assertEquals(t(2024, 2, 9, 8, 5, 0), func.getDate18(b(0x05, 0x08, 0x09), 0, t(2024, 2, 1, 0, 0, 0)));
		// A.17 分时日月,年为当前年或上一年
		Date d17 = func.getDate17(b(0x00, 0x00, 0x01, 0x01), 0);
		assertEquals(1, DateTimeUtil.Date2LocalDateTime(d17).getDayOfYear());
		assertTrue(!d17.after(new Date()));
		// 无效时间
		assertTrue(func.isInvalidTime(func.getDate15(b(0xEE, 0xEE, 0xEE, 0xEE, 0xEE), 0)));
		assertTrue(func.isInvalidTime(func.getDate15(b(0x00, 0x00, 0x32, 0x01, 0x24), 0)));
		// 编码:A.1星期在月字节D7~D5,A.16秒分时日,A.20日月年
		Date d = t(2024, 3, 7, 9, 8, 6);
		assertArrayEquals(b(0x06, 0x08, 0x09, 0x07, 0x83, 0x24), func.TransDateToBuff(d, 1));
		assertArrayEquals(b(0x06, 0x08, 0x09, 0x07), func.TransDateToBuff(d, 16));
		assertArrayEquals(b(0x07, 0x03, 0x24), func.encodeData(20, "2024-03-07", 3));
		assertEquals(d, func.getDate1(func.TransDateToBuff(d, 1), 0));
	}

	@Test
	void dataUnitIdentifier() {
		byte[] buf = new byte[4];
		Dl698Functions_13.putDaDt(buf, 0, 1, 25);
		assertArrayEquals(b(0x01, 0x01, 0x01, 0x03), buf);
		Dl698Functions_13.putDaDt(buf, 0, 0, 1);
		assertArrayEquals(b(0x00, 0x00, 0x01, 0x00), buf);
		Dl698Functions_13.putDaDt(buf, 0, 16, 129);
		assertArrayEquals(b(0x80, 0x02, 0x01, 0x10), buf);
		Dl698Functions_13.putDaDt(buf, 0, 0xFFFF, 306);
		assertArrayEquals(b(0xFF, 0x00, 0x02, 0x26), buf);
		assertEquals(Arrays.asList((short) 9, (short) 16), Dl698Functions_13.getPns((byte) 0x81, (byte) 0x02));
		assertEquals(Arrays.asList((short) 0), Dl698Functions_13.getPns((byte) 0, (byte) 0));
		assertEquals(Arrays.asList((short) 25, (short) 26), Dl698Functions_13.getFns((byte) 0x03, (byte) 0x03));
		// 分组号与DA2、DT2+1一致
		Map<Short, ArrayList<Short>> fnGroups = func.getClass1FnGroupMap(new ArrayList<>(Arrays.asList((short) 25, (short) 129, (short) 26)));
		assertEquals(Arrays.asList((short) 25, (short) 26), fnGroups.get((short) 4));
		assertEquals(Arrays.asList((short) 129), fnGroups.get((short) 17));
		Map<Short, ArrayList<Short>> pnGroups = func.getClass2PnGroupMap(new ArrayList<>(Arrays.asList((short) 0, (short) 8, (short) 9)));
		assertEquals(Arrays.asList((short) 0), pnGroups.get((short) 0));
		assertEquals(Arrays.asList((short) 8), pnGroups.get((short) 1));
		assertEquals(Arrays.asList((short) 9), pnGroups.get((short) 2));
	}

	@Test
	void classTwoDataUnits() {
		Dl698Functions_13.C2DataUnit f27 = func.getC2DataUnit((short) 27, "6");
		assertEquals(93, f27.getCountContent());
		assertEquals("60D01B001", f27.getCodeStr()[0]);
		assertEquals(66, func.getC2DataUnit((short) 27, "5").getCountContent());
		Dl698Functions_13.C2DataUnit f90 = func.getC2DataUnit((short) 90);
		assertEquals(3, f90.getTdType());
		assertEquals(2, f90.getBytLength());
		assertEquals(2, f90.getValueType());
		assertNull(func.getC2DataUnit((short) 300));
		assertEquals(2, func.getC3DataUnit((short) 14).getPnType());
		assertEquals("60E00E001", func.getC3DataUnit((short) 14).getCodeStr()[0]);
	}

	@Test
	void freezeTimeTagShift() {
		TerminalObject to = new TerminalObject();
		to.setFreezeMode("03");
		Date d = t(2024, 3, 7, 0, 0, 0);
		// 示值(F1)按次日时标召测并还原;电能量(F5)不调整
		assertEquals(t(2024, 3, 8, 0, 0, 0), func.TimeBeforeProcess(to, d, (short) 501, null));
		assertEquals(t(2024, 3, 6, 0, 0, 0), func.TimeAfterProcess(to, (short) 501, d, 1));
		assertEquals(d, func.TimeBeforeProcess(to, d, (short) 505, null));
		to.setFreezeMode("02");
		assertEquals(d, func.TimeAfterProcess(to, (short) 501, d, 1));
	}
}
