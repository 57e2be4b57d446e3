/*
 * Represents one A-XDR Data value as a type tag plus a value object, and converts it between
 * bytes, the text form and the typed Java values consumers read. The byte constructor dispatches
 * on the tag to a component decoder, a float or double read, or a fixed-width integer read sized
 * by fixedSize; build reverses this through valueBytes. The String constructors go through
 * parseValue, which for arrays, structures and other components decodes hex back through the byte
 * constructor. getValue, getItemValue and toStringValue expose the stored value in three shapes.
 */
package com.evmeren.protocol.dl698oop.data;

import java.nio.ByteBuffer;
import java.util.List;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.CSD;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.MS;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RN;
import com.evmeren.protocol.dl698oop.reportcomponent.ROAD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.TI;
import com.evmeren.protocol.dl698oop.reportcomponent.TSA;

/**
 * A-XDR 数据 Data：类型标记(1字节) + 值。
 * 值对象：各 Data_* 类、报文组成类（OAD、TI、TSA…），array/structure 为元素列表 List&lt;Data&gt;（内部为 Data_Structure），
 * 其余整数类型为 Long，浮点为 Double，date_time/date/time/Scaler_Unit 为定长字节串。
 * 文本形式（toStringValue 与 Data(int, String) 互为逆）：数值十进制，bool 为 true/false，
 * octet-string 为十六进制，字符串原文，date_time_s 为 "yyyy-MM-dd HH:mm:ss"，OAD 为明码（",n" 为元素索引），
 * ROAD 为 {oad:"…",oads:["…"]}，array/structure 为带标记编码的十六进制，其余报文组成类为不带标记编码的十六进制
 */
public class Data extends ReportComponent {
	/**
	 * Tag byte as an unsigned value from 0 to 255.
	 */
	private final int type;
	/**
	 * Array and structure values are stored as Data_Structure so build and decodeLen work through
	 * the component; getValue unwraps them.
	 */
	private final Object value;

	/**
	 * @param type 类型标记
	 * @param value 值对象（array/structure 为 List&lt;Data&gt; 或 Data_Structure），或按该类型的文本形式给出的字符串
	 */
	@SuppressWarnings("unchecked")
	public Data(int type, Object value) {
		this.type = type;
		Object v = value instanceof String ? parseValue(type, (String) value) : value;
		// Lists, whether passed in or produced by parsing, are wrapped so that arrays and
		// structures always hold a Data_Structure.
		this.value = v instanceof List ? new Data_Structure((List<Data>) v) : v;
	}

	/**
	 * @param hex 带类型标记的 A-XDR 编码的十六进制串
	 */
	public Data(String hex) {
		// The trimmed hex must start with the tag byte; the whole string is converted and decoded
		// from position 0.
		this(ConvertUtils.transStrToBuff(hex.trim(), 0, hex.trim().length()), 0);
	}

