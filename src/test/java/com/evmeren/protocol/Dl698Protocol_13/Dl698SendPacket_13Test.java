package com.evmeren.protocol.Dl698Protocol_13;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 376.1下行报文(经linkDataPackage封装为完整帧)与AFN=10H转发645 */
class Dl698SendPacket_13Test {
	private static final String ADDR = "32010005";
	private static final ShareGlobalObj sgo = ShareGlobalObj.getInstance();
	private static TerminalObject to;
	private static long taskId = 9_100_000L;

	@BeforeAll
	static void terminal() {
		sgo.setMasterNo((byte) 1);
		to = new TerminalObject();
		to.setTmnlAssetNo("T376TEST");
		to.setProtocolCode("6");
		sgo.appendToTerminalQueue(ADDR, to);
	}

	@BeforeEach
	void counters() {
		to.setTerminalPFC((byte) 0);
		to.setTerminalFCB(false);
	}

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	private TaskQueueObject task(int funcCode, short pn, short fn, List<Item> items, List<MeterInfo> meters) {
		TaskQueueObject taskObj = new TaskQueueObject();
		taskObj.getTermTask().setTerminalAddr(ADDR);
		taskObj.getTermTask().setTaskId(++taskId);
		taskObj.getTermTask().setFuncCode(funcCode);
		taskObj.getTermTask().setProtocol("6");
		TaskInfo taskInfo = new TaskInfo();
		Map<Short, List<Item>> fnMap = new HashMap<>();
		fnMap.put(fn, items);
		Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<>();
		pnFuncs.put(pn, fnMap);
		taskInfo.setPnFuncs(pnFuncs);
		taskInfo.setMeterInfos(meters);
		sgo.appendFrontTaskInfo(taskId, taskInfo);
		return taskObj;
	}

	/** 经Dl698Protocol_13.linkDataPackage加链路层 */
	private byte[] frame(ArrayList<TaskResultObject> app) {
		TaskResultObject r = app.get(0);
		new Dl698Protocol_13().linkDataPackage(ADDR, r);
		return Arrays.copyOf(r.getRetMsgBuf(), r.getRetMsgLen());
	}

	private static int cs(byte[] f) {
		int sum = 0;
		for (int i = 6; i < f.length - 2; i++) {
			sum += f[i];
		}
		return sum & 0xFF;
	}
	@Test
	void setParameterFrameCarriesPasswordAndTimeTag() {
		// AFN=04H F3 p0,数据项无字典定义时按十六进制原样下发
		TaskQueueObject taskObj = task(4, (short) 0, (short) 3, Arrays.asList(new Item("6040300A", "C0A8000A1F90")), null);
		byte[] f = frame(new Dl698SendPacket_13().sendSetParaOrder(taskObj));
		int userLen = 1 + 5 + 2 + 4 + 6 + 16 + 6;
		assertEquals(userLen * 4 + 2, (f[1] & 0xFF) | (f[2] & 0xFF) << 8);
		assertEquals(0x5A, f[6] & 0xFF);
		// SEQ:TpV FIR FIN CON + PSEQ1
		assertArrayEquals(b(0x04, 0xF1, 0x00, 0x00, 0x04, 0x00, 0xC0, 0xA8, 0x00, 0x0A, 0x1F, 0x90), Arrays.copyOfRange(f, 12, 24));
		assertArrayEquals(new byte[16], Arrays.copyOfRange(f, 24, 40));
		// Tp:PFC=1,秒分时日(BCD),允许延时0
		assertEquals(1, f[40]);
		assertEquals(0, f[45]);
		assertEquals(cs(f), f[f.length - 2] & 0xFF);
		assertEquals(0x16, f[f.length - 1]);
	}

