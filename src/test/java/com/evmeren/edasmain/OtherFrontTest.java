package com.evmeren.edasmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.FrontModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start of a collection front from its own bin/ and config/, cluster membership of two fronts in ZooKeeper. */
class OtherFrontTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void twoFrontsSeeEachOtherInZooKeeper() throws Exception {
		// a key-download front (type 6) on a second host: its ephemeral node /<masterNo>:6 reaches this front's node map, and its list holds both
		// a node of a front that an earlier test stopped may still stand until its session ends: only a new node counts
		List<String> before = ShareGlobalObj.curator.getChildren().forPath("/");
		Process other = FrontSite.startOther(6);
		String node;
		String left = "SELECT COUNT(*) FROM SEA_FRONT_MONITOR WHERE MONITOR_INFO LIKE '2;%;6'";
		// Counted before the start, so the check below looks for growth, not a fixed count.
		int rows = ShareGlobalObj.jdbcTemplate.queryForObject(left, Integer.class);
		try {
			assertTrue(FrontSite.await(120, () -> ShareGlobalObj.curator.getChildren().forPath("/").stream().anyMatch(n -> n.endsWith(":6") && !before.contains(n))));
			node = ShareGlobalObj.curator.getChildren().forPath("/").stream().filter(n -> n.endsWith(":6") && !before.contains(n)).findFirst().get();
			// The node name is "<masterNo>:<type>". The byte is signed, and & 0xFF turns it back:
			// 200 → -56 → 200.
			byte masterNo = Integer.valueOf(node.split(":")[0]).byteValue();
			assertTrue(masterNo != share.getMasterNo());
			assertTrue(FrontSite.await(10, () -> Byte.valueOf((byte) 6).equals(share.getClusterNodeMap().get(masterNo))));
			FrontModel model = JSON.parseObject(ShareGlobalObj.curator.getData().forPath("/" + node), FrontModel.class);
			assertEquals(6, model.getFrontType());
			// The second front's address is derived from its masterNo.
			assertEquals("127.0.0." + (masterNo & 0xFF), model.getFrontIp());
			String self = (share.getMasterNo() & 0xFF) + "=2", it = (masterNo & 0xFF) + "=6";
			assertTrue(FrontSite.await(30, () -> FrontSite.log(other).lines().anyMatch(l -> l.contains("前置机列表更新") && l.contains(self) && l.contains(it))));
			// the join confirmed by this front's second look (60 s), so that it sees the front leave
			assertTrue(FrontSite.await(120, () -> share.getFrontNoMap().containsKey(masterNo)));
		} finally {
			other.destroy();
			other.waitFor();
		}
		// its session ends with the process: the node goes and this front's map drops it
		assertTrue(FrontSite.await(60, () -> !share.getClusterNodeMap().containsKey(Integer.valueOf(node.split(":")[0]).byteValue())));
		// and its cluster monitor row "2;<masterNo>;6", as the join's "1;<masterNo>;6"
		assertTrue(FrontSite.await(120, () -> ShareGlobalObj.jdbcTemplate.queryForObject(left, Integer.class) > rows));
	}

	@Test
	void collectionFrontStartedFromItsConfigRunsToItsLastStartUpLine() throws Exception {
		// type 2 on its own host and consumer groups (so that this front keeps its heartbeats); stopped before the cluster change is confirmed
		Process other = FrontSite.startOther(2, "groupID=front_j01");
		try {
			assertTrue(FrontSite.await(120, () -> FrontSite.log(other).contains("【配置】初始化结束开始正常运行")), "见子进程日志");
			// sea.xml, printed at start to version.txt beside the first class-path folder (this front's: target/)
			assertTrue(Files.readString(Path.of(FrontMain.class.getResource("/").toURI()).resolve("../version.txt")).contains("版本:" + FrontMain.version));
			// Terminals this front loaded are still present after the second front has run.
			assertNotNull(share.getTerminalPara(FrontSite.T376_ADDR));
		} finally {
			other.destroy();
			other.waitFor();
		}
	}
}
