/*
 * Wraps one shared JedisCluster in static helpers for Redis sets, lists and hashes. init reads
 * comma-separated host:port entries and a password from SiteInfo, builds the cluster once, and
 * passes the same node list to RedisPipelineClient. Each helper checks the shared cluster for
 * null, runs one command, and catches any exception. On failure it logs the error and returns a
 * default (0, false, an empty string, null or an empty list) instead of throwing, so callers
 * cannot tell a failure from an empty result.
 */
package com.evmeren.qmy.redis;

import com.evmeren.qmy.util.SiteInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * redis工具类
 */
public class RedisClient {
	private static final Logger log = LoggerFactory.getLogger(RedisClient.class);
	/**
	 * Shared by every helper; it stays null until init runs, and later init calls do not replace
	 * it.
	 */
	public static JedisCluster jedis;

	public static void init(){//根据SiteInfo中的配置初始化redis连接
		List<String> redisServerIpList = new ArrayList<>();
		// Each entry must be host:port, e.g. "hostA:7000,hostB:7001" gives two entries; an entry
		// without a colon or with a non-numeric port makes the private init throw while parsing.
		String redisAddrs[]=SiteInfo.redisAddr.split(",");
		for (String ip : redisAddrs) {
			redisServerIpList.add(ip);
		}
		init(redisServerIpList,SiteInfo.redisPwd);
        RedisPipelineClient.init(redisServerIpList, SiteInfo.redisPwd);
	}
	
	private static void init(List<String> redisServerIpList,String pwd){
		log.debug("【系统】【REDIS】检测到REDIS的IP为[{}]",redisServerIpList);
		
		// A second init call only logs and keeps the cluster built the first time.
		if (null == jedis) {
			Set<HostAndPort> nodes = new HashSet<>();
			if (redisServerIpList != null && redisServerIpList.size() > 0) {
				for (int i = 0; i < redisServerIpList.size(); i++) {
					String ipAndPort[] = redisServerIpList.get(i).split(":");
					nodes.add(new HostAndPort(ipAndPort[0], Integer.parseInt(ipAndPort[1])));
				}
			}
			if(pwd != null && !pwd.isEmpty()){
				// With a password the cluster gets 3000 ms connect and socket timeouts, at most
				// 1000 attempts, and a default commons-pool config.
				jedis = new JedisCluster(nodes, 3000, 3000, 1000, pwd, new GenericObjectPoolConfig());
			}else{
				// Without a password only the two 3000 ms timeouts are given; Jedis defaults cover
				// the rest.
				jedis = new JedisCluster(nodes, 3000, 3000);
			}
		}
		
        log.debug("【系统】【REDIS】初始化结束");
	}
	
	/*
	 * 将一个数据放入redis的某个集合中
	 */
	public static long putIntoSet(String value,String setName) {
		long result=0;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				// Thrown inside the try only so the catch below logs it; the caller still gets 0.
				throw new Exception("未取到REDIS的连接");
			}else{
				// SADD returns how many members were added: 1 for a new value, 0 if it was already
				// present.
				result = jedis.sadd(setName, value);
				log.debug("将值[{}]放入[{}]当中,结果为[{}]",value,setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/**
	 * 判断一个数据是否存在于redis的某个集合中
	 * @param value
	 * @param setName
	 * @return
	 */
	public static boolean judgeExistsInSet(String value,String setName) {
		boolean result=false;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				// A missing connection or any error leaves the result false, the same answer as
				// "not a member".
				result = jedis.sismember(setName, value);
				log.debug("查看值[{}]是否存在于[{}]结果为[{}]",value,setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/**
	 * 将一个数据从redis的某个集合中删除
	 * @param value
	 * @param setName
	 * @return
	 */
	public static long delOneInSet(String value,String setName) {
		long result=0;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				result = jedis.srem(setName, value);
				log.debug("从[{}]中删除[{}]的结果为[{}]",setName, value,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/**
	 * 从集合中随机弹出一个数据
	 * @param setName
	 * @return
	 */
	public static String popFromSet(String setName) {
		String result="";
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				// SPOP removes and returns a random member; the initial empty string is returned
				// only when the connection is null or the call fails.
				result = jedis.spop(setName);
				log.debug("从[{}]中删除的结果为[{}]",setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/**
	 * 查询某个集合中的全部数据
	 * @param setName
	 * @return
	 */
	public static Set<String> showFromSet(String setName) {
		// Null rather than an empty set signals a missing connection or an error, so callers must
		// null-check.
		Set<String> result = null;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				result = jedis.smembers(setName);
				log.debug("从[{}]中查出的结果为[{}]",setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/*
	 * 获取某个集合的大小
	 */
	public static long getSetSize(String setName) {
		long result=0;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				result = jedis.scard(setName);
				log.debug("从[{}]中获取SET大小的结果为[{}]",setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}

	/**
	 * 删除某个集合
	 * @param setName
	 * @return
	 */
	public static long delSet(String setName) {
		long result=0;
		try {
			if(null==jedis){
				log.error("未取到REDIS的连接");
				throw new Exception("未取到REDIS的连接");
			}else{
				// DEL removes the whole key, whatever its type, and returns the number of keys
				// deleted, 1 or 0.
				result = jedis.del(setName);
				log.debug("删除[{}]结果为[{}]",setName,result);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
	
		return result;
	}
	
	/**
	 * 将一个数据放入redis的一个连接列表
	 * @param listName
	 * @return
	 */
	public static long putIntoList(String listName,String machine){
		long result=0;
		try {
			// Unlike the set helpers, a null connection is skipped silently with no log, and 0 is
			// returned.
			if(null!=jedis){
				result = jedis.rpush(listName, machine);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
	/**
	 * 获取redis中某个列表的全部数据
	 * @param listName
	 * @return
	 */
	public static List<String> getList(String listName){
		List<String> result = new ArrayList<>();
		try {
			if(null!=jedis){
				// The range 0 to -1 spans the whole list, from the first element to the last.
				result = jedis.lrange(listName, 0, -1);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
	

	/**
	 * 选取某个HASH集合里的某个名称的值
	 * @param mapName
	 * @param keyName
	 * @return
	 */
	public static  String getInfoFromMap(String mapName,String keyName){
		String result = "";
		try {
			if(null!=jedis){
				// HGET yields null for a missing field, so the result can be null even though it
				// starts as an empty string.
				result = jedis.hget(mapName,keyName);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
	/**
	 * 将一个数据放入HASH列表
	 * @param mapName
	 * @return
	 */
	public static long putInfoIntoMap(String mapName,String keyName,String value){
		long result=0;
		try {
			if(null!=jedis){
				// HSET returns 1 when the field is new and 0 when an existing value was
				// overwritten.
				result = jedis.hset(mapName,keyName, value);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
	/**
	 * HASH列表数字增加value
	 * @param mapName
	 * @return
	 */
	public static long IncrInfoInMap(String mapName,String keyName,Long value){
		long result=0;
		try {
			if(null!=jedis){
				// Adds value to the field's integer, starting from 0 if the field is absent; a
				// null value fails on unboxing, is caught, and 0 is returned.
				result = jedis.hincrBy(mapName, keyName, value);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
	/**
	 * 从HASH列表keyName中删除字段mapName
	 * @param mapName
	 * @return
	 */
	public static long delInfoMap(String mapName,String keyName){
		long result=0;
		try {
			if(null!=jedis){
				// Removes field keyName from the hash stored at mapName and returns 1 if the field
				// existed, else 0.
				result = jedis.hdel(mapName,keyName);
			}
		} catch (Exception e) {
			log.error("被捕获异常:", e);
		}
		return result;
	}
	
}