	@Test
	void confirmsLinkCheckPerDataUnit() {
		TaskQueueObject taskObj = task(2, (short) 0, (short) 3, null, null);
		// 终端心跳:AFN=02H SEQ=73H(CON,RSEQ 3) F3
		taskObj.setTaskMessage(b(0x68, 0x32, 0x00, 0x32, 0x00, 0x68, 0xC9, 0x01, 0x32, 0x05, 0x00, 0x00, 0x02, 0x73, 0x00, 0x00, 0x04, 0x00, 0x00, 0x16));
		ArrayList<TaskResultObject> app = new Dl698SendPacket_13().sendConfirmOrder(taskObj, (short) 3);
		// AFN=00H F3:被确认AFN 02,p0 F3,结果0;SEQ回送RSEQ
		assertArrayEquals(b(0x00, 0x63, 0x00, 0x00, 0x04, 0x00, 0x02, 0x00, 0x00, 0x04, 0x00, 0x00), Arrays.copyOf(app.get(0).getRetMsgBuf(), app.get(0).getRetMsgLen()));
		taskObj.setTaskMessage(b(0x68, 0x32, 0x00, 0x32, 0x00, 0x68, 0x88, 0x01, 0x32, 0x05, 0x00, 0x00, 0x0C, 0x72));
		app = new Dl698SendPacket_13().sendConfirmOrder(taskObj, (short) 1);
		assertArrayEquals(b(0x00, 0x62, 0x00, 0x00, 0x01, 0x00), Arrays.copyOf(app.get(0).getRetMsgBuf(), app.get(0).getRetMsgLen()));
	}

	@Test
	void forwards645ReadAndParsesTheAnswer() throws Exception {
		MeterInfo meter = new MeterInfo();
		meter.setMeterAddr("000000000001");
		meter.setCmdType(0x0C);
		meter.setNote("00000100");
		meter.setVersion(13);
		List<Item> items = Arrays.asList(new Item("61001001", "2"), new Item("61001002", "107"), new Item("61001003", "188"), new Item("61001004", "188"));
		TaskQueueObject taskObj = task(16, (short) 0, (short) 1, items, new ArrayList<>(Arrays.asList(meter)));
		byte[] f = frame(new Dl698SendPacket_13().sendDataForwardingOrder(taskObj));
		assertEquals(4, taskObj.getStep());
		// AFN=10H F1:端口2 控制字6BH(2400 8E1) 超时BCH BCH 长度16,645读正向有功总电能(11H 00010000)
		assertArrayEquals(b(0x68, 0xE2, 0x00, 0xE2, 0x00, 0x68, 0x5B, 0x01, 0x32, 0x05, 0x00, 0x02, 0x10, 0xF1, 0x00, 0x00, 0x01, 0x00,
				0x02, 0x6B, 0xBC, 0xBC, 0x10, 0x00,
				0x68, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68, 0x11, 0x04, 0x33, 0x33, 0x34, 0x33, 0xB3, 0x16), Arrays.copyOf(f, 40));
		assertArrayEquals(new byte[16], Arrays.copyOfRange(f, 40, 56));
		assertEquals(cs(f), f[f.length - 2] & 0xFF);

		// 终端转发电表应答:91H 00010000 12345.67kWh
		byte[] answer = b(0x68, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68, 0x91, 0x08, 0x33, 0x33, 0x34, 0x33, 0x9A, 0x78, 0x56, 0x34, 0x00, 0x16);
		int sum = 0;
		for (int i = 0; i < 18; i++) {
			sum += answer[i];
		}
		answer[18] = (byte) sum;
		byte[] up = new byte[answer.length + 23];
		System.arraycopy(b(0x68, 0, 0, 0, 0, 0x68, 0x88, 0x01, 0x32, 0x05, 0x00, 0x02, 0x10, 0x61, 0x00, 0x00, 0x01, 0x00, 0x02, answer.length, 0x00), 0, up, 0, 21);
		System.arraycopy(answer, 0, up, 21, answer.length);
		Response res = new Response();
		assertEquals(1, new Dl698TransParent_13().recSetOneTypeReport(meter, ADDR, up, answer.length, res));
		assertEquals(ErrorCode.OK, res.getErrorCode());
		DbData db = res.getDbDatas().get(0);
		assertEquals("00000100001", db.getDataCodes().get(0).getName());
		assertEquals(12345.67, ((Number) db.getDataCodes().get(0).getValue()).doubleValue(), 1e-6);

		// 异常应答(D1H,错误信息字04H密码错)
		byte[] deny = b(0x68, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68, 0xD1, 0x01, 0x37, 0x00, 0x16);
		res = new Response();
		assertEquals(0, new Dl698TransParent_13().recSetOneTypeReport(meter, ADDR, deny, deny.length, res));
		assertEquals(ErrorCode.Password_Err, res.getErrorCode());
	}
}
