// 替身: 接入网关及其后的终端. 前置机经Kafka与网关往来, 本程序站在网关的位置:
// 读下行主题(downTopic)上前置机发来的ProtocolModel, 发心跳(heartBeatTopic)的HeartBeatModel,
// 把人或测试给出的应答报文按网关的方式包成上行ProtocolModel发到上行主题(frontTopic).
// 报文原样转发, 不替终端计算任何内容. 主题与集群地址取自 config/kafka.properties (KafkaParam), 以 bin/ 为工作目录运行.
// 标准输入每行一条命令, 每个下行报文输出一行 "DOWN <终端地址> <报文十六进制>":
//   login|heartbeat|exit <终端地址> [协议类型]      发登录/心跳/退出 (协议类型为ProtocolType名, 如 Dl376_1, Dl698_45)
//   answer <报文十六进制>                          以该报文应答最近一个下行报文
//   up <终端地址> <协议类型> <报文十六进制>          终端主动上送
package com.evmeren.stubs;

import com.alibaba.fastjson.JSON;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.model.comm.MessageType;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.util.HexDump;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayStandIn {
	private static final Logger log = LoggerFactory.getLogger(GatewayStandIn.class);
	/** 网关自身与其后终端的地址(登录心跳与上行报文中填写) */
	public static final String GATE_IP = "127.0.0.1";
	public static final int GATE_PORT = 9300;
	public static final String TMNL_IP = "127.0.0.1";
	public static final int TMNL_PORT = 9301;

	private final KafkaParam param = KafkaParam.getInstance();
	private final BlockingQueue<ProtocolModel> downs = new LinkedBlockingQueue<>();
	private volatile ProtocolModel last;
	private volatile boolean running;
	private KafkaProducer<String, String> producer;
	private Thread poller;

	/**
	 * 建立生产者, 从下行主题的末尾开始读; 返回时已定位, 此后前置机发出的下行报文都会收到
	 */
	public void start() {
		Properties p = new Properties();
		p.put("bootstrap.servers", param.getKafkaCluster());
		p.put("key.serializer", StringSerializer.class.getName());
		p.put("value.serializer", StringSerializer.class.getName());
		producer = new KafkaProducer<>(p);
		Properties c = new Properties();
		c.put("bootstrap.servers", param.getKafkaCluster());
		c.put("key.deserializer", StringDeserializer.class.getName());
		c.put("value.deserializer", StringDeserializer.class.getName());
		c.put("enable.auto.commit", false);
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(c);
		List<TopicPartition> parts = producer.partitionsFor(param.getDownTopic()).stream()
				.map(i -> new TopicPartition(i.topic(), i.partition())).collect(Collectors.toList());
		consumer.assign(parts);
		consumer.seekToEnd(parts);
		parts.forEach(consumer::position);
		running = true;
		poller = new Thread(() -> {
			while (running) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(100))) {
					try {
						downs.add(JSON.parseObject(r.value(), ProtocolModel.class));
					} catch (Exception e) {
						log.error("【网关替身】下行报文[{}]解析失败", r.value(), e);
					}
				}
			}
			consumer.close();
		}, "GatewayStandIn");
		poller.setDaemon(true);
		poller.start();
		log.info("【网关替身】网关[{}:{}]已启动,下行主题[{}],上行主题[{}],心跳主题[{}]", GATE_IP, GATE_PORT,
				param.getDownTopic(), param.getFrontTopic(), param.getHeartBeatTopic());
	}

	public void stop() throws InterruptedException {
		running = false;
		poller.join();
		producer.close();
	}

	/**
	 * 取下一个下行报文, 超时返回null; 取到的报文即answer所应答的"最近一个下行报文"
	 */
	public ProtocolModel nextDownlink(long timeoutMs) throws InterruptedException {
		ProtocolModel down = downs.poll(timeoutMs, TimeUnit.MILLISECONDS);
		if (down != null) {
			last = down;
		}
		return down;
	}

	/**
	 * 终端登录(LOGIN)、心跳(HEARTBEAT)或退出(EXIT), 如网关发往心跳主题
	 */
	public void heartBeat(String tmnlAddr, HeartBeatType type, ProtocolType protocolType) throws Exception {
		HeartBeatModel model = new HeartBeatModel();
		model.setTmnlIp(TMNL_IP);
		model.setTmnlPort(TMNL_PORT);
		model.setTmnlAddr(tmnlAddr);
		model.setGateIp(GATE_IP);
		model.setGatePort(GATE_PORT);
		model.setProtocolType(protocolType);
		model.setMsgTime(LocalDateTime.now());
		model.setHeartByteType(type);
		send(param.getHeartBeatTopic(), tmnlAddr, JSON.toJSONString(model));
		log.info("【网关替身】终端[{}]发送心跳[{}]", tmnlAddr, type);
	}

	/**
	 * 以给定报文应答最近一个下行报文(nextDownlink所取): 终端地址、主站地址、协议类型、前置机IP取自下行报文
	 */
	public void answer(String hexFrame) throws Exception {
		ProtocolModel down = last;
		if (down == null) {
			throw new IllegalStateException("没有可应答的下行报文");
		}
		ProtocolModel up = upModel(down.getTmnlAddr(), down.getProtocolType(), hexFrame, MessageType.BUSINESS_RESPONSE);
		up.setStationAddr(down.getStationAddr());
		up.setLogicAddr(down.getLogicAddr());
		up.setFrontIp(down.getFrontIp());
		send(param.getFrontTopic(), up.getTmnlAddr(), JSON.toJSONString(up));
		log.info("【网关替身】终端[{}]应答报文[{}]", up.getTmnlAddr(), hexFrame);
	}

	/**
	 * 终端主动上送: 主站地址为0, 由前置机按终端归属接收
	 */
	public void up(String tmnlAddr, ProtocolType protocolType, String hexFrame) throws Exception {
		send(param.getFrontTopic(), tmnlAddr, JSON.toJSONString(upModel(tmnlAddr, protocolType, hexFrame, MessageType.ACTIVE_REPORT)));
		log.info("【网关替身】终端[{}]主动上送报文[{}]", tmnlAddr, hexFrame);
	}

	private ProtocolModel upModel(String tmnlAddr, ProtocolType protocolType, String hexFrame, MessageType type) {
		ProtocolModel up = new ProtocolModel();
		up.setTmnlIp(TMNL_IP);
		up.setTmnlPort(TMNL_PORT);
		up.setTmnlAddr(tmnlAddr);
		up.setGateIp(GATE_IP);
		up.setGatePort(GATE_PORT);
		up.setProtocolType(protocolType);
		up.setMessages(HexDump.hexStringToByteArray(hexFrame));
		up.setDirUp(true);
		up.setMsgTime(LocalDateTime.now());
		up.setMessageType(type);
		return up;
	}

	private void send(String topic, String key, String value) throws Exception {
		producer.send(new ProducerRecord<>(topic, key, value)).get();
	}

	public static void main(String[] args) throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.kafka")).setLevel(ch.qos.logback.classic.Level.WARN);
		GatewayStandIn gw = new GatewayStandIn();
		gw.start();
		Thread printer = new Thread(() -> {
			try {
				while (true) {
					ProtocolModel d = gw.nextDownlink(1000);
					if (d != null) {
						System.out.println("DOWN " + d.getTmnlAddr() + " " + HexDump.toHexString(d.getMessages()));
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "GatewayStandInPrinter");
		printer.setDaemon(true);
		printer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] a = line.trim().split("\\s+");
			try {
				switch (a[0]) {
				case "login":
				case "heartbeat":
				case "exit":
					gw.heartBeat(a[1], HeartBeatType.valueOf(a[0].toUpperCase()), a.length > 2 ? ProtocolType.valueOf(a[2]) : null);
					break;
				case "answer":
					gw.answer(a[1]);
					break;
				case "up":
					gw.up(a[1], ProtocolType.valueOf(a[2]), a[3]);
					break;
				case "":
					break;
				default:
					log.error("【网关替身】无法识别的命令[{}]", line);
				}
			} catch (Exception e) {
				log.error("【网关替身】命令[{}]执行失败", line, e);
			}
		}
		gw.stop();
	}
}
