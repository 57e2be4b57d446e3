package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.*;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolType;
import java.util.Base64;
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
		step("209F161", () -> {
			long key = t.task(209, Map.of("point", 1, "codes", List.of(item("1131FF", "")), "startTime", "2026-12-09 00:00:00", "endTime", "2026-12-10 00:00:00"));
			System.out.println("DOWN " + t.down());
			t.answer("0D", "01010114" + "091226" + "1000091226" + "04" + "8967452301" + "0000000001" + "0000000000" + "0000000000" + "0000000000");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("10F1", () -> {
			long key = t.task(10, param(0, 1));
			System.out.println("DOWN " + t.down());
			t.answer("0A", "00000100" + "0A051E30010F");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("4F1", () -> {
			long key = t.task(4, param(0, 1, item("60401001", "10"), item("60401002", "5"), item("60401003", "12318"), item("60401004", "1"), item("60401005", "15")));
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("00", "00000100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("10F10", () -> {
			long key = t.task(10, param(0, 10, item("6040A001", "1"), item("6040A002", "1")));
			System.out.println("DOWN " + t.down());
			t.answer("0A", "00000201" + "0100" + "0100" + "0100" + "0102" + "0100000000000000" + "0000000000000000" + "04" + "00" + "000000000000" + "00");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("9F1", () -> {
			long key = t.task(9, param(0, 1));
			System.out.println("DOWN " + t.down());
			t.answer("09", "00000100" + "45564D52" + "3030303030303031" + "56312E30" + "101226" + "3030303030303030303030" + "56322E30" + "56332E30" + "011226");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("11F1", () -> {
			long key = t.task(11, param(1, 1));
			System.out.println("DOWN " + t.down());
			t.answer("0C", "01010103" + "1510101226" + "005001005001005001005001" + "000000000000000000000000" + "0010001000100010" + "012202220322" + "341280002000003000EEEEEE" + "000000000000000000000000");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("11F2", () -> {
			long key = t.task(11, param(1, 2, item("60B02001", "2026-12-10 10:00")));
			System.out.println("DOWN " + t.down());
			t.answer("0D", "01010114" + "091226" + "1000091226" + "04" + "8967452301" + "0000000001" + "0000000000" + "0000000000" + "0000000000");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("5F25", () -> {
			long key = t.task(5, param(0, 25, item("60519001", "2")));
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
		step("14F1", () -> {
			long key = t.task(14, Map.of("point", 0, "fn", 1, "code", List.of(item("", "0"), item("", "1"))));
			System.out.println("DOWN " + t.down());
			t.answer("0E", "00000100" + "01000001" + "0E0A" + "3010101226" + "3510101226");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("deny", () -> {
			long key = t.task(10, param(0, 3));
			System.out.println("DOWN " + t.down());
			t.answer("00", "00000200");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("erc12", () -> {
			t.up(0xC4, "0E", 0x71, "00000100" + "01000001" + "0C07" + "3010101226" + "0180");
			System.out.println("DOWN " + t.down());
			System.out.println("EVT " + t.stored(com.evmeren.kafka.KafkaParam.getInstance().getTmnlEventTopic(), "60E00C001", 10));
		});
		step("30F1", () -> {
			long key = t.task(30, param(1, 1, item("start", "1"), item("end", "1")));
			System.out.println("DOWN " + t.down());
			t.answer("1E", "01010100" + "0100" + "01000000" + "01" + "000010101226" + "003010101226" + "0100000000000012" + "00100000" + "00500100" + "00900000" + "00600100");
			System.out.println("RESP " + t.response(key, 10));
		});
		step("15", () -> {
			Map<String, Object> item = Map.of("fileIdentiy", 1, "fileProperty", 0, "fileOrder", 0, "sendType", false,
				"sections", List.of(Map.of("offset", 0, "len", 4, "bytes", Base64.getEncoder().encodeToString(new byte[] {1,2,3,4})),
						Map.of("offset", 4, "len", 2, "bytes", Base64.getEncoder().encodeToString(new byte[] {5,6}))));
			long key = t.task(15, item);
			System.out.println("DOWN " + t.downPastAuth());
			t.answer("0F", "00000100" + "00000000");
			System.out.println("DOWN2 " + t.down());
			t.answer("0F", "00000100" + "01000000");
			System.out.println("RESP " + t.response(key, 10));
			System.out.println("RESP2 " + t.response(key, 10));
		});
		step("125F306", () -> {
			String m = f645("000000000001", 0x91, "00000100" + "56341200");
			int n = m.length() / 2 + 5;
			long key = t.task(125, param(1, 306, item("60D132001", "1"), item("60D132002", "2026-12-10 00:00:00"), item("60D132003", "2026-12-10 10:00:00")));
			System.out.println("DOWN " + t.down());
			t.answer("0D", "01010226" + "01" + "01" + "0010101226" + "00" + String.format("%02X", n) + "0510101226" + m);
			System.out.println("RESP " + t.response(key, 10));
		});
		step("16read", () -> {
			long key = t.task(16, List.of(Map.of("meterAddr", "000000000001", "meterID", 60001, "cmdType", 12, "note", "00000100", "version", 13)), param(0, 1));
			System.out.println("DOWN " + t.downPastAuth());
			String m = f645("000000000001", 0x91, "00000100" + "56341200");
			t.answer("10", "00000100" + "02" + String.format("%02X00", m.length() / 2) + m);
			System.out.println("RESP " + t.response(key, 10));
		});
		step("16valve", () -> {
			ShareGlobalObj.getInstance().setSysProvince("2");
			try {
				long key = t.task(16, List.of(Map.of("meterAddr", "00000000000003", "meterID", 60003, "cmdType", 188, "note", "4;17A0;85", "version", 16)), param(0, 1));
				System.out.println("DOWN " + t.downPastAuth());
				String f = "681003000000000000" + "8405A01701" + "5555";
				int cs = 0; for (byte b : HEX.parseHex(f)) cs += b & 0xFF;
				f = f + String.format("%02X16", cs & 0xFF);
				t.answer("10", "00000100" + "02" + String.format("%02X00", f.length() / 2) + f);
				System.out.println("RESP " + t.response(key, 10));
			} finally { ShareGlobalObj.getInstance().setSysProvince("1"); }
		});
		step("T5", () -> {
			GdwTerminal t5 = GdwTerminal.login(GdwSite.T5_ASSET, GdwSite.T5_ADDR, ProtocolType.Dl376_1_09);
			long key = t5.task(193, Map.of("point", 1, "codes", List.of(item("0C19FF", ""))));
			System.out.println("DOWN " + t5.down());
			t5.answer("0C", "01010103" + "1510101226" + "005001005001005001005001" + "000000000000000000000000" + "0010001000100010" + "012202220322" + "341280002000003000EEEEEE" + "000000000000000000000000");
			System.out.println("RESP " + t5.response(key, 10));
		});
		step("NP", () -> {
			GdwTerminal np = GdwTerminal.login(GdwSite.TNP_ASSET, GdwSite.TNP_ADDR, ProtocolType.Dl376_1);
			System.out.println("NPMAP " + ShareGlobalObj.getInstance().getNPterminalParaMap());
			long key = np.task(16, List.of(Map.of("meterAddr", "000000000001", "meterID", 200001, "cmdType", 3, "note", "06030004;100", "version", 13, "bakString", "000000")), param(0, 1));
			System.out.println("DOWN " + np.downPastAuth());
		});
		step("timeout", () -> {
			long key = t.task(10, param(0, 3));
			System.out.println("DOWN " + t.down());
			System.out.println("RESP " + t.response(key, 100));
		});
	}
}
