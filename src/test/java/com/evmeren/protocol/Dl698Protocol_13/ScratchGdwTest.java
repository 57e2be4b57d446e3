package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.*;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolType;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScratchGdwTest {
	interface Step { void run() throws Exception; }
	static void step(String name, Step s) throws Exception {
		System.out.println("=== STEP " + name);
		try { s.run(); } catch (Throwable e) { System.out.println("STEPFAIL " + name + " " + e); e.printStackTrace(System.out); }
		long end = System.currentTimeMillis() + 90_000;
		while (!ShareGlobalObj.getInstance().getTmnlTaskQueue(FrontSite.T376_ADDR).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(500);
		Thread.sleep(500);
	}
	@Test
	void explore() throws Exception {
		GdwSite.start();
		GdwTerminal t = GdwTerminal.login();
		String meter = "000000000001";
		step("erc12", () -> {
			t.up(0xC4, "0E", 0x71, "00000100" + "01000001" + "0C07" + "3010101226" + "0180");
			System.out.println("DOWN " + t.down());
			System.out.println("EVT " + t.stored(com.evmeren.kafka.KafkaParam.getInstance().getTmnlEventTopic(), "60E00C001", 10));
			System.out.println("ERC12 " + ShareGlobalObj.jdbcTemplate.queryForList("SELECT * FROM E_ERC12 WHERE TERMINAL_ID = ?", FrontSite.T376_ASSET));
		});
		step("125F306", () -> {
			String m = f645(meter, 0x91, "00000100" + "56341200");
			int n = m.length() / 2 + 5;
			long key = t.task(125, param(1, 306, item("60D132001", "1"), item("60D132002", "2026-12-10 00:00:00"), item("60D132003", "2026-12-10 10:00:00")));
			System.out.println("DOWN " + t.down());
			t.answer("0D", "01010226" + "01" + "01" + "0010101226" + "00" + String.format("%02X", n) + "0510101226" + m);
			System.out.println("RESP " + t.response(key, 10));
			System.out.println("METERDATA " + ShareGlobalObj.jdbcTemplate.queryForList("SELECT * FROM E_METER_DATA WHERE TMNL_ASSET_NO = ?", FrontSite.T376_ASSET));
		});
		step("16control", () -> {
			long key = t.task(16, List.of(Map.of("meterAddr", meter, "meterID", 60001, "cmdType", 0, "note", "01", "version", 13)), param(0, 1));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("10", fwd(f645(meter, 0x83, "FF000007" + "11223344" + "0102030405060708")));
			System.out.println("DOWN2 " + t.down());
			t.answer("10", fwd(f645(meter, 0x9C, "")));
			System.out.println("RESP " + t.response(key, 10));
		});
		step("16dateset", () -> {
			long key = t.task(16, List.of(Map.of("meterAddr", meter, "meterID", 60001, "cmdType", 4, "note", "01010004", "version", 13)), param(0, 1));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("10", fwd(f645(meter, 0x83, "FF000007" + "11223344" + "0102030405060708")));
			System.out.println("DOWN2 " + t.down());
			t.answer("10", fwd(f645(meter, 0x94, "")));
			System.out.println("RESP " + t.response(key, 10));
		});
		step("NPctpt", () -> {
			GdwTerminal np = GdwTerminal.login(GdwSite.TNP_ASSET, GdwSite.TNP_ADDR, ProtocolType.Dl376_1);
			long key = np.task(16, List.of(Map.of("meterAddr", meter, "meterID", 200001, "cmdType", 4, "note", "06030004;100", "version", 13, "bakString", "000000")), param(0, 1));
			System.out.println("DOWN " + np.downPastAuth());
			np.answer("10", fwd(f645(meter, 0x83, "FF000007" + "11223344" + "0102030405060708")));
			System.out.println("DOWN2 " + np.downPastAuth());
			np.answer("10", fwd(f645(meter, 0x94, "")));
			System.out.println("RESP " + np.response(key, 10));
		});
		step("timeout", () -> {
			ShareGlobalObj.getInstance().getFrontProtocolPara("6").timeOut = 3000;
			try {
				long key = t.task(193, Map.of("point", 1, "codes", List.of(item("0C19FF", ""))));
				System.out.println("DOWN " + t.down());
				long s = System.currentTimeMillis();
				System.out.println("RESP " + t.response(key, 60) + " after " + (System.currentTimeMillis() - s));
			} finally { ShareGlobalObj.getInstance().getFrontProtocolPara("6").timeOut = 60000; }
		});
	}
	static String fwd(String frame) { return "00000100" + "02" + String.format("%02X00", frame.length() / 2) + frame; }
}
