package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 端口通信控制块 COMDCB：波特率、校验位、数据位、停止位、流控，各为 enum
 */
public class COMDCB extends ReportComponent {
	private final byte[] value;

	/**
	 * @param baud 波特率：0 300 … 3 2400，6 9600，255 自适应
	 * @param parity 校验位：0 无，1 奇，2 偶
	 * @param dataBits 数据位：5 … 8
	 * @param stopBits 停止位：1，2
	 * @param flowCtrl 流控：0 无，1 硬件，2 软件
	 */
	public COMDCB(int baud, int parity, int dataBits, int stopBits, int flowCtrl) {
		this.value = new byte[] { (byte) baud, (byte) parity, (byte) dataBits, (byte) stopBits, (byte) flowCtrl };
	}

	public COMDCB(byte[] buf, int offset) {
		this.value = new byte[5];
		System.arraycopy(buf, offset, value, 0, 5);
		this.decodeLen = 5;
	}

	@Override
	public byte[] build() {
		return value.clone();
	}

	public int getBaud() {
		return value[0] & 0xFF;
	}
}
