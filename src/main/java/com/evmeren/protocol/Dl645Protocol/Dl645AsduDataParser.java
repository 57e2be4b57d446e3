/*
 * Turns DL645 meter response frames into DbData records ready for storage. parser reads the meter
 * address from the frame and looks up the measure point in ShareGlobalObj to fill a template
 * DbData. It then cuts out the data identifier and data field, shifts their bytes by -51 and hands
 * them to parse. parse calls asduParse, which decodes the data field into DbData copies of the
 * template holding DataCode name/value pairs, using the Dl645Global configuration for that
 * identifier or one of two hard-coded layouts. parse then gives curve records an interval and
 * per-point times, reading and updating MeterInfo's seq, data time and previously buffered
 * records.
 */
package com.evmeren.protocol.Dl645Protocol;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.dl645.Dl645DataItem;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.fe.dl645.Dl645ProtocolItem;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.util.HexDump;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dl645解析
 *
 */
public class Dl645AsduDataParser 
{
	private static final  Logger log = LoggerFactory.getLogger(Dl645AsduDataParser.class);  
	/**
	 * Supplies the per-style byte decoders that asduParse calls with the data buffer and a running
	 * offset.
	 */
	private Dl645DataParserTools func = new Dl645DataParserTools();
	/**
	 * Used by parser to reverse the address bytes and to apply the -51 byte shift to the
	 * identifier and data.
	 */
	private DataForward645Report report =new DataForward645Report();
		
