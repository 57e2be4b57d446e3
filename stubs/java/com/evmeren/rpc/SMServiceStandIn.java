package com.evmeren.rpc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * 替身(stand-in): 签名验签机服务 SMService 的远程客户端, 即费控前置 (sm.frontType=8, sign.used=true) 中
 * RatioCtrlTask_Sign 与 RatioCtrlTaskHighVolt_Sign 经 ShareGlobalObj.context 取的 Spring Bean smService 背后的验签机.
 * 验签机是网络上的设备, 不在本项目中重建. 只在测试与运行类路径上 (stubs/java -> target/test-classes),
 * 由 config/applicationContext-encrypt.xml 声明并给出密钥 macKey 与软开关状态 switchOpen.
 *
 * VerifyMac1 收到 "用户数据|MAC": 低压为 Order.toUserData() + "|" + MAC1 (工单号|流程号|供电单位|户号|电表ID|MAC),
 * 高压为 HighVoltOrder.toUserData() (工单号|流程号|供电单位|户号|终端ID|MAC); MAC 是 Dao_Sign / RatioCtrlTaskHighVolt_Sign
 * 从工单表 MAC 列读出的值 (由下发工单的一方签发). 本替身对最后一个 "|" 之前的用户数据以 macKey 计算 HMAC-SHA256,
 * 取前 4 字节 (8 位十六进制) 与最后一段比较: 相同为 true, 否则 (含 MAC 为空或 null) 为 false.
 */
public class SMServiceStandIn implements SMService {

	private String macKey;
	private boolean switchOpen;

	@Override
	public boolean VerifyMac1(String data) {
		int p = data.lastIndexOf('|');
		return p > 0 && mac1(data.substring(0, p)).equalsIgnoreCase(data.substring(p + 1));
	}

	/** 费控软开关状态 */
	@Override
	public boolean CheckSwitchStat() {
		return switchOpen;
	}

	/** 工单用户数据的 MAC1, 即工单表 MAC 列应存的值 (8 位十六进制大写) */
	public String mac1(String userData) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(HexFormat.of().parseHex(macKey), "HmacSHA256"));
			byte[] h = mac.doFinal(userData.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().withUpperCase().formatHex(h, 0, 4);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setMacKey(String macKey) {
		this.macKey = macKey;
	}

	public void setSwitchOpen(boolean switchOpen) {
		this.switchOpen = switchOpen;
	}
}
