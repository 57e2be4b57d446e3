/*
 * Decodes an A-ResultRecord from a byte buffer into MsgData objects. It also holds the static
 * helpers that other response decoders reuse to turn DAR outcomes, A-ResultNormal entries and Data
 * values into MsgData. The constructor reads OAD, RCSD and the choice byte, then either records
 * one DAR status or walks each row, pairing every decoded column value with its OAD. rowMsgData
 * then picks out the address and time columns and flattens the rest through addItems and
 * addLeaves, scaling integers with scaler. The static freeze2359 flag is shared by every decode in
 * the process and is only consulted for rows whose parent OI is 0x5004.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.enumtype.E_DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.CSD;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.ROAD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.DataItem;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A-ResultRecord：SEQUENCE { OAD, RCSD, CHOICE { DAR [0], SEQUENCE OF A-RecordRow [1] } }，每行记录解为一个 MsgData。
 * 同时提供 A-ResultNormal 等结果到 MsgData 的转换。
 */
public class ResultRecord extends ReportComponent {
	// 现场终端日冻结时标为23:59时，入库时间顺延到次日零点
	private static boolean freeze2359 = false;

	/**
	 * The record's own OAD; a row's parent OAD starts from it but is replaced by the OAD of any
	 * ROAD column.
	 */
	private OAD oad;
	private List<MsgData> msgDataList = new ArrayList<>();
	/**
	 * Exact bytes consumed by the constructor, returned unchanged by build so re-encoding needs no
	 * rebuild.
	 */
	private byte[] raw;

	public ResultRecord(byte[] buf, int offset) {
		int pos = offset;
		oad = new OAD(buf, pos);
		pos += oad.getDecodeLen();
		RCSD rcsd = new RCSD(buf, pos);
		pos += rcsd.getDecodeLen();
		// Choice 0 means the whole record failed: one MsgData carries the DAR status and no rows
		// follow.
		if (buf[pos++] == 0) {
			DAR dar = new DAR(buf, pos);
			pos += dar.getDecodeLen();
			msgDataList.add(darMsgData(oad.getOi(), oad, dar));
		} else {
			DataSize rows = new DataSize(buf, pos);
			pos += rows.getDecodeLen();
			// Each row holds exactly one Data per CSD in RCSD order, so pos must advance across
			// every column before the next row starts.
			for (int r = 0; r < rows.getSize(); r++) {
				// 每列一个 Data，ROAD 列为其关联对象的数组，展开成一列一个对象
				List<OAD> cols = new ArrayList<>();
				List<Data> values = new ArrayList<>();
				// Reset for each row; if several ROAD columns appear, the last one's OAD becomes
				// the row's parent.
				OAD parent = oad;
				for (CSD csd : rcsd.getCsdList()) {
					Data d = new Data(buf, pos);
					pos += d.getDecodeLen();
					if (csd.getChoice() == 0) {
						cols.add(csd.getOad());
						values.add(d);
					} else {
						ROAD road = csd.getRoad();
						parent = road.getOad();
						// A ROAD column's value is matched to its OADs by position; a non-array
						// value or a short array leaves the remaining columns null, so two OADs
						// and a one-element array give the element and then null.
						List<Data> arr = d.getType() == 1 ? elements(d) : new ArrayList<>();
						for (int i = 0; i < road.getOads().size(); i++) {
							cols.add(road.getOads().get(i));
							values.add(i < arr.size() ? arr.get(i) : null);
						}
					}
				}
				msgDataList.add(rowMsgData(parent, cols, values));
			}
		}
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	// 一行记录：202A 为电表地址，6042 存储时标，6041 采集成功时标，2021 冻结时标，201E 事件发生时间
	private static MsgData rowMsgData(OAD parent, List<OAD> cols, List<Data> values) {
		// Starts as a success MsgData whose data time is its creation time, which survives only
		// when the row has no usable time column.
		MsgData md = newMsgData(parent.getOi(), parent, E_DAR.SUCCESS.getErrCode());
		String meterAddr = null;
		Date freezeTime = null, storeTime = null, succTime = null, occurTime = null;
		Object storeValue = null;
		for (int i = 0; i < cols.size(); i++) {
			Data v = values.get(i);
			switch (cols.get(i).getOi()) {
			case 0x202A:
				meterAddr = v == null ? null : (String) v.getItemValue();
				break;
			case 0x6042:
				storeTime = time(v);
				storeValue = v == null ? null : v.getItemValue();
				break;
			case 0x6041:
				succTime = time(v);
				break;
			case 0x2021:
				freezeTime = time(v);
				break;
			case 0x201E:
				occurTime = time(v);
				break;
			default:
				break;
			}
		}
		int groups = 0;
		for (int i = 0; i < cols.size(); i++) {
			int oi = cols.get(i).getOi();
			// Address and time columns are metadata, not data groups; 0x201E is not in this list,
			// so an occurrence-time column is also emitted as items.
			if (oi == 0x202A || oi == 0x6040 || oi == 0x6041 || oi == 0x6042 || oi == 0x2021) {
				continue;
			}
			// The item code is the column's OI hex string followed by 016042FF, and its value is
			// the store-time column's text, added before the column's own items.
			if (storeTime != null && parent.getOi() != 0x5002 && parent.getOi() != 0x5003) {
				// 采集存储时标随各组数据入库; 曲线按数据时间排点, 不带存储时标
				md.getDataItems().add(new DataItem(cols.get(i).getOiHexStr() + "016042FF", storeValue));
			}
			// Each non-metadata column counts as one group, however many leaf items it expands to.
			addItems(md.getDataItems(), cols.get(i), values.get(i));
			groups++;
		}
		// 只有23:59的日冻结才让数据时间与采集成功时标为同一对象
		Date dataTime = freezeTime != null ? freezeTime : storeTime != null ? storeTime : occurTime != null ? occurTime
				: succTime != null ? new Date(succTime.getTime()) : md.getDataTime();
		// Data time falls back in the order freeze, store, occurrence, a copy of the
		// collection-success time, then creation time.
		md.setDataTime(dataTime);
		md.setCollSuccTime(succTime);
		// The test uses dataTime, so with no freeze column a store or occurrence time at 23:59
		// also qualifies.
		if (freeze2359 && parent.getOi() == 0x5004 && isAt2359(dataTime)) {
			// 转换时按同一对象判断，顺延到次日零点
			md.setCollSuccTime(dataTime);
		}
		md.setDataTypeCount(groups);
		md.setMeterAddr(meterAddr);
		md.setMeterData(meterAddr != null);
		md.setEventType(meterAddr != null ? 1 : 0);
		// Any parent OI from 0x3000 to 0x3FFF marks an event; 0x5002 and 0x5003 mark curve data.
		md.setEvent(parent.getOi() >> 12 == 3);
		md.setCurve(parent.getOi() == 0x5002 || parent.getOi() == 0x5003);
		return md;
	}

	/**
	 * Reads hour and minute in the JVM's default time zone, the same zone Data_DateTime_S uses
	 * when it builds the Date.
	 */
	private static boolean isAt2359(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY) == 23 && c.get(Calendar.MINUTE) == 59;
	}

