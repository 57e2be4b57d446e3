package com.evmeren.chface.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.KafkaParam;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J05 archive change from the archive-notify topic, J21 task intake from the web task topic, on the started front. */
class KafkaIntakeTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void archiveChangeRemovesAndReloadsTheTerminal() throws Exception {
		// the message carries the address as stored (decimal for protocol 6): removal (optType 3), then reload from the database (optType 1)
		archives((byte) 3);
		assertTrue(FrontSite.await(20, () -> share.getTerminalPara(FrontSite.T376_ADDR) == null));
		assertTrue(share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET) == null);
		archives((byte) 1);
		assertTrue(FrontSite.await(20, () -> share.getTerminalPara(FrontSite.T376_ADDR) != null
				&& share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size() == 2));
		assertEquals(FrontSite.T376_DB_ADDR, share.getTerminalPara(FrontSite.T376_ADDR).getSrcTerminalAddr());
		assertTrue(share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET) != null);
	}

	@Test
	void webTaskForALocalTerminalIsQueuedAndOthersAreDropped() throws Exception {
		long before = share.getTaskCntWeb().get();
		task("9999999999999");
		task(FrontSite.T698_ASSET);
		assertTrue(FrontSite.await(20, () -> share.getTaskCntWeb().get() > before));
		Thread.sleep(1000);
		assertEquals(before + 1, share.getTaskCntWeb().get());
	}

	private static void archives(byte optType) throws Exception {
		Archives a = new Archives();
		a.setTerminalAddr(FrontSite.T376_DB_ADDR);
		a.setTerminalAssetNo(FrontSite.T376_ASSET);
		a.setProtocolNo("6");
		a.setCollMode("02");
		a.setOptType(optType);
		FrontSite.send(KafkaParam.getInstance().getMsgNotifyTopic(), FrontSite.T376_ASSET, JSON.toJSONString(a));
	}

	private static void task(String tmnlAssetNo) throws Exception {
		TermTaskInfo t = new TermTaskInfo();
		t.setKey(System.currentTimeMillis() % 100000000L);
		t.setTmnlAssetNo(tmnlAssetNo);
		t.setFuncCode((short) 12);
		FrontSite.send(KafkaParam.getInstance().getTaskTopicWeb(), tmnlAssetNo, JSON.toJSONString(t));
	}
}
