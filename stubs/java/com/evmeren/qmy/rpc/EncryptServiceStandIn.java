/*
 * Computes every answer locally from the call's arguments by SHA-256, so the same inputs always
 * give the same keys, MACs and ciphertext, while random numbers from rand differ on each call.
 * Signature and certificate arguments are only mixed into derived values and never checked. The
 * only state kept between calls is the report counter per ESAM.
 */
package com.evmeren.qmy.rpc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 替身(stand-in): 加密机服务 EncryptService 的远程客户端, 即 sm.used=false 时 qmy/encrypt/Encryptor
 * 按名称取的 Spring Bean encryptService / encryptLYXService 背后的加密机. 加密机是网络上的设备, 不在本项目中重建.
 * 只在测试与运行类路径上 (stubs/java -> target/test-classes), 由 config/applicationContext-encrypt.xml 声明.
 *
 * Encryptor 经服务调用的每个方法返回 ret=0 和调用方拆分的各输出 (outputs 按 1 起编号), 长度取协议字段的长度,
 * 均由本次输入计算: 随机数取自 SecureRandom; 密钥由输入经 SHA-256 导出; MAC 为带密钥的 SHA-256 摘要截取 4 字节;
 * 加密为与由密钥导出的密钥流异或, 变长数据先按 80 00.. 补齐到 16 字节; 用同一密钥解密 (Verify*) 可还原明文.
 * 数据验证 (Verify*Data) 在带MAC的模式下先以同一密钥计算数据的MAC, 与交来的不符时返回 ret=1, 无输出.
 * 安全传输的操作模式: 1 明文+MAC, 2 密文, 3 密文+MAC.
 * 形参按 Encryptor 实际传入的含义命名 (接口中的形参名与之不符). Encryptor 不经服务调用的方法抛 UnsupportedOperationException.
 */
public class EncryptServiceStandIn implements EncryptService {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	/** 每个终端ESAM的上报计数器 RSTCTR */
	private final Map<String, Integer> reportCounter = new ConcurrentHashMap<>();

	// ---------------- DL/T 645 电表 ----------------

	/** 身份认证: 随机数1(8字节) + 用分散因子导出的密钥加密随机数1所得密文(8字节) */
	@Override
	public Result IdentityAuthentication(int keyState, String div) {
		String rand1 = rand(8);
		return result(rand1 + crypt(key(keyState, div), rand1));
	}

	/** 远程控制: 输入为 随机数2(4字节)+分散因子(8字节)+ESAM序列号(8字节)+控制明文; 输出 控制明文在由前三者导出的密钥下的密文 + MAC(4字节) */
	@Override
	public Result UserControl(int keyState, String data) {
		int p = Math.min(40, data.length());
		return result(encMac(key(keyState, data.substring(0, p)), data.substring(p)));
	}

	@Override
	public Result ParameterUpdate(String data) {
		return result(data + mac(key("P"), data));
	}

	/** 二类参数更新: 输入为 随机数2(4字节)+分散因子(8字节)+APDU(5字节)+数据; 输出 数据密文 + MAC(4字节) */
	@Override
	public Result ParameterElseUpdate(int keyState, String randDivApduData, String esamNo) {
		int p = Math.min(34, randDivApduData.length());
		return result(encMac(key(keyState, esamNo, randDivApduData.substring(0, p)), randDivApduData.substring(p)));
	}

	@Override
	public Result Parameter1(String data) {
		return result(encMac(key("P1"), data));
	}

	@Override
	public Result Parameter2(String data) {
		return result(encMac(key("P2"), data));
	}

	@Override
	public Result InCreasePurse(String data) {
		return result(data + mac(key("PURSE"), data));
	}

	/** 一类参数更新: 明文 + MAC(4字节, 对 APDU+明文) */
	@Override
	public Result NMeter_Formal_ParameterUpdate(int keyState, String rand, String div, String apdu, String data) {
		return result(data + mac(key(keyState, rand, div), apdu + data));
	}

	/** 二类参数更新: 密文 + MAC(4字节) */
	@Override
	public Result NMeter_Formal_ParameterElseUpdate(int keyState, String rand, String div, String apdu, String data) {
		return result(encMac(key(keyState, rand, div, apdu), data));
	}

	/** 远程控制: 控制数据密文 + MAC(4字节) */
	@Override
	public Result NMeter_Formal_UserControl(int keyState, String rand, String div, String esamNo, String data) {
		return result(encMac(key(keyState, rand, div, esamNo), data));
	}

	// ---------------- Q/GDW 376.1 终端 (AFN 06 会话) ----------------

