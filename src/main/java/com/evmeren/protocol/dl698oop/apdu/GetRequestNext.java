/*
 * Requests the next block of a split GET response.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * GetRequestNext：SEQUENCE { PIID, 正确接收的最近一次数据块序号 long-unsigned }，选择 5
 */
public class GetRequestNext extends ReportComponent {
	private PIID piid;
	private int lastBlockSn;

	public GetRequestNext(PIID piid, int lastBlockSn) {
		this.piid = piid;
		this.lastBlockSn = lastBlockSn;
	}

	@Override
	public byte[] build() {
		// The block number is written as two bytes, high byte first; 300 gives 1 then 44, and bits
		// above 16 are dropped.
		return APDU.join(piid, lastBlockSn >> 8 & 0xFF, lastBlockSn & 0xFF);
	}

	public static int getChoice() {
		return 5;
	}
}
