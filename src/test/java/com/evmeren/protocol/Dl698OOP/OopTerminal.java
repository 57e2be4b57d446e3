package com.evmeren.protocol.Dl698OOP;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.msg.KafkaParam;
import com.evmeren.stubs.GatewayStandIn;

import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The protocol-24 terminal of the test site (FrontSite.T698_ADDR) behind the gateway stand-in: tasks go to the web task topic as TermTaskInfo JSON,
 * downlink frames are read at the stand-in, answers are frames laid out by hand (68 L C AF HCS APDU FCS 16, checksums computed here),
 * the Response is read from the web response topic, stored data from the data and event topics.
 */
public final class OopTerminal implements AutoCloseable {
	/**
	 * Upper case, so that built hex compares equal to the upper-case literals in the tests.
	 */
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	/** AF of the terminal 000012345678: single address, 6 bytes, reversed */
	public static final String SA = "05785634120000";
	private static final KafkaParam kafka = KafkaParam.getInstance();
	private static KafkaProducer<String, String> producer;
	/**
	 * The clock gives a start below 10^9 that differs between runs. The increment in task keeps
	 * keys unique within the JVM.
	 */
	private static long nextKey = System.currentTimeMillis() % 100_000_000L * 10;

	final GatewayStandIn gw;
	private final KafkaConsumer<String, String> topics;
	private ProtocolModel down;
	/** value of the security mode (F1010200) the terminal answers with: 0 not enabled, 1 enabled */
	int securityMode;

