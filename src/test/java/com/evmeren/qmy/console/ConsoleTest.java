/*
 * Drives the front's console end to end: FrontSite.start() runs once before all tests, and run()
 * sends one command line over a fresh TCP connection to the console port and returns the whole
 * reply. Each test compares a reply with text built from the live state it reads: ShareGlobalObj,
 * Redis, ZooKeeper, the Quartz scheduler and logback loggers. Tests that change that state save it
 * first and restore it in finally, because every test shares one running front. One test instead
 * starts a separate process and types on its standard input.
 */
package com.evmeren.qmy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.FrontMain;
import com.evmeren.front.download.ArchivesAutoUpdate;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.FrontModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.model.link.HeartBeatType;
import com.evmeren.qmy.esam.TmnlESAM;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.qmy.zk.curator.CuratorClient;
import com.evmeren.taskautoschedule.TaskDispatch;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** Each console command over telnet against the front started by FrontSite (state put back afterwards), and a line typed on standard input. */
class ConsoleTest {
	/**
	 * The singleton whose maps and settings most expected replies are built from, read live at
	 * assertion time.
	 */
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();
	/**
	 * The reply to any command word the console does not recognise.
	 */
	private static final String UNKNOWN = "不识别的指令,参考help指令.  \r\n";
	/** neither in the database nor in memory; hex after the program's decimal conversion */
	private static final String NO_ADDR = "330160000";
	private static final String NO_HEX = "3301EA60";

	@BeforeAll
	static void site() {
		// One front serves every test in the class, so state left by one test is seen by the next.
		FrontSite.start();
	}

	@Test
	void helpListsEveryCommandAndUnknownWordsAreRefused() throws Exception {
		// Each help line holds the command name padded in its first 30 characters and the help
		// text after it; toMap throws on a repeated name, so the 34 entries are 34 distinct
		// commands.
		Map<String, String> listed = Arrays.stream(run("help").split("\r\n")).collect(Collectors.toMap(l -> l.substring(0, 30).trim(), l -> l.substring(30)));
		assertEquals(34, listed.size());
		GlobalResource.commands.forEach((name, model) -> assertEquals(model.getCommandHelp(), listed.get(name), name));
		assertEquals("设置全局日志为关闭,无参数", listed.get("task_max_size"));
		assertEquals(UNKNOWN, run("nosuchcommand"));
		// VERSION in upper case is answered like version.
		assertEquals(FrontMain.version + "\r\n", run("VERSION"));
		// a command whose code reads a missing argument: the console answers with the error
		assertEquals(indexError(1), run("show"));
	}