	/** 会话初始化/恢复: 主站证书(序列号16+公钥64+签名64), 加密的R1(16), MAC1(4), 签名S1(64) */
	@Override
	public Result Terminal_Formal_SessionInitRec(String ver, String esamNo, String certMode, String recovery, String r1, String tck, String siv) {
		String cert = hex(prf(144, "CERT", ver, esamNo));
		String k = "01".equals(recovery) ? tck + siv : key(ver, esamNo, certMode);
		String encR1 = crypt(k, r1);
		String mac1 = mac(k, encR1);
		return result(cert, encR1, mac1, hex(prf(64, "SIGN", cert, encR1, mac1)));
	}

	/**
	 * 会话密钥协商: 随机产生 M1(32), 由 M1 与芯片序列号导出各会话密钥(16);
	 * 输出 加密的M1(SM2密文 C1 64 + C3 32 + C2 32), 签名S3(64), MAC2(4), 签名S4(64), SMK, SEK, SCK, SIV, TMK, TEK, TCK, M1
	 */
	@Override
	public Result Terminal_Formal_SessionKeyConsult(String ver, String esamNo, String certMode, String keyLevel, String crlNo,
			String stationCertNo, String tmnlCert, String encR2, String sign2, String r1) {
		String m1 = rand(32);
		String[] k = sessionKeys(esamNo, m1);
		String encM1 = hex(prf(96, "SM2", tmnlCert, m1)) + crypt(key(tmnlCert, encR2), m1);
		String sign3 = hex(prf(64, "SIGN", stationCertNo, encM1));
		String mac2 = mac(k[6], encM1 + r1);
		return result(encM1, sign3, mac2, hex(prf(64, "SIGN", crlNo, encM1, mac2)), k[0], k[1], k[2], k[3], k[4], k[5], k[6], m1);
	}

	/** 会话协商验证: 会话矢量 SessionR3(16) */
	@Override
	public Result Terminal_Formal_SessionConsultVerify(String tck, String siv, String r3, String mac3) {
		return result(sessionR3(tck, siv, r3));
	}

	/** 会话恢复验证: 由保存的 M1 重新导出协商时的各会话密钥, 及 SessionR3 */
	@Override
	public Result Terminal_Formal_SessionRecoveryVerify(String ver, String esamNo, String certMode, String keyLevel, String r1, String m1,
			String encR2, String r3, String mac) {
		String[] k = sessionKeys(esamNo, m1);
		return result(k[0], k[1], k[2], k[3], k[4], k[5], k[6], sessionR3(k[6], k[3], r3));
	}

	/** 单地址数据MAC(4字节): 以 TCK 与 SessionR3 对 AFN+数据计算 */
	@Override
	public Result Terminal_Formal_MACVerify(String ver, String esamNo, String afn, String tck, String sessionR3, String data) {
		return result(mac(tck + sessionR3, afn + data));
	}

	/** 离线计数器: 计数器密文(16) + MAC(4) */
	@Override
	public Result Terminal_Formal_SetOfflineCounter(String ver, String esamNo, String tek, String tck, String siv, String sessionR3, String counter) {
		String enc = crypt(tek + siv + sessionR3, pad(counter));
		return result(enc + mac(tck + sessionR3, enc));
	}

	/** 电表密钥密文: 由表号与分散因子导出的电表密钥(16), 以 CMK 加密 + MAC */
	@Override
	public Result Terminal_Formal_GetCipherMeterKey(String state, String meterNo, String cmk, String cdiv, int taskType) {
		return result(encMac(key(state, cmk, cdiv, taskType), key(meterNo, cdiv)));
	}

	/** 任务数据加密: 以 CDK 加密, 以 CCK 计算 MAC */
	@Override
	public Result Terminal_Formal_EncTaskData(int type, String cdk, String cck, String cdiv, String cciv, String data) {
		String enc = crypt(cdk + cdiv + cciv, pad(data));
		return result(enc + mac(cck + cciv + type, enc));
	}

	// ---------------- DL/T 698.45 终端 ----------------

	@Override
	public Result Obj_Terminal_Formal_InitSession(int keyState, String esamId, String asctr, String flg, String masterCert) {
		return initSession(key(keyState, esamId, masterCert), asctr, flg);
	}

	@Override
	public Result Obj_Terminal_Formal_VerifySession(int keyState, String esamId, String randHost, String sessionData, String sign, String tmnlCert) {
		return result(sessionKey(esamId, randHost, sessionData));
	}

	@Override
	public Result Obj_Terminal_Formal_GetSessionData(int mode, String esamId, String sessionKey, int taskType, String data) {
		return secure(mode, taskType, esamId + sessionKey, data);
	}

	@Override
	public Result Obj_Terminal_Formal_VerifyTerminalData(int keyState, int mode, String esamId, String sessionKey, String data, String mac) {
		if (!macOk(mode, esamId + sessionKey, data, mac)) {
			return refused();
		}
		return result(plain(mode, esamId + sessionKey, data));
	}