	/**
	 * Returns null for a missing column or any value that is not date_time_s, which lets the
	 * data-time fallback move on.
	 */
	private static Date time(Data v) {
		return v != null && v.getValue() instanceof Data_DateTime_S ? ((Data_DateTime_S) v.getValue()).getDateTime() : null;
	}

	/**
	 * Only valid for array or structure Data, whose getValue returns the element list.
	 */
	@SuppressWarnings("unchecked")
	private static List<Data> elements(Data d) {
		return (List<Data>) d.getValue();
	}

	/**
	 * Data time defaults to now; callers overwrite it when the payload carries a time.
	 */
	static MsgData newMsgData(int dataType, OAD parentOad, int status) {
		MsgData md = new MsgData();
		md.setDataItems(new ArrayList<>());
		md.setDataType(dataType);
		md.setParentOad(parentOad);
		md.setStatus(status);
		md.setDataTime(new Date());
		return md;
	}

	/**
	 * Status comes from mapping the DAR code through E_DAR.
	 */
	static MsgData darMsgData(int dataType, OAD parentOad, DAR dar) {
		return newMsgData(dataType, parentOad, E_DAR.getResult(dar.getDar()).getErrCode());
	}

	/**
	 * A-ResultNormal：SEQUENCE { OAD, CHOICE { DAR [0], Data [1] } }，加一个 MsgData
	 * @return 结果之后的位置
	 */
	static int readResultNormal(byte[] buf, int pos, List<MsgData> out) {
		OAD oad = new OAD(buf, pos);
		pos += oad.getDecodeLen();
		// Choice 0 is a failure carrying a DAR status; otherwise one Data value is flattened into
		// a single group.
		if (buf[pos++] == 0) {
			DAR dar = new DAR(buf, pos);
			out.add(darMsgData(oad.getOi(), oad, dar));
			return pos + dar.getDecodeLen();
		}
		Data data = new Data(buf, pos);
		MsgData md = newMsgData(oad.getOi(), oad, E_DAR.SUCCESS.getErrCode());
		addItems(md.getDataItems(), oad, data);
		md.setDataTypeCount(1);
		out.add(md);
		return pos + data.getDecodeLen();
	}

