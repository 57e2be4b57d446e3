/*
 * Models a security-wrapped response whose unit is plaintext, ciphertext or a DAR error,
 * optionally followed by a MAC. The byte constructor reads the optional part only when bytes
 * remain, and build writes a 0 or 1 presence flag to match.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * SECURITY-Response：SEQUENCE { 应用数据单元 CHOICE { 明文 [0] octet-string, 密文 [1] octet-string, 异常错误 [2] DAR },
 * 数据验证信息 CHOICE { 数据MAC [0] MAC } OPTIONAL }
 */
public class SecurityResponse extends ReportComponent {
	private int duChoice;
	private ReportComponent component;
	// 无数据验证信息时为 -1
	private int dataInfoChoice = -1;
	private MAC dataInfo;

	public SecurityResponse(int duChoice, Data_OctetString component, int dataInfoChoice, MAC dataInfo) {
		this.duChoice = duChoice;
		this.component = component;
		this.dataInfoChoice = dataInfoChoice;
		this.dataInfo = dataInfo;
	}

	public SecurityResponse(byte[] buf, int offset) {
		int pos = offset;
		duChoice = buf[pos++] & 0xFF;
		// Choice 2 carries a DAR instead of an octet string.
		component = duChoice == 2 ? new DAR(buf, pos) : new Data_OctetString(buf, pos);
		pos += component.getDecodeLen();
		// Presence flag: at buffer end nothing more is read; a 0 flag is consumed and leaves
		// dataInfo null and dataInfoChoice at -1.
		if (pos < buf.length && buf[pos++] == 1) {
			dataInfoChoice = buf[pos++] & 0xFF;
			dataInfo = new MAC(buf, pos);
			pos += dataInfo.getDecodeLen();
		}
		decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		// A null MAC is encoded as flag 0 with nothing after it.
		return dataInfo == null ? APDU.join(duChoice, component, 0) : APDU.join(duChoice, component, 1, dataInfoChoice, dataInfo);
	}

	public static int getApduTag() {
		return 144;
	}

	public ReportComponent getComponent() {
		return component;
	}

	public int getDuChoice() {
		return duChoice;
	}

	public int getDataInfoChoice() {
		return dataInfoChoice;
	}

	public ReportComponent getDataInfo() {
		return dataInfo;
	}
}