	public Data(byte[] buf, int offset) {
		this.type = buf[offset] & 0xFF;
		int pos = offset + 1;
		// Nonzero only for fixed-width tags; component decoders below replace it with their own
		// decoded length.
		int size = fixedSize(type);
		ReportComponent rc = null;
		Object v;
		switch (type) {
		case 0:
			rc = new Data_Null();
			break;
		case 1:
		case 2:
			rc = new Data_Structure(buf, pos);
			break;
		case 3:
			rc = new Data_Boolean(buf, pos);
			break;
		case 4:
			rc = new Data_Bit_String(buf, pos);
			break;
		case 6:
			rc = new Data_DoubleLongUnsigned(buf, pos);
			break;
		case 9:
			rc = new Data_OctetString(buf, pos);
			break;
		case 10:
		case 12:
			rc = new Data_VisibleString(buf, pos, type == 12);
			break;
		case 17:
			rc = new Data_Unsigned(buf, pos);
			break;
		case 18:
			rc = new Data_LongUnsigned(buf, pos);
			break;
		case 22:
			rc = new Data_Enum(buf, pos);
			break;
		case 28:
			rc = new Data_DateTime_S(buf, pos);
			break;
		case 25:
		case 26:
		case 27:
		case 89:
			rc = new Data_OctetString_NoLength(buf, pos, size);
			break;
		case 81:
			rc = new OAD(buf, pos);
			break;
		case 82:
			rc = new ROAD(buf, pos);
			break;
		case 83:
			rc = new OMD(buf, pos);
			break;
		case 84:
			rc = new TI(buf, pos);
			break;
		case 85:
			rc = new TSA(buf, pos);
			break;
		case 86:
			rc = new MAC(buf, pos);
			break;
		case 87:
			rc = new RN(buf, pos);
			break;
		case 90:
			rc = new RSD(buf, pos);
			break;
		case 91:
			rc = new CSD(buf, pos);
			break;
		case 92:
			rc = new MS(buf, pos);
			break;
		case 93:
			rc = new SID(buf, pos);
			break;
		case 94:
			rc = new SID_MAC(buf, pos);
			break;
		case 95:
			rc = new COMDCB(buf, pos);
			break;
		case 96:
			rc = new RCSD(buf, pos);
			break;
		default:
			break;
		}
		// Component decoders take priority, then float and double, then plain integers; a tag
		// matching none of these throws.
		if (rc != null) {
			v = rc;
			size = rc.getDecodeLen();
		} else if (type == 23) {
			// Float is widened to double so both floating tags hold a Double.
			v = (double) ByteBuffer.wrap(buf, pos, 4).getFloat();
		} else if (type == 24) {
			v = ByteBuffer.wrap(buf, pos, 8).getDouble();
		} else if (size > 0) {
			// Tags 80 and 21 are read unsigned; other integer tags are sign-extended from their
			// first byte.
			v = readInteger(buf, pos, size, type == 80 || type == 21);
		} else {
			throw new IllegalArgumentException("不支持的数据类型:" + type);
		}
		this.value = v;
		// Adds one for the tag byte.
		this.decodeLen = 1 + size;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) type }, valueBytes());
	}

	/**
	 * Components encode themselves; integers are written big-endian in exactly fixedSize bytes, so
	 * 0x1234 under tag 16 gives bytes 12 34 and bits above that width are dropped.
	 */
	private byte[] valueBytes() {
		if (value instanceof ReportComponent) {
			return ((ReportComponent) value).build();
		}
		if (type == 23) {
			return ByteBuffer.allocate(4).putFloat(((Number) value).floatValue()).array();
		}
		if (type == 24) {
			return ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array();
		}
		long v = ((Number) value).longValue();
		byte[] b = new byte[fixedSize(type)];
		for (int i = b.length - 1; i >= 0; i--) {
			b[i] = (byte) v;
			v >>= 8;
		}
		return b;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return 值对象；array/structure 为元素列表 List&lt;Data&gt;
	 */
	public Object getValue() {
		// Unwraps Data_Structure so array and structure callers get the element list rather than
		// the wrapper.
		return value instanceof Data_Structure ? ((Data_Structure) value).getItems() : value;
	}

	/**
	 * 存入解码数据项的值：null 为 null，整数及枚举为 Long（未换算），bool 为 Boolean，
	 * octet-string 为十六进制串，bit-string 为 "0"/"1" 串，TSA 为地址串，其余为文本形式
	 */
	public Object getItemValue() {
		if (value instanceof Data_Null) {
			return null;
		}
		if (value instanceof Data_Boolean) {
			return ((Data_Boolean) value).getValue();
		}
		if (value instanceof Data_Unsigned) {
			return (long) ((Data_Unsigned) value).getValue();
		}
		if (value instanceof Data_LongUnsigned) {
			return (long) ((Data_LongUnsigned) value).getValue();
		}
		if (value instanceof Data_Enum) {
			return (long) ((Data_Enum) value).getValue();
		}
		if (value instanceof Data_DoubleLongUnsigned) {
			return ((Data_DoubleLongUnsigned) value).getValue();
		}
		if (value instanceof Long || value instanceof Double) {
			// Tag 80 integers come back as four-digit uppercase hex text, so 8192 gives 2000;
			// other Long and Double values pass through unscaled.
			return type == 80 ? toStringValue() : value;
		}
		// Everything else, including OAD, TSA, date_time_s and arrays, falls back to the text
		// form.
		return toStringValue();
	}

	/**
	 * 值的文本形式，可由 Data(type, 文本) 还原
	 */
	public String toStringValue() {
		// Tags with a specific text form are handled first by tag; the rest are dispatched on the
		// value's class.
		switch (type) {
		case 1:
		case 2:
			// build includes the tag byte, so the result can be fed straight back to Data(String).
			return ConvertUtils.bytes2hex(build());
		case 80:
			return String.format("%04X", value);
		case 81:
			return ((OAD) value).toStringValue();
		case 82:
			return ((ROAD) value).toStringValue();
		case 83:
			return ((OMD) value).toStringValue();
		case 85:
			return ((TSA) value).toStringValue();
		default:
			break;
		}
		if (value instanceof Data_Null) {
			return ((Data_Null) value).toStringValue();
		}
		if (value instanceof Data_Boolean) {
			return ((Data_Boolean) value).toStringValue();
		}
		if (value instanceof Data_Bit_String) {
			return ((Data_Bit_String) value).toStringValue();
		}
		if (value instanceof Data_DoubleLongUnsigned) {
			return ((Data_DoubleLongUnsigned) value).toStringValue();
		}
		if (value instanceof Data_OctetString) {
			return ((Data_OctetString) value).toStringValue();
		}
		if (value instanceof Data_OctetString_NoLength) {
			return ((Data_OctetString_NoLength) value).toStringValue();
		}
		if (value instanceof Data_VisibleString) {
			return ((Data_VisibleString) value).toStringValue();
		}
		if (value instanceof Data_Unsigned) {
			return ((Data_Unsigned) value).toStringValue();
		}
		if (value instanceof Data_LongUnsigned) {
			return ((Data_LongUnsigned) value).toStringValue();
		}
		if (value instanceof Data_Enum) {
			return ((Data_Enum) value).toStringValue();
		}
		if (value instanceof Data_DateTime_S) {
			return ((Data_DateTime_S) value).toStringValue();
		}
		// Other components such as TI or RSD become hex of their own encoding without the tag.
		if (value instanceof ReportComponent) {
			return ConvertUtils.bytes2hex(((ReportComponent) value).build());
		}
		// Remaining Long and Double values print in decimal.
		return String.valueOf(value);
	}

	/**
	 * 按类型把文本形式解析为值对象
	 */
	private static Object parseValue(int type, String s) {
		switch (type) {
		case 0:
			return new Data_Null();
		case 1:
		case 2:
			// Decodes the tagged hex and rejects an array given for a structure or the reverse;
			// the constructor then wraps the element list.
			Data d = new Data(s);
			if (d.getType() != type) {
				throw new IllegalArgumentException("数据类型不符:" + type + "," + s);
			}
			return d.getValue();
		case 3:
			return new Data_Boolean(s);
		case 4:
			return new Data_Bit_String(s);
		case 6:
			return new Data_DoubleLongUnsigned(s);
		case 9:
			return new Data_OctetString(s);
		case 10:
		case 12:
			return new Data_VisibleString(s, type == 12);
		case 17:
			return new Data_Unsigned(s);
		case 18:
			return new Data_LongUnsigned(s);
		case 22:
			return new Data_Enum(s);
		case 28:
			return new Data_DateTime_S(s);
		case 23:
		case 24:
			// Both floating tags parse into a Double; the float tag narrows it only when encoded.
			return Double.parseDouble(s.trim());
		case 80:
			// Tag 80 text is hex, matching toStringValue.
			return Long.parseLong(s.trim(), 16);
		case 25:
		case 26:
		case 27:
		case 89:
			return new Data_OctetString_NoLength(s);
		case 81:
			return new OAD(s);
		case 82:
			return new ROAD(s);
		case 83:
			return new OMD(s);
		case 85:
			return new TSA(s);
		case 86:
			return new MAC(s);
		case 87:
			return new RN(s);
		default:
			break;
		}
		// Plain integer tags parse as signed decimal.
		if (fixedSize(type) > 0) {
			return Long.parseLong(s.trim());
		}
		// 其余报文组成类：不带标记编码的十六进制
		byte[] b = ConvertUtils.transStrToBuff(s.trim(), 0, s.trim().length());
		// The tag is prepended so the byte constructor picks the component decoder, so TI hex
		// becomes a TI object; a tag without a decoder throws there.
		return new Data(ConvertUtils.concat(new byte[] { (byte) type }, b), 0).getValue();
	}

	/**
	 * 定长类型的值字节数，变长或复合类型为0
	 */
	private static int fixedSize(int type) {
		// Must agree with the byte constructor: a tag with a nonzero size here and no component
		// decoder is read as an integer of that width.
		switch (type) {
		case 15:
		case 17:
		case 22:
			return 1;
		case 16:
		case 18:
		case 80:
		case 89:
			return 2;
		case 27:
			return 3;
		case 5:
		case 6:
		case 23:
			return 4;
		case 26:
			return 5;
		case 28:
			return 7;
		case 20:
		case 21:
		case 24:
			return 8;
		case 25:
			return 10;
		default:
			return 0;
		}
	}

	/**
	 * Example: bytes FF FE signed with size 2 start at -1, then (-1 << 8) | 0xFE gives -2; read
	 * unsigned the same bytes give 65534.
	 */
	private static long readInteger(byte[] buf, int pos, int size, boolean unsigned) {
		long v = unsigned ? 0 : buf[pos];
		for (int i = unsigned ? 0 : 1; i < size; i++) {
			v = (v << 8) | (buf[pos + i] & 0xFF);
		}
		return v;
	}

	@Override
	public String toString() {
		return "Data[" + type + ":" + toStringValue() + "]";
	}
}