	@Test
	void lineTypedOnStandardInputIsHandledWithVncSwitchOn() throws Exception {
		Process p = FrontSite.startOther(6, "vncSwitch=true");
		try (OutputStream in = p.getOutputStream()) {
			// the commands register while the Spring context starts: type the line until it is answered
			assertTrue(FrontSite.await(180, () -> {
				assertTrue(p.isAlive(), FrontSite.log(p));
				in.write("EXIT\n".getBytes(StandardCharsets.UTF_8));
				in.flush();
				return FrontSite.await(2, () -> FrontSite.log(p).contains("你再输个EXIT试试?"));
			}));
			// The log records the typed line in lower case.
			assertTrue(FrontSite.log(p).contains("【输入】收到控制指令:exit"));
		} finally {
			// destroy and waitFor make sure the child process has ended before the test returns.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void logLevels() throws Exception {
		// The cast to the logback Logger gives access to getLevel and setLevel.
		Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		Logger hash = (Logger) LoggerFactory.getLogger("com.evmeren.hash");
		Level before = root.getLevel();
		try {
			for (Level level : List.of(Level.OFF, Level.ERROR, Level.DEBUG, Level.INFO)) {
				// Each level word, typed in lower case, is answered with the level's own name and
				// takes effect on the root logger at once.
				assertEquals("全局日志级别设置为" + level + "\r\n", run(level.toString().toLowerCase()));
				assertEquals(level, root.getLevel());
			}
			// logclass takes a logger name, a root level and a level for that logger: error goes
			// to the root and debug to com.evmeren.hash.
			assertEquals("设置成功#1\r\n", run("logclass com.evmeren.hash error debug"));
			assertEquals(Level.ERROR, root.getLevel());
			assertEquals(Level.DEBUG, hash.getLevel());
			// With info and a doubled space the same command fails with #0, and with no levels it
			// asks for a correct command.
			assertEquals("设置失败#0\r\n", run("logclass com.evmeren.hash info  warn"));
			assertEquals("设置失败,请输入正确的指令#0\r\n", run("logclass com.evmeren.hash"));
		} finally {
			root.setLevel(before);
			// Setting null makes the hash logger inherit from the root again.
			hash.setLevel(null);
		}
	}

	@Test
	void versionTimeZoneClearAndExit() throws Exception {
		assertEquals("[20210427]v7.2.8\r\n", run("version"));
		assertEquals(TimeZone.getDefault() + "\r\n", run("timeget"));
		// clear writes 500 empty CRLF lines.
		assertEquals("\r\n".repeat(500), run("clear"));
		// exit only answers with a prompt; the console keeps serving, as the following version
		// shows.
		assertEquals("你再输个EXIT试试?\r\n", run("exit"));
		assertEquals("[20210427]v7.2.8\r\n", run("version"));
	}

	@Test
	void cachesAreCounted() throws Exception {
		Map<String, TerminalObject> terminals = share.getTerminalMap();
		// The counts below are derived from whatever is in memory, so they hold for any number of
		// loaded terminals of at least two.
		assertTrue(terminals.size() >= 2);
		assertEquals("内存RTMNLRUN记录条数:" + terminals.size() + "\t\r\n", run("cache_rtmnlrun_size"));
		assertEquals("内存RTMNLRUN记录条数:" + terminals.size() + "\t\r\n" + terminals.keySet().stream().map(k -> k + "\r\n").collect(Collectors.joining()),
				run("cache_rtmnlrun_list_all"));
		// The expected counts are sums over all terminals of their emp and task map sizes.
		assertEquals("本前置机EDATAMP记录条数:" + terminals.values().stream().mapToInt(t -> t.getEmpMap().size()).sum() + "\r\n", run("cache_edatamp_size"));
		assertEquals("本前置机T_TMNL_TASK记录条数:" + terminals.values().stream().mapToInt(t -> t.getTaskMap().size()).sum() + "\r\n", run("cache_ttmnltask_size"));
		assertEquals("内存B_COMM_PROTOCOL_ITEM记录条数:" + share.getProtoDataItemMap().size() + "\t\r\n", run("cache_bcommprotocolitem_size"));

		String[] points = run("cache_edatamp " + FrontSite.T376_ASSET).split("\r\n");
		assertEquals("终端共[2]个测量点档案", points[0]);
		// The two points come back as one JSON line each, in an order not relied on, so their
		// commAddr values are compared as a set: one empty, one the meter's.
		assertEquals(Set.of("", FrontSite.T376_METER), Set.of(JSON.parseObject(points[1]).getString("commAddr"), JSON.parseObject(points[2]).getString("commAddr")));
		// Two more arguments pick a single point; point 7 with source 1 has no record.
		assertEquals(FrontSite.T376_METER, JSON.parseObject(run("cache_edatamp " + FrontSite.T376_ASSET + " 1 1")).getString("commAddr"));
		assertEquals("tmnlassetno:" + FrontSite.T376_ASSET + ",mpsn=7,src=1缓存无记录\t\r\n", run("cache_edatamp " + FrontSite.T376_ASSET + " 7 1"));
		// This reply ends with a tab and \n, not \r\n.
		assertEquals("根据终端资产号:999在本前置机查不到终端对象\t\n", run("cache_edatamp 999"));
		assertEquals(indexError(1), run("cache_edatamp"));
	}

	@Test
	void taskQueueTimesAndMaximum() throws Exception {
		// The terminal count is the mappingCount of the exec-status map.
		assertEquals("当前任务队列长度为" + share.getFrontTaskQueueSize() + ",当前终端队列长度为" + share.getTmnlExecStatus().mappingCount() + "\r\n",
				run("showtaskqueue"));
		Map<Byte, Byte> times = TaskDispatch.getTaskGuidMap();
		assertTrue(!times.isEmpty());
		// One line per entry of TaskDispatch's guid map, key-->value, in the map's own iteration
		// order.
		assertEquals(times.entrySet().stream().map(e -> e.getKey() + "-->" + e.getValue() + " \r\n").collect(Collectors.joining()), run("tasktime"));
		long max = share.getMaxTaskSize();
		try {
			assertEquals("设置任务最大长度为:1234\r\n", run("task_max_size 1234"));
			assertEquals(1234, share.getMaxTaskSize());
			assertEquals(indexError(1), run("task_max_size"));
		} finally {
			// The old maximum is put back through the same command in finally, and the check after
			// the block proves the command restored it.
			run("task_max_size " + max);
		}
		assertEquals(max, share.getMaxTaskSize());
	}

	@Test
	void checksumsOfTheProgramFolders() throws Exception {
		// checkcode with a folder and a suffix digests only files ending with that suffix,
		// matching the codes ShareGlobalObj holds.
		assertEquals("MD5:" + ShareGlobalObj.binCode + "\r\n", run("checkcode ../bin .sh"));
		assertEquals("MD5:" + ShareGlobalObj.configCode + "\r\n", run("checkcode ../config"));
		// the default: bin/*.sh, config, lib and third_lib in turn, into one digest
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The paths are relative to the working directory, the same as those the console resolves.
		digest(md, new File("../bin"), ".sh");
		for (String dir : List.of("../config", "../lib", "../third_lib")) {
			digest(md, new File(dir), "");
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			// Lower-case hex, two digits per byte, as the console prints it.
			hex.append(String.format("%02x", b));
		}
		assertEquals("MD5:" + hex + "\r\n", run("checkcode"));
	}

	@Test
	void writeDbType() throws Exception {
		assertEquals(2, share.getWriteDbType());
		assertEquals("同时写Oracle和Kafka:2\r\n", run("show writedbtype"));
		// An unknown show argument gets an empty reply.
		assertEquals("", run("show other"));
	}

	@Test
	void terminalsAndFrontsAreLocated() throws Exception {
		// & 0xFF reads the master number as an unsigned byte, the form the console prints.
		int self = share.getMasterNo() & 0xFF;
		ATmnlRealTime art = share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET);
		String found = "使用终端地址" + FrontSite.T376_ADDR + "查询,如果终端存在,应分配在(ipaddr):" + self + "\r\n" + "通过终端地址在本机查询档案成功,获取到终端资产号"
				+ FrontSite.T376_ASSET + "\r\n" + "终端地址:" + FrontSite.T376_DB_ADDR + ",在线:" + art.getIsOnline() + "\r\n" + "详细信息:" + JSON.toJSONString(art) + "\r\n";
		assertEquals(found, run("where_tmnl " + FrontSite.T376_DB_ADDR));
		assertTrue(run("where_tmnl " + FrontSite.T698_ADDR).contains("获取到终端资产号" + FrontSite.T698_ASSET + "\r\n"));
		// NO_ADDR fails the normal address conversion, so the console falls back to a hex
		// conversion, giving NO_HEX, and finds no online record.
		assertEquals("地址转换失败,强制转换16进制地址进行HASH \r\n转换后地址:" + NO_HEX + "\r\n使用终端地址" + NO_HEX + "查询,如果终端存在,应分配在(ipaddr):" + self
				+ "\r\n终端地址:" + NO_ADDR + "没有在线记录\r\n", run("where_tmnl " + NO_ADDR));
		assertEquals("不能识别命令\r\n", run("where_tmnl"));

		// (fee-control and upgrade fronts that other tests started leave the lists when their ZooKeeper nodes expire)
		assertTrue(FrontSite.await(120, () -> share.getAliveUpFrontList().isEmpty() && share.getAliveImFrontList().isEmpty()));
		// Both front lists were empty just before, so the reply names neither kind of front.
		assertEquals("当前无升级前置 \r\n当前无费控前置 \r\n", run("where_tmnlassetno " + FrontSite.T376_ASSET));

		String key = "TmnlInfo+" + FrontSite.T376_ADDR;
		String login = RedisClient.getInfoFromMap(key, "LOGIN_INFO");
		String esam = RedisClient.getInfoFromMap(key, "ESAM_INFO");
		// The expected text follows whatever Redis holds now: a missing field prints 无 with its
		// trailing spaces, a present one prints the parsed model.
		assertEquals((login == null ? "终端在线情况(REDIS模式):无   " : "终端在线情况(REDIS模式):" + JSON.parseObject(login, HeartBeatModel.class)) + "\r\n"
				+ (esam == null ? "终端ESAM信息(REDIS模式):无    " : "终端ESAM信息(REDIS模式):" + JSON.parseObject(esam, TmnlESAM.class)) + "\r\n",
				run("tmnlinfo " + FrontSite.T376_DB_ADDR));
		// Here the first line ends with \n alone, unlike where_tmnl's reply.
		assertEquals("地址转换失败,强制转换16进制地址进行HASH\n转换后地址:" + NO_HEX + "\r\n终端在线情况(REDIS模式):无   \r\n终端ESAM信息(REDIS模式):无    \r\n",
				run("tmnlinfo " + NO_ADDR));
		assertEquals("不能识别命令\n", run("tmnlinfo"));

		// front_list: the cluster members in memory; with an argument: the ZooKeeper nodes
		StringBuilder[] types = { new StringBuilder("普通前置机列表:"), new StringBuilder("费控前置机列表:"), new StringBuilder("升级前置机列表:"),
				new StringBuilder("其他前置机列表:") };
		// Front types 2, 8 and 9 go to the plain, fee-control and upgrade lists and any other type
		// to the last, each number printed as an unsigned byte followed by a comma.
		share.getFrontNoMap().forEach((no, type) -> types[type == 2 ? 0 : type == 8 ? 1 : type == 9 ? 2 : 3].append((no & 0xFF) + ","));
		assertTrue(types[0].toString().contains(self + ","));
		assertEquals(String.join("", types) + "\n", run("front_list"));
		// The ZooKeeper node /<self>:2 holds this front's FrontModel JSON; its IP and online time
		// begin the zk listing.
		FrontModel model = JSON.parseObject(new String(new CuratorClient().getData(ShareGlobalObj.curator, "/" + self + ":2")), FrontModel.class);
		assertTrue(run("front_list zk").startsWith("普通前置机列表:\n前置机地址为" + model.getFrontIp() + "主机号为" + self + ",上线时间为" + model.getFrontTime() + ";\r\n"));
	}

