package com.evmeren.tmnl.ratioctrl;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.util.HexDump;

import org.junit.jupiter.api.Test;

class RatioCtrlProbeTest {
	static String hex(byte[] b) { return HexDump.toHexString(b).toString().replace(" ", ""); }

	static String up376(byte[] down, int afn, String dadt, String data) {
		StringBuilder u = new StringBuilder("88");
		for (int i = 7; i < 12; i++) u.append(String.format("%02X", down[i]));
		u.append(String.format("%02X%02X", afn, (down[13] & 0x0F) | 0x60)).append(dadt).append(data);
		byte[] ub = HexDump.hexStringToByteArray(u.toString());
		int cs = 0;
		for (byte b : ub) cs += b & 0xFF;
		int l = (ub.length << 2) | 2;
		return String.format("68%02X%02X%02X%02X68", l & 0xFF, l >> 8, l & 0xFF, l >> 8) + u + String.format("%02X16", cs & 0xFF);
	}

	static String m645(String addrLowFirst, int ctrl, String data) {
		byte[] d = HexDump.hexStringToByteArray(data);
		StringBuilder s = new StringBuilder("68" + addrLowFirst + "68" + String.format("%02X%02X", ctrl, d.length));
		for (byte b : d) s.append(String.format("%02X", (b + 0x33) & 0xFF));
		byte[] f = HexDump.hexStringToByteArray(s.toString());
		int cs = 0;
		for (byte b : f) cs += b & 0xFF;
		return s + String.format("%02X16", cs & 0xFF);
	}

	@Test
	void probe() throws Exception {
		FrontSite.start();
		var db = ShareGlobalObj.jdbcTemplate;
		db.update("UPDATE A_TMNL_REAL_TIME SET IS_ONLINE = 1 WHERE TMNL_ASSET_NO IN ('1000000000006', '1000000000024')");
		db.update("DELETE FROM C_METER WHERE METER_ID IN (60001, 240001)");
		db.update("DELETE FROM I_MET_CTRL_STATUS WHERE METER_ID IN (60001, 240001)");
		db.update("INSERT INTO C_METER (METER_ID, ASSET_NO, COMM_ADDR1, ORG_NO, AREA_CODE, TMNL_ASSET_NO, BAUDRATE, COMM_NO, COLL_PORT, ENCRYPT_TYPE) VALUES (60001, '3300000000000001', '000000000001', '33101', '01', '1000000000006', '2400', '1', 2, 0)");
		db.update("INSERT INTO C_METER (METER_ID, ASSET_NO, COMM_ADDR1, ORG_NO, AREA_CODE, TMNL_ASSET_NO, BAUDRATE, COMM_NO, COLL_PORT, ENCRYPT_TYPE) VALUES (240001, '3300000000000002', '000000000002', '33101', '01', '1000000000024', '2400', '698', 2, 0)");
		db.update("INSERT INTO I_MET_CTRL_STATUS (APP_NO, METER_ID, MET_CTRL_FLAG, FLAG_VALUE, SEND_CNT, CALL_EXEC_STATUS, STATUS_CODE, CIS_SEND_TIME) VALUES ('A1', 60001, 12, '0', 0, -1, '17', SYSDATE)");
		db.update("INSERT INTO I_MET_CTRL_STATUS (APP_NO, METER_ID, MET_CTRL_FLAG, FLAG_VALUE, SEND_CNT, CALL_EXEC_STATUS, STATUS_CODE, CIS_SEND_TIME) VALUES ('A2', 240001, 12, '0', 0, -1, '17', SYSDATE)");
		Process p = FrontSite.startOther(8, "sm.QueryTaskDelayMS=2000", "testSYS=true");
		long end = System.currentTimeMillis() + 70_000;
		while (System.currentTimeMillis() < end) {
			ProtocolModel d = FrontSite.gateway().nextDownlink(1000);
			if (d == null) continue;
			byte[] m = d.getMessages();
			System.out.println("PROBE DOWN " + d.getTmnlAddr() + " st=" + d.getStationAddr() + " " + hex(m));
			if (d.getTmnlAddr().equals(FrontSite.T376_ADDR) && d.getStationAddr() != 0 && m.length > 14) {
				if (m[12] == 0x0A) {
					String a = up376(m, 0x0A, "00001000", "000000");
					System.out.println("PROBE UP " + a);
					FrontSite.gateway().answer(a);
				} else if (m[12] == 0x10) {
					int i = 24;
					String addr = hex(m).substring(2 * (i + 1), 2 * (i + 7));
					int c = m[i + 8] & 0xFF;
					String f645 = c == 0x03 ? m645(addr, 0x83, "FF000007" + "11223344" + "0102030405060708") : m645(addr, 0x9C, "");
					String a = up376(m, 0x10, "00000100", String.format("%02X%02X00", m[18], f645.length() / 2) + f645);
					System.out.println("PROBE UP " + a);
					FrontSite.gateway().answer(a);
				}
			}
		}
		System.out.println("PROBE ROW " + db.queryForList("SELECT * FROM I_MET_CTRL_STATUS WHERE METER_ID IN (60001, 240001)"));
		System.out.println("PROBE LOG\n" + FrontSite.log(p));
		p.destroy();
	}
}