	/** 对终端主动上报的应答加密: 以终端随机数 RandT 导出密钥 */
	@Override
	public Result Obj_Terminal_Formal_GetResponseData(int keyState, int mode, String esamId, String randT, String data) {
		return secure(mode, 0, esamId + randT, data);
	}

	/** 终端上报解密: 明文, 及该ESAM的上报计数器 RSTCTR(4字节, 每次加一) */
	@Override
	public Result Obj_Terminal_Formal_VerifyReportData(int keyState, int mode, String esamId, String randT, String data, String mac) {
		if (!macOk(mode, esamId + randT, data, mac)) {
			return refused();
		}
		return result(plain(mode, esamId + randT, data), String.format("%08X", reportCounter.merge(esamId, 1, Integer::sum)));
	}

	@Override
	public Result Obj_Terminal_Formal_VerifyReadData(int keyState, int mode, String esamId, String randHost, String data, String mac) {
		if (!macOk(mode, esamId + randHost, data, mac)) {
			return refused();
		}
		return result(plain(mode, esamId + randHost, data));
	}

	// ---------------- DL/T 698.45 电表 ----------------

	@Override
	public Result Obj_Meter_Formal_InitSession(int keyState, String meterNo, String asctr, String flg) {
		return initSession(key(keyState, meterNo), asctr, flg);
	}

	@Override
	public Result Obj_Master_Symmetrical_InitSession(int keyState, String esamId, String meterNo, String asctr, String flg) {
		return initSession(key(keyState, esamId, meterNo), asctr, flg);
	}

	@Override
	public Result Obj_Meter_Formal_VerifySession(int keyState, String meterNo, String randHost, String sessionData, String sign) {
		return result(sessionKey(meterNo, randHost, sessionData));
	}

	@Override
	public Result Obj_Master_Symmetrical_VerifySession(int keyState, String esamId, String meterNo, String randHost, String sessionData, String sign) {
		return result(sessionKey(esamId + meterNo, randHost, sessionData));
	}

	@Override
	public Result Obj_Meter_Formal_GetSessionData(int mode, String esamId, String sessionKey, int taskType, String data) {
		return secure(mode, taskType, esamId + sessionKey, data);
	}

	@Override
	public Result Obj_Master_GetSessionData(int flag, int mode, String esamId, String sessionKey, int taskType, String data) {
		return secure(mode, taskType, esamId + sessionKey, data);
	}

	@Override
	public Result Obj_Meter_Formal_VerifyMeterData(int keyState, int mode, String esamId, String sessionKey, String data, String mac) {
		if (!macOk(mode, esamId + sessionKey, data, mac)) {
			return refused();
		}
		return result(plain(mode, esamId + sessionKey, data));
	}

	@Override
	public Result Obj_Master_VerifySessionData(int keyState, int mode, String esamId, String sessionKey, String data, String mac) {
		if (!macOk(mode, esamId + sessionKey, data, mac)) {
			return refused();
		}
		return result(plain(mode, esamId + sessionKey, data));
	}

	/** 钱包操作 (充值/退费), 任务类型 0x0A/0x0B */
	@Override
	public Result Obj_Meter_Formal_GetPurseData(int mode, String meterNo, String sessionKey, int taskType, String data) {
		return secure(mode, taskType, meterNo + sessionKey, data);
	}

	/** 设置ESAM参数: 以会话密钥和ESAM随机数导出密钥 */
	@Override
	public Result Obj_Meter_Formal_SetESAMData(int keyState, int mode, String esamId, String sessionKey, String meterNo, String esamRand, String data) {
		return secure(mode, keyState, esamId + sessionKey + esamRand, data);
	}

	// ---------------- Encryptor 不经服务调用的方法 ----------------

	@Override
	public Result CreateRand(int i) {
		throw notCalled();
	}

	@Override
	public Result Sm1_CheckKey() {
		throw notCalled();
	}

	@Override
	public Result Terminal_Formal_GetR1() {
		throw notCalled();
	}

	@Override
	public Result Terminal_Formal_ExternalAuth(String CT, String MeterMac, String Mac, String Certification, String sScriptFilePath) {
		throw notCalled();
	}

	@Override
	public Result Terminal_Formal_CertificateStateChange(String SeriseNo, String PublicHash, String IssuerHash, String sScriptFilePath) {
		throw notCalled();
	}

	@Override
	public Result Terminal_Formal_ChangeDataAuthorize(String InscTag, String DataTag, String sScriptFilePath) {
		throw notCalled();
	}

	@Override
	public Result Terminal_Formal_CACertificateUpdate(String TerminalSerial, String MeterNo, String CASerial, String SignKey, String SginMac,
			String sScriptFilePath) {
		throw notCalled();
	}

