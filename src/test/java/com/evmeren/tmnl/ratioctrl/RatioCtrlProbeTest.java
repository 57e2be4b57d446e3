package com.evmeren.tmnl.ratioctrl;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.util.HexDump;

import org.junit.jupiter.api.Test;

class RatioCtrlProbeTest {
	@Test
	void probe() throws Exception {
		FrontSite.start();
		var db = ShareGlobalObj.jdbcTemplate;
		db.update("UPDATE A_TMNL_REAL_TIME SET IS_ONLINE = 1 WHERE TMNL_ASSET_NO IN ('1000000000006', '1000000000024')");
		db.update("DELETE FROM C_METER WHERE METER_ID IN (60001, 240001)");
		db.update("DELETE FROM I_MET_CTRL_STATUS WHERE METER_ID IN (60001, 240001)");
		db.update("INSERT INTO C_METER (METER_ID, ASSET_NO, COMM_ADDR1, ORG_NO, AREA_CODE, TMNL_ASSET_NO, BAUDRATE, COMM_NO, COLL_PORT, ENCRYPT_TYPE) VALUES (60001, '3300000000000001', '000000000001', '33101', '01', '1000000000006', '2400', '1', 2, 0)");
		db.update("INSERT INTO I_MET_CTRL_STATUS (APP_NO, METER_ID, MET_CTRL_FLAG, FLAG_VALUE, SEND_CNT, CALL_EXEC_STATUS, STATUS_CODE, CIS_SEND_TIME) VALUES ('A1', 60001, 12, '0', 0, -1, '17', SYSDATE)");
		Process p = FrontSite.startOther(8, "sm.QueryTaskDelayMS=2000", "testSYS=true");
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			ProtocolModel d = FrontSite.gateway().nextDownlink(1000);
			if (d != null) {
				System.out.println("PROBE DOWN " + d.getTmnlAddr() + " st=" + d.getStationAddr() + " " + HexDump.toHexString(d.getMessages()));
			}
		}
		System.out.println("PROBE ROW " + db.queryForMap("SELECT * FROM I_MET_CTRL_STATUS WHERE METER_ID = 60001"));
		System.out.println("PROBE LOG\n" + FrontSite.log(p));
		p.destroy();
	}
}
