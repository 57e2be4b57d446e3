package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.OopTerminal.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScratchOopTest {
	static final String TSA = "5507050000000000" + "02";
	static final String T0 = "1C07E8060100000000".substring(0, 16);
	static final String T1 = "1C07E80601000100";
	static final String E5 = "0105" + "0600000064" + "0600000014" + "060000001E" + "0600000014" + "060000001E";

	static String cs(String f) {
		int sum = 0;
		for (int i = 0; i < f.length(); i += 2) sum += Integer.parseInt(f.substring(i, i + 2), 16);
		return f + String.format("%02X", sum & 0xFF) + "16";
	}

	interface Step { void run() throws Exception; }

	static void step(String name, Step s) {
		System.out.println("=== STEP " + name);
		try { s.run(); } catch (Throwable e) { System.out.println("STEPFAIL " + name + " " + e);
			com.evmeren.global.ShareGlobalObj.getInstance().getTmnlTaskQueue(com.evmeren.FrontSite.T698_ADDR).clear();
			com.evmeren.global.ShareGlobalObj.getInstance().getTmnlExecStatus().clear(); }
	}

	@Test
	void all() throws Exception {
		((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("com.evmeren.protocol")).setLevel(ch.qos.logback.classic.Level.DEBUG);
		((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("com.evmeren.encrypt")).setLevel(ch.qos.logback.classic.Level.DEBUG);
		((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("com.evmeren.tmnl")).setLevel(ch.qos.logback.classic.Level.DEBUG);
		OopTerminal t = OopTerminal.login();
		step("get10", () -> {
			long key = t.task(10, param(0, 0, item("0010010200FF", "")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8501" + t.piid() + "00100200" + "01" + E5 + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("rec12", () -> {
			long key = t.task(12, param(1, 0, item("0010010200FF", "1")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8503" + t.piid() + "60120300" + "04" + "00202A0200" + "0060420200" + "0060410200" + "0000100200" + "0101" + TSA + T0 + T1 + E5 + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("his209", () -> {
			long key = t.task(209, Map.of("point", 1, "codes", List.of(item("0010010200FF", "")), "startTime", "2024-06-01 00:00:00", "endTime", "2024-06-02 00:00:00"));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8503" + t.piid() + "60120300" + "04" + "00202A0200" + "0060420200" + "0060410200" + "015004020001" + "00100200" + "0101" + TSA + T0 + T1 + "0101" + E5 + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("curve5002", () -> {
			long key = t.task(20482, Map.of("point", 1, "codes", List.of(item("0010010200FF", "")), "startTime", "2024-06-01 00:00:00", "endTime", "2024-06-01 00:30:00"));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8503" + t.piid() + "60120300" + "04" + "00202A0200" + "0060420200" + "0060410200" + "015002020002" + "20210200" + "00100200" + "0101" + TSA + T0 + T1 + "0102" + T0 + E5 + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("event14", () -> {
			long key = t.task(14, Map.of("point", 0, "fn", 0x3104, "code", List.of(item("", "1"))));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8503" + t.piid() + "31040200" + "03" + "0020220200" + "00201E0200" + "0020200200" + "0101" + "0600000005" + "1C07E80601080000" + "1C07E80601080500" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("set4", () -> {
			long key = t.task(4, param(0, 0, item("4000010200FF", ""), item("4000010201", "2024-06-01 08:00:00")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8601" + t.piid() + "40000200" + "00" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("set4dar", () -> {
			long key = t.task(4, param(0, 0, item("4000010200FF", ""), item("4000010201", "2024-06-01 08:00:00")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8601" + t.piid() + "40000200" + "03" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("action30", () -> {
			long key = t.task(30, param(0, 0, item("8001027F00FF", ""), item("8001027F01", "")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8701" + t.piid() + "80017F00" + "00" + "00" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("proxy4097", () -> {
			long key = t.task(4097, List.of(Map.of("meterAddr", "000000000002", "note", "0010010200FF;2000010200FF", "version", 698)), param(1, 0, item("0010010200FF", "")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8901" + t.piid() + "01" + "0705000000000002" + "02" + "00100200" + "01" + E5 + "20000200" + "01" + "0103" + "120898" + "120899" + "12089A" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("proxy4101", () -> {
			long key = t.task(4101, List.of(Map.of("meterAddr", "000000000002", "note", "4300020100FF;4300020100FF:0", "version", 698)), param(1, 0, item("4300020100FF", "")));
			System.out.println("DOWNAPDU " + t.downApdu());
			t.answer("8905" + t.piid() + "01" + "0705000000000002" + "01" + "43000100" + "00" + "00" + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("proxy4103_645", () -> {
			long key = t.task(4103, List.of(Map.of("meterAddr", "000000000002", "note", "00010000", "version", 64507, "cmdType", 12, "meterID", 240001)),
					param(1, 0, item("241001001", "F2010201"), item("241001002", "3"), item("241001003", "30"), item("241001004", "10")));
			String d = t.downApdu();
			System.out.println("DOWNAPDU " + d);
			String f645 = cs("6802000000000068910833333433" + "89674533");
			t.answer("8907" + t.piid() + "F2010201" + "01" + String.format("%02X", f645.length() / 2) + f645 + "0000");
			System.out.println("RESP " + t.response(key, 20));
		});
		step("report", () -> {
			t.report("8802" + "03" + "01" + "31040200" + "03" + "0020220200" + "00201E0200" + "0020200200" + "0101" + "0600000006" + "1C07E80601090000" + "1C07E80601090500" + "00");
			System.out.println("DOWNAPDU " + t.downApdu());
			System.out.println("STORED " + t.stored(com.evmeren.kafka.KafkaParam.getInstance().getTmnlEventTopic(), "x", 10));
		});
	}
}