	// ---------------- 计算 ----------------

	/** 会话协商初始化: 主站随机数(16), 密文1(32: ASCTR+FLG+随机数 补齐后加密), 客户机签名1(4: 对密文1的MAC) */
	private Result initSession(String k, String asctr, String flg) {
		String randHost = rand(16);
		String c1 = crypt(k, pad(asctr + flg + randHost));
		return result(randHost, c1, mac(k, c1));
	}

	/** 会话密钥数据(48): 由ESAM(表号)、主站随机数与对端返回的会话数据导出 */
	private static String sessionKey(String id, String randHost, String sessionData) {
		return hex(prf(48, "SESSION", id, randHost, sessionData));
	}

	/** 安全传输: SID(4字节: 81, 操作模式, 任务类型), 附加数据(2字节: 数据长度), 数据(明文或密文), MAC(4字节, 无MAC的模式为空) */
	private static Result secure(int mode, int taskType, String k, String data) {
		String out = (mode & 2) != 0 ? crypt(k, pad(data)) : data;
		String mac = (mode & 1) != 0 ? mac(k, out) : "";
		return result(String.format("81%02X%04X", mode & 0xff, taskType & 0xffff), String.format("%04X", out.length() / 2), out, mac);
	}

	/** 安全传输验证: 带MAC的模式 (1, 3) 交来的MAC须与由数据计算的相同 */
	private static boolean macOk(int mode, String k, String data, String mac) {
		return (mode & 1) == 0 || mac(k, data).equalsIgnoreCase(mac);
	}

	/** 安全传输解密: 密文模式解密并去掉补齐, 明文模式原样返回 */
	private static String plain(int mode, String k, String data) {
		return (mode & 2) != 0 ? unpad(crypt(k, data)) : data;
	}

	/** SMK, SEK, SCK, SIV, TMK, TEK, TCK */
	private static String[] sessionKeys(String esamNo, String m1) {
		String[] names = {"SMK", "SEK", "SCK", "SIV", "TMK", "TEK", "TCK"};
		String[] keys = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			keys[i] = key(names[i], esamNo, m1);
		}
		return keys;
	}

	private static String sessionR3(String tck, String siv, String r3) {
		return hex(prf(16, "R3", tck, siv, r3));
	}

	private static String encMac(String k, String data) {
		String enc = crypt(k, pad(data));
		return enc + mac(k, enc);
	}

	private static String key(Object... parts) {
		return hex(prf(16, parts));
	}

	private static String mac(String k, String data) {
		return hex(prf(4, "MAC", k, data));
	}

	/** 与由密钥导出的密钥流异或, 加密解密相同 */
	private static String crypt(String k, String data) {
		byte[] d = HEX.parseHex(data);
		byte[] s = prf(d.length, "STREAM", k);
		for (int i = 0; i < d.length; i++) {
			d[i] ^= s[i];
		}
		return hex(d);
	}

	private static String pad(String data) {
		StringBuilder sb = new StringBuilder(data).append("80");
		while (sb.length() % 32 != 0) {
			sb.append("00");
		}
		return sb.toString();
	}

	private static String unpad(String data) {
		int i = data.length();
		while (i >= 2 && data.startsWith("00", i - 2)) {
			i -= 2;
		}
		return i >= 2 && data.startsWith("80", i - 2) ? data.substring(0, i - 2) : data;
	}

	private static String rand(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	/** SHA-256(计数器, 各部分) 串接, 取 n 字节 */
	private static byte[] prf(int n, Object... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] out = new byte[n];
			for (int i = 0, c = 0; i < n; c++) {
				md.update((byte) c);
				for (Object p : parts) {
					md.update(String.valueOf(p).getBytes(StandardCharsets.UTF_8));
					md.update((byte) 0);
				}
				byte[] b = md.digest();
				System.arraycopy(b, 0, out, i, Math.min(b.length, n - i));
				i += b.length;
			}
			return out;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		return HEX.formatHex(b);
	}

	private static Result result(String... outs) {
		Map<Integer, StringBuffer> outputs = new HashMap<>();
		for (int i = 0; i < outs.length; i++) {
			outputs.put(i + 1, new StringBuffer(outs[i]));
		}
		Result r = new Result();
		r.setRet(0);
		r.setOutputs(outputs);
		return r;
	}

	/** 验证不通过: ret 非零, 无输出 */
	private static Result refused() {
		Result r = new Result();
		r.setRet(1);
		r.setOutputs(new HashMap<>());
		return r;
	}

	private static UnsupportedOperationException notCalled() {
		return new UnsupportedOperationException("Encryptor 不经加密机服务调用此方法");
	}
}
