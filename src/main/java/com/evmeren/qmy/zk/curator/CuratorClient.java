/*
 * Connects to ZooKeeper with settings read from KafkaParam, registers this server as an ephemeral
 * child named masterNo:frontType that holds a JSON description of the machine, and watches the
 * namespace root so the shared cluster node map is rebuilt whenever a server joins or leaves.
 * registerMachine and updateServerList use the client stored in ShareGlobalObj.curator, so that
 * field must hold the client from registerCurator() before registerMachine runs. Listener
 * callbacks run on a static five-thread pool. As a result, updateServerList can run on several
 * threads at once and write the same shared map.
 */
package com.evmeren.qmy.zk.curator;

import com.alibaba.fastjson.JSON;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.model.FrontModel;
import com.evmeren.qmy.util.SiteInfo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: CuratorClient
 * </p>
 * <p>
 * Description: Curator client to ZooKeeper;
 * </p>
 */
public class CuratorClient {

	private static final Logger log = LoggerFactory.getLogger(CuratorClient.class);

	/**
	 * Static, so every instance shares these five threads; the cache listener below runs its
	 * callbacks here rather than on the cache's own event thread.
	 */
	private static Executor executor = Executors.newFixedThreadPool(5);

	/**
	 * Register Curator to ZooKeeper, and get a instance of Curator from ZooKeeper.
	 *
	 * @param zkUrl
	 * @param nameSpace
	 * @return
	 */
	private CuratorFramework registerCurator(String zkUrl, int zkTimeout, String nameSpace) {

	    log.info("【配置】开始连接ZOOKEEPER");

	    // 前置机在ZOOKEEPER集群中的名字空间
	    CuratorFramework client = CuratorFrameworkFactory.builder().connectString(zkUrl)
	            .sessionTimeoutMs(zkTimeout).connectionTimeoutMs(zkTimeout)
	            .retryPolicy(new ExponentialBackoffRetry(1000, 7)).namespace(nameSpace).build();

	    // The builder returns an unstarted client, and start only begins connecting in the
	    // background, so the next log line does not prove a live session. The retry policy sleeps
	    // from a 1000 ms base, growing exponentially, for up to 7 retries. The namespace prefixes
	    // every path, so "/" elsewhere means the namespace root.
	    client.start();

	    log.info("【配置】连接ZOOKEEPER成功");

	    return client;
	}

	private void createNode(CuratorFramework curator, String nodePath, CreateMode mode, byte[] data) throws Exception {

		// Existing nodes are left untouched, including their data. Because checkExists reports
		// false on any error, a failed check leads to a create attempt whose exception reaches the
		// caller.
		if (checkExists(curator, nodePath)) {
			return;
		} else {

			((ACLBackgroundPathAndBytesable) curator.create().withMode(mode)).forPath(nodePath, data);

			return;
		}

	}

	/**
	 * Exceptions are logged and swallowed, so an unreachable server reads the same as an absent
	 * node.
	 */
	private boolean checkExists(CuratorFramework curator, String nodePath) {

		Stat stat = null;

		try {
			stat = curator.checkExists().forPath(nodePath);
		} catch (Exception e) {
			log.error("", e);
		}

		if (stat != null) {
			// exists
			return true;
		} else {
			// not exists
			return false;
		}

	}