	@Test
	void archivesAreReloadedAndRemoved() throws Exception {
		TerminalObject t376 = share.getTerminalPara(FrontSite.T376_ADDR);
		// One call reloads the known terminal and reports the unknown address separately.
		assertEquals("终端地址:" + FrontSite.T376_DB_ADDR + "档案更新完毕\r\n根据终端地址" + NO_ADDR + "查不到R_TMNL_RUN\r\n",
				run("front_load " + FrontSite.T376_DB_ADDR + " " + NO_ADDR));
		// front_load puts a new TerminalObject in place of the old one instead of updating it.
		assertNotEquals(t376, share.getTerminalPara(FrontSite.T376_ADDR));
		assertEquals(2, share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size());

		assertEquals("终端:" + FrontSite.T376_DB_ADDR + "档案被移除 \r\n终端:" + NO_ADDR + "在本机找不到档案 \r\n",
				run("front_delete " + FrontSite.T376_DB_ADDR + " " + NO_ADDR));
		// front_delete empties the terminal's emp map, but the terminal stays reachable both by
		// address and by asset number.
		assertEquals(0, share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size());
		assertEquals(0, share.getTmnlByAssetNo(FrontSite.T376_ASSET).getEmpMap().size());
		// put back what front_delete removed
		assertEquals("终端地址:" + FrontSite.T376_DB_ADDR + "档案更新完毕\r\n", run("front_load " + FrontSite.T376_DB_ADDR));
		assertEquals(2, share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size());
		assertEquals("指令错误.\r\n", run("front_load"));
		assertEquals("指令错误\r\n", run("front_delete"));

		// the whole reload, which ends with both terminals loaded again
		assertEquals("重新加载本机的动态档案\r\n", run("start_edatamp_loading"));
		// The first wait is for loading to finish; the second also requires both terminals to be
		// present again before the counts are checked.
		assertTrue(FrontSite.await(120, () -> share.getFrontChged() == 0 && !ArchivesAutoUpdate.isLoadingArchives));
		assertTrue(FrontSite.await(10, () -> share.getFrontChged() == 0 && !ArchivesAutoUpdate.isLoadingArchives && share.getTerminalPara(FrontSite.T376_ADDR) != null
				&& share.getTerminalPara(FrontSite.T698_ADDR) != null));
		assertEquals(2, share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size());
		assertEquals(2, share.getTerminalPara(FrontSite.T698_ADDR).getEmpMap().size());
	}

