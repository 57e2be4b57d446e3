/*
 * Selector 2 holds an OAD followed by three variable-length Data values, read one after another by
 * a moving cursor and rebuilt in the same order.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * 选择方法2：对象属性 OAD 的值在 [起始值, 结束值) 内、按数据间隔选取的记录
 */
public class RSD_Selector2 extends ReportComponent {
	private final OAD oad;
	private final Data from;
	private final Data to;
	private final Data interval;

	public RSD_Selector2(OAD oad, Data from, Data to, Data interval) {
		this.oad = oad;
		this.from = from;
		this.to = to;
		this.interval = interval;
	}

	public RSD_Selector2(byte[] buf, int offset) {
		this.oad = new OAD(buf, offset);
		int pos = offset + 4;
		this.from = new Data(buf, pos);
		pos += from.getDecodeLen();
		this.to = new Data(buf, pos);
		pos += to.getDecodeLen();
		this.interval = new Data(buf, pos);
		// At this point pos points at interval, so this is the span from offset to the end of
		// interval; for example, values of 3, 3 and 2 bytes give 4+3+3+2 = 12.
		this.decodeLen = pos + interval.getDecodeLen() - offset;
	}

	public static int getChoice() {
		return 2;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(oad.build(), from.build(), to.build(), interval.build());
	}
}
