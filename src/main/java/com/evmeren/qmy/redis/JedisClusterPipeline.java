/*
 * Extends the cluster client so it can hand out the connection pool of the node that owns a key's
 * slot. The constructor reads the slot cache from the connection handler once, by reflection.
 * getJedisPoolFromSlot hashes the key to its slot and looks up that slot's pool in the cache.
 */
package com.evmeren.qmy.redis;

import java.lang.reflect.Field;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.JedisClusterInfoCache;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * 集群管道: 按key的槽位取所在节点的连接池, 供RedisPipelineClient建立各节点的Pipeline
 */
public class JedisClusterPipeline extends JedisCluster {
	private final JedisClusterInfoCache cache;

	public JedisClusterPipeline(Set<HostAndPort> nodes, int connectionTimeout, int soTimeout, int maxAttempts, String password,
			GenericObjectPoolConfig<Jedis> poolConfig) {
		// 空密码表示不认证(Jedis对非null密码都会发AUTH)
		super(nodes, connectionTimeout, soTimeout, maxAttempts, (password == null || password.isEmpty()) ? null : password, poolConfig);
		try {
			// Jedis 3: 槽位与连接池的对应关系在connectionHandler的cache中
			Field field = JedisClusterConnectionHandler.class.getDeclaredField("cache");
			field.setAccessible(true);
			cache = (JedisClusterInfoCache) field.get(connectionHandler);
		} catch (ReflectiveOperationException e) {
			// Construction fails if the handler class has no readable field named cache.
			throw new IllegalStateException(e);
		}
	}

	public JedisPool getJedisPoolFromSlot(String key) {
		// Keys that share a hash tag fall in the same slot, so they get the same pool.
		return cache.getSlotPool(JedisClusterCRC16.getSlot(key));
	}
}