	@Test
	void onlineStateIsCorrectedFromRedis() throws Exception {
		String key = "TmnlInfo+" + FrontSite.T698_ADDR;
		String login = RedisClient.getInfoFromMap(key, "LOGIN_INFO");
		ATmnlRealTime art = share.getAtmnlrealtimeMap().get(FrontSite.T698_ASSET);
		// A JSON round trip gives a detached copy whose fields survive the changes made to art
		// below.
		ATmnlRealTime copy = JSON.parseObject(JSON.toJSONString(art), ATmnlRealTime.class);
		TerminalObject t698 = share.getTmnlByAssetNo(FrontSite.T698_ASSET);
		long logins = t698.getLoginNum().get();
		try {
			HeartBeatModel model = new HeartBeatModel();
			model.setTmnlAddr(FrontSite.T698_ADDR);
			model.setTmnlIp("127.0.0.9");
			model.setGateIp("127.0.0.8");
			model.setGatePort(9388);
			model.setProtocolType(ProtocolType.Dl698_45);
			model.setHeartByteType(HeartBeatType.LOGIN);
			model.setMsgTime(LocalDateTime.now());
			RedisClient.putInfoIntoMap(key, "LOGIN_INFO", JSON.toJSONString(model));
			// FRONT_NO must name this front for realtimecheck to treat the terminal as its own.
			assertEquals(String.valueOf(share.getMasterNo() & 0xFF), RedisClient.getInfoFromMap(key, "FRONT_NO"));
			assertEquals("经过检查REDIS得出是本前置机终端\r\n当前前置的有该终端档案\r\n当前前置的终端在线状态为" + art + "\r\n手工变更成功,等待入库\r\n穿透数据库表成功,等待入库\r\n",
					run("realtimecheck " + FrontSite.T698_ASSET + " " + FrontSite.T698_ADDR + " 24 true"));
			assertTrue(art.getIsOnline());
			assertEquals("127.0.0.8", art.getGateIp());
			assertEquals(9388, (int) art.getGatePort());

			// the owner by hash, for an address that Redis doesn't know; no login in Redis: no change
			assertEquals("经过计算得出是本前置机终端\r\n当前前置的终端档案为空\r\n当前前置的终端在线状态为空\r\n手工变更出错了\r\n", run("realtimecheck 999 " + NO_ADDR + " 6"));
			// Once FRONT_NO under the hex key names front 77, the console sends the user there, so
			// the hex form is the key it reads.
			RedisClient.putInfoIntoMap("TmnlInfo+" + NO_HEX, "FRONT_NO", "77");
			assertEquals("检查REDIS得出不是本前置机终端,请移步前置机77\r\n", run("realtimecheck 999 " + NO_ADDR + " 6"));
			// With only two arguments the command is refused with #0.
			assertEquals("设置失败,请输入正确的指令#0\r\n", run("realtimecheck 999 " + NO_ADDR));
		} finally {
			RedisClient.delInfoMap("TmnlInfo+" + NO_HEX, "FRONT_NO");
			if (login == null) {
				RedisClient.delInfoMap(key, "LOGIN_INFO");
			} else {
				RedisClient.putInfoIntoMap(key, "LOGIN_INFO", login);
			}
			t698.getLoginNum().set(logins);
			art.setIsOnline(copy.getIsOnline());
			art.setGateIp(copy.getGateIp());
			art.setGatePort(copy.getGatePort());
			art.setTmnlIp(copy.getTmnlIp());
			art.setOnoffTime(copy.getOnoffTime());
			art.setReceiveTime(copy.getReceiveTime());
			// setChged(true) follows restoring art's saved fields.
			art.setChged(true);
		}
	}

