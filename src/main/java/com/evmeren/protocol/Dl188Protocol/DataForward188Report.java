/*
 * Builds a transparent-forwarding frame for a meter: buildReport lays out a start byte, the meter
 * type, a seven-byte byte-reversed address, a control code, a length byte, the data mark bytes, an
 * optional serial byte, a control byte, an additive checksum and the end byte 22. Settings come
 * from the setters, and dataMark must hold three semicolon-separated fields that buildReport
 * parses. The frame is returned trimmed, with its hex form kept in dataValue; any failure is
 * logged and yields null.
 */
package com.evmeren.protocol.Dl188Protocol;

import com.evmeren.util.HexDump;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构造188透明转发报文
 */
public class DataForward188Report {
	private static final Logger log = LoggerFactory.getLogger(DataForward188Report.class);

	private String meterAddr=null;			// 电表表地址
	private int meterType=0;			// 电表类型
	private int ser=0;					// 序号
	private String dataMark=null;		// 数据标识：控制码;数据标识;写标示
	private int ctrType=0;				// 控制类型
	private String dataValue=null;		// 最近一次构造的报文(十六进制)

	/***
	 * 获取转发188报文帧
	 */
	public byte[] buildReport(){
		byte[] sendBuff=new byte[512];
		int frameIndex=0;
		try{
			sendBuff[frameIndex++] = 0x68;
			sendBuff[frameIndex++] = (byte) meterType;              // 0 表示电表  不是0 表示费控表
			if (dataMark == null || dataMark.length() == 0) {
				// With no data mark the address becomes the twelve-digit all-nines value,
				// replacing any address set before.
				meterAddr = "999999999999";
			}
			if (meterAddr == null || meterAddr.length() > 14) {
				log.debug("电表地址格式错误");
				return null;
			}
			// Left-pads to 14 hex digits, i.e. seven bytes; e.g. 123456789012 becomes
			// 00123456789012 and, after pair reversal, the bytes 12 90 78 56 34 12 00.
			while (meterAddr.length() < 14) {
				// 添0补齐
				meterAddr = "0"+meterAddr;
			}
			byte[] b=null;
			try{
				b=HexDump.hexStringToByteArray(reverseString(meterAddr));
			}catch(Exception e){
				log.debug("表地址中含有错误字符");
				return null;
			}

			frameIndex=buildReport(sendBuff,frameIndex, b);
			// 控制码
			byte Ctr0 = (byte) Integer.parseInt(parseDataMark(dataMark)[0]);
			sendBuff[frameIndex++] = Ctr0;
			// 数据长度LEN：召测数据数据标识码与数据项字节数+备用字节数
			int lenPos=frameIndex;
			sendBuff[frameIndex++] = 0;                     // 长度
			// 数据标识
			if (dataMark != null) {
				try{
					String note = parseDataMark(dataMark)[1];
					b=HexDump.hexStringToByteArray(note);
				}catch(Exception e){
					log.debug("数据标识中含有未知字符");
					return null;
				}
				frameIndex = buildReport(sendBuff, frameIndex, b);
			}
			// ser
			if(ser != 0){
				sendBuff[frameIndex++] = (byte) ser;
			}
			// 准备控制
			byte ctrOnOff = (byte) Integer.parseInt(parseDataMark(dataMark)[2]);
			sendBuff[frameIndex++] = ctrOnOff;
			// 长度
			sendBuff[lenPos] = (byte) (frameIndex-lenPos-1);
			// crc
			sendBuff[frameIndex]=getCrc(sendBuff,frameIndex);
			frameIndex++;
			sendBuff[frameIndex++] = 22;
			byte[] buff=new byte[frameIndex];
			System.arraycopy(sendBuff, 0,buff, 0, frameIndex);
			dataValue=HexDump.toHexString(buff).toString();
			log.debug(dataValue);
			return buff;
		}catch(Exception e){
			log.error("数据异常",e);
		}
		return null;
	}
	/**
	 * 校验和(sum) 数据域校验码为起始字符到校验码之间各八位代码的算术和，不计超过256的溢出值。 算术和计算包括从协议类型开始到校验码之间各个字段的代码。
	 * @return byte
	 */
	private byte getCrc(byte[] sendBuff, int frameIndex) {
		// Byte addition wraps, so the result is the sum mod 256; e.g. 0x68 + 0xA0 = 0x108 keeps
		// 0x08.
		byte crc=0;
		for(int i=0;i<frameIndex;i++){
			crc+=sendBuff[i];
		}
		return crc;
	}
	/**
	 * 字节顺序互换
	 * @return String
	 */
	public String reverseString(String s){
		if(s==null||s.length()<=1){
			return s;
		}
		String ret=new String();
		// Walks two-character pairs from the end; with an odd length the first character is
		// dropped, e.g. "12345" gives "4523".
		for(int i=s.length()-2;i>=0;i=i-2){
			ret+=s.charAt(i);
			ret+=s.charAt(i+1);
		}
		return ret;
	}
	/***
	 *  拼接字节数组
	 */
	private int buildReport(byte[] buff, int frameIndex, byte[] data){
		// If the data would overrun the buffer, the index is returned unchanged and nothing is
		// copied.
		if(frameIndex<0||data.length<0||buff.length<(frameIndex+data.length)){
			return frameIndex;
		}
		for(int i=0;i<data.length;i++){
			buff[frameIndex++] = data[i];
		}
		return frameIndex;
	}
	/**
	 * 分解数据标识
	 * 控制码；数据标识；写标示
	 * @return String[]
	 */
	private String[] parseDataMark(String dataMark) {
		String[] tmp = dataMark.split(";");
		return tmp;
	}
	/**
	 * 字节顺序转换
	 * @return String
	 */
	public String reverseData(byte[] buff,int start,int len){
		if(buff==null||start<0||len<0){
			return HexDump.toHexString(buff).toString();
		}
		byte[] ret=new byte[len];
		int pos=0;
		// Copies len bytes from start in reverse, so the bytes 12 34 56 become the hex text
		// 563412.
		for(int i=start+len-1;i>=start;i--){
			ret[pos++]=buff[i];
		}
		return HexDump.toHexString(ret).toString();
	}

	public String getMeterAddr() {
		return meterAddr;
	}

	public void setMeterAddr(String meterAddr) {
		this.meterAddr = meterAddr;
	}

	public int getMeterType() {
		return meterType;
	}

	public void setMeterType(int meterType) {
		this.meterType = meterType;
	}

	public int getSer() {
		return ser;
	}

	public void setSer(int ser) {
		this.ser = ser;
	}

	public String getDataMark() {
		return dataMark;
	}

	public void setDataMark(String dataMark) {
		this.dataMark = dataMark;
	}

	public int getCtrType() {
		return ctrType;
	}

	public void setCtrType(int ctrType) {
		this.ctrType = ctrType;
	}

}
