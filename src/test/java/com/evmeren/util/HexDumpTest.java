package com.evmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HexDumpTest {

	@Test
	void hexTextToBytesInOrderAndReversed() {
		// 645表地址 123456789012 按字节倒序后下发: 12 90 78 56 34 12
		assertArrayEquals(new byte[] { 0x12, (byte) 0x90, 0x78, 0x56, 0x34, 0x12 }, HexDump.hexStringToByteArray("129078563412"));
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x0c, 0x01 }, HexDump.hexStringToByteArray("ab0C01"));
		assertArrayEquals(new byte[] { 0x04, 0x03, 0x02, 0x01 }, HexDump.hexStringToBByteArray("01020304"));
		assertThrows(NumberFormatException.class, () -> HexDump.hexStringToByteArray("12G4"));
	}

	@Test
	void bytesToHexTextInOrderAndReversed() {
		byte[] buf = { 0x68, (byte) 0xA0, 0x0F, 0x16 };
		assertEquals("68A00F16", HexDump.toHexString(buf).toString());
		assertEquals("160FA068", HexDump.toHexRString(buf));
		assertEquals("FE", HexDump.toHexString((byte) 0xFE));
		assertEquals("01020304", HexDump.toHexString(HexDump.hexStringToBByteArray(HexDump.toHexRString(new byte[] { 1, 2, 3, 4 }))).toString());
	}
}