	private OopTerminal() throws Exception {
		gw = FrontSite.gateway();
		// Sends LOGIN, then waits up to 150 s for the front to mark the terminal online.
		gw.heartBeat(FrontSite.T698_ADDR, HeartBeatType.LOGIN, ProtocolType.Dl698_45);
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		long end = System.currentTimeMillis() + 150_000;
		while (share.getAtmnlrealtimeMap().get(FrontSite.T698_ASSET) == null || !share.getAtmnlrealtimeMap().get(FrontSite.T698_ASSET).getIsOnline()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("终端未上线");
			}
			Thread.sleep(100);
		}
		// each test starts without a security session, as after a time-out
		share.getTerminalPara(FrontSite.T698_ADDR).stVariable.clearOOP();
		// Opened before any task of the test is sent.
		topics = FrontSite.tail(kafka.getResponseTopicWeb(), com.evmeren.kafka.KafkaParam.getInstance().getDataTopic(),
				com.evmeren.kafka.KafkaParam.getInstance().getTmnlEventTopic(), com.evmeren.kafka.KafkaParam.getInstance().getMeterEventTopic());
		// Waits 300 ms each round until no frame is left.
		while (gw.nextDownlink(300) != null) {
			// drop what earlier tests left
		}
	}

	/**
	 * Synchronized because the producer is shared and made only once.
	 */
	static synchronized OopTerminal login() throws Exception {
		if (producer == null) {
			Properties p = new Properties();
			p.put("bootstrap.servers", kafka.getKafkaCluster());
			p.put("key.serializer", StringSerializer.class.getName());
			p.put("value.serializer", StringSerializer.class.getName());
			producer = new KafkaProducer<>(p);
		}
		return new OopTerminal();
	}

	/** Puts a TermTaskInfo for the terminal on the web task topic; returns its key (the Response's taskId) */
	long task(int funcCode, Object... objList) throws Exception {
		return task(funcCode, null, objList);
	}

	long task(int funcCode, List<?> meterInfos, Object... objList) throws Exception {
		long key = ++nextKey;
		// Ordered, so the JSON keeps the insertion order.
		JSONObject t = new JSONObject(true);
		t.put("key", key);
		t.put("tmnlAssetNo", FrontSite.T698_ASSET);
		t.put("funcCode", funcCode);
		t.put("objList", List.of(objList));
		if (meterInfos != null) {
			t.put("meterInfos", meterInfos);
		}
		// get() waits for the broker's acknowledgement before downApdu starts waiting.
		producer.send(new ProducerRecord<>(kafka.getTaskTopicWeb(), FrontSite.T698_ASSET, t.toJSONString())).get();
		return key;
	}

	/** The APDU of the next frame to the terminal as hex; a query of the security mode (F1010200) on the way is answered "not enabled" */
	String downApdu() throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			down = gw.nextDownlink(500);
			// Frames to other terminals are dropped. The 30 s limit covers that time too.
			if (down != null && FrontSite.T698_ADDR.equals(down.getTmnlAddr())) {
				String hex = HEX.formatHex(down.getMessages());
				// The 14 header bytes (68, L, C, 7-byte AF, CA, HCS) are the first 28 hex digits.
				// FCS and 16 are the last 6.
				String apdu = hex.substring(28, hex.length() - 6);
				if (!apdu.startsWith("0501" + piid() + "F1010200")) {
					return apdu;
				}
				// The query is answered in place, and the search goes on for the next frame.
				answer("8501" + piid() + "F1010200" + "01" + "16" + String.format("%02X", securityMode) + "0000");
			}
		}
		throw new AssertionError("没有下行报文");
	}

	/** The PIID of the last downlink frame (byte after the APDU tag and choice), as the answer repeats it */
	String piid() {
		// The 14 header bytes plus tag and choice put the PIID at byte 16.
		return HEX.formatHex(down.getMessages(), 16, 17);
	}

	/** Answers the last downlink with the server's response APDU (C = C3: from server, to a client request) */
	void answer(String apdu) throws Exception {
		// Byte 11 of the downlink is its CA, which the answer repeats.
		gw.answer(frame("C3", SA, HEX.formatHex(down.getMessages(), 11, 12), apdu));
	}

	/** The terminal reports on its own (C = 83) */
	void report(String apdu) throws Exception {
		gw.up(FrontSite.T698_ADDR, ProtocolType.Dl698_45, frame("83", SA, "00", apdu));
	}

	/** A frame of the server with address field sa (flag and reversed address) to the client ca */
	public static String frame(String c, String sa, String ca, String apdu) {
		String af = sa + ca;
		// L counts everything but 68 and 16: L, C, AF, HCS, APDU and FCS. For example, a 7-byte
		// SA, the CA and a 10-byte APDU give 2+1+8+2+10+2 = 25.
		int len = 2 + 1 + af.length() / 2 + 2 + apdu.length() / 2 + 2;
		// Low byte first, as for HCS and FCS.
		byte[] head = HEX.parseHex(String.format("68%02X%02X", len & 0xFF, len >> 8) + c + af);
		int hcs = crc(head);
		byte[] body = HEX.parseHex(HEX.formatHex(head) + String.format("%02X%02X", hcs & 0xFF, hcs >> 8) + apdu);
		int fcs = crc(body);
		// The FCS covers the HCS and the APDU as well.
		return HEX.formatHex(body) + String.format("%02X%02X16", fcs & 0xFF, fcs >> 8);
	}

	/** PPP FCS-16 over all but the first byte (68) */
	private static int crc(byte[] b) {
		int crc = 0xFFFF;
		// Starts at 1 to leave out the 68.
		for (int i = 1; i < b.length; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				// Reflected polynomial 0x8408, starting from 0xFFFF and complemented at the end.
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return ~crc & 0xFFFF;
	}

	/** The Response of the task on the web response topic */
	JSONObject response(long key, int seconds) {
		// Records that don't match are consumed here and are no longer available to later calls.
		JSONObject r = poll(seconds, (topic, v) -> topic.equals(kafka.getResponseTopicWeb()) && v.getLongValue("taskId") == key);
		assertNotNull(r, "任务" + key + "没有应答");
		return r;
	}

	/** The first record of the topic (data, event, meter event) that has the given data code */
	JSONObject stored(String topic, String code, int seconds) {
		return poll(seconds, (t, v) -> t.equals(topic) && v.getJSONArray("dataCodes") != null
				&& v.getJSONArray("dataCodes").stream().anyMatch(c -> code.equals(((JSONObject) c).getString("name"))));
	}

	private JSONObject poll(int seconds, java.util.function.BiPredicate<String, JSONObject> match) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			for (ConsumerRecord<String, String> r : topics.poll(Duration.ofMillis(200))) {
				JSONObject v = JSON.parseObject(r.value());
				if (match.test(r.topic(), v)) {
					return v;
				}
			}
		}
		return null;
	}

	/** Drops what a failed test left in flight for the terminal, so that the next test's task is not queued behind it */
	@Override
	public void close() {
		topics.close();
		// Otherwise a task left queued or marked as executing would delay the next test's task.
		ShareGlobalObj.getInstance().getTmnlTaskQueue(FrontSite.T698_ADDR).clear();
		ShareGlobalObj.getInstance().getTmnlExecStatus().remove(FrontSite.T698_ASSET);
	}

	/** The value of the data code in the DbData of a Response or topic record (null if absent) */
	static Object value(JSONObject holder, String name) {
		// A topic record is itself a DbData; a Response holds its DbData records in dbDatas.
		List<JSONObject> dbs = holder.containsKey("dataCodes") ? List.of(holder) : holder.getJSONArray("dbDatas").toJavaList(JSONObject.class);
		for (JSONObject db : dbs) {
			for (JSONObject c : db.getJSONArray("dataCodes").toJavaList(JSONObject.class)) {
				if (name.equals(c.getString("name"))) {
					return c.get("value");
				}
			}
		}
		return null;
	}

	static double number(JSONObject holder, String name) {
		// Throws if the code is absent, because value then returns null.
		return ((Number) value(holder, name)).doubleValue();
	}

	/** The DbData of a Response that has the data code */
	static JSONObject dbData(JSONObject resp, String name) {
		// Returns null when no DbData has the code.
		return resp.getJSONArray("dbDatas").toJavaList(JSONObject.class).stream().filter(db -> value(db, name) != null).findFirst().orElse(null);
	}

	static Map<String, Object> item(String code, String value) {
		return Map.of("code", code, "value", value);
	}

	static Map<String, Object> param(int point, int fn, Object... items) {
		return Map.of("point", point, "fn", fn, "items", List.of(items));
	}
}
