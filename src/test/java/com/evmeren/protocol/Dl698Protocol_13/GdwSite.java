package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.webservice.FrontServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * The site of FrontSite plus two 376.1 terminals of this test group: T5 (protocol 5, 376.1-2009) and TNP (protocol 6, terminal type 20: an NP
 * terminal of province 6), each with the terminal's own measurement point 0 (DATA_SRC 0, as ShareGlobalObj.getMp looks it up) and a 645
 * meter at point 1. Before the front starts, the protocol 5/6 rows of B_COMM_PROTOCOL_ITEM are seeded again from config/data.sql (the running
 * database keeps what it loaded when it started); after the start the site's point 0 of T376 gets DATA_SRC 0 too and the terminals are loaded
 * as the web service's reloadTmnl does, TNP with SYS_PROVINCE 6 so that it enters the NP terminal map.
 */
final class GdwSite {
	static final String T5_ASSET = "1000000000005";
	static final String T5_ADDR = "3301D431";
	static final String TNP_ASSET = "1000000000020";
	static final String TNP_ADDR = "3301004D";
	static final String METER = "000000000001";
	/**
	 * start() is synchronized and returns at once after the first success, so the site is seeded
	 * and loaded once per JVM.
	 */
	private static boolean started;

	private GdwSite() {
	}

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// config/ is looked up in the parent of the working directory.
		File root = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(root, "config/database.properties"))) {
			p.load(in);
		}
		try (Connection c = DriverManager.getConnection(p.getProperty("dataSource.connection.url").trim(), p.getProperty("dataSource.connection.username").trim(),
				p.getProperty("dataSource.connection.password", "").trim()); Statement st = c.createStatement()) {
			// Old protocol 5/6 rows are removed first so that reseeding cannot leave duplicates or
			// stale entries.
			st.execute("DELETE FROM B_COMM_PROTOCOL_ITEM WHERE PROTOCOL_CODE IN ('5', '6')");
			for (String line : Files.readAllLines(new File(root, "config/data.sql").toPath(), StandardCharsets.UTF_8)) {
				// Only inserts whose third value is '5' or '6' are replayed.
				if (line.matches("INSERT INTO B_COMM_PROTOCOL_ITEM .* VALUES \\('[^']*', '[^']*', '[56]'.*")) {
					// Each matched line must end with ';', and everything from the last ';' on is
					// dropped before execute.
					st.execute(line.substring(0, line.lastIndexOf(';')));
				}
			}
			terminal(st, T5_ASSET, "330154321", "5", "01", 50000);
			terminal(st, TNP_ASSET, "330100077", "6", "20", 200000);
		}
		FrontSite.start();
		// This runs after FrontSite.start so the site's own rows exist; DATA_SRC 0 makes point 0
		// the terminal's own for getMp.
		ShareGlobalObj.jdbcTemplate.update("UPDATE E_DATA_MP SET DATA_SRC = '0' WHERE TMNL_ASSET_NO = ? AND MP_SN = 0", FrontSite.T376_ASSET);
		new FrontServiceImpl().reloadTmnl(FrontSite.T376_DB_ADDR);
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		String province = share.getSysProvince();
		// Only TNP is loaded under province 6; the finally block restores the site's province for
		// everything else.
		try {
			share.setSysProvince("6");
			new FrontServiceImpl().reloadTmnl("330100077");
		} finally {
			share.setSysProvince(province);
		}
		new FrontServiceImpl().reloadTmnl("330154321");
		started = true;
	}

	/**
	 * Replaces the terminal's run, point and real-time rows. Point 0 has DATA_SRC 0 and no meter;
	 * point 1 gets METER and METER_ID mpId+1. IDs are mpId and mpId+1, so the two terminals' bases
	 * must stay at least 2 apart.
	 */
	private static void terminal(Statement st, String asset, String addr, String protocol, String type, int mpId) throws Exception {
		for (String t : new String[] { "R_TMNL_RUN WHERE TERMINAL_ID", "E_DATA_MP WHERE TMNL_ASSET_NO", "A_TMNL_REAL_TIME WHERE TMNL_ASSET_NO" }) {
			st.execute("DELETE FROM " + t + " = '" + asset + "'");
		}
		st.execute("INSERT INTO R_TMNL_RUN (TERMINAL_ID, TMNL_ASSET_NO, TERMINAL_ADDR, COLL_MODE, TERMINAL_TYPE_CODE, HARMONIC_DEV_FLAG, PROTOCOL_CODE, FREEZE_MODE, FREEZE_CYCLE_NUM) VALUES ('"
				+ asset + "', '" + asset + "', '" + addr + "', '02', '" + type + "', '0', '" + protocol + "', '1', '96')");
		for (int mp = 0; mp < 2; mp++) {
			st.execute("INSERT INTO E_DATA_MP (ID, TMNL_ASSET_NO, TERMINAL_ADDR, MP_SN, DATA_SRC, METER_ID, COMM_ADDR, MET_PASSWORD, PT, CT, IS_VALID, FREEZE_CYCLE_NUM, ORG_NO, AREA_CODE) VALUES ("
					+ (mpId + mp) + ", '" + asset + "', '" + addr + "', " + mp + ", '" + (mp == 0 ? 0 : 1) + "', " + (mp == 0 ? "NULL" : mpId + 1) + ", " + (mp == 0 ? "NULL" : "'" + METER + "'")
					+ ", '000000', 1, 1, 1, 96, '33101', '01')");
		}
		st.execute("INSERT INTO A_TMNL_REAL_TIME (TMNL_ASSET_NO, TMNL_IP, IS_ONLINE, ONOFF_TIME, GATE_IP, GATE_PORT, PROTOCOL_CODE) VALUES ('" + asset
				+ "', '127.0.0.1', 0, SYSDATE, '127.0.0.1', 9300, '" + protocol + "')");
	}
}