	/**
	 * get all child path from give path.
	 *
	 * @param curator
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public List<String> getChildPath(CuratorFramework curator, String path) throws Exception {

		// Returns bare child names such as "3:1", without the leading slash, which is why
		// updateServerList compares names without it.
		List<String> result = curator.getChildren().forPath(path);

		return result;
	}

	/**
	 * get child node`s data.
	 *
	 * @param curator
	 * @param path
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] getData(CuratorFramework curator, String path) throws Exception {
		byte[] datas = curator.getData().forPath(path);
		return datas;
	}

	/**
	 * Sets the zk monitor.
	 *
	 * @param curator
	 *            the curator
	 * @param path
	 *            the path
	 * @throws Exception
	 *             the exception
	 */
	private void setMonitor(final CuratorFramework curator, String path) throws Exception {

		// 缓存该路径下节点的变化，并进行监听
		PathChildrenCache childrenCache = null;

		try {

			// The true flag caches node data, so events carry the bytes that sayIt prints.
			childrenCache = new PathChildrenCache(curator, path, true);
			// BUILD_INITIAL_CACHE loads the existing children before returning and posts no
			// CHILD_ADDED events for them, so registerMachine refreshes the list once by hand.
			childrenCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
			childrenCache.getListenable().addListener(new PathChildrenCacheListener() {

				@Override
				public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {

					// Only additions and removals change membership and trigger a rebuild; data
					// updates and connection changes are just logged.
					switch (event.getType()) {
					// 在已有的子节点下，添加新的子节点之后，后续就会监听子节点的事件。
					case CHILD_ADDED:
						log.info("发现服务器节点登录![{}]", sayIt(event.getData()));

						// 有服务节点加入，重新拉取前置机列表
						updateServerList();
						break;
					// 已有的子节点内容更新
					case CHILD_UPDATED:
						log.debug("发现服务器节点数据更新[{}]", sayIt(event.getData()));

						break;
					// 子节点被删除
					case CHILD_REMOVED:
						log.error("发现服务器节点中断![{}]", sayIt(event.getData()));

						// 有服务节点退出，重新拉取前置机列表
						updateServerList();
						break;
					// 连接状态事件，连接挂起
					case CONNECTION_SUSPENDED:
						// Connection events carry no child data, so sayIt hits a null and returns
						// only its incomplete-data marker.
						log.error("发现服务器节点连接挂起![{}]", sayIt(event.getData()));

						break;
					// 连接状态事件，连接重连
					case CONNECTION_RECONNECTED:

						log.error("发现服务器节点连接重连![{}]", sayIt(event.getData()));

						break;
					case CONNECTION_LOST:
						log.error("发现服务器节点连接中断![{}]", sayIt(event.getData()));

						break;
					default:
						break;
					}
				}
			}, executor);// 使用线程池来维护，子节点的创建、删除、数据更新等动作。
		} catch (Exception e) {
			// Failures here are swallowed, so registerMachine still goes on and returns true
			// without a watch.
			log.error("", e);
		}

	}

	

	/**
	 * The path is the full child path. For "/3:1" this gives ip "/3" and type "1". Any failure,
	 * such as null data, a missing colon or null bytes, appends the incomplete marker after
	 * whatever was already appended. The bytes are decoded with the platform default charset.
	 */
	private String sayIt(ChildData data) {
		String path;
		String content;
		String ip;
		String type;
		StringBuffer sf = new StringBuffer();
		try {
			path = data.getPath();
			ip = path.split("\\:")[0];
			type = path.split("\\:")[1];
			sf.append("主机号为" + ip);
			sf.append("," + "类型为" + type);
			byte[] date = data.getData();
			content = new String(date);
			sf.append("," + "内容为" + content);
		}

		catch (Exception e) {
			sf.append("," + "ChildData信息不完整");
		}

		return sf.toString();
	}

	/**
	 * 获取ZookeeperUrl地址，并传入注册到zookeeper所需的3个参数到registerCurator方法。
	 */
	public CuratorFramework registerCurator() {

		// 获取Zookeeper地址
		
		String zkUrl = KafkaParam.getInstance().getZkUrl();
      
        log.info("ZOOKEEPER的地址是[{}]",zkUrl);
        
        int zkTimeout = KafkaParam.getInstance().getZkTimeout();
        
        log.info("ZOOKEEPER的超时时间是[{}]毫秒",zkTimeout);

		String zkNameSpace = KafkaParam.getInstance().getZkNameSpace();
		
	    log.info("ZOOKEEPER的命名空间是[{}]",zkNameSpace);
	    
		// All three settings come from the KafkaParam singleton, so it must be loaded before this
		// call.
		return registerCurator(zkUrl, zkTimeout, zkNameSpace);
	}

	/**
	 * 服务器节点注册到关健字：/master:frontType
	 */

