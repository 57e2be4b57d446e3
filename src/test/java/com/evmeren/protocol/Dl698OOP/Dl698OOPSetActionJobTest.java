package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.OopTerminal.item;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.fe.commdefine.param.ErrorCode;

import org.junit.jupiter.api.Test;

/**
 * Through the protocol-24 plug-in: SET of a parameter (funcCode 4), ACTION on the terminal (funcCode 30), and an error DAR in the
 * terminal's answer carried into the Response. Needs the services.
 */
class Dl698OOPSetActionJobTest {

	@Test
	void clockIsSetAndARefusalCarriesTheDar() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(4, param(0, 0, item("4000010200FF", ""), item("4000010201", "2024-06-01 08:00:00")));
			String apdu = t.downApdu();
			// 2024-06-01 08:00:00 as date_time_s: year 0x07E8, then month, day, hour, minute and
			// second. The final 00 is the absent time tag.
			assertEquals("0601" + t.piid() + "40000200" + "1C07E80601080000" + "00", apdu);
			t.answer("8601" + t.piid() + "40000200" + "00" + "0000");
			assertEquals("OK", t.response(key, 20).getString("errorCode"));

			// The same SET again, which the terminal now refuses.
			key = t.task(4, param(0, 0, item("4000010200FF", ""), item("4000010201", "2024-06-01 08:00:00")));
			t.downApdu();
			// DAR 3 拒绝读写
			t.answer("8601" + t.piid() + "40000200" + "03" + "0000");
			// The Response carries the error code's name, not its id.
			assertEquals(ErrorCode.NakAnswer.name(), t.response(key, 20).getString("errorCode"));
		}
	}

	@Test
	void powerProtectionIsSwitchedOnByAnAction() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			// 8001 method 127 投入保电, no parameter; control methods carry a time tag
			long key = t.task(30, param(0, 0, item("8001027F00FF", ""), item("8001027F01", "")));
			String apdu = t.downApdu();
			// 00 is the empty parameter and 01 marks the time tag as present.
			assertTrue(apdu.startsWith("0701" + t.piid() + "80017F00" + "00" + "01"), apdu);
			t.answer("8701" + t.piid() + "80017F00" + "00" + "00" + "0000");
			JSONObject resp = t.response(key, 20);
			assertEquals("OK", resp.getString("errorCode"));
			assertEquals(ErrorCode.OK.getId(), resp.getJSONArray("responseItems").getJSONObject(0).getIntValue("errorCode"));
		}
	}
}
