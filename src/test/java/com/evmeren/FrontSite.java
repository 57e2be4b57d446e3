package com.evmeren;

import com.alibaba.fastjson.JSON;
import com.evmeren.edasmain.FrontMain;
import com.evmeren.front.download.ArchivesAutoUpdate;
import com.evmeren.front.download.FrontLoad;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.kafka.newconsumer.NewUpReportConsumer;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.stubs.GatewayStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.quartz.JobKey;

/**
 * Test site: start() loads site.sql (two terminals, T376 protocol 6 and T698 protocol 24, with their measurement points) and starts the collection front in this JVM once, returning when the archives are in the caches.
 * gateway() is the started gateway stand-in; startOther(frontType, "key=value"...) starts another front as a child process in a copy of bin/ and config/, as a second host (127.0.0.N: own masterNo and Kafka ipId).
 * online(addr, protocol, on) brings a terminal on/offline (LOGIN/EXIT, then offline detection); send(topic, key, json), await(s, cond), log(child).
 */
public final class FrontSite {
	/** 376.1 terminal (protocol 6): asset no, address as stored (decimal), address as the program holds it (hex), meter comm address (645) */
	public static final String T376_ASSET = "1000000000006";
	/**
	 * The database keeps the second part in decimal, and the program holds it in hex. For example,
	 * 330112345 becomes 3301 followed by 12345 = 0x3039, giving 33013039.
	 */
	public static final String T376_DB_ADDR = "330112345";
	public static final String T376_ADDR = "33013039";
	public static final String T376_METER = "000000000001";
	/** 698.45 terminal (protocol 24): asset no, address (same in DB and program), meter comm address (698) */
	public static final String T698_ASSET = "1000000000024";
	public static final String T698_ADDR = "000012345678";
	public static final String T698_METER = "000000000002";

	/**
	 * Parent of the working directory. config/ and bin/ are resolved against it.
	 */
	private static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	private static final Map<Process, Path> others = new ConcurrentHashMap<>();
	private static boolean started;
	private static IllegalStateException failure;
	private static GatewayStandIn gateway;
	private static int nextHost = 2;
	private static KafkaProducer<String, String> producer;

	private FrontSite() {
	}

