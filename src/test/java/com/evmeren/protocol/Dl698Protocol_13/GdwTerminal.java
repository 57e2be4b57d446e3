package com.evmeren.protocol.Dl698Protocol_13;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.msg.KafkaParam;
import com.evmeren.qmy.heartbeat.HeartBeatJob;
import com.evmeren.stubs.GatewayStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiPredicate;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * A 376.1 terminal of the test site behind the gateway stand-in: tasks go to the web task topic as TermTaskInfo JSON, downlink frames are read
 * at the stand-in, answers are frames laid out by hand (68 L L 68 C A A3 AFN SEQ units CS 16, length and checksum computed here), the Response
 * is read from the web response topic, stored data from the data and event topics.
 */
final class GdwTerminal {
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final KafkaParam kafka = KafkaParam.getInstance();
	private static final com.evmeren.kafka.KafkaParam front = com.evmeren.kafka.KafkaParam.getInstance();
	private static KafkaProducer<String, String> producer;
	/**
	 * Seeded from the clock and kept below 10^9; each task takes the next number, so keys stay
	 * unique within a run.
	 */
	private static long nextKey = System.currentTimeMillis() % 100_000_000L * 10;

	final GatewayStandIn gw;
	final String asset;
	final String addr;
	private final ProtocolType type;
	private final KafkaConsumer<String, String> topics;
	private final List<Object[]> seen = new ArrayList<>();
	private ProtocolModel down;

