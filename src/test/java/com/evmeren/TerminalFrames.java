package com.evmeren;

import com.evmeren.model.comm.ProtocolModel;

import java.util.HexFormat;
import java.util.function.Predicate;

/**
 * Terminals of the front-type tests behind the gateway stand-in (FrontSite.gateway()): their answers laid out by hand,
 * 376.1 as 68 L L 68 C A1 A2 A3 AFN SEQ units CS 16, 698.45 as 68 L L C AF CA HCS APDU FCS 16 (lengths and checksums computed here).
 */
public final class TerminalFrames {
	public static final HexFormat HEX = HexFormat.of().withUpperCase();

	private TerminalFrames() {
	}

	/** The next downlink of the stand-in that matches, others dropped; null after the given seconds */
	public static byte[] next(int seconds, Predicate<ProtocolModel> match) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			ProtocolModel d = FrontSite.gateway().nextDownlink(500);
			if (d != null && match.test(d)) {
				return d.getMessages();
			}
		}
		return null;
	}

	/** 376.1 answer of the terminal (address as the program holds it, e.g. 33013039) to the downlink: C 88, A3 0, SEQ single frame with its PSEQ */
	public static String gdw(String addr, byte[] down, String afn, String units) {
		// A1 and A2 are each written low byte first, so 33013039 becomes 0133 3930. 0x60 is OR-ed
		// with the downlink's PSEQ from byte 13.
		String user = "88" + addr.substring(2, 4) + addr.substring(0, 2) + addr.substring(6, 8) + addr.substring(4, 6) + "00" + afn
				+ String.format("%02X", 0x60 | down[13] & 0x0F) + units;
		int cs = 0;
		for (byte b : HEX.parseHex(user)) {
			cs += b & 0xFF;
		}
		// L is the user-data byte count shifted left by 2 with low bits 2. For example, 20 bytes
		// give 0x52, written low byte first and twice.
		int l = user.length() / 2 << 2 | 2;
		return String.format("68%02X%02X%02X%02X68", l & 0xFF, l >> 8, l & 0xFF, l >> 8) + user + String.format("%02X16", cs & 0xFF);
	}

	/** 698.45 answer of the server with the given 6-byte address (C = C3: from server, response) */
	public static String oop(String addr, String apdu) {
		// Address bytes are written in reverse order, followed by CA 00.
		String af = "05" + addr.substring(10, 12) + addr.substring(8, 10) + addr.substring(6, 8) + addr.substring(4, 6) + addr.substring(2, 4)
				+ addr.substring(0, 2) + "00";
		// Counts everything except the leading 68 and the trailing 16: L 2, C 1, AF 8, HCS 2, APDU
		// and FCS 2.
		int len = 2 + 1 + af.length() / 2 + 2 + apdu.length() / 2 + 2;
		String head = String.format("68%02X%02XC3", len & 0xFF, len >> 8) + af;
		int hcs = fcs(HEX.parseHex(head));
		String body = head + String.format("%02X%02X", hcs & 0xFF, hcs >> 8) + apdu;
		int fcs = fcs(HEX.parseHex(body));
		return body + String.format("%02X%02X16", fcs & 0xFF, fcs >> 8);
	}

	/** The APDU of a 698.45 downlink (6-byte server address) */
	public static String apdu(byte[] down) {
		// The APDU follows 68, L, C, AF (8 bytes) and HCS, which is 14 bytes in all. The FCS and
		// the trailing 16 are excluded.
		return HEX.formatHex(down, 14, down.length - 3);
	}

	/** PPP FCS-16 over all but the first byte (68) */
	private static int fcs(byte[] b) {
		int crc = 0xFFFF;
		for (int i = 1; i < b.length; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		// Callers write the result low byte first.
		return ~crc & 0xFFFF;
	}
}
