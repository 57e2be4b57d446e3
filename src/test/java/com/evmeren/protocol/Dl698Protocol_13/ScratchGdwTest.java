package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScratchGdwTest {
	@Test
	void real() throws Exception {
		GdwTerminal t = GdwTerminal.login();
		long key = t.task(193, Map.of("point", 0, "codes", List.of(item("0C19FF", ""))));
		System.out.println("DOWN " + t.down());
		System.out.println("RESP " + t.response(key, 10));
	}
}