	private GdwTerminal(String asset, String addr, ProtocolType type) throws Exception {
		gw = FrontSite.gateway();
		this.asset = asset;
		this.addr = addr;
		this.type = type;
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		// Logs in only when the terminal is not yet online. After that it polls every 300 ms for
		// up to 20 s, running the online check itself instead of waiting for its schedule.
		if (share.getAtmnlrealtimeMap().get(asset) == null || !share.getAtmnlrealtimeMap().get(asset).getIsOnline()) {
			gw.heartBeat(addr, HeartBeatType.LOGIN, type);
			long end = System.currentTimeMillis() + 20_000;
			while (share.getAtmnlrealtimeMap().get(asset) == null || !share.getAtmnlrealtimeMap().get(asset).getIsOnline()) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("终端未上线");
				}
				Thread.sleep(300);
				new HeartBeatJob().execute(null); // the two-minute online check, at once
			}
		}
		// The topics are tailed before the downlinks are drained, so nothing a test later waits
		// for goes unread.
		topics = FrontSite.tail(kafka.getResponseTopicWeb(), front.getDataTopic(), front.getTmnlEventTopic(), front.getMeterEventTopic());
		// Keeps draining until 300 ms pass without a downlink.
		while (gw.nextDownlink(300) != null) {
			// drop what earlier tests left
		}
	}

	/** The protocol-6 terminal of the site */
	static GdwTerminal login() throws Exception {
		return login(FrontSite.T376_ASSET, FrontSite.T376_ADDR, ProtocolType.Dl376_1);
	}

	static synchronized GdwTerminal login(String asset, String addr, ProtocolType type) throws Exception {
		// One producer is shared by all terminals; it is created lazily inside the synchronized
		// login.
		if (producer == null) {
			Properties p = new Properties();
			p.put("bootstrap.servers", kafka.getKafkaCluster());
			p.put("key.serializer", StringSerializer.class.getName());
			p.put("value.serializer", StringSerializer.class.getName());
			producer = new KafkaProducer<>(p);
		}
		return new GdwTerminal(asset, addr, type);
	}

	/** Puts a TermTaskInfo for the terminal on the web task topic; returns its key (the Response's taskId) */
	long task(int funcCode, Object... objList) throws Exception {
		return task(funcCode, null, objList);
	}

	long task(int funcCode, List<?> meterInfos, Object... objList) throws Exception {
		long key = ++nextKey;
		JSONObject t = new JSONObject(true);
		t.put("key", key);
		t.put("tmnlAssetNo", asset);
		t.put("funcCode", funcCode);
		t.put("objList", List.of(objList));
		if (meterInfos != null) {
			t.put("meterInfos", meterInfos);
		}
		// get() blocks until the send is acknowledged, so the task is on the topic before down()
		// starts waiting.
		producer.send(new ProducerRecord<>(kafka.getTaskTopicWeb(), asset, t.toJSONString())).get();
		return key;
	}

	/** The next frame to the terminal: its application layer from AFN to the end of the units (without CS 16) */
	String down() throws Exception {
		// Waits up to 30 s. Frames for other addresses are discarded, not kept.
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			ProtocolModel d = gw.nextDownlink(500);
			if (d != null && addr.equals(d.getTmnlAddr())) {
				down = d;
				// Offset 12 skips 68 L L 68 (6 bytes), C (1) and A (5); the end drops CS and 16.
				return HEX.formatHex(d.getMessages(), 12, d.getMessages().length - 2);
			}
		}
		throw new AssertionError("没有下行报文");
	}

	/**
	 * The next frame past the secured-path check: protocol 6 asks the terminal's message authentication (AFN 0A F5) before AFN 01/04/05/0F/10
	 * when it doesn't know it yet; the terminal answers "scheme 0" (none), and the front goes on with the task's own frame.
	 */
	String downPastAuth() throws Exception {
		String d = down();
		// Matches AFN 0A with any SEQ and units p0 F5 (DT1 10 is bit 4).
		if (d.matches("0A..00001000.*")) {
			answer("0A", "00001000" + "000000");
			d = down();
		}
		return d;
	}

	/** The sequence number PSEQ of the last downlink, as the answer repeats it */
	int seq() {
		// SEQ is byte 13; its low nibble is PSEQ.
		return down.getMessages()[13] & 0x0F;
	}

	/** The data units of the last downlink (after AFN and SEQ, with the AUX PW and Tp if any) */
	String lastUnits() {
		return HEX.formatHex(down.getMessages(), 14, down.getMessages().length - 2);
	}

	/** The gateway protocol type of the last downlink */
	ProtocolType downType() {
		return down.getProtocolType();
	}

	/** Answers the last downlink with AFN + units (C = 88: up, response, user data; SEQ = single frame, the request's PSEQ) */
	void answer(String afn, String units) throws Exception {
		// 0x60 sets FIR and FIN for a single frame; the low nibble repeats the request's PSEQ.
		gw.answer(frame(0x88, afn, 0x60 | seq(), units));
	}

	/** The terminal sends on its own (C = C4 user data, or C9 link check) with the given SEQ (70: single frame asking confirmation) */
	void up(int c, String afn, int seqByte, String units) throws Exception {
		gw.up(addr, type, frame(c, afn, seqByte, units));
	}

	/** 68 L L L L 68 C A1 A2 A3 AFN SEQ units CS 16; A3 0 (the terminal's own), L = user data length << 2 | 2 */
	String frame(int c, String afn, int seqByte, String units) {
		// Each 2-byte address field goes out low byte first: 3301D431 → 0133 31D4, then A3 00.
		String a = addr.substring(2, 4) + addr.substring(0, 2) + addr.substring(6, 8) + addr.substring(4, 6) + "00";
		String user = String.format("%02X", c) + a + afn + String.format("%02X", seqByte) + units;
		byte[] u = HEX.parseHex(user);
		// Bits 0–1 are fixed at 2, so 12 bytes of user data give L = 12<<2|2 = 0x32, written
		// twice, low byte first.
		int l = u.length << 2 | 2;
		// CS is the byte sum, mod 256, of the user data only: C through the units.
		int cs = 0;
		for (byte b : u) {
			cs += b & 0xFF;
		}
		return String.format("68%02X%02X%02X%02X68", l & 0xFF, l >> 8, l & 0xFF, l >> 8) + user + String.format("%02X16", cs & 0xFF);
	}

	/** A DL/T 645 frame: 68 A0..A5 68 C L data+33H CS 16 (address given as printed, data in transmission order) */
	static String f645(String meterAddr, int c, String data) {
		byte[] d = HEX.parseHex(data);
		StringBuilder a = new StringBuilder();
		// The printed address is reversed pair by pair: 000000000001 → 010000000000.
		for (int i = meterAddr.length() - 2; i >= 0; i -= 2) {
			a.append(meterAddr, i, i + 2);
		}
		StringBuilder f = new StringBuilder("68" + a + "68" + String.format("%02X%02X", c, d.length));
		for (byte b : d) {
			// Each data byte is raised by 0x33, modulo 256.
			f.append(String.format("%02X", (b + 0x33) & 0xFF));
		}
		int cs = 0;
		// Here CS covers everything from the first 68 to the end of the data.
		for (byte b : HEX.parseHex(f)) {
			cs += b & 0xFF;
		}
		return f + String.format("%02X16", cs & 0xFF);
	}

	/** The Response of the task on the web response topic */
	JSONObject response(long key, int seconds) {
		JSONObject r = poll(seconds, (topic, v) -> topic.equals(kafka.getResponseTopicWeb()) && v.getLongValue("taskId") == key);
		assertNotNull(r, "任务" + key + "没有应答");
		return r;
	}

	/** The first record on the topic (data, event, meter event) that has the given data code */
	JSONObject stored(String topic, String code, int seconds) {
		JSONObject r = poll(seconds, (t, v) -> t.equals(topic) && v.getJSONArray("dataCodes") != null
				&& v.getJSONArray("dataCodes").stream().anyMatch(c -> code.equals(((JSONObject) c).getString("name"))));
		assertNotNull(r, "主题" + topic + "没有数据项" + code);
		return r;
	}

	/** Data codes of a DbData as name to value */
	static Map<String, Object> codes(JSONObject dbData) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Object c : dbData.getJSONArray("dataCodes")) {
			m.put(((JSONObject) c).getString("name"), ((JSONObject) c).get("value"));
		}
		return m;
	}

	/** Searches the records read so far, then reads on until one matches or the time is up; a match is taken out */
	private JSONObject poll(int seconds, BiPredicate<String, JSONObject> match) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			for (Iterator<Object[]> it = seen.iterator(); it.hasNext();) {
				Object[] r = it.next();
				if (match.test((String) r[0], (JSONObject) r[1])) {
					it.remove();
					return (JSONObject) r[1];
				}
			}
			// The time check comes after searching seen, so even a zero wait scans once.
			if (System.currentTimeMillis() > end) {
				return null;
			}
			for (ConsumerRecord<String, String> r : topics.poll(Duration.ofMillis(200))) {
				seen.add(new Object[] { r.topic(), JSON.parseObject(r.value()) });
			}
		}
	}

	/**
	 * The LinkedHashMap keeps code before value in the JSON.
	 */
	static Map<String, Object> item(String code, String value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("value", value);
		return m;
	}

	static Map<String, Object> param(int point, int fn, Object... items) {
		return Map.of("point", point, "fn", fn, "items", List.of(items));
	}
}