	@Test
	void errorTerminalSetInRedis() throws Exception {
		// The set's members are copied first so the finally block can put them back.
		Set<String> before = new HashSet<>(RedisClient.showFromSet("FRONT_ERROR_TMNL"));
		String both = FrontSite.T376_DB_ADDR + "," + FrontSite.T698_ADDR;
		try {
			// Starting from an empty set makes the shown and counted results exact.
			run("errortmnlconfig rmall");
			assertEquals("所有异常终端为:[]\r\n", run("errortmnlconfig show"));
			String put = "添加异常终端[" + FrontSite.T376_ADDR + "]结果为:%d\r\n添加异常终端[" + FrontSite.T698_ADDR + "]结果为:%d\r\n";
			// Addresses are typed in database form, but the replies name them in the form stored
			// in Redis; adding returns 1 for a new member and 0 when it is already there.
			assertEquals(String.format(put, 1, 1), run("errortmnlconfig put " + both));
			assertEquals(String.format(put, 0, 0), run("errortmnlconfig put " + both));
			// An address that cannot be converted is reported and nothing is added.
			assertEquals("地址[3301abc]转换失败 \r\n", run("errortmnlconfig put 3301abc"));
			assertEquals("所有异常终端为:" + RedisClient.showFromSet("FRONT_ERROR_TMNL") + "\r\n", run("errortmnlconfig show"));
			assertEquals(Set.of(FrontSite.T376_ADDR, FrontSite.T698_ADDR), RedisClient.showFromSet("FRONT_ERROR_TMNL"));
			// rm removes one member, and check then reports each address separately.
			assertEquals("删除异常终端[" + FrontSite.T376_ADDR + "]结果为:1\r\n", run("errortmnlconfig rm " + FrontSite.T376_DB_ADDR));
			assertEquals("终端[" + FrontSite.T376_ADDR + "]查询结果为:false\r\n终端[" + FrontSite.T698_ADDR + "]查询结果为:true\r\n",
					run("errortmnlconfig check " + both));
			// rmall returns 1 while members remain and 0 once the set is already empty.
			assertEquals("删除全部异常终端结果为:1\r\n", run("errortmnlconfig rmall"));
			assertEquals("删除全部异常终端结果为:0\r\n", run("errortmnlconfig rmall"));
			assertEquals("", run("errortmnlconfig nothing"));
			assertEquals(indexError(1), run("errortmnlconfig"));
		} finally {
			// The set is deleted and refilled with the members saved at the start.
			RedisClient.delSet("FRONT_ERROR_TMNL");
			before.forEach(a -> RedisClient.putIntoSet(a, "FRONT_ERROR_TMNL"));
		}
	}

