/*
 * Runs the two pursue tools, PursueTaskMain and PursueAReadFailListMain, as child JVMs and checks
 * end to end that their tasks reach the front started by FrontSite. Each test writes its rows over
 * a direct JDBC connection, resets the front's pursue task counter and pipes the tool's answers
 * into standard input. awaitFront then waits for the counter to rise and for the expected
 * day-freeze request to appear among the gateway's downlink frames. Child processes are killed and
 * rows deleted in finally blocks, so cleanup runs even when an assertion fails.
 */
package com.evmeren.front.datapursue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.msg.KafkaParam;
import com.evmeren.util.HexDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

/**
 * 两个补招工具, 各以 bin/ 为工作目录作为子进程启动, 在标准输入上逐项作答(同 bin/pursue.sh); 任务经补招主题到运行中的前置机(FrontSite):
 * 补招计数增加, 376.1 终端登录后任务(AFN0D F161, 补招日期)下发到网关替身. 日期每次运行不同, 以免认作前次运行留在主题上的任务.
 * 需要 bin/services.sh 的服务.
 */
class PursueToolsTest {
	/**
	 * The working directory is expected to be bin/, and its parent holds config/.
	 */
	private static final File BIN = new File(System.getProperty("user.dir")).getAbsoluteFile();
	/**
	 * All rows this test writes use this template id, and TEMPLATE_CLEAN deletes by it.
	 */
	private static final int TEMPLATE_ID = 9106;
	private static final String[] TEMPLATE_CLEAN = { "DELETE FROM T_TMNL_TASK WHERE TEMPLATE_ID = " + TEMPLATE_ID,
			"DELETE FROM T_TASK_TEMPLATE_DATA WHERE TEMPLATE_ID = " + TEMPLATE_ID, "DELETE FROM T_TASK_TEMPLATE WHERE TEMPLATE_ID = " + TEMPLATE_ID };

