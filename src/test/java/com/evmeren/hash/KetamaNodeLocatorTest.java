/*
 * Checks the consistent-hash locator that assigns terminal addresses to fronts. The result depends
 * on the set of nodes and not on their list order, addresses spread over all nodes, and removing a
 * node moves only the addresses that node held.
 */
package com.evmeren.hash;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KetamaNodeLocatorTest {

	private static String addr(int i) {
		// Multiplying by 7919 spreads the test addresses; for example, i = 1 gives 330100001EEF.
		return String.format("3301%08X", i * 7919);
	}

	@Test
	void sameAddressAndAliveListGiveSameFront() {
		KetamaNodeLocator<Byte> a = new KetamaNodeLocator<>(Arrays.asList((byte) 11, (byte) 12, (byte) 13));
		KetamaNodeLocator<Byte> b = new KetamaNodeLocator<>(Arrays.asList((byte) 13, (byte) 11, (byte) 12));
		Map<Byte, Integer> share = new HashMap<>();
		for (int i = 0; i < 3000; i++) {
			Byte front = a.getPrimary(addr(i));
			assertEquals(front, b.getPrimary(addr(i)));
			share.merge(front, 1, Integer::sum);
		}
		// 每台前置都分到相当一部分终端
		assertEquals(3, share.size());
		// With 3000 addresses an even share is 1000 each, and every front must get more than 600.
		share.values().forEach(n -> assertTrue(n > 600, share.toString()));
	}

	@Test
	void frontLeavingMovesOnlyItsOwnAddresses() {
		List<Byte> all = Arrays.asList((byte) 1, (byte) 2, (byte) 3, (byte) 4);
		KetamaNodeLocator<Byte> before = new KetamaNodeLocator<>(all);
		KetamaNodeLocator<Byte> after = new KetamaNodeLocator<>(Arrays.asList((byte) 1, (byte) 2, (byte) 4));
		int moved = 0;
		for (int i = 0; i < 4000; i++) {
			Byte old = before.getPrimary(addr(i));
			Byte now = after.getPrimary(addr(i));
			// Addresses not held by front 3 must stay where they were; those held by front 3 must
			// move to another front.
			if (old != 3) {
				assertEquals(old, now);
			} else {
				moved++;
				assertNotEquals((byte) 3, (byte) now);
			}
		}
		// A quarter of 4000 is 1000, and the range 500 to 1500 allows for uneven spread.
		assertTrue(moved > 500 && moved < 1500, "moved " + moved);
		// With no nodes the locator returns null.
		assertNull(new KetamaNodeLocator<Byte>(Arrays.asList()).getPrimary(addr(1)));
	}
}
