/*
 * Models a security-wrapped request made of a plaintext or ciphertext octet-string plus one of
 * four verification forms. It is either decoded field by field from a buffer or built from given
 * parts. build emits the fields in the same order the byte constructor reads them.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.reportcomponent.RN;
import com.evmeren.protocol.dl698oop.reportcomponent.RN_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;

/**
 * SECURITY-Request：SEQUENCE { 应用数据单元 CHOICE { 明文 [0] octet-string, 密文 [1] octet-string },
 * 数据验证信息 CHOICE { SID_MAC [0], RN [1], RN_MAC [2], SID [3] } }
 */
public class SecurityRequest extends ReportComponent {
	private int duChoice;
	private Data_OctetString component;
	private int dataInfoChoice;
	private ReportComponent dataInfo;

	public SecurityRequest(int duChoice, Data_OctetString component, int dataInfoChoice, ReportComponent dataInfo) {
		this.duChoice = duChoice;
		this.component = component;
		this.dataInfoChoice = dataInfoChoice;
		this.dataInfo = dataInfo;
	}

	public SecurityRequest(byte[] buf, int offset) {
		int pos = offset;
		duChoice = buf[pos++] & 0xFF;
		component = new Data_OctetString(buf, pos);
		pos += component.getDecodeLen();
		dataInfoChoice = buf[pos++] & 0xFF;
		// Choices 0 to 2 select SID_MAC, RN and RN_MAC; every other choice byte is decoded as SID.
		switch (dataInfoChoice) {
		case 0:
			dataInfo = new SID_MAC(buf, pos);
			break;
		case 1:
			dataInfo = new RN(buf, pos);
			break;
		case 2:
			dataInfo = new RN_MAC(buf, pos);
			break;
		default:
			dataInfo = new SID(buf, pos);
			break;
		}
		// Covers both choice bytes, the octet string and the verification part.
		decodeLen = pos + dataInfo.getDecodeLen() - offset;
	}

	@Override
	public byte[] build() {
		return APDU.join(duChoice, component, dataInfoChoice, dataInfo);
	}

	public static int getApduTag() {
		return 16;
	}

	public Data_OctetString getComponent() {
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
