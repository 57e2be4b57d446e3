package com.evmeren.qmy.console;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConsoleProbeTest {
	static String run(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", SiteInfo.consolePort)) {
			s.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void probe() throws Exception {
		FrontSite.start();
		var gw = FrontSite.gateway();
		for (String c : new String[] { "getquartz heartbeatofftime heartbeatofftimegroup", "tmnlinfo " + FrontSite.T376_DB_ADDR, "where_tmnl " + FrontSite.T376_DB_ADDR, "where_tmnl " + FrontSite.T698_ADDR,
				"cache_edatamp " + FrontSite.T376_ASSET, "tmnl_get " + FrontSite.T698_ASSET + " 4000020000FF", "transtask " + FrontSite.T698_ASSET + " " + FrontSite.T698_METER + " 2 2400 11 x 1 1 x",
				"watermeter " + FrontSite.T376_ASSET + " 000000000003 1" }) {
			System.out.println("PROBE>>> " + c + "\n" + run(c));
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				ProtocolModel d = gw.nextDownlink(1000);
				if (d != null) System.out.println("PROBE DOWN " + d.getTmnlAddr() + " " + HexDump.toHexString(d.getMessages()));
			}
			System.out.println("PROBE exec " + ShareGlobalObj.getInstance().getTmnlExecStatus());
		}
	}
}
