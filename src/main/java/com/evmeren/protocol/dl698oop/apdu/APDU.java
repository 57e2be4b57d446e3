/*
 * Wraps one application-layer PDU: a tag byte, a service component and, for client requests, a
 * time tag. The decoding constructor picks the response or security class by tag and takes the
 * message list from data-carrying responses. It also keeps the received bytes, so build returns
 * them unchanged. For outgoing APDUs, build encodes the component and appends the time tag, using
 * a send time fixed at construction. join concatenates mixed parts for encoding.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.TI;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 应用层协议数据单元：APDU标识 + 服务数据，客户机请求后跟时间标签
 */
public class APDU extends ReportComponent {
	// 时间标签的允许传输延时时间(分钟)
	private static final int TIME_TAG_DELAY_MIN = 5;

	private int apduTag;
	/**
	 * Null when a decoded tag matches no case.
	 */
	private ReportComponent component;
	// 时间标签的发送时标，组帧多次(如先加密再组安全请求)时保持一致
	private Date sendTime;
	// 解码得到的原始字节
	private byte[] raw;
	private List<MsgData> msgDataList = new ArrayList<>();

	public APDU(int apduTag, ReportComponent component) {
		this(apduTag, component, false);
	}

	/**
	 * The send time is taken once here, so building the same APDU again yields the same time tag.
	 */
	public APDU(int apduTag, ReportComponent component, boolean timeTag) {
		this.apduTag = apduTag;
		this.component = component;
		if (timeTag) {
			sendTime = new Date();
		}
	}

	public APDU(byte[] buf, int offset) {
		apduTag = buf[offset] & 0xFF;
		int pos = offset + 1;
		// Only the get, set, action, report and proxy responses supply a message list; other tags
		// leave it empty.
		switch (apduTag) {
		case 0x10:
			component = new SecurityRequest(buf, pos);
			break;
		case 0x82:
			component = new ConnectResponse(buf, pos);
			break;
		case 0x85:
			GetResponse get = new GetResponse(buf, pos);
			msgDataList = get.msgDataList;
			component = get;
			break;
		case 0x86:
			SetResponse set = new SetResponse(buf, pos);
			msgDataList = set.msgDataList;
			component = set;
			break;
		case 0x87:
			ActionResponse action = new ActionResponse(buf, pos);
			msgDataList = action.msgDataList;
			component = action;
			break;
		case 0x88:
			ReportNotification report = new ReportNotification(buf, pos);
			msgDataList = report.msgDataList;
			component = report;
			break;
		case 0x89:
			ProxyResponse proxy = new ProxyResponse(buf, pos);
			msgDataList = proxy.msgDataList;
			component = proxy;
			break;
		case 0x90:
			component = new SecurityResponse(buf, pos);
			break;
		default:
			break;
		}
		// Everything from the tag to the end of the buffer counts as this APDU, so callers pass a
		// buffer that ends with it; Dl698Object cuts off FCS and 16H first.
		raw = Arrays.copyOfRange(buf, offset, buf.length);
		decodeLen = raw.length;
	}

	@Override
	public byte[] build() {
		// Decoded APDUs send back their received bytes instead of encoding again.
		if (raw != null) {
			return raw;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(apduTag);
		out.writeBytes(component.build());
		// 客户机请求(安全请求除外)带可选的时间标签
		if (apduTag < 0x10) {
			// Flag 0 means no time tag; flag 1 is followed by the send time and a TI built from 1
			// and the five-minute delay.
			out.write(sendTime == null ? 0 : 1);
			if (sendTime != null) {
				out.writeBytes(new Data_DateTime_S(sendTime).build());
				out.writeBytes(new TI(1, TIME_TAG_DELAY_MIN).build());
			}
		}
		return out.toByteArray();
	}

	public int getApduTag() {
		return apduTag;
	}

	public ReportComponent getComponent() {
		return component;
	}

	public List<MsgData> getMsgDataList() {
		return msgDataList;
	}

	@Override
	public String toString() {
		// Calls build, so a decoded APDU prints its received bytes.
		return "APDU[tag=" + apduTag + ", " + (component == null ? "" : component.getClass().getSimpleName())
				+ ", msgData=" + msgDataList.size() + ", " + ConvertUtils.bytes2hex(build()) + "]";
	}

	// 依次组帧：组件取其编码，列表为个数+各元素编码，整数为1字节
	static byte[] join(Object... parts) {
		// Example: join(0x05, a list of two components) writes 05, then 02, then both encodings.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof ReportComponent) {
				out.writeBytes(((ReportComponent) p).build());
			} else if (p instanceof List) {
				out.writeBytes(ConvertUtils.encodeLength(((List<?>) p).size()));
				for (Object e : (List<?>) p) {
					// List elements must be ReportComponents.
					out.writeBytes(((ReportComponent) e).build());
				}
			} else {
				// Any other part must be an Integer; only its low byte is written.
				out.write((Integer) p);
			}
		}
		return out.toByteArray();
	}
}
