/*
 * Buffers SET and HSET commands per cluster node and sends them in batches. init builds the
 * cluster helper once from host:port strings. Each write asks that helper for the pool serving the
 * key, then reuses or lazily creates one pipeline for that pool. Writes only queue until
 * pipeline() syncs every pipeline, and releaseConnection() closes the borrowed connections, so the
 * expected order is init, writes, pipeline, releaseConnection.
 */
package com.evmeren.qmy.redis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;

public class RedisPipelineClient {
	private static final Logger log = LoggerFactory.getLogger(RedisPipelineClient.class);
    //集群redis
	private static JedisClusterPipeline clusterPipeline;
	
	//管道
    private static ConcurrentHashMap<JedisPool, Pipeline> pipelines = new ConcurrentHashMap<>();
    
    //redis连接
    private static ConcurrentHashMap<Pipeline, Jedis> jedisMap = new ConcurrentHashMap<>();
	
	
	public static void init(List<String> redisAddrs,String redisPwd){
		log.debug("【系统】【REDIS管道】检测到REDIS的IP为[{}]",redisAddrs);
		
		if (null == clusterPipeline) {
			Set<HostAndPort> nodes = new HashSet<>();
			if (redisAddrs != null && redisAddrs.size() > 0) {
				for (int i = 0; i < redisAddrs.size(); i++) {
					String ipAndPort[] = redisAddrs.get(i).split(":");
					nodes.add(new HostAndPort(ipAndPort[0], Integer.parseInt(ipAndPort[1])));
				}
			}
			
            JedisPoolConfig config = new JedisPoolConfig();
            
			if(redisPwd != null && !redisPwd.isEmpty()){
				clusterPipeline = new JedisClusterPipeline(nodes, 3000, 3000, 1000, redisPwd, config);
			}else{
				// Without a password, 1000 ms timeouts, 10 in the attempt position and an empty
				// password string are used.
				clusterPipeline = new JedisClusterPipeline(nodes, 1000, 1000, 10, "", config);
			}
		}
		
		log.debug("【系统】【REDIS管道】初始化结束");
	}
	
	public static void setByPipeline(String key, String value) {
        JedisPool jedisPool = clusterPipeline.getJedisPoolFromSlot(key);
        Pipeline pipeline = pipelines.get(jedisPool);
        // The first write to a node borrows a connection from its pool and opens a pipeline on it;
        // later writes to that node reuse it.
        if (pipeline == null) {
            Jedis jedis = jedisPool.getResource();
            pipeline = jedis.pipelined();
            jedisMap.put(pipeline, jedis);
            pipelines.put(jedisPool, pipeline);
        }
        // The command is only queued here; nothing reaches Redis until pipeline() calls sync.
        pipeline.set(key, value);
    }
	
	public static void setMapByPipeline(String key,String field,String value) {
        JedisPool jedisPool = clusterPipeline.getJedisPoolFromSlot(key);
        Pipeline pipeline = pipelines.get(jedisPool);
        if (pipeline == null) {
            Jedis jedis = jedisPool.getResource();
            pipeline = jedis.pipelined();
            jedisMap.put(pipeline, jedis);
            pipelines.put(jedisPool, pipeline);
        }
        pipeline.hset(key,field,value);
    }
	
	public static void pipeline(){
		for (Pipeline pipeline : pipelines.values()) {
            // sync sends the queued commands of this node and reads all their replies.
            pipeline.sync();
        }
	}
	
	public static void releaseConnection(){
		for (Jedis jedis : jedisMap.values()) {
            jedis.close();
        }
	}
}
