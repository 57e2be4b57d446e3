/*
 * Maps string keys onto a fixed list of nodes by consistent hashing: the constructor places
 * MD5-derived points for each node on a 32-bit ring, and getPrimary hashes the key the same way
 * and takes the first point at or after it.
 */
package com.evmeren.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ketama一致性哈希:每个节点在环上放160个虚拟节点,键落在顺时针方向的第一个虚拟节点上。
 * 节点增减时只有相邻区间的键改变归属。
 */
public class KetamaNodeLocator<T> {

	private static final int VIRTUAL_NODES = 160;

	private final TreeMap<Long, T> ketamaNodes = new TreeMap<>();

	public KetamaNodeLocator(List<T> nodes) {
		for (T node : nodes) {
			// 40 digests per node, each cut into four 32-bit values, give the 160 points; a point
			// that collides with an earlier node's replaces it.
			for (int i = 0; i < VIRTUAL_NODES / 4; i++) {
				byte[] digest = md5(node + "-" + i);
				for (int h = 0; h < 4; h++) {
					ketamaNodes.put(hash(digest, h), node);
				}
			}
		}
	}

	/** 取键所属的节点;没有节点时返回null */
	public T getPrimary(String key) {
		if (ketamaNodes.isEmpty()) {
			return null;
		}
		Map.Entry<Long, T> entry = ketamaNodes.ceilingEntry(hash(md5(key), 0));
		// ceilingEntry is null when the key hashes above the highest point, so the lookup wraps to
		// the first one.
		return entry != null ? entry.getValue() : ketamaNodes.firstEntry().getValue();
	}

	private static long hash(byte[] digest, int nTime) {
		// Reads bytes 4n to 4n+3 little-endian: for nTime 1, byte 7 is the highest byte and byte 4
		// the lowest, giving a value from 0 to 2^32-1.
		return (((long) (digest[3 + nTime * 4] & 0xFF) << 24) | ((long) (digest[2 + nTime * 4] & 0xFF) << 16)
				| ((long) (digest[1 + nTime * 4] & 0xFF) << 8) | (digest[nTime * 4] & 0xFF)) & 0xFFFFFFFFL;
	}

	private static byte[] md5(String key) {
		try {
			return MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