	@Test
	void templatePursueRunsOnceAndTheFrontSendsTheTemplateItems() throws Exception {
		FrontSite.start();
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		LocalDate date = runDate(400);
		// Cleans first as well, in case an earlier run stopped before its finally block.
		sql(TEMPLATE_CLEAN);
		// PROTOCOL_CODE '6' matches the 376.1 terminal's protocol code checked in StartUpLoadTest,
		// and MP_SN '1' is the point whose request awaitFront looks for.
		sql("INSERT INTO T_TASK_TEMPLATE (TEMPLATE_ID, DATA_TYPE, TASK_NO, REPORT_CYCLE_UNIT, REPORT_CYCLE, IS_SHARE, IS_CANCEL) VALUES (" + TEMPLATE_ID + ", 2, 9, '2', 1, 0, 0)",
				"INSERT INTO T_TASK_TEMPLATE_DATA (TEMPLATE_ID, PROTOCOL_NO, PROTOCOL_SN) VALUES (" + TEMPLATE_ID + ", '1131FF', 1)",
				"INSERT INTO T_TMNL_TASK (TMNL_ASSET_NO, TEMPLATE_ID, TASK_PROPERTY, PROTOCOL_CODE, TASK_NO, MP_SN, MP_CNT, IS_ENABLE, IS_VALID) VALUES ('"
						+ FrontSite.T376_ASSET + "', " + TEMPLATE_ID + ", '1', '6', 9, '1', 1, 1, 1)");
		// Reset so that awaitFront's counter check sees only this run's tasks.
		ShareGlobalObj.getInstance().getTaskCntPurse().set(0);
		// Answers go in the tool's prompt order, and an empty string answers a prompt with an
		// empty line.
		Process p = tool(PursueTaskMain.class, "1", "0", String.valueOf(TEMPLATE_ID), "", date.toString(), "");
		try {
			// 模式1(立即执行)生成完即退出
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "模板补招未结束");
			assertEquals(0, p.exitValue());
			// With oop false, only the 376.1 terminal is expected to receive a request.
			awaitFront(date, false);
		} finally {
			// Also kills the child if the wait above timed out.
			p.destroyForcibly();
			sql(TEMPLATE_CLEAN);
		}
	}

	@Test
	void failListPursueEndsOnAnEmptyListAndOtherwiseSendsTheFailedPoints() throws Exception {
		FrontSite.start();
		FrontSite.online(FrontSite.T376_ADDR, ProtocolType.Dl376_1, true);
		FrontSite.online(FrontSite.T698_ADDR, ProtocolType.Dl698_45, true);
		LocalDate date = runDate(800);
		// Fail-list rows exist only for area PT01; the first run asks for PT02, which has none.
		sql("DELETE FROM A_READ_FAIL_LIST WHERE AREA_CODE IN ('PT01', 'PT02')",
				"INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, AREA_CODE, STAT_DATE) VALUES ('" + FrontSite.T376_ASSET + "', '01', 1, 'PT01', TRUNC(SYSDATE))",
				"INSERT INTO A_READ_FAIL_LIST (TMNL_ASSET_NO, CONS_SORT, MP_SN, AREA_CODE, STAT_DATE) VALUES ('" + FrontSite.T698_ASSET + "', '01', 1, 'PT01', TRUNC(SYSDATE))");
		// 答: AreaCode, 模式1立即执行, 1不分表(A_READ_FAIL_LIST), 0采集表结构, 日期
		try (KafkaConsumer<String, String> topic = FrontSite.tail(KafkaParam.getInstance().getTaskTopicPurse())) {
			Process empty = tool(PursueAReadFailListMain.class, "PT02", "1", "1", "0", date.toString());
			assertTrue(empty.waitFor(60, TimeUnit.SECONDS), "补招清单为空时未结束");
			assertEquals(0, empty.exitValue());
			// End offsets are taken after the tool has exited, so the loop reads up to what
			// existed then and stops. Any record keyed by the 376.1 asset fails the test.
			Map<TopicPartition, Long> end = topic.endOffsets(topic.assignment());
			while (end.entrySet().stream().anyMatch(e -> topic.position(e.getKey()) < e.getValue())) {
				for (ConsumerRecord<String, String> r : topic.poll(Duration.ofMillis(500))) {
					assertTrue(!FrontSite.T376_ASSET.equals(r.key()), "补招清单为空时仍发出任务: " + r.value());
				}
			}
		}
		// Reset again so the second run's count starts from 0.
		ShareGlobalObj.getInstance().getTaskCntPurse().set(0);
		// 清单非空: 生成任务后30分钟再查, 见到任务即结束子进程
		Process p = tool(PursueAReadFailListMain.class, "PT01", "1", "1", "0", date.toString());
		try {
			// With oop true, both terminals are expected to receive requests.
			awaitFront(date, true);
		} finally {
			p.destroyForcibly();
			sql("DELETE FROM A_READ_FAIL_LIST WHERE AREA_CODE IN ('PT01', 'PT02')");
			// Clears the 698.45 terminal's queued tasks and execution status held in the shared
			// front.
			ShareGlobalObj.getInstance().getTmnlTaskQueue(FrontSite.T698_ADDR).clear();
			ShareGlobalObj.getInstance().getTmnlExecStatus().remove(FrontSite.T698_ASSET);
		}
	}

	/** 今天之前 2..span+1 天中的一天, 每次运行不同 */
	private static LocalDate runDate(int span) {
		// nanoTime / 1000 % span lies in 0..span-1, so with span 400 the date is 2 to 401 days
		// ago.
		return LocalDate.now().minusDays(2 + System.nanoTime() / 1000 % span);
	}

	/**
	 * 前置机补招计数增加, 且测量点1的日冻结正向有功(AFN0D F161: DA 0101 DT 0114, Td_d 日月年)下发到网关;
	 * oop 时 698.45 终端另收到补招日的日冻结 5004, 其 OAD 为 1131FF,1132FF,1631FF,1632FF 的明码转换(0010,0020,1010,1020 属性2)
	 */
	private static void awaitFront(LocalDate date, boolean oop) throws Exception {
		// The pattern is ddMMyy, so 2024-06-01 gives 01010114010624.
		String item = "01010114" + date.format(DateTimeFormatter.ofPattern("ddMMyy"));
		// The year is four hex digits and the month and day two each, so 2024-06-01 gives
		// 0507E80601000000.
		String oopItem = String.format("05%04X%02X%02X000000", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
		Set<String> left = new HashSet<>(oop ? List.of(FrontSite.T376_ADDR, FrontSite.T698_ADDR) : List.of(FrontSite.T376_ADDR));
		// First the front must count at least one task taken from the pursue topic, within 120 s.
		assertTrue(FrontSite.await(120, () -> ShareGlobalObj.getInstance().getTaskCntPurse().get() > 0), "前置机未从补招主题收到任务");
		// 同一终端前一任务未应答时, 本任务等其超时(60秒)后下发
		assertTrue(FrontSite.await(120, () -> {
			ProtocolModel down = FrontSite.gateway().nextDownlink(1000);
			String hex = down == null ? "" : HexDump.toHexString(down.getMessages()).toString();
			// For the 376.1 terminal, indexOf > 0 needs the item somewhere after the first
			// character. Other terminals need both the date item and the fixed sequence, and
			// frames matching neither test are ignored.
			if (down != null && (FrontSite.T376_ADDR.equals(down.getTmnlAddr()) ? hex.indexOf(item) > 0
					: hex.contains(oopItem) && hex.contains("500402000400100200002002001010020010200200"))) {
				// A terminal is done once one matching frame has been seen for it.
				left.remove(down.getTmnlAddr());
			}
			return left.isEmpty();
		}), "补招任务未下发到网关: " + left);
	}

	/** 以 bin/ 为工作目录、bin/pursue.sh 的类路径(此处为测试的类路径)启动工具, 答案逐行写入其标准输入 */
	private static Process tool(Class<?> main, String... answers) throws Exception {
		// Tool output and errors go to a temporary file, which is deleted when the test JVM exits.
		File out = File.createTempFile("pursue-", ".out");
		out.deleteOnExit();
		// Uses the test JVM's own java executable. The class path puts the working directory
		// first, then Surefire's test class path when set, or else java.class.path.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx256m", "-cp",
				"." + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName())
				.directory(BIN).redirectErrorStream(true).redirectOutput(out).start();
		// Closing stdin after the last answer gives the tool end of input at any further prompt.
		try (OutputStream in = p.getOutputStream()) {
			in.write((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return p;
	}

	/**
	 * Each call opens its own connection from config/database.properties and runs the statements
	 * in order under JDBC's default auto-commit.
	 */
	private static void sql(String... statements) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(BIN.getParentFile(), "config/database.properties"))) {
			p.load(in);
		}
		// A missing password property becomes an empty password.
		try (Connection c = DriverManager.getConnection(p.getProperty("dataSource.connection.url").trim(),
				p.getProperty("dataSource.connection.username").trim(), p.getProperty("dataSource.connection.password", "").trim());
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