	public static synchronized void start() {
		// FrontMain.main runs at most once per JVM, so a failed start is rethrown to every later
		// caller rather than retried.
		if (failure != null) {
			throw failure;
		}
		if (started) {
			return;
		}
		try {
			loadSite();
			gateway = new GatewayStandIn();
			gateway.start();
			FrontMain.main(new String[0]);
			ShareGlobalObj share = ShareGlobalObj.getInstance();
			// The front counts as ready only when both terminals are cached, loading has finished,
			// no archive update is running and the report consumer has started.
			long end = System.currentTimeMillis() + 300_000;
			while (share.getTerminalPara(T376_ADDR) == null || share.getTerminalPara(T698_ADDR) == null || !FrontLoad.isFinishedLoad()
					|| ArchivesAutoUpdate.isLoadingArchives || !NewUpReportConsumer.getInstance().isStart()) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("前置机档案未在300秒内加载完毕, 见 log/front.log");
				}
				Thread.sleep(500);
			}
			started = true;
		} catch (Exception e) {
			// one start per JVM: later callers get the same failure
			failure = new IllegalStateException("前置机未能启动", e);
			throw failure;
		}
	}

	public static GatewayStandIn gateway() {
		start();
		return gateway;
	}

	/**
	 * Brings a terminal online (LOGIN) or offline (EXIT): the stand-in's heartbeat is sent until Redis LOGIN_INFO holds it,
	 * then offline detection is triggered through its Quartz job until the terminal's in-memory online state follows.
	 */
	public static void online(String addr, ProtocolType protocol, boolean on) throws Exception {
		HeartBeatType type = on ? HeartBeatType.LOGIN : HeartBeatType.EXIT;
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		String asset = share.getTerminalPara(addr).getTmnlAssetNo();
		// Only a heartbeat stamped at or after this moment counts, so a LOGIN already stored in
		// Redis does not satisfy an earlier call.
		LocalDateTime from = LocalDateTime.now();
		long end = System.currentTimeMillis() + 60_000;
		while (!heartBeatSince("TmnlInfo+" + addr, type, from)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("终端[" + addr + "]的心跳[" + type + "]未在60秒内写入REDIS");
			}
			// Resent about every 3 s (10 × 300 ms) until Redis shows it, for up to 60 s.
			gateway().heartBeat(addr, type, protocol);
			for (int i = 0; i < 10 && !heartBeatSince("TmnlInfo+" + addr, type, from); i++) {
				Thread.sleep(300);
			}
		}
		// Waits up to 50 × 200 ms = 10 s, triggering the offline job at i = 0, 10, 20, 30 and 40,
		// that is every 2 s.
		for (int i = 0; i < 50 && share.getAtmnlrealtimeMap().get(asset).getIsOnline() != on; i++) {
			if (i % 10 == 0) {
				ShareGlobalObj.scheduler.triggerJob(JobKey.jobKey("HeartBeatOffTime", "HeartBeatOffTimeGroup"));
			}
			Thread.sleep(200);
		}
		if (share.getAtmnlrealtimeMap().get(asset).getIsOnline() != on) {
			throw new IllegalStateException("终端[" + addr + "]的在线状态未变为[" + on + "]");
		}
	}

	/** A terminal of a test's own, in the archive tables and online in the database behind the gateway stand-in (for fronts started after it) */
	public static void terminal(String asset, String dbAddr, String protocol) {
		// The asset number also serves as TERMINAL_ID. Only the database changes, and the
		// in-memory caches of running fronts are not touched.
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO R_TMNL_RUN (TERMINAL_ID, TMNL_ASSET_NO, TERMINAL_ADDR, COLL_MODE, TERMINAL_TYPE_CODE, HARMONIC_DEV_FLAG,"
				+ " PROTOCOL_CODE, FREEZE_MODE, FREEZE_CYCLE_NUM) VALUES (?, ?, ?, '02', '01', '0', ?, '1', '96')", asset, asset, dbAddr, protocol);
		ShareGlobalObj.jdbcTemplate.update("INSERT INTO A_TMNL_REAL_TIME (TMNL_ASSET_NO, TMNL_IP, IS_ONLINE, ONOFF_TIME, GATE_IP, GATE_PORT, PROTOCOL_CODE)"
				+ " VALUES (?, '127.0.0.1', 1, SYSDATE, '127.0.0.1', 9300, ?)", asset, protocol);
	}

	/** Publishes a message on a Kafka topic (a task, an archive change, ...) and waits until the broker has it. */
	public static synchronized void send(String topic, String key, String value) throws Exception {
		// Created once, on first use. The method is synchronized, so only one producer is ever
		// built.
		if (producer == null) {
			Properties p = new Properties();
			p.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
			p.put("key.serializer", StringSerializer.class.getName());
			p.put("value.serializer", StringSerializer.class.getName());
			producer = new KafkaProducer<>(p);
		}
		// get() blocks until the broker acknowledges the record, and a failed send surfaces as an
		// exception here.
		producer.send(new ProducerRecord<>(topic, key, value)).get();
	}

	/** A consumer at the end of the given topics; a topic the broker doesn't have yet is created by asking for it (auto.create.topics.enable) */
	public static KafkaConsumer<String, String> tail(String... topics) throws InterruptedException {
		Properties p = new Properties();
		p.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", StringDeserializer.class.getName());
		// Partitions are assigned directly rather than subscribed, and nothing is committed.
		p.put("enable.auto.commit", false);
		KafkaConsumer<String, String> c = new KafkaConsumer<>(p);
		List<TopicPartition> parts = new ArrayList<>();
		for (String n : topics) {
			List<PartitionInfo> infos = c.partitionsFor(n);
			// Waits up to about 10 s for the topic to appear. If it is still missing, the topic
			// adds no partitions and nothing signals it.
			for (int i = 0; infos.isEmpty() && i < 100; i++) {
				Thread.sleep(100);
				infos = c.partitionsFor(n);
			}
			infos.forEach(i -> parts.add(new TopicPartition(i.topic(), i.partition())));
		}
		c.assign(parts);
		c.seekToEnd(parts);
		// position() resolves the end offsets now. Without it, the seek happens at the first poll,
		// and records sent in between would be skipped.
		parts.forEach(c::position);
		return c;
	}

	/** Polls cond every 200 ms for at most the given seconds; true once it holds. */
	public static boolean await(int seconds, Callable<Boolean> cond) throws Exception {
		// cond is evaluated at least once, even for 0 seconds. A null result counts as false.
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			if (Boolean.TRUE.equals(cond.call())) {
				return true;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	private static boolean heartBeatSince(String key, HeartBeatType type, LocalDateTime from) {
		String json = RedisClient.getInfoFromMap(key, "LOGIN_INFO");
		HeartBeatModel m = json == null ? null : JSON.parseObject(json, HeartBeatModel.class);
		return m != null && m.getHeartByteType() == type && m.getMsgTime() != null && !m.getMsgTime().isBefore(from);
	}

	/** Executes src/test/resources/site.sql against the database of config/database.properties. */
	private static void loadSite() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(ROOT, "config/database.properties"))) {
			p.load(in);
		}
		String sql = new String(FrontSite.class.getResourceAsStream("/site.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Only whole-line "--" comments are removed. Statements are then split on every ";", so a
		// semicolon inside a literal would cut a statement apart.
		sql = Stream.of(sql.split("\n")).filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
		try (Connection c = DriverManager.getConnection(p.getProperty("dataSource.connection.url").trim(),
				p.getProperty("dataSource.connection.username").trim(), p.getProperty("dataSource.connection.password", "").trim());
				Statement st = c.createStatement()) {
			for (String s : sql.split(";")) {
				if (!s.isBlank()) {
					st.execute(s);
				}
			}
		}
	}

	/**
	 * Starts FrontMain as a child process in a temporary copy: bin/ (working folder, first class-path entry), config/ with sm.frontType,
	 * consolePort and webservicePort set and each "key=value" applied to the config file that holds the key (else sm.properties);
	 * the child resolves this host's name to 127.0.0.N (N = 2, 3, ...), so its masterNo, ZooKeeper node and Kafka groups are its own.
	 */
	public static synchronized Process startOther(int frontType, String... settings) throws IOException {
		// The temporary directory is left in place after the child exits.
		Path dir = Files.createTempDirectory("front" + frontType + "-");
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Path config = Files.createDirectories(dir.resolve("config"));
		try (Stream<Path> files = Files.list(new File(ROOT, "bin").toPath())) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Files.copy(f, bin.resolve(f.getFileName()));
			}
		}
		try (Stream<Path> files = Files.list(new File(ROOT, "config").toPath())) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Files.copy(f, config.resolve(f.getFileName()));
			}
		}
		// The ports are fresh, so the child does not collide with this JVM's console and web
		// service. Caller settings come later and override these defaults.
		List<String> all = new ArrayList<>(List.of("sm.frontType=" + frontType, "consolePort=" + freePort(), "webservicePort=" + freePort()));
		all.addAll(List.of(settings));
		for (String s : all) {
			set(config, s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		// nextHost starts at 2 and increases on every call, so each child gets its own 127.0.0.N.
		Path hosts = Files.writeString(dir.resolve("hosts"),
				"127.0.0." + nextHost++ + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n");
		// bin/ comes first, so its files take precedence over the test class path.
		String cp = bin + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Path out = dir.resolve("front.out");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx512m", "-Djdk.net.hosts.file=" + hosts,
				"-cp", cp, FrontMain.class.getName()).directory(bin.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// Registered only with the first child. The hook kills every child still in the map when
		// the JVM exits.
		if (others.isEmpty()) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> others.keySet().forEach(Process::destroyForcibly)));
		}
		others.put(p, out);
		return p;
	}

	/** The child's output so far (its console log). */
	public static String log(Process p) throws IOException {
		// p must come from startOther. Any other process has no output file.
		return Files.readString(others.get(p), StandardCharsets.UTF_8);
	}

	private static void set(Path config, String key, String value) throws IOException {
		Path target = config.resolve("sm.properties");
		for (String name : new String[] { "sm.properties", "kafka.properties", "database.properties" }) {
			// If several files hold the key, the last one in this order wins. A key found nowhere
			// is appended to sm.properties.
			if (Files.readAllLines(config.resolve(name)).stream().anyMatch(l -> l.startsWith(key + "="))) {
				target = config.resolve(name);
			}
		}
		List<String> lines = Files.readAllLines(target);
		// Any existing line for the key is removed, so the key appears exactly once, at the end of
		// the file.
		lines.removeIf(l -> l.startsWith(key + "="));
		lines.add(key + "=" + value);
		Files.write(target, lines);
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