	@Test
	void scheduledJobState() throws Exception {
		// the daily reset of AutoTask: name -4, group ResetTask (typed in lower case)
		JobKey reset = JobKey.jobKey("-4", "ResetTask");
		// The first trigger of the job supplies the next fire time expected in the reply.
		Trigger trigger = ShareGlobalObj.scheduler.getTriggersOfJob(reset).get(0);
		// The reply shows the job data entry "-4" as JSON, the next fire time and the state
		// NORMAL.
		assertEquals("初始化信息:" + JSON.toJSONString(ShareGlobalObj.scheduler.getJobDetail(reset).getJobDataMap().get("-4")) + "\r\n下一次着火时间:" + trigger.getNextFireTime()
				+ "\r\n当前任务调度状态:NORMAL,中文:正常\r\n", run("getquartz -4 resettask"));
		assertTrue(run("getquartz heartbeatofftime heartbeatofftimegroup").startsWith("下一次着火时间:"));
		// A job that does not exist is reported with state NONE.
		assertEquals("当前任务调度状态:NONE,中文:不存在\r\n", run("getquartz nosuchjob nosuchgroup"));
		// Without a group the command reads past its two words.
		assertEquals(indexError(2), run("getquartz nosuchjob"));
	}

	@Test
	void adHocTasksGoIntoTheInterfaceQueue() throws Exception {
		// keep the terminals offline while the tasks pass, so that they end at once (终端未上线) and don't wait at the gateway
		ATmnlRealTime t376 = share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET);
		ATmnlRealTime t698 = share.getAtmnlrealtimeMap().get(FrontSite.T698_ASSET);
		boolean on376 = t376.getIsOnline();
		boolean on698 = t698.getIsOnline();
		// each task taken from the queue is logged (debug) by ShareGlobalObj.chTask as JSON
		Logger logger = (Logger) LoggerFactory.getLogger(ShareGlobalObj.class);
		// A ListAppender collects events in memory; DEBUG lets chTask's messages through, and
		// turning additivity off keeps them from the root appenders while the test runs.
		ListAppender<ILoggingEvent> taken = new ListAppender<>();
		taken.start();
		logger.addAppender(taken);
		logger.setLevel(Level.DEBUG);
		logger.setAdditive(false);
		try {
			t376.setIsOnline(false);
			t698.setIsOnline(false);
			assertEquals("任务添加成功 \t\r\n", run("tmnl_get " + FrontSite.T698_ASSET + " 4000020000FF 4001020000FF"));
			// tmnl_get queues the two clear codes as one task with function code 10.
			assertTask(taken, FrontSite.T698_ASSET, 10, "{\"code\":\"4000020000ff\"},{\"code\":\"4001020000ff\"}");

			assertEquals("任务添加成功 \t\r\n", run("transtask " + FrontSite.T698_ASSET + " " + FrontSite.T698_METER + " 3 9600 1f 0102 2 1 bak"));
			assertTask(taken, FrontSite.T698_ASSET, 4103, "\"fn\":1", "\"value\":\"F201010200FF,2\"", "{\"code\":\"241001002\",\"value\":\"6\"}",
					"\"cmdType\":31", "\"meterAddr\":\"" + FrontSite.T698_METER + "\"", "\"note\":\"0102\"", "\"bakString\":\"bak\"", "\"version\":2");

			assertEquals("任务添加成功 \t\r\n", run("watermeter " + FrontSite.T376_ASSET + " 000000000003 0 a"));
			assertTask(taken, FrontSite.T376_ASSET, 16, "\"cmdType\":188", "\"note\":\"4;17A0;153\"", "\"version\":10",
					"{\"code\":\"61001002\",\"value\":\"107\"}");

			// An asset number this front does not hold is refused before any task is queued.
			assertEquals("终端非本机终端  \t\r\n", run("tmnl_get 999 4000020000FF"));
			assertEquals("终端非本机终端  \t\r\n", run("watermeter 999 000000000003 1"));
			// Too few arguments make the task fail to add.
			assertEquals("任务添加失败  \t\r\n", run("transtask " + FrontSite.T698_ASSET + " " + FrontSite.T698_METER + " 3"));
			assertEquals("任务添加失败  \t\r\n", run("tmnl_get"));
		} finally {
			// Detaching the appender and resetting level and additivity return the logger to its
			// configured behaviour.
			logger.detachAppender(taken);
			logger.setLevel(null);
			logger.setAdditive(true);
			t376.setIsOnline(on376);
			t698.setIsOnline(on698);
		}
	}

	/** The task for the asset with the function code left the interface queue, carrying the given pieces of its JSON. */
	private static void assertTask(ListAppender<ILoggingEvent> taken, String asset, int funcCode, String... pieces) throws Exception {
		// A one-element array lets the lambda store the message it finds.
		String[] json = new String[1];
		assertTrue(FrontSite.await(10, () -> {
			// toArray takes a snapshot, because the logger may append to the list while the loop
			// runs.
			for (ILoggingEvent e : taken.list.toArray(new ILoggingEvent[0])) {
				String m = e.getFormattedMessage();
				// The funcCode match includes the trailing comma, so 10 does not match a message
				// whose code is 103 or 1000; if several messages match, the last one is kept.
				if (m.startsWith("准备转化任务[1") && m.contains("\"tmnlAssetNo\":\"" + asset + "\"") && m.contains("\"funcCode\":" + funcCode + ",")) {
					json[0] = m;
				}
			}
			return json[0] != null;
		}));
		for (String piece : pieces) {
			assertTrue(json[0].contains(piece), piece + " in " + json[0]);
		}
		// Clearing the captured events keeps the next call from finding this task again.
		taken.list.clear();
	}

	/** One command line over a telnet connection; the answer is everything the console writes back. */
	static String run(String line) throws Exception {
		// Each call opens a new connection; shutdownOutput ends the request side, and readAllBytes
		// returns only once the console closes the connection.
		try (Socket s = new Socket("127.0.0.1", SiteInfo.consolePort)) {
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String indexError(int index) {
		// The JDK message for reading index n of an array of length n: a command given too few
		// words reads past its split arguments, so "show", one word, reads index 1.
		return "指令执行出错:java.lang.ArrayIndexOutOfBoundsException: Index " + index + " out of bounds for length " + index + "\r\n";
	}

	private static void digest(MessageDigest md, File file, String suffix) throws Exception {
		// Folders are walked in sorted order so the digest is repeatable; every name ends with "",
		// so an empty suffix takes all files.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			Arrays.sort(files);
			for (File f : files) {
				digest(md, f, suffix);
			}
		} else if (file.isFile() && file.getName().endsWith(suffix)) {
			md.update(Files.readAllBytes(file.toPath()));
		}
	}
}
