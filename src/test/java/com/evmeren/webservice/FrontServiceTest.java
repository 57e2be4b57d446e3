/*
 * Starts the front once through FrontSite and calls its four SOAP operations over
 * HttpURLConnection. Each answer is compared with state the test reads directly from
 * ShareGlobalObj and from the root logback logger. Every call goes through call, which builds the
 * envelope, asserts HTTP 200 and exactly one return element, and returns that element's text.
 * logLevelIsChanged restores the root level in a finally block, so a failed assert does not leave
 * the level changed for later tests.
 */
package com.evmeren.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.tmnlonlinecurve.TmnlOnlineCurveTask;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/** The four operations of FrontService by SOAP over HTTP, against the front started by FrontSite. */
class FrontServiceTest {
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void statisticsOfTheFront() throws Exception {
		JSONObject info = JSON.parseObject(call("getLoginTmnlNum", null));
		// loadTmnl is the size of the terminal map, loadMeter is the measurement point count kept
		// by TmnlOnlineCurveTask, and loginTmnlNum counts the real-time entries whose online flag
		// is set.
		assertEquals(share.getTerminalMap().size(), info.getIntValue("loadTmnl"));
		assertEquals(TmnlOnlineCurveTask.empSize, info.getLongValue("loadMeter"));
		assertEquals(share.getAtmnlrealtimeMap().values().stream().filter(ATmnlRealTime::getIsOnline).count(), info.getLongValue("loginTmnlNum"));
		assertEquals(((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getLevel().toString(), info.getString("logLevel"));
		// The total is checked only as the sum of the queued and executing counts, because their
		// own values vary while the front runs.
		assertEquals(info.getLongValue("taskQueueNum") + info.getLongValue("taskExeNum"), info.getLongValue("taskAllNum"));
	}

	@Test
	void logLevelIsChanged() throws Exception {
		Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		Level before = root.getLevel();
		try {
			assertEquals("true", call("chgIogLevel", "DEBUG"));
			assertEquals(Level.DEBUG, root.getLevel());
			// any other word switches the log off
			assertEquals("true", call("chgIogLevel", "verbose"));
			assertEquals(Level.OFF, root.getLevel());
		} finally {
			root.setLevel(before);
		}
	}

	@Test
	void terminalInfoForALocalAndAnUnknownTerminal() throws Exception {
		// Masking keeps the value in 0..255, so a negative master number such as -2 is expected as
		// 254, as in the service's text.
		int self = share.getMasterNo() & 0xFF;
		ATmnlRealTime art = share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET);
		assertEquals("使用终端地址" + FrontSite.T376_ADDR + "查询,如果终端存在,应分配在(ipaddr):" + self + "\r\n通过终端地址在本机查询档案成功,获取到终端资产号" + FrontSite.T376_ASSET
				+ "\r\n终端地址:" + FrontSite.T376_DB_ADDR + ",在线:" + art.getIsOnline() + "\r\n详细信息:" + JSON.toJSONString(art) + "\r\n", call("getTmnlInfo", FrontSite.T376_DB_ADDR));
		// The address 330160000 is not a known address. The expected text keeps area 3301 and
		// writes 60000 in hex as EA60, giving 3301EA60, and then reports that no online record
		// exists.
		assertEquals("地址转换失败,强制转换16进制地址进行HASH \r\n转换后地址:3301EA60\r\n使用终端地址3301EA60查询,如果终端存在,应分配在(ipaddr):" + self
				+ "\r\n终端地址:330160000没有在线记录\r\n", call("getTmnlInfo", "330160000"));
	}

	@Test
	void terminalIsReloaded() throws Exception {
		// The object is read before the reload, so the assert below can show that the map entry
		// was replaced by the reload.
		TerminalObject before = share.getTerminalPara(FrontSite.T698_ADDR);
		assertEquals("终端地址:" + FrontSite.T698_ADDR + "档案更新完毕\r\n", call("reloadTmnl", FrontSite.T698_ADDR));
		TerminalObject after = share.getTerminalPara(FrontSite.T698_ADDR);
		assertNotEquals(before, after);
		// The reloaded terminal is expected to carry two measurement points and one task from the
		// database.
		assertEquals(2, after.getEmpMap().size());
		assertEquals(1, after.getTaskMap().size());
		// An address with no R_TMNL_RUN row is refused with this text instead of a reload.
		assertEquals("根据终端地址330160000查不到R_TMNL_RUN\r\n", call("reloadTmnl", "330160000"));
	}

	/** Posts the SOAP envelope of one operation (with its one argument, if any) and returns the text of its return element. */
	private static String call(String operation, String arg) throws Exception {
		// A null arg gives an operation element with no arg0 child.
		String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://webservice.evmeren.com/\"><soapenv:Body><ws:"
				+ operation + ">" + (arg == null ? "" : "<arg0>" + arg + "</arg0>") + "</ws:" + operation + "></soapenv:Body></soapenv:Envelope>";
		// SiteInfo.webservicePort is the port that the started front serves /frontService on.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + SiteInfo.webservicePort + "/frontService").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		byte[] answer = c.getInputStream().readAllBytes();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		NodeList ret = f.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getElementsByTagName("return");
		// On failure the message shows the whole raw answer, so a SOAP fault can be read from the
		// test report.
		assertEquals(1, ret.getLength(), new String(answer, StandardCharsets.UTF_8));
		return ret.item(0).getTextContent();
	}
}
