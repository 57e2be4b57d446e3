/*
 * Encodes and decodes a DL/T 698.45 link frame around an APDU. The parsing constructor skips FE
 * wake-up bytes, reads L, the control field and the address field, then hands APDU the bytes
 * between HCS and FCS and shares its decoded message list. build assembles the same layout in
 * order, computing HCS over the header and FCS over the body with the table-driven fcs16.
 */
package com.evmeren.protocol.dl698oop;

import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DL/T 698.45 链路层帧：68H | 长度域 L | 控制域 C | 地址域 AF | 帧头校验 HCS | APDU | 帧校验 FCS | 16H
 * L 为 L 至 FCS 的字节数(bit0-13)，HCS/FCS 为 PPP FCS-16，低字节在前
 */
public class Dl698Object {
	/**
	 * Byte-indexed lookup for the reflected 0x8408 polynomial; entry 1, for example, works out to
	 * 0x1189.
	 */
	private static final int[] FCS_TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int v = i;
			for (int b = 0; b < 8; b++) {
				v = (v & 1) != 0 ? (v >>> 1) ^ 0x8408 : v >>> 1;
			}
			FCS_TABLE[i] = v;
		}
	}

	private ControlField controlField;
	private AF af;
	private APDU apdu;
	// 安全传输方式 {应用数据单元方式, 数据验证方式}
	private int[] encryptFlow;
	private List<MsgData> msgDataList = new ArrayList<>();

	public Dl698Object(ControlField controlField, AF af, APDU apdu) {
		this.controlField = controlField;
		this.af = af;
		this.apdu = apdu;
	}

	public Dl698Object(byte[] frame, int offset) {
		int pos = offset;
		// 跳过前导唤醒字节 FEH
		while (frame[pos] == (byte) 0xFE) {
			pos++;
		}
		// Low 14 bits of the two L bytes, low byte first: 0x1A, 0x40 gives 26.
		int len = (frame[pos + 1] & 0xFF) | ((frame[pos + 2] & 0x3F) << 8);
		controlField = new ControlField(frame, pos + 3);
		af = new AF(frame, pos + 4);
		// The APDU begins after AF and the two HCS bytes.
		int apduStart = pos + 4 + af.getDecodeLen() + 2;
		// FCS 位于 L 起第 len-2 字节
		apdu = new APDU(Arrays.copyOfRange(frame, apduStart, pos + len - 1), 0);
		// Shares the APDU's list rather than copying it.
		msgDataList = apdu.getMsgDataList();
	}

	/**
	 * 组帧
	 * @return 68H 至 16H 的完整帧
	 */
	public byte[] build() {
		byte[] c = controlField.build();
		byte[] a = af.build();
		byte[] data = apdu.build();
		// L counts itself, C, AF, HCS, the APDU and FCS, but not 68H or 16H.
		int len = 2 + c.length + a.length + 2 + data.length + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x68);
		// write keeps only the low eight bits, so these two calls put L low byte first.
		out.write(len);
		out.write(len >> 8);
		out.writeBytes(c);
		out.writeBytes(a);
		byte[] head = out.toByteArray();
		// HCS covers L through AF, skipping the leading 68H.
		int hcs = fcs16(head, 1, head.length - 1);
		out.write(hcs);
		out.write(hcs >> 8);
		out.writeBytes(data);
		byte[] body = out.toByteArray();
		// FCS covers L through the APDU, HCS included.
		int fcs = fcs16(body, 1, body.length - 1);
		out.write(fcs);
		out.write(fcs >> 8);
		out.write(0x16);
		return out.toByteArray();
	}

	/**
	 * PPP FCS-16 (RFC 1662)：初值 FFFFH，反射多项式 8408H，结果取反
	 */
	static int fcs16(byte[] buf, int offset, int len) {
		// An empty range returns 0, since the initial FFFFH is inverted back.
		int fcs = 0xFFFF;
		for (int i = offset; i < offset + len; i++) {
			fcs = (fcs >>> 8) ^ FCS_TABLE[(fcs ^ buf[i]) & 0xFF];
		}
		return fcs ^ 0xFFFF;
	}

	public ControlField getControlField() {
		return controlField;
	}

	public AF getAf() {
		return af;
	}

	public APDU getApdu() {
		return apdu;
	}

	public int[] getEncryptFlow() {
		return encryptFlow;
	}

	public void setEncryptFlow(int[] encryptFlow) {
		this.encryptFlow = encryptFlow;
	}

	public List<MsgData> getMsgDataList() {
		return msgDataList;
	}

	public void setMsgDataList(List<MsgData> msgDataList) {
		this.msgDataList = msgDataList;
	}

	@Override
	public String toString() {
		// Calls build on C and AF to print their encoded bytes.
		return "Dl698Object[C=" + ConvertUtils.bytes2hex(controlField.build()) + ", AF=" + ConvertUtils.bytes2hex(af.build())
				+ ", addr=" + af.getAddr() + ", " + apdu + ", encryptFlow=" + Arrays.toString(encryptFlow) + "]";
	}
}