	//返回一个dataCode
	private DataCode getDataCode(String code, Object value) {
		// The description is not set here; each caller sets it after the value is decoded.
		DataCode dac = new DataCode();
		dac.setName(code);
		dac.setValue(value);
		return dac;
	}
	/**
	 * 获取指定单元数据
	 * @param meterInfo
	 * @param dataFlag
	 * @param dataValue
	 * @param db
	 * @return
	 */
	@SuppressWarnings("unused")
	public ArrayList<DbData> asduParse(MeterInfo meterInfo 
			,byte[] dataFlag,byte[] dataValue 
			,DbData db){
		// The version picks which configuration maps are searched, so the same identifier can
		// decode differently per version.
		Integer version = meterInfo.getVersion();
		ArrayList<DbData> dbDatas =new ArrayList<DbData>();
		//以数据项标识为键值存放对应的数据单元
		StringBuffer strCode = new StringBuffer();
		// Builds the lookup key as uppercase hex in the byte order given, e.g. {0x01, 0x0A} gives
		// "010A".
		for(int i = 0;i<dataFlag.length;i++){
			strCode.append(String.format("%02X", dataFlag[i]));
		}
		// Both lookups must succeed to use the configured path; otherwise the hard-coded branches
		// below are tried.
		List<Dl645DataItem> dl645DataItems = Dl645Global.getInstance().getDl645ConfigMap(version).get(strCode.toString());
		Dl645ProtocolItem dl645ProtocolItem = Dl645Global.getInstance().getDl645ItemMap(version).get(strCode.toString());
		// Only ArrayIndexOutOfBoundsException is caught here; records already added to dbDatas are
		// still returned when it fires.
		try {
			Date dataTime = db.getTime();
			if(dl645DataItems != null && dl645ProtocolItem != null){
				//指针位置
				int pos = 0;
				//曲线处理先获取数据时标
				if(dl645ProtocolItem.getIsCurve() && meterInfo.getSeq() == 0){
					dataTime = func.getDateStyle3Date(dataValue, pos);
					pos = pos + 5;
				}
				// n is the point number written into each curve record; for later segments it
				// continues from the buffered count, e.g. 4 previous records make the first new
				// record point 4.
				int n = 0;
				if(meterInfo.getSeq() != 0)
					n += meterInfo.getPreviousDatas().size();
				// Each outer pass builds one record from the full list of configured items, so the
				// data field may hold several records back to back.
				while(pos < dataValue.length){
					DbData tmpDb = new DbData();
					tmpDb.setTmnlAssetNo(db.getTmnlAssetNo());
					tmpDb.setTmnlAddr(db.getTmnlAddr());
					tmpDb.setAreaCode(db.getAreaCode());
					tmpDb.setOrgNo(db.getOrgNo());
					tmpDb.setIsValid(db.getIsValid());
					tmpDb.setCT(db.getCT());
					tmpDb.setPT(db.getPT());
					tmpDb.setPn(db.getPn());
					tmpDb.setDataId(db.getDataId());
					if(db.getMeterID() > 0){
						tmpDb.setMeterID(db.getMeterID());
					}
					tmpDb.setTime(dataTime);
					tmpDb.setMark(db.getMark());
					tmpDb.setDataType(db.getDataType());
					tmpDb.setEventFromType(db.getEventFromType());
					tmpDb.setEventIsStart(db.getEventIsStart());
					tmpDb.setDataSource(db.getDataSource());
					tmpDb.setMeterID(db.getMeterID());
					tmpDb.setOrigiMessage(db.getOrigiMessage());
					tmpDb.setCollSource(db.getCollSource());
					tmpDb.setMetAddr(db.getMetAddr());
					// The configured value type replaces the template's only when it is positive.
					if(dl645ProtocolItem.getValuetype()>0)
						tmpDb.setValueType(dl645ProtocolItem.getValuetype());
					//获取入库DataCode
					ArrayList<DataCode> dataCodes = new ArrayList<DataCode>();
					// The point number is stored first, under the key plus "000" (e.g. "010A000");
					// parse later reads the first DataCode of each record as this number.
					if(dl645ProtocolItem.getIsCurve()){
						DataCode dataCodeN = new DataCode();
						dataCodeN.setName(strCode.toString()+"000");
						dataCodeN.setValue(n);
						dataCodes.add(dataCodeN);
					}
					String timeString = "";
					// Starting at the epoch lets the first parsed style-4 time replace it, so the
					// latest event time ends up kept.
					Date eventTime = new Date(0);
					//遍历报文中的数据单元
					for(Dl645DataItem dl645DataItem : dl645DataItems){
						// A failing item is dropped alone; the finally block still advances pos so
						// the items after it stay aligned.
						try{
							//按配置来获取数据值
							DataCode dataCode = null;
							switch(dl645DataItem.getDataStyle())
							{
							case 1:
								dataCode = getDataCode(dl645DataItem.getCode(),
										func.getDataStyle1Double(dataValue,pos,dl645DataItem.getLen(),dl645DataItem.getPointCnt()));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 2:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle2(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 3:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle3(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 4:
								// The style-4 string must match "yyyy-MM-dd HH:mm:ss"; if parsing
								// throws, the item is not added because the add comes after.
								timeString = func.getDateStyle4(dataValue,pos);
								dataCode = getDataCode(dl645DataItem.getCode(),timeString);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								if(dl645ProtocolItem.getIsEvent() && eventTime.before(sdf.parse(timeString))){
									eventTime = sdf.parse(timeString);
								}
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 5:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle5(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 6:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle6(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 7:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle7(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 8:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle8(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 9:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle9(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 10:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle10(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 11:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getAsciiStyle11(dataValue,pos,dl645DataItem.getLen()));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 12:
								//多位的BIT处理
								List<Dl645DataItem> bitItems = dl645DataItem.getChildDataItem();
								if(bitItems!=null && !bitItems.isEmpty())
								{
									for(Dl645DataItem bitItem : bitItems){
										dataCode = getDataCode(bitItem.getCode(),func.getBitValue(dataValue,pos,dl645DataItem.getLen(),bitItem.getPos(),bitItem.getLen()));
										dataCode.setDescription(dl645DataItem.getName());
										dataCodes.add(dataCode);
									}
								}else{
									dataCode = getDataCode(dl645DataItem.getCode(),func.getBitString12(dataValue,pos,dl645DataItem.getLen()));
									dataCode.setDescription(dl645DataItem.getName());
									dataCodes.add(dataCode);
							}
								break;
							case 13:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDateStyle13(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 14:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDataStyle14Int(dataValue,pos,dl645DataItem.getLen()));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 15:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDataStyle15(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 16:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDataStyle16(dataValue,pos));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							case 17:
								dataCode = getDataCode(dl645DataItem.getCode(),func.getDataStyle17(dataValue,pos,dl645DataItem.getLen(),dl645DataItem.getPointCnt()));
								dataCode.setDescription(dl645DataItem.getName());
								dataCodes.add(dataCode);
								break;
							default:
								break;
							}
						}catch(Exception e){
							continue;
						}
						finally{
							// pos moves by the configured len even for failed items or unknown
							// styles; once data runs out the record ends, leaving out any
							// remaining items.
							pos += dl645DataItem.getLen();
							if(pos >= dataValue.length){
								break;							
							}
						}
					}
					// Event records are forced to type and group 5 and use the latest event time
					// instead of the frame or curve time.
					if(dl645ProtocolItem.getIsEvent()){
						tmpDb.setDataType(5);
						tmpDb.setDataGroup(5);
						tmpDb.setTime(eventTime);
					}
					tmpDb.setDataCodes(dataCodes);
					dbDatas.add(tmpDb);
					n ++;
				}
			}
			else if (Arrays.equals(dataFlag, new byte[]{(byte)0xFF, 0x00, (byte)0x90, 0x04})) {
				DbData tmpDb = new DbData();
				tmpDb.setTmnlAssetNo(db.getTmnlAssetNo());
				tmpDb.setTmnlAddr(db.getTmnlAddr());
				tmpDb.setOrgNo(db.getOrgNo());
				tmpDb.setIsValid(db.getIsValid());
				tmpDb.setCT(db.getCT());
				tmpDb.setPT(db.getPT());
				tmpDb.setPn(db.getPn());
				tmpDb.setDataId(db.getDataId());
				if(db.getMeterID() > 0){
					tmpDb.setMeterID(db.getMeterID());
				}
				tmpDb.setTime(dataTime);
				tmpDb.setMark(db.getMark());
				tmpDb.setDataType(db.getDataType());
				tmpDb.setEventFromType(db.getEventFromType());
				tmpDb.setEventIsStart(db.getEventIsStart());
				tmpDb.setDataSource(db.getDataSource());
				tmpDb.setMeterID(db.getMeterID());
				tmpDb.setOrigiMessage(db.getOrigiMessage());
				tmpDb.setCollSource(db.getCollSource());
				tmpDb.setMetAddr(db.getMetAddr());
				tmpDb.setDataCodes(new ArrayList<DataCode>());
				DataCode dc;
				// All entries go into this one record, so the names below repeat once per entry.
				int count = func.getDataStyle14Int(dataValue, 0, 1);
				dc = new DataCode();
				dc.setName("FF009004001");
				dc.setValue(count);
				tmpDb.getDataCodes().add(dc);
				int index = 1;
				for (int i = 0; i < count; ++i) {
					
					dc = new DataCode();
					dc.setName("FF009004002");
					dc.setValue(func.getDataStyle14Int(dataValue, index, 2));
					tmpDb.getDataCodes().add(dc);
					index += 2;
					
					dc = new DataCode();
					dc.setName("FF009004003");
					byte[] tmp = new byte[6];
					// The six entry bytes become a string through HexDump.toHexRString.
					System.arraycopy(dataValue, index, tmp, 0, tmp.length);
					dc.setValue(HexDump.toHexRString(tmp));
					tmpDb.getDataCodes().add(dc);
					index += 6;
					
					dc = new DataCode();
					dc.setName("FF009004004");
					dc.setValue(dataValue[index] & 0xFF);
					tmpDb.getDataCodes().add(dc);
					++index;
					
					dc = new DataCode();
					dc.setName("FF009004005");
					// The last byte of each entry is stored multiplied by 300.
					dc.setValue((dataValue[index] & 0xFF) * 300);
					tmpDb.getDataCodes().add(dc);
					++index;
				}
				dbDatas.add(tmpDb);
			} else if ((dataFlag[3] & 0xFF) == 0x06) {
				String val = HexDump.toHexString(dataValue).toString();
				if(!val.startsWith("A0A0"))
					return null;
				// Splitting on "A0A0" gives one chunk per record; the empty chunk before the
				// leading separator is skipped.
				String[] valArray = val.split("A0A0");
				for (String valSpilt : valArray) {
					if (StringUtil.isEmptyString(valSpilt)) {
						continue;
					}
					DbData tmpDb = new DbData();
					tmpDb.setTmnlAssetNo(db.getTmnlAssetNo());
					tmpDb.setTmnlAddr(db.getTmnlAddr());
					tmpDb.setOrgNo(db.getOrgNo());
					tmpDb.setIsValid(db.getIsValid());
					tmpDb.setCT(db.getCT());
					tmpDb.setPT(db.getPT());
					tmpDb.setPn(db.getPn());
					tmpDb.setDataId(db.getDataId());
					if(db.getMeterID() > 0){
						tmpDb.setMeterID(db.getMeterID());
					}
					tmpDb.setTime(dataTime);
					tmpDb.setMark(db.getMark());
					tmpDb.setDataType(db.getDataType());
					tmpDb.setEventFromType(db.getEventFromType());
					tmpDb.setEventIsStart(db.getEventIsStart());
					tmpDb.setDataSource(db.getDataSource());
					tmpDb.setMeterID(db.getMeterID());
					tmpDb.setOrigiMessage(db.getOrigiMessage());
					tmpDb.setCollSource(db.getCollSource());
					tmpDb.setMetAddr(db.getMetAddr());
					tmpDb.setDataCodes(new ArrayList<DataCode>());
					String[] values = valSpilt.split("AA");
					// A chunk with fewer than seven "AA" parts makes the whole call return null,
					// discarding records built from earlier chunks.
					if(values.length < 7)
						return null;
					DataCode dc = new DataCode();
					// Hex characters 2 to 12 of the chunk are five bytes, decoded as a style-3
					// time; the first byte is skipped.
					byte[] buff = HexDump.hexStringToByteArray(valSpilt.substring(2, 12));
					int pos = 0;
					dc.setName("01000006001");
					dc.setValue(func.getDateStyle3(buff, pos));
					tmpDb.getDataCodes().add(dc);
					
					// The first part after character 12 holds three 2-byte values with 1 decimal
					// (codes 002 to 004), three 3-byte style-17 values with 3 (005 to 007) and one
					// 2-byte value with 2 (008), 17 bytes in all.
					buff = HexDump.hexStringToByteArray(values[0].substring(12));
					try {
						if(buff.length > 0)
						{
							for (int i = 0; i < 3; ++i) {
								dc = new DataCode();
								// Plain concatenation works here because i + 2 stays a single
								// digit, giving "01000006002" to "01000006004".
								dc.setName("0100000600" + (i + 2));
								dc.setValue(func.getDataStyle1Double(buff, pos, 2, 1));
								tmpDb.getDataCodes().add(dc);
								pos += 2;
							}
							
							for (int i = 0; i < 3; ++i) {
								dc = new DataCode();
								dc.setName("0100000600" + (i + 5));
								dc.setValue(func.getDataStyle17(buff, pos, 3, 3));
								tmpDb.getDataCodes().add(dc);
								pos += 3;
							}
							
							dc = new DataCode();
							dc.setName("01000006008");
							dc.setValue(func.getDataStyle1Double(buff, pos, 2, 2));
							tmpDb.getDataCodes().add(dc);
							// pos is reset so the next part is read from its own offset 0.
							pos = 0;
						}
						
						// The second part holds eight 3-byte style-17 values with 4 decimals,
						// codes 009 to 016.
						buff = HexDump.hexStringToByteArray(values[1]);
						
						if(buff.length > 0)
						{
							
							for (int i = 0; i < 4; ++i) {
								dc = new DataCode();
								// The three-character code suffix comes from
								// CommMethods.StretchStringByLen, because these indexes reach two
								// digits.
								String idn = CommMethods.StretchStringByLen(String.valueOf(9 + i), "0", 3);
								dc.setName("01000006" + idn);
								dc.setValue(func.getDataStyle17(buff, pos, 3, 4));
								tmpDb.getDataCodes().add(dc);
								pos += 3;
							}
							
							for (int i = 0; i < 4; ++i) {
								dc = new DataCode();
								String idn = CommMethods.StretchStringByLen(String.valueOf(13 + i), "0", 3);
								dc.setName("01000006" + idn);
								dc.setValue(func.getDataStyle17(buff, pos, 3, 4));
								tmpDb.getDataCodes().add(dc);
								pos += 3;
							}
						}
					} catch (Exception e) {
						// An error in the first two parts is logged and null is returned for the
						// whole call.
						log.error("", e);
						return null;
					}
					
					
					
					// Failures from here on are not caught in this block; only an
					// ArrayIndexOutOfBoundsException is caught, by the outer handler.
					pos = 0;
					// The third part holds four 2-byte values with 3 decimals, codes 017 to 020.
					buff = HexDump.hexStringToByteArray(values[2]);
					if(buff.length > 0)
					{
						for (int i = 0; i < 4; ++i) {
							dc = new DataCode();
							String idn = CommMethods.StretchStringByLen(String.valueOf(17 + i), "0", 3);
							dc.setName("01000006" + idn);
							dc.setValue(func.getDataStyle1Double(buff, pos, 2, 3));
							tmpDb.getDataCodes().add(dc);
							pos += 2;
						}
						pos = 0;
					}
					
					
					// The fourth and fifth parts each hold four 4-byte values with 2 decimals,
					// codes 021 to 024 and 025 to 028.
					buff = HexDump.hexStringToByteArray(values[3]);
					if(buff.length > 0)
					{
						for (int i = 0; i < 4; ++i) {
							dc = new DataCode();
							String idn = CommMethods.StretchStringByLen(String.valueOf(21 + i), "0", 3);
							dc.setName("01000006" + idn);
							dc.setValue(func.getDataStyle1Double(buff, pos, 4, 2));
							tmpDb.getDataCodes().add(dc);
							pos += 4;
						}
						pos = 0;
					}
					
					buff = HexDump.hexStringToByteArray(values[4]);
					if(buff.length > 0)
					{
						for (int i = 0; i < 4; ++i) {
							dc = new DataCode();
							String idn = CommMethods.StretchStringByLen(String.valueOf(25 + i), "0", 3);
							dc.setName("01000006" + idn);
							dc.setValue(func.getDataStyle1Double(buff, pos, 4, 2));
							tmpDb.getDataCodes().add(dc);
							pos += 4;
						}
						pos = 0;
					}
					
					// The sixth part holds two 3-byte values with 4 decimals, codes 029 and 030.
					buff = HexDump.hexStringToByteArray(values[5]);
					if(buff.length > 0)
					{
						for (int i = 0; i < 2; ++i) {
							dc = new DataCode();
							String idn = CommMethods.StretchStringByLen(String.valueOf(29 + i), "0", 3);
							dc.setName("01000006" + idn);
							dc.setValue(func.getDataStyle1Double(buff, pos, 3, 4));
							tmpDb.getDataCodes().add(dc);
							pos += 3;
						}
					}
					dbDatas.add(tmpDb);
				}
			}
			else{
				// An unmatched identifier yields an empty list, not null.
				log.debug("请检查DataItem645中是否配置该数据项[{}]",strCode);
			}
		}catch(ArrayIndexOutOfBoundsException e){
			log.warn("数组越界");
		}
		return dbDatas;
	}
	/**
	 * Runs one fixed frame through the same cut-out and shift steps as parser, using version 13,
	 * and prints the records.
	 */
	public static void main(String[] args) {
		 String msg = "6873992305000068910A33333437343434343434A816";
		 byte[] recvBuff = HexDump.hexStringToByteArray(msg);
		 Dl645AsduDataParser dl645AsduDataParser = new Dl645AsduDataParser();
		 DataForward645Report report =new DataForward645Report();
		 byte[] dataFlagBuff = new byte[4];
		 System.arraycopy(recvBuff, 10, dataFlagBuff, 0, dataFlagBuff.length);
		 dataFlagBuff = report.dataAddNumber(dataFlagBuff, 0, dataFlagBuff.length, -51);
		 int len = (recvBuff[9] & 0xFF) - 4;
		 byte[] data = null;
		 if(len>0){
			 data = new byte[len];
			 System.arraycopy(recvBuff, 14, data, 0, len);
			 data = report.dataAddNumber(data, 0, data.length, -51);
		 }
		 DbData data2 =new DbData();
		 data2.setTime(new Date());
		 MeterInfo meterInfo = new MeterInfo();
		 meterInfo.setVersion(13);
		 ArrayList<DbData> datas = dl645AsduDataParser.asduParse(meterInfo, dataFlagBuff, data, data2);
		 for(int i =0;i<datas.size();i++){
			 DbData dbData = datas.get(i);
			 System.out.println(dbData.toString());
		 }
	}
	/**
	 * 将RecvBuff 解析为List<DbData>
	 * @param recvBuff
	 * @param terminalAddr
	 * @param mi
	 * @return List<DbData>
	 */
	public List<DbData> parser(byte[] recvBuff, String terminalAddr, MeterInfo mi){
		// The meter address comes from frame bytes 1 to 6; when it matches MeterInfo's address,
		// the first getMeterAddrAddZeroNum characters are dropped, e.g. "001234567890" with 2
		// gives "1234567890".
		String meterAddr = report.reverseData(recvBuff, 1, 6);
	 	String meterInfoMeterAddr = mi.getMeterAddr();
	 	int meterAddrAddZeroNum = mi.getMeterAddrAddZeroNum();
	 	if(meterInfoMeterAddr.equals(meterAddr)){
	 		meterAddr = meterInfoMeterAddr.substring(meterAddrAddZeroNum, 12);
	 	}else{
	 		log.error("EdataMp == null , tmnlAddr:[{}], meterInfoMeterAddr:[{}], meterAddr:[{}], meterAddrAddZeroNum:[{}]"
	 				,terminalAddr, meterInfoMeterAddr, meterAddr, meterAddrAddZeroNum);
	 	}
	 	ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
	 	EDataMp eDataMp = null;
		try {
			// A failed lookup is only logged; the code then takes the no-measure-point branch
			// below.
			eDataMp = shareGlobalObj.getMpByCommAddr(terminalAddr, meterAddr);
			log.debug("Dl645DataParser:[{}][{}]", terminalAddr, meterAddr);
		} catch (Exception e1) {
			log.error("获取EdataMp 终端地址:[{}]中的表地址:[{}]错误", terminalAddr, meterAddr, e1);
		}
		if(eDataMp == null){
			log.error("EdataMp ==null, tmnlAddr:[{}], meterInfoMeterAddr:[{}], meterAddr:[{}], meterAddrAddZeroNum:[{}]"
					, terminalAddr, meterInfoMeterAddr, meterAddr, meterAddrAddZeroNum);
		}
		DbData db = new DbData();
		List<DbData> dbDatas = null;
		// With a measure point, CT and PT default to 1 when null and the meter ID to 0.
		if(eDataMp!=null){
			String orgNo = eDataMp.getOrgNo();//获取eDataMp的orgNo
			db.setTmnlAssetNo(eDataMp.getMpId().getTmnlAssetNo());
			db.setTmnlAddr(terminalAddr);
			OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
			if(oorg != null){
				db.setAreaCode(oorg.getAreaCode());
			}
			db.setOrgNo(orgNo);
			db.setIsValid(eDataMp.getIsValid());
			
			Integer ct = eDataMp.getCt();
			Integer pt = eDataMp.getPt();
			db.setCT(ct == null?1:ct);
			db.setPT(pt == null?1:pt);
			db.setPn(eDataMp.getMpId().getMpSn().shortValue());
			db.setDataId(eDataMp.getId());
			if(eDataMp.getMeterId() == null){
				db.setMeterID(0l);
			}else{
				db.setMeterID(eDataMp.getMeterId());
			}
			db.setCollSource(mi.getCollSource());
		}else{
		    // A data ID of -1 marks a frame with no measure point; the meter ID comes from
		    // MeterInfo and the asset number from the terminal parameters, if they exist.
		    db.setDataId(-1l);
		    TerminalObject tmp = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		    db.setTmnlAddr(terminalAddr);
		    db.setMeterID(mi.getMeterID());
		    if(tmp!=null){
		    	db.setTmnlAssetNo(tmp.getTmnlAssetNo());
		    }
		    db.setCollSource(mi.getCollSource());
		}
		// These defaults apply to every frame; curve and event records later replace the time.
		db.setTime(new Date());
		db.setMark(0);
		db.setDataType(0);
		db.setEventFromType(1);
		db.setEventIsStart((short)1);
		db.setDataSource(1);
		db.setOrigiMessage(HexDump.toHexString(recvBuff).toString());
		db.setMetAddr(meterAddr);
		
		byte[] dataFlagBuff = null;
		// Version 97 frames carry a 2-byte identifier at offset 10 with data from offset 12; other
		// versions use 4 bytes and data from offset 14.
		if (mi.getVersion() == 97)
			dataFlagBuff = new byte[2];
		else
			dataFlagBuff = new byte[4];
		System.arraycopy(recvBuff, 10, dataFlagBuff, 0, dataFlagBuff.length);
		dataFlagBuff = report.dataAddNumber(dataFlagBuff, 0, dataFlagBuff.length, -51);
		// The length byte at offset 9 covers identifier plus data, e.g. 0x0A with version 13
		// leaves 6 data bytes at offsets 14 to 19.
		int len = (recvBuff[9] & 0xFF) - 4;
		if(mi.getVersion() == 97)
		{
			len += 2;
		}
		// data stays null when the frame has no data bytes after the identifier.
		byte[] data = null;
		if(len>0){
			data = new byte[len];
			if(mi.getVersion() == 97)
			{
				System.arraycopy(recvBuff, 12, data, 0, len);
			}
			else
			{
				System.arraycopy(recvBuff, 14, data, 0, len);
			}
			// Both the identifier and the data are shifted by -51 before decoding, so the config
			// keys must match the shifted identifier.
			data = report.dataAddNumber(data, 0, data.length, -51);
		}
		dbDatas = parse(mi, dataFlagBuff, data, db);
		return dbDatas;
	}
	
	
	/**
	 * Adds curve timing and buffered earlier segments to asduParse's result; a null result is
	 * passed through unchanged.
	 */
	public ArrayList<DbData> parse(MeterInfo meterInfo 
			,byte[] dataFlag,byte[] dataValue 
			,DbData db){
		ArrayList<DbData> dbDatas = null;
		dbDatas = asduParse(meterInfo, dataFlag, dataValue, db);
		if(dbDatas == null)
			return dbDatas;
		//获取曲线间隔
		int interval = 0;
		// Interval in seconds is 86400 divided by the point count, e.g. 96 points give 900; every
		// record gets it.
		if(meterInfo.getPointNum() > 0){
			for(DbData dbData : dbDatas){
				//曲线间隔时间
				dbData.setInterval(24*3600/meterInfo.getPointNum());
			}
			interval = 24*3600/meterInfo.getPointNum();
		}
		if(meterInfo.getNote() != null){
			// The note is looked up in the version-13 item map whatever the meter's version; only
			// curve items go further.
			Dl645ProtocolItem dl645ProtocolItem = Dl645Global.getInstance().getDl645ItemMap(13).get(meterInfo.getNote());
			if(dl645ProtocolItem != null && dl645ProtocolItem.getIsCurve()){	
				if(interval <= 0){
					log.debug("电表地址:[{}], 曲线任务获取间隔值失败",meterInfo.getMeterAddr());
					return dbDatas;
				}
				//按点号计算每条数据的时间
				if(meterInfo.getDataTime() != null){
					LocalDateTime dataTime = LocalDateTime.now();
					int point = 0;
					// For later segments, record k (from 1) gets data time plus k intervals, e.g.
					// 00:00 with 900 s gives 00:15, 00:30, 00:45, and 00:45 is stored back for the
					// next segment.
					if(meterInfo.getSeq() != 0){
						for(DbData dbData : dbDatas){
							point++;
							dataTime = DateTimeUtil.Date2LocalDateTime(meterInfo.getDataTime());
							dataTime = dataTime.plusSeconds(point*interval);
							dbData.setTime(DateTimeUtil.LocalDateTime2Date(dataTime));
						}
						meterInfo.setDataTime(DateTimeUtil.LocalDateTime2Date(dataTime));
					}else{
						// For the first segment, the point number in the first DataCode offsets
						// each time from the first record's time, e.g. point 2 at 900 s from 08:00
						// gives 08:30; point 0 leaves the first record unchanged.
						for(DbData dbData :dbDatas){
							String po = dbData.getDataCodes().get(0).getValue().toString();
							point = Integer.parseInt(po);
							dataTime = DateTimeUtil.Date2LocalDateTime(dbDatas.get(0).getTime());
							dataTime = dataTime.plusSeconds(point*interval);
							dbData.setTime(DateTimeUtil.LocalDateTime2Date(dataTime));
						}
						meterInfo.setDataTime(DateTimeUtil.LocalDateTime2Date(dataTime));
					}
				}
				
				//数据组装
				if(meterInfo.getPreviousDatas() == null || meterInfo.getPreviousDatas().isEmpty())
					return dbDatas;
				ArrayList<DbData> dbDatas2 =new ArrayList<>();
				dbDatas2.addAll(meterInfo.getPreviousDatas());
				dbDatas2.addAll(dbDatas);
				dbDatas = dbDatas2;
			}
		}
		return dbDatas ;
	}
}
