package com.evmeren.edasmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.TerminalFrames;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.KafkaParam;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The command-platform front (type 20) in a child process: every terminal is its own and online as the database says; a web task runs as
 * on the collection front and its Response is published, the data it read is neither published nor stored.
 */
class CommandPlatformTest {
	/** a 698.45 terminal only the command platform loads (added after the collection front of the site has loaded its archives) */
	private static final String TMNL = "1000000000920", ADDR = "000000000920";

	@Test
	void taskResponseIsPublishedAndItsDataNotStored() throws Exception {
		FrontSite.gateway();
		JdbcTemplate db = ShareGlobalObj.jdbcTemplate;
		clean(db);
		FrontSite.terminal(TMNL, ADDR, "24");
		db.update("INSERT INTO E_DATA_MP (ID, TMNL_ASSET_NO, TERMINAL_ADDR, MP_SN, DATA_SRC, PT, CT, IS_VALID, FREEZE_CYCLE_NUM, ORG_NO, AREA_CODE)"
				+ " VALUES (920000, ?, ?, 0, '1', 1, 1, 1, 96, '33101', '01')", TMNL, ADDR);
		KafkaParam kafka = KafkaParam.getInstance();
		String data = com.evmeren.kafka.KafkaParam.getInstance().getDataTopic();
		// One consumer reads both topics, so each poll can count data records and look for the
		// response together.
		KafkaConsumer<String, String> topics = FrontSite.tail(kafka.getResponseTopicWeb(), data);
		Process front = FrontSite.startOther(20);
		JSONObject response = null;
		int published = 0;
		try {
			FrontSite.await(120, () -> FrontSite.log(front).contains("【配置】初始化结束开始正常运行"));
			long key = 0;
			long resend = 0;
			boolean asked = false;
			long end = System.currentTimeMillis() + 150_000;
			while (System.currentTimeMillis() < end && response == null) {
				if (!asked && System.currentTimeMillis() > resend) {
					// positive energy (0010 attribute 2); sent again while the task consumer of the new front has not joined yet
					key = System.currentTimeMillis() % 100_000_000L;
					FrontSite.send(kafka.getTaskTopicWeb(), TMNL, JSON.toJSONString(Map.of("key", key, "tmnlAssetNo", TMNL, "funcCode", 10,
							"objList", List.of(Map.of("point", 0, "fn", 0, "items", List.of(Map.of("code", "0010010200FF", "value", "")))))));
					resend = System.currentTimeMillis() + 20_000;
				}
				byte[] down = TerminalFrames.next(1, d -> ADDR.equals(d.getTmnlAddr()));
				if (down != null) {
					String apdu = TerminalFrames.apdu(down);
					// Hex chars 4–5 of the read request hold its PIID, echoed in the answer; chars
					// 6–13 hold the OAD read.
					String oad = apdu.substring(6, 14);
					// security mode not enabled; the energy: total and four tariffs
					String value = oad.equals("00100200") ? "0105" + "0600000064" + "0600000014" + "060000001E" + "0600000014" + "060000001E" : "1600";
					// Resends stop only once the energy read has reached the terminal.
					asked |= oad.equals("00100200");
					FrontSite.gateway().answer(TerminalFrames.oop(ADDR, "8501" + apdu.substring(4, 6) + oad + "01" + value + "0000"));
				}
				for (ConsumerRecord<String, String> r : topics.poll(Duration.ofMillis(100))) {
					if (r.topic().equals(data) && r.value().contains(TMNL)) {
						published++;
					} else if (r.topic().equals(kafka.getResponseTopicWeb()) && JSON.parseObject(r.value()).getLongValue("taskId") == key
							&& !"终端未上线".equals(JSON.parseObject(r.value()).getString("note"))) {
						// (the collection front of this JVM loads the new terminal too, offline there, and refuses the same task)
						response = JSON.parseObject(r.value());
					}
				}
			}
			// A data record published after the response would still arrive here and fail the
			// count of zero.
			Thread.sleep(3000);
			for (ConsumerRecord<String, String> r : topics.poll(Duration.ofMillis(300))) {
				published += r.topic().equals(data) && r.value().contains(TMNL) ? 1 : 0;
			}
		} finally {
			// The process is waited for, so no front of this test still runs when the next starts.
			front.destroy();
			front.waitFor();
			topics.close();
		}
		assertNotNull(response);
		assertEquals("OK", response.getString("errorCode"));
		// the total energy (double-long-unsigned 100, scaler -2) read from the terminal
		assertEquals(1.0, response.getJSONArray("dbDatas").getJSONObject(0).getJSONArray("dataCodes").getJSONObject(0).getDoubleValue("value"));
		assertEquals(0, published);
		assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM E_MP_DATA WHERE TMNL_ASSET_NO = ?", Integer.class, TMNL));
		// Cleaned again, so later tests do not load this terminal.
		clean(db);
	}

	private static void clean(JdbcTemplate db) {
		for (String t : new String[] { "R_TMNL_RUN", "E_DATA_MP", "A_TMNL_REAL_TIME", "E_MP_DATA" }) {
			db.update("DELETE FROM " + t + " WHERE TMNL_ASSET_NO = ?", TMNL);
		}
	}
}
