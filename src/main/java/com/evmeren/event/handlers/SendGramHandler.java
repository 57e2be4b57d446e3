/*
 * Sends one downlink frame from a TaskResultObject. It rejects an empty buffer, works out the
 * protocol from the task or the terminal's parameters, lets that protocol's parser wrap the link
 * layer, then copies the bytes into a ProtocolModel. The model is published as JSON on the down
 * topic, keyed by the terminal address, and the frame is also saved when DBConn.isReport2Db is on.
 * Any exception inside is logged, not rethrown.
 */
package com.evmeren.event.handlers;

import com.alibaba.fastjson.JSON;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.Handler;
import com.evmeren.fe.dbservice.DBConn;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.kafka.KafkaProducer;
import com.evmeren.model.comm.MessageType;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下行报文发送处理类
 * 把规约组好的报文包装成ProtocolModel经Kafka发给终端所在的网关
 */
public class SendGramHandler implements Handler {
	private static final Logger log = LoggerFactory.getLogger(SendGramHandler.class);
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();

	@Override
	public void action(EventSource es) {
		TaskResultObject resultObj = (TaskResultObject) es.getAttribute("object");
		try {
			String tmnlAddr = resultObj.getTerminalAddr();
			// The length check comes before linkDataPackage, so a result that carries no payload
			// never reaches the parser.
			if (resultObj.getRetMsgLen() <= 0 || resultObj.getRetMsgBuf() == null) {
				log.error("终端地址:[{}]下行报文为空,任务ID:[{}]", tmnlAddr, resultObj.getTaskID());
				return;
			}
			TerminalObject terminalObj = shareGlobalObjVar.getTerminalPara(tmnlAddr);
			String protocol = resultObj.getTaskProtoType();
			// The task's own protocol wins; the terminal's protocolCode is used only when the task
			// gives none and the terminal is known.
			if (protocol == null && terminalObj != null) {
				protocol = terminalObj.getProtocolCode();
			}
			if (shareGlobalObjVar.getProtoParser(protocol) != null) {	// 规约插件封装链路层(376.1: 帧头、地址、AUX、校验)
				shareGlobalObjVar.getProtoParser(protocol).linkDataPackage(tmnlAddr, resultObj);
			}
			// The copy is taken after linkDataPackage, so it reflects whatever buffer and length
			// that call leaves behind; copyOf trims the buffer to exactly getRetMsgLen bytes.
			byte[] message = Arrays.copyOf(resultObj.getRetMsgBuf(), resultObj.getRetMsgLen());
			// protocolType drives the station-address mask below and the byte read for afnStr. For
			// example, a masterNo of 0x85 stays 0x85 for Dl698_45 but becomes 0x05 under the 0x7F
			// mask.
			ProtocolType protocolType = getProtocolType(protocol);

			ProtocolModel model = new ProtocolModel();
			model.setTmnlAddr(tmnlAddr);
			// 主站地址与上行过滤(NewUpReportProcess)一致: 376.1取低7位
			model.setStationAddr(shareGlobalObjVar.getMasterNo() & (protocolType == ProtocolType.Dl698_45 ? 0xFF : 0x7F));
			model.setGateIp(resultObj.getGatewayIp());
			// Keeps the low 16 bits, so a port that arrives as the negative 16-bit value -1 is
			// sent as 65535.
			model.setGatePort(resultObj.getGatewayPort() & 0xFFFF);
			model.setFrontIp(shareGlobalObjVar.getLocalIp());
			model.setProtocolType(protocolType);
			model.setMessages(message);
			model.setDirUp(false);
			model.setMsgTime(LocalDateTime.now());
			model.setMessageType(MessageType.BUSINESS_REQUEST);
			// Keying by tmnlAddr sends every frame for one terminal with the same message key.
			KafkaProducer.getInstance().Send(KafkaParam.getInstance().getDownTopic(), tmnlAddr, JSON.toJSONString(model));
			log.info("发送网关[{}:{}]终端[{}]的数据:[{}],长度[{}]", model.getGateIp(), model.getGatePort(), tmnlAddr,
					HexDump.toHexString(message).toString(), message.length);

			//保存报文
			if (DBConn.isReport2Db()) {
				// Reads byte 3 for Dl698_45 and byte 12 for the others. A frame shorter than 4 or
				// 13 bytes throws here and ends in the catch below, after the frame has already
				// been sent.
				String afnStr = (protocolType == ProtocolType.Dl698_45) ? String.valueOf(message[3] & 7) : String.valueOf(message[12] & 0xFF);
				// With no cached terminal parameters, the collection mode comes from
				// getCollModebyCommType instead of the terminal.
				shareGlobalObjVar.saveReport(tmnlAddr, (byte) 1, afnStr, shareGlobalObjVar.getLocalIp(), model.getGateIp(),
						(terminalObj == null) ? shareGlobalObjVar.getCollModebyCommType((byte) 1) : terminalObj.getCollMode(),
						message.length, new StringBuffer(HexDump.toHexString(message)));
			}
		} catch (Exception e) {
			log.error("终端地址:[{}]下行报文发送失败", resultObj.getTerminalAddr(), e);
		}
	}

	/**
	 * 规约号对应网关的协议类型: 24 DL/T 698.45, 5 Q/GDW 376.1-2009, 其余(6) Q/GDW 376.1
	 */
	private ProtocolType getProtocolType(String protocol) {
		// Plain string comparison, so null, "6" or any unlisted code, including one with stray
		// spaces such as " 24", falls through to Dl376_1.
		if ("24".equals(protocol)) {
			return ProtocolType.Dl698_45;
		} else if ("5".equals(protocol)) {
			return ProtocolType.Dl376_1_09;
		}
		return ProtocolType.Dl376_1;
	}
}