	public boolean registerMachine() {

		try {
			// The & 0xFF keeps the low eight bits, so each part lies in 0..255. For example,
			// master 3 and type 1 give "/3:1".
			String nodePath = String.format("/%d:%d", (ShareGlobalObj.getInstance().getMasterNo() & 0xFF),
					(ShareGlobalObj.getInstance().getFrontType() & 0xFF));

                        log.info("开始向ZOOKEEPER注册服务器节点");
			// EPHEMERAL means the node vanishes when this session ends, which other servers see as
			// CHILD_REMOVED.
			createNode(ShareGlobalObj.curator, nodePath, CreateMode.EPHEMERAL, prepareData().getBytes());
			log.info("服务器节点注册到ZOOKEEPER成功");

			log.info("开始向ZOOKEEPER注册监听");
			setMonitor(ShareGlobalObj.curator, "/");
			log.info("服务器想ZOOKEEPER注册监听成功");

			log.info("监控成功后需要手动执行第一次更新服务器列表");
			// Needed because the initial cache build posts no add events, so the map would
			// otherwise stay empty until the next membership change.
			updateServerList();
			log.info("第一次手动更新服务器列表成功");
			return true;
                      
		} catch (Exception e) {
			log.error("【系统】服务器节点注册出错", e);
			return false;
		}
		
	}

	private void updateServerList() {

		List<String> childList;

		try {

			childList = getChildPath(ShareGlobalObj.curator, "/");
                       

			String nodePath = String.format("%d:%d", (ShareGlobalObj.getInstance().getMasterNo() & 0xFF),
					(ShareGlobalObj.getInstance().getFrontType() & 0xFF));

                       

			// An expired session deletes this server's ephemeral node. It is recreated here and
			// the list is re-read so the new node is included.
			if (!childList.contains(nodePath)) {
                              log.info("本机器节点丢失,开始重新创建自己");

				createNode(ShareGlobalObj.curator, "/" + nodePath, CreateMode.EPHEMERAL, prepareData().getBytes());

                           childList = getChildPath(ShareGlobalObj.curator, "/");
                        }

			// 实挂机更新前（清空）

			ShareGlobalObj.getInstance().getClusterNodeMap().clear();

			// The map was cleared just above, so a concurrent reader can briefly see it empty or
			// partly filled.
			for (String subNode : childList) {

				try {

					String[] nodeInfos = (subNode).split(":");
                           // byteValue keeps the low eight bits, so 255 is stored as the byte -1.
                           // A malformed name is logged and skipped without stopping the loop.
                           ShareGlobalObj.getInstance().getClusterNodeMap().put(Integer.valueOf(nodeInfos[0]).byteValue(),Integer.valueOf(nodeInfos[1]).byteValue());
	                          
				} catch (Exception e) {
					log.error("", e);
				}		

			}
                  
			log.info("前置机列表更新: [{}]",ShareGlobalObj.getInstance().getClusterNodeMap());
                   
		} catch (Exception e) {
			// A failure after the clear leaves the map empty or partly filled until the next
			// successful update.
			log.error("", e);
		}

	}

	public String prepareData() {

		FrontModel frontModel = new FrontModel();

		frontModel.setFrontIp(ShareGlobalObj.getInstance().getLocalIp());

		frontModel.setFrontType(ShareGlobalObj.getInstance().getFrontType());

		// The timestamp is taken on each call, so a recreated node carries the time of its
		// recreation.
		frontModel.setFrontTime(LocalDateTime.now());

		frontModel.setTelnetPort(SiteInfo.consolePort);

		frontModel.setVersion("[20210427]v7.2.8");
		
		frontModel.setBinCode(ShareGlobalObj.binCode);
		frontModel.setConfigCode(ShareGlobalObj.configCode);
		frontModel.setLibCode(ShareGlobalObj.libCode);
		frontModel.setThirdLibCode(ShareGlobalObj.thirdLibCode);

		String jsonStr = JSON.toJSONString(frontModel);

		return jsonStr;

	}

}
