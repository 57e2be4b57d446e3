/*
 * A security identifier made of a 4-byte tag followed by an octet-string of extra data. It is
 * built from a tag and hex text, or decoded from a buffer, and build writes the tag first and then
 * the octet-string.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 安全标识 SID：标识 double-long-unsigned + 附加数据 octet-string
 */
public class SID extends ReportComponent {
	private final Data_DoubleLongUnsigned tag;
	private final Data_OctetString attachData;

	public SID(long tag, String attachHex) {
		this.tag = new Data_DoubleLongUnsigned(tag);
		this.attachData = new Data_OctetString(attachHex);
	}

	public SID(byte[] buf, int offset) {
		this.tag = new Data_DoubleLongUnsigned(buf, offset);
		// The tag occupies a fixed 4 bytes, so the octet-string starts at offset+4 and the total
		// length is 4 plus its length.
		this.attachData = new Data_OctetString(buf, offset + 4);
		this.decodeLen = 4 + attachData.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(tag.build(), attachData.build());
	}

	public long getTag() {
		return tag.getValue();
	}

	public Data_OctetString getAttachData() {
		return attachData;
	}
}
