package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.OopTerminal.*;

import org.junit.jupiter.api.Test;

class ScratchOopTest {
	@Test
	void get() throws Exception {
		OopTerminal t = OopTerminal.login();
		long key = t.task(10, param(0, 0, item("0010010200FF", "")));
		String apdu = t.downApdu();
		System.out.println("DOWNAPDU " + apdu);
		t.answer("8501" + t.piid() + "00100200" + "01" + "0105" + "0600000064" + "0600000014" + "060000001E" + "0600000014" + "060000001E" + "0000");
		System.out.println("RESP " + t.response(key, 20));
	}
}
