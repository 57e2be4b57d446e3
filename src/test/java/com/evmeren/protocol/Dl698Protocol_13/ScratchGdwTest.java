package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.*;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScratchGdwTest {
	interface Step { void run() throws Exception; }
	static void step(String name, Step s) {
		System.out.println("=== STEP " + name);
		try { s.run(); } catch (Throwable e) { System.out.println("STEPFAIL " + name + " " + e); e.printStackTrace(System.out);
			ShareGlobalObj.getInstance().getTmnlTaskQueue(FrontSite.T376_ADDR).clear();
			ShareGlobalObj.getInstance().getTmnlExecStatus().clear();
		}
	}
	@Test
	void explore() throws Exception {
		GdwTerminal t = GdwTerminal.login();
		step("193F25", () -> {
			long key = t.task(193, Map.of("point", 1, "codes", List.of(item("0C19FF", ""))));
			System.out.println("DOWN " + t.down());
			t.answer("0C", "01010103" + "1510101226" + "005001005001005001005001" + "000000000000000000000000" + "0010001000100010" + "012202220322" + "341280002000003000EEEEEE" + "000000000000000000000000");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("209F161", () -> {
			long key = t.task(209, Map.of("point", 1, "codes", List.of(item("1131FF", "")), "startTime", "2026-12-09 00:00:00", "endTime", "2026-12-10 00:00:00"));
			System.out.println("DOWN " + t.down());
		});
		step("10F3", () -> {
			long key = t.task(10, param(0, 3));
			System.out.println("DOWN " + t.down());
			t.answer("0A", "00000400" + "7F0000012823" + "7F0000012824" + "434D4E4554" + "0000000000000000000000");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("4F3", () -> {
			long key = t.task(4, param(0, 3, item("60403001", "192.168.0.10"), item("60403002", "8080")));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("00", "00000100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("9F1", () -> {
			long key = t.task(9, param(0, 1));
			System.out.println("DOWN " + t.down());
			t.answer("09", "00000100" + "45564D52" + "3030303030303031" + "56312E30" + "101226" + "3030303030303030303030" + "56322E30" + "56332E30" + "011226");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("5F31", () -> {
			long key = t.task(5, param(0, 31));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("00", "00000100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("1F2", () -> {
			long key = t.task(1, param(0, 2));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("00", "00000100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("8F1", () -> {
			long key = t.task(8, param(0, 1));
			System.out.println("DOWN " + t.down());
			t.answer("00", "00000100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("11F1", () -> {
			long key = t.task(11, param(1, 1));
			System.out.println("DOWN " + t.down());
		});
		step("14F1", () -> {
			long key = t.task(14, Map.of("point", 0, "fn", 1, "code", List.of(item("60E001001", ""))));
			System.out.println("DOWN " + t.down());
		});
		step("deny", () -> {
			long key = t.task(10, param(0, 1));
			System.out.println("DOWN " + t.down());
			t.answer("00", "00000200");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("link", () -> {
			t.up(0xC9, "02", 1, "00000100");
			System.out.println("DOWN " + t.down());
		});
	}
}