	/**
	 * SEQUENCE OF A-ResultNormal / A-ResultRecord
	 * @return 序列之后的位置
	 */
	static int readResults(byte[] buf, int pos, boolean record, List<MsgData> out) {
		// Each entry's length is only known after decoding it, so pos advances one entry at a
		// time.
		DataSize n = new DataSize(buf, pos);
		pos += n.getDecodeLen();
		for (int i = 0; i < n.getSize(); i++) {
			if (record) {
				ResultRecord rr = new ResultRecord(buf, pos);
				out.addAll(rr.getMsgDataList());
				pos += rr.getDecodeLen();
			} else {
				pos = readResultNormal(buf, pos, out);
			}
		}
		return pos;
	}

	/**
	 * 数据展开为 DataItem：编码为对象清晰码前10位 + 叶子序号(从1起)，数组与结构体按深度优先展开
	 */
	static void addItems(List<DataItem> items, String prefix, int scaler, Data data) {
		// A fresh counter makes leaf numbering for this value start at 01.
		addLeaves(items, prefix, scaler, data, new int[1]);
	}

	// 访问单个元素时序号从该元素起
	private static void addItems(List<DataItem> items, OAD oad, Data data) {
		// Example: element index 3 starts the counter at 2, so the first leaf is numbered 03;
		// index 0 starts at 0 and gives 01.
		addLeaves(items, oad.getClearCode().substring(0, 8) + "00", scaler(oad.getOi(), oad.getAttributeId()), data,
				new int[] { Math.max(oad.getElementIndex() - 1, 0) });
	}

	/**
	 * The one-element array is a counter shared across the recursion, so leaves of nested arrays
	 * and structures keep rising numbers in depth-first order.
	 */
	private static void addLeaves(List<DataItem> items, String prefix, int scaler, Data data, int[] no) {
		if (data != null && (data.getType() == 1 || data.getType() == 2)) {
			for (Data e : elements(data)) {
				addLeaves(items, prefix, scaler, e, no);
			}
			return;
		}
		Object value = data == null ? null : data.getItemValue();
		// Only Long values are scaled; Boolean, text and null pass through. Example: raw 12345
		// with scaler -2 becomes 123.45.
		if (scaler != 0 && value instanceof Long) {
			value = BigDecimal.valueOf((Long) value, -scaler).doubleValue();
		}
		// Two uppercase hex digits, so the 16th leaf is 10 and numbers past 255 widen the code.
		items.add(new DataItem(String.format("%s%02X", prefix, ++no[0]), value));
	}

	/**
	 * 换算：按 DL/T 698.45 各对象的换算及单位属性
	 */
	static int scaler(int oi, int attributeId) {
		// Returns the power-of-ten exponent applied to raw integers; 0 means no scaling. Example:
		// OI 0x2000 gives -1, so raw 2205 becomes 220.5.
		if (oi < 0x1000) {
			// 电能量 kWh，属性4为高精度
			return attributeId == 4 ? -4 : -2;
		}
		if (oi < 0x2000) {
			// 最大需量 kW
			return -4;
		}
		switch (oi) {
		case 0x2000: // 电压 V
		case 0x2002: // 电压相角
		case 0x2003: // 电压电流相角
		case 0x2004: // 有功功率 W
		case 0x2005: // 无功功率 var
		case 0x2006: // 视在功率 VA
		case 0x2007: // 一分钟平均有功功率
		case 0x2008: // 一分钟平均无功功率
		case 0x2009: // 一分钟平均视在功率
		case 0x2010: // 表内温度
			return -1;
		case 0x200F: // 电网频率 Hz
		case 0x2011: // 时钟电池电压
		case 0x2026: // 电压不平衡率
		case 0x2027: // 电流不平衡率
		case 0x2031: // 月度用电量
		case 0x2032: // 阶梯结算用电量
			return -2;
		case 0x2001: // 电流 A
		case 0x200A: // 功率因数
			return -3;
		case 0x2017: // 当前有功需量
		case 0x2018: // 当前无功需量
		case 0x2019: // 当前视在需量
			return -4;
		default:
			return 0;
		}
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public OAD getOad() {
		return oad;
	}

	public List<MsgData> getMsgDataList() {
		return msgDataList;
	}

	public static boolean isFreeze2359() {
		return freeze2359;
	}

	/**
	 * Static and process-wide: changing it affects every later row decoded on any thread.
	 */
	public static void setFreeze2359(boolean freeze2359) {
		ResultRecord.freeze2359 = freeze2359;
	}
}
