/*
 * Parses one received frame for a task, decodes the record units it carries, stores them in the
 * database and returns them as DbData entries in a Response. explainData checks the repeated
 * length and the control byte. It then walks the data units from index 14, each headed by a
 * two-byte pn and a two-byte fn. getClass4Data sends fn 1, 2 or 3 to a handler that reads a
 * little-endian record count and then fixed-size records. Each handler adds DataCode entries to
 * that unit's DbData, upserts its records through a MERGE batch, and returns the index after the
 * bytes it read. explainData uses that index to find the EC bytes, the checksum and the end byte.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class Dl698ExC4Data_13 {

	private static final Logger log = LoggerFactory.getLogger(Dl698ExC4Data_13.class);
	
/**
 * Supplies the length, checksum and byte-to-number/string helpers used by every method below; one
 * is created per parser instance.
 */
private Dl698Functions_13 func = null ;
	
	private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
	
	/**
	 * Hold the two EC bytes read by the most recent explainData call whose control byte had bit
	 * 0x20 set; they stay in the fields after the call returns.
	 */
	private byte EC1=0,EC2=0;
	
	/**
	 * Cleared at the start of every explainData call; the EC copy to the terminal object at the
	 * end of that method runs only while this is true.
	 */
	private boolean isSetEc=false;
	public Dl698ExC4Data_13(){
		func = new Dl698Functions_13();
	}
	
	/**
	 * Returns a Response whose data list is null on every failure path and, on success, holds one
	 * DbData per data unit in frame order; some failures are also reported through
	 * taskObj.addLowLessReports, others only return.
	 */
	public Response explainData(TaskQueueObject taskObj){
	
		/* 报文解析位置 */
		int count = 0;
		/* 是否带事件计数器EC */
		boolean isAcd = false;	
		/* 是否有时间标签  */
		boolean isTpv = false;

		// Cleared first so a flag left by an earlier frame cannot trigger the EC write for this
		// one.
		isSetEc=false;
	
		byte recBuf[] = null;
		String tmnlAddress = null;
		Date startTime = null;
		Response resPonse = new Response();
		ArrayList<DbData> dbDatasList= new ArrayList<DbData>();
		
		
		// A null message ends here before any byte is read, with no report.
		if (taskObj.getTaskMessage() == null) {
			resPonse.setDbDatas(null);
			return resPonse;
		}
		
		try {
			recBuf = taskObj.getTaskMessage();
			startTime = taskObj.getTermTask().getTaskStartTimeForApp();
			tmnlAddress = taskObj.getTermTask().getTerminalAddr();
		} catch (Exception ex) {
			log.error("get taskObj error!!! ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
		}
		
		// The frame length is read from bytes 1–2 and must equal the copy in bytes 3–4; the
		// comparison is skipped when the first value is not positive. This one value fixes both
		// where the data units must end and which byte holds the checksum.
		int class1Length = func.getLength(recBuf[count+1],recBuf[count+2]);
		if(class1Length > 0){
			if(class1Length != func.getLength(recBuf[count+3],recBuf[count+4])){
				taskObj.addLowLessReports("报文长度错","class1Length=" + class1Length+ " error" );
				resPonse.setDbDatas(null);
				return resPonse;
			}
		}
		
		// Bit 0x20 of the byte at index 6 means two EC bytes follow the last data unit, so
		// content_length is reduced by 2 below.
		if ((func.getShort(recBuf[count+6]) & 0x20) == 0x20) {
			isAcd = true;
		}
		
		// When the low four bits of the same byte equal 9, parsing stops with null data and no
		// report, before any data unit is read.
		if((func.getShort(recBuf[count+6]) & 0x0F) == 9 )
		{
			resPonse.setDbDatas(null);
			return resPonse;
		}
		
		// Bytes 7 to 13 are not read. The units must end exactly at content_length + 6. Example:
		// length 20 with bit 0x20 set gives content_length 18, so the units end at 24, EC sits at
		// 24–25, the checksum at 26 and 0x16 at 27; without the bit the units end at 26 and the
		// checksum is at 26.
		count=14;
		int content_length = class1Length;
		if (isAcd) {
			content_length -= 2;
		}
		if (isTpv) {
			content_length = content_length - 6;
		}
		while (true) {
			if (count < content_length + 6) {
				// getPn returns -1 only when exactly one of its two bytes is zero; that rejects
				// the whole frame with a report.
				short pn = getPn(recBuf, count);		
				if (pn < 0) {
					taskObj.addLowLessReports("校验出错","上送报文测量点组合异常");
					resPonse.setDbDatas(null);
					return resPonse;
				}			
				count+=2;
				short fn = getFn(recBuf, count);
				count+=2;
				try{
				// Only an exception raised outside the handler call reaches this catch; exceptions
				// thrown inside a handler are caught in getClass4Data.
				count = getClass4Data(taskObj,recBuf, count, pn, fn, dbDatasList,tmnlAddress,startTime);
				}catch(Exception ex){					
					taskObj.addLowLessReports("解析中报文长度异常","ArrayIndexOutOfBoundsException");
					resPonse.setDbDatas(null);
					return resPonse;
				}			
				if (count < 0) {
					log.error("getClass1Data.count<0! ,任务ID:[{}]" ,taskObj.getTermTask().getTaskId());
					resPonse.setDbDatas(null);
					return resPonse;
				}
			} else {
				// Arriving here past the expected end means the last unit read beyond the declared
				// length; the frame is rejected without a report.
				if (count != content_length + 6) {
				
					resPonse.setDbDatas(null);
					return resPonse;
				}
				// EC bytes are read only when bit 0x20 was set; each passes through func.getInt
				// and is narrowed back to a byte.
				if (isAcd) 
				{
					// EC1、EC2
					EC1 = (byte) func.getInt(recBuf[count]);
					EC2=(byte) func.getInt(recBuf[count+1]);
					log.debug("ExC1Data,recbuf,EC1=[{}],EC2=[{}]",EC1,EC2);
					count+=2;
				}
				if (isTpv) 
				{
					// 跳过时间标签Tp
					count += 6;
				}
				// The checksum comes from func.checkSum with start 6 and class1Length and must
				// equal the byte at count, which is index 6 + class1Length whenever the unit walk
				// ended exactly, with or without EC.
				byte check = func.checkSum(recBuf, 6, class1Length);
				if (recBuf[count] != check) 
				{
					taskObj.addLowLessReports("校验出错","buf[count]=" + recBuf[count] + "check=" + check);
					resPonse.setDbDatas(null);
					return resPonse;
				}
				count++;
				// The byte after the checksum must be 0x16; otherwise data is null and nothing is
				// reported.
				if (recBuf[count] != 0x16) 
				{
					resPonse.setDbDatas(null);
					return resPonse;
				}
			
				// The handlers have already run their database upserts by this point, before the
				// checksum and end byte were checked, and a rejected frame does not undo them.
				resPonse.setDbDatas(dbDatasList);
				// EC values reach the terminal object looked up by address only when isSetEc is
				// true and that object exists.
				if(isSetEc)
				{
					TerminalObject tmpTermObj=ShareGlobalObj.getInstance().getTerminalPara(tmnlAddress);
					if(tmpTermObj!=null)
					{
						tmpTermObj.setTerminalReadEC1(EC1);
						tmpTermObj.setTerminalReadEC2(EC2);
					}
				}
				return resPonse;
			}
		}
	}
	
	/**
	 * Decodes the two pn bytes. Both zero gives 0; exactly one zero gives -1; otherwise (second
	 * byte − 1) × 8 plus the 1-based position of the lowest set bit in the first byte. Example,
	 * taking 0x02 as 2: bytes 0x04, 0x02 give (2 − 1) × 8 + 3 = 11. Only the lowest set bit
	 * counts. An exception is logged and returns the value reached so far, 0.
	 */
	private short getPn(byte[] buf, int startp) {

		short d1 = 0; 
		short d2 = 0;
		short pn = 0;
		try {
			
			if (buf[startp] == 0 && buf[startp + 1] ==0 ) {
				pn = 0;
				return pn;
			}else if(buf[startp] == 0 || buf[startp + 1] ==0 )
			{
				return -1;
			}
			
			
			d2 = (short) ((func.getInt(buf[startp+1]) - 1) << 3);
			// The first byte is non-zero by this point, so the scan from bit 0 upward always finds
			// a bit and sets pn.
			for (int i = 0; i < 8; i++) {

				byte temp_d1 = (byte) (1 << i);
				if ((buf[startp] & temp_d1) == temp_d1) {
					d1 = (short) (i + 1);
					pn = (short) (d2 + d1);
					break;
				}
			}
			return pn;

		} catch (Exception ex) {
			log.error("", ex);
			return pn;
		}
	}
	
	/**
	 * Decodes the two fn bytes as second byte × 8 plus the 1-based position of the lowest set bit
	 * in the first byte, with no minus one and no zero checks, unlike getPn. Example: 0x04, 0x00
	 * gives 3, handled by errorRecordHandler. A zero first byte leaves 0, which no case of the
	 * switch in getClass4Data matches.
	 */
	public short getFn(byte[] buf, int startp) {

		short d1 = 0;
		short d2 = 0;
		short fns = 0;
		try {
			d2 = (short) (func.getShort(buf[startp+1]) << 3);
			for (int i = 0; i < 8; i++) {
				byte temp_d1 = (byte) (1 << i);
				if ((buf[startp] & temp_d1) == temp_d1) {
					d1 = (short) (i + 1);
					fns = (short) (d2 + d1);
					break;
				}
			}
			return fns;
		} catch (Exception ex) {
			log.error("", ex);

		}
		return fns;
	}
	
	/**
	 * Builds one DbData for this unit, fills its meter fields from the measurement point found by
	 * terminal address and pn, runs the handler for fn, appends the DbData to dbList and returns
	 * the index after the unit's bytes.
	 */
	private int getClass4Data(TaskQueueObject taskObj,byte[] buf, int count, short pn, short fn, ArrayList<DbData> dbList, String tmnlAddress ,Date startTime) throws Exception
	{
		ArrayList<DataCode> dataCodes=new ArrayList<DataCode>();
		String terminalId="";
		try {
			// The task's asset number is used first, with the terminal parameter looked up by
			// address as fallback when it is empty. A null asset number makes isEmpty throw, so
			// terminalId stays null. A missing terminal in the fallback throws, so terminalId
			// stays empty. Both exceptions are only logged, and the records are written with that
			// value.
			terminalId=taskObj.getTermTask().getTmnlAssetNo();
			if(terminalId.isEmpty())
			{
				TerminalObject tmpTermObj=shareGlobalObj.getTerminalPara(tmnlAddress);
				terminalId=tmpTermObj.getTmnlAssetNo();
			}	
		} catch (Exception e) {
			log.error("" ,e);
		}
		DbData db =new DbData();
		db.setPn(pn);
		// When no measurement point is found, CT, PT, data id and meter id are left unset on db,
		// and the handlers still copy db.getMeterID into every record.
		EDataMp eDataMp=shareGlobalObj.getMp(tmnlAddress, pn);
		if(eDataMp!=null)
		{
			Integer ct=eDataMp.getCt();
			Integer pt=eDataMp.getPt();
			// A null CT or PT is stored as 1.
			db.setCT((ct==null)?1:ct);
			db.setPT((pt==null)?1:pt);
			db.setDataId(eDataMp.getId());
			// A null meter id is stored as 0, so records of such a point share meter id 0 in the
			// MERGE key.
			if (eDataMp.getMeterId() == null) {
				db.setMeterID(0L);
			}else {
				db.setMeterID(eDataMp.getMeterId());
			}
		}
		db.setTmnlAddr(tmnlAddress);
		// The asset number on db comes from the terminal parameter, not from terminalId above, so
		// the two can differ when the task carries its own asset number.
		TerminalObject tmpTermObj=shareGlobalObj.getTerminalPara(tmnlAddress);
		if(tmpTermObj!=null)
		{
			db.setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
		}		
		db.setTime(startTime);
		// Every DbData built by this class gets data group 15.
		db.setDataGroup(15);
		try 
		{
			// Any fn other than 1–3 reads no bytes, so the returned index sits just after the four
			// identifier bytes and the DbData is added with an empty code list. If a handler
			// throws, count keeps its entry value and the DbData keeps the codes added before the
			// throw.
			switch(fn)
			{
			case 1:
				count = usageRecordHandler(buf, count, dataCodes, terminalId, db);
				break;
			case 2:
				count = unliquidatedRecordHandler(buf, count, dataCodes, terminalId, db);
				break;
			case 3:
				count = errorRecordHandler(buf, count, dataCodes, terminalId, db);
				break;
			}
		} 
		catch (Exception ex) 
		{
			log.error("" ,ex);
		}
		
		// Codes are attached after the handler so a partly filled list is still stored with the
		// unit.
		db.setDataCodes(dataCodes);
		dbList.add(db);
		
		return count;
	}
	
	// fn=1 用电记录
	private int usageRecordHandler(byte[] buf, int count, ArrayList<DataCode> dataCodes, String terminalId, DbData db) 
	{
		// The record count is two bytes, low byte first: 0x03, 0x00 gives 3 and 0x00, 0x01 gives
		// 256. Each record takes 41 bytes: 4 sequence, 1 type, 6 start time, 6 end time, 8 card
		// number and four 4-byte amounts. A count of 0 reads nothing more but still calls
		// usageData2DB with an empty list.
		byte num1 = buf[count++];
		byte num2 = buf[count++];
		int length = ((((num2 & 0xFF) << 8) + (num1 & 0xFF)) & 0xFFFF);
		
		DataCode len = new DataCode("1E7711", length, "数据帧包含记录总条数");
		dataCodes.add(len);
		List<E_USED_INFO> list = new ArrayList<>();
		for(int i = 0; i < length; i++) 
		{
			// Each record takes terminalId and the unit's meter id, which together with the
			// sequence number form the MERGE key.
			E_USED_INFO info = new E_USED_INFO();
			info.setTerminalId(terminalId);
			info.setMeterId(db.getMeterID());
			
			long uSED_SN = func.getLong(buf, count, 4);
			DataCode sn = new DataCode("1E7712", uSED_SN, "上 m次用电记录序号");
			dataCodes.add(sn);
			info.setUsedSn(uSED_SN);
			count += 4;
			
			int tYPE = func.getInt(buf[count]);
			DataCode type = new DataCode("1E7713", tYPE, "上 m次用电记录类型");
			dataCodes.add(type);
			info.setType(tYPE);
			count ++;
			
			String startTimeStr = func.TransBcdToStr(buf, count, 6);
			DataCode startTimeCode = new DataCode("1E7714", startTimeStr, "上m次用电开始时间");
			// The DataCode is built before this check, so it keeps the all-zero string while the
			// database row gets "000101000000". That substitute parses under 'yymmddhh24miss' as
			// year 00, January 1, midnight, where a month and day of 00 would not parse.
			if (Long.parseLong(startTimeStr) == 0) {
				startTimeStr = "000101000000";
			}
			dataCodes.add(startTimeCode);
			info.setStartTime(startTimeStr);
			count += 6;
			
			String endTimeStr = func.TransBcdToStr(buf, count, 6);
			// Here the substitution runs before the DataCode is built, so both the DataCode and
			// the row carry the substitute.
			if (Long.parseLong(endTimeStr) == 0) {
				endTimeStr = "000101000000";
			}
			DataCode endTimeCode = new DataCode("1E7715", endTimeStr, "上m次用电结束时间");
			dataCodes.add(endTimeCode);
			info.setEndTime(endTimeStr);
			count += 6;
			
			String cardNoStr = func.TransBcdToStr(buf, count, 8);
			DataCode cardNoCode = new DataCode("1E7716", cardNoStr, "上m次用电主/附卡编号");
			dataCodes.add(cardNoCode);
			info.setCardNo(cardNoStr);
			count += 8;
			
			String startBalanceStr = func.TransBcdToStr(buf, count, 4);
			// The BCD digit string is read as a number with two implied decimals: "00012345"
			// becomes 123.45. The other three amounts are scaled the same way. A non-digit string
			// throws, and because the database call comes after the loop, no row of this unit is
			// written.
			double startBalance = Double.parseDouble(startBalanceStr) / 100;
			DataCode startBalanceCode = new DataCode("1E7717", startBalance, "上m次用电开始用电时剩余金额");
			dataCodes.add(startBalanceCode);
			info.setStartAmount(startBalance);
			count += 4;
			
			String startValueStr = func.TransBcdToStr(buf, count, 4);
			double startValue = Double.parseDouble(startValueStr) / 100;
			DataCode startValueCode = new DataCode("1E7718", startValue, "上m次用电开始用电时组合有功电能示值");
			dataCodes.add(startValueCode);
			info.setStartCapR(startValue);
			count += 4;
			
			String endBalanceStr = func.TransBcdToStr(buf, count, 4);
			double endBalance = Double.parseDouble(endBalanceStr) / 100;
			DataCode endBalanceCode = new DataCode("1E7719", endBalance, "上m次用电结束用电时剩余金额");
			dataCodes.add(endBalanceCode);
			info.setEndAmount(endBalance);
			count += 4;
			
			String endValueStr = func.TransBcdToStr(buf, count, 4);
			double endValue = Double.parseDouble(endValueStr) / 100;
			DataCode endValueCode = new DataCode("1E771A", endValue, "上m次用电结束用电时组合有功电能示值");
			dataCodes.add(endValueCode);
			info.setEndCapR(endValue);
			count += 4;
			
			list.add(info);
		}
		// 1E77入库
		try {
			usageData2DB(list);
		} catch (Exception e) {
			log.error("" ,e);
		}
		
		return count;
	}
	
	/**
	 * Upserts one row per record keyed on USED_SN, TERMINAL_ID and METER_ID. A matched row has all
	 * other columns overwritten. CALL_TIME comes from the database's SYSDATE, not a bind, so there
	 * are 11 parameters, and setValues indices 1–11 must follow the order of the placeholders in
	 * the USING select.
	 */
	private void usageData2DB(final List<E_USED_INFO> list) {
		StringBuffer sf = new StringBuffer();
		sf.append("MERGE INTO E_USED_INFO A\t\n");
		sf.append("USING (SELECT ? AS TERMINAL_ID,\t\n");
		sf.append("              ? AS METER_ID,\t\n");
		sf.append("              ? AS USED_SN,\t\n");
		sf.append("              ? AS TYPE,\t\n");
		sf.append("              to_date(?, 'yymmddhh24miss') AS START_TIME,\t\n");
		sf.append("              to_date(?, 'yymmddhh24miss') AS END_TIME,\t\n");
		sf.append("              ? AS CARD_NO,\t\n");
		sf.append("              ? AS START_AMOUNT,\t\n");
		sf.append("              ? AS START_CAP_R,\t\n");
		sf.append("              ? AS END_AMOUNT,\t\n");
		sf.append("              ? AS END_CAP_R,\t\n");
		sf.append("              SYSDATE AS CALL_TIME\t\n");
		sf.append("         FROM DUAL) B\t\n");
		sf.append("ON (A.USED_SN = B.USED_SN AND A.TERMINAL_ID = B.TERMINAL_ID AND A.METER_ID = B.METER_ID)\t\n");
		sf.append("WHEN MATCHED THEN\t\n");
		sf.append("  UPDATE\t\n");
		sf.append("     SET A.TYPE         = B.TYPE,\t\n");
		sf.append("         A.START_TIME   = B.START_TIME,\t\n");
		sf.append("         A.END_TIME     = B.END_TIME,\t\n");
		sf.append("         A.CARD_NO      = B.CARD_NO,\t\n");
		sf.append("         A.START_AMOUNT = B.START_AMOUNT,\t\n");
		sf.append("         A.START_CAP_R  = B.START_CAP_R,\t\n");
		sf.append("         A.END_AMOUNT   = B.END_AMOUNT,\t\n");
		sf.append("         A.END_CAP_R    = B.END_CAP_R,\t\n");
		sf.append("         A.CALL_TIME    = B.CALL_TIME\t\n");
		sf.append("WHEN NOT MATCHED THEN\t\n");
		sf.append("  INSERT\t\n");
		sf.append("    (A.TERMINAL_ID,\t\n");
		sf.append("     A.METER_ID,\t\n");
		sf.append("     A.USED_SN,\t\n");
		sf.append("     A.TYPE,\t\n");
		sf.append("     A.START_TIME,\t\n");
		sf.append("     A.END_TIME,\t\n");
		sf.append("     A.CARD_NO,\t\n");
		sf.append("     A.START_AMOUNT,\t\n");
		sf.append("     A.START_CAP_R,\t\n");
		sf.append("     A.END_AMOUNT,\t\n");
		sf.append("     A.END_CAP_R,\t\n");
		sf.append("     A.CALL_TIME)\t\n");
		sf.append("  VALUES\t\n");
		sf.append("    (B.TERMINAL_ID,\t\n");
		sf.append("     B.METER_ID,\t\n");
		sf.append("     B.USED_SN,\t\n");
		sf.append("     B.TYPE,\t\n");
		sf.append("     B.START_TIME,\t\n");
		sf.append("     B.END_TIME,\t\n");
		sf.append("     B.CARD_NO,\t\n");
		sf.append("     B.START_AMOUNT,\t\n");
		sf.append("     B.START_CAP_R,\t\n");
		sf.append("     B.END_AMOUNT,\t\n");
		sf.append("     B.END_CAP_R,\t\n");
		sf.append("     B.CALL_TIME)\t\n");
		// batchUpdate calls setValues for each index from 0 to getBatchSize() − 1, reading the
		// list by position, so the list must keep its size and order during the call.
		ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(), new BatchPreparedStatementSetter() {
			
			@Override
			public void setValues(PreparedStatement pps, int i) throws SQLException {
				E_USED_INFO info = list.get(i);
				pps.setString(1, info.getTerminalId());
				pps.setLong(2, info.getMeterId());
				pps.setLong(3, info.getUsedSn());
				pps.setInt(4, info.getType());
				pps.setString(5, info.getStartTime());
				pps.setString(6, info.getEndTime()); 
				pps.setString(7, info.getCardNo());
				pps.setDouble(8, info.getStartAmount());
				pps.setDouble(9, info.getStartCapR());
				pps.setDouble(10, info.getEndAmount());
				pps.setDouble(11, info.getEndCapR());	
			}
			
			@Override
			public int getBatchSize() {
				return list.size();
			}
		});
	}
	
	
	// fn=2 未结算用电记录
	private int unliquidatedRecordHandler(byte[] buf, int count, ArrayList<DataCode> dataCodes, String terminalId, DbData db) 
	{
		byte num1 = buf[count++];
		byte num2 = buf[count++];
		// Same two-byte count header as fn 1. Each record takes 84 bytes: 4 sequence, 8 card, 6
		// start time, 4 start reading, 6 end time, 4 end reading, 4 amount, 8 user card, 8 ESAM, 4
		// frozen amount, 2 offline sequence, 1 key version, 1 algorithm id, and six 4-byte values.
		int length = ((((num2 & 0xFF) << 8) + (num1 & 0xFF)) & 0xFFFF);
		
		DataCode len = new DataCode("1E7801", length, "数据帧包含记录总条数");
		dataCodes.add(len);
		List<E_UNBALANCE_INFO> list = new ArrayList<>();
		for(int i = 0; i < length; i++) 
		{
			E_UNBALANCE_INFO info = new E_UNBALANCE_INFO();
			info.setTerminalId(terminalId);
			info.setMeterId(db.getMeterID());
			
			long uSettled_SN = func.getLong(buf, count, 4);
			DataCode sn = new DataCode("1E7802", uSettled_SN, "上 m次未结算用电记录序号");
			dataCodes.add(sn);
			info.setUnbalanceSn(uSettled_SN);
			count += 4;
			
			String cardNoStr = func.TransBcdToStr(buf, count, 8);
			DataCode cardNoCode = new DataCode("1E7803", cardNoStr, "上m次未结算主/附卡编号");
			dataCodes.add(cardNoCode);
			info.setCardNo(cardNoStr);
			count += 8;

			// Only the end time of this record gets the all-zero substitution; a zero start time
			// goes to to_date unchanged.
			String startTimeStr = func.TransBcdToStr(buf, count, 6);
			DataCode startTimeCode = new DataCode("1E7804", startTimeStr, "上m次未结算开始时间");
			dataCodes.add(startTimeCode);
			info.setStartTime(startTimeStr);
			count += 6;
			
			String startValueStr = func.TransBcdToStr(buf, count, 4);
			double startValue = Double.parseDouble(startValueStr) / 100;
			DataCode startValueCode = new DataCode("1E7805", startValue, "上m次未结算开始用电时刻组合有功总电能示值");
			dataCodes.add(startValueCode);
			info.setStartCapR(startValue);
			count += 4;
			
			String endTimeStr = func.TransBcdToStr(buf, count, 6);
			if (Long.parseLong(endTimeStr) == 0) {
				endTimeStr = "000101000000";
			}
			DataCode endTimeCode = new DataCode("1E7806", endTimeStr, "上m次未结算结束时间");
			dataCodes.add(endTimeCode);
			info.setEndTime(endTimeStr);
			count += 6;
			
			
			String endValueStr = func.TransBcdToStr(buf, count, 4);
			double endValue = Double.parseDouble(endValueStr) / 100;
			DataCode endValueCode = new DataCode("1E7807", endValue, "上m次未结算结束用电时刻组合有功总电能示值");
			dataCodes.add(endValueCode);
			info.setEndCapR(endValue);
			count += 4;
			
			String moneyStr = func.TransBcdToStr(buf, count, 4);
			double money = Double.parseDouble(moneyStr) / 100;
			DataCode moneyCode = new DataCode("1E7808", money, "上m次用电金额");
			dataCodes.add(moneyCode);
			info.setUsedAmount(money);
			count += 4;
			
			// From here on most fields are converted by func.TransBinBufferToStrRevser instead of
			// BCD and stored as strings; the frozen amount at the next BCD step is scaled by 100
			// like the other amounts.
			String consNoStr = func.TransBinBufferToStrRevser(buf, count, 8);
			DataCode consNoCode = new DataCode("1E7809", consNoStr, "上m次未结算用户卡号");
			dataCodes.add(consNoCode);
			info.setUserCardNo(consNoStr);
			count += 8;
			
			String esamNoStr = func.TransBinBufferToStrRevser(buf, count, 8);
			DataCode esamNoCode = new DataCode("1E780A", esamNoStr, "上m次未结算ESAM序列号");
			dataCodes.add(esamNoCode);
			info.setEsamSn(esamNoStr);
			count += 8;
			
			String freezeStr = func.TransBcdToStr(buf, count, 4);
			double freeze = Double.parseDouble(freezeStr) / 100;
			DataCode freezeCode = new DataCode("1E780B", freeze, "上m次未结算冻结金额");
			dataCodes.add(freezeCode);
			info.setFrozenAmount(freeze);
			count += 4;
			
			String dealNoStr = func.TransBinBufferToStrRevser(buf, count, 2);
			DataCode dealNoCode = new DataCode("1E780C", dealNoStr, "上m次未结算钱包脱机交易序列号");
			dataCodes.add(dealNoCode);
			info.setOfflineSn(dealNoStr);
			count += 2;
			
			String secretVerStr = func.TransBinBufferToStrRevser(buf, count, 1);
			DataCode secretVerCode = new DataCode("1E780D", secretVerStr, "上m次密钥版本号");
			dataCodes.add(secretVerCode);
			info.setKeyVersion(secretVerStr);
			count += 1;
			
			String algStr = func.TransBinBufferToStrRevser(buf, count, 1);
			DataCode algCode = new DataCode("1E780E", algStr, "上m次算法标识");
			dataCodes.add(algCode);
			info.setComputeId(algStr);
			count += 1;
			
			String randomNumStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode randomNumCode = new DataCode("1E780F", randomNumStr, "上m次伪随机数");
			dataCodes.add(randomNumCode);
			info.setShamRandom(randomNumStr);
			count += 4;
			
			String serialNoStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode serialNoCode = new DataCode("1E7810", serialNoStr, "上m次机具交易序号");
			dataCodes.add(serialNoCode);
			info.setMachineSn(serialNoStr);
			count += 4;
			
			
			String machineRandomNumStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode machineRandomNumCode = new DataCode("1E7811", machineRandomNumStr, "上m次机具随机数");
			dataCodes.add(machineRandomNumCode);
			info.setMachineRandom(machineRandomNumStr);
			count += 4;
			
			String GATCStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode GATCCode = new DataCode("1E7812", GATCStr, "上m次GTAC");
			dataCodes.add(GATCCode);
			info.setGtac(GATCStr);
			count += 4;
			
			String GMACStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode GMACCode = new DataCode("1E7813", GMACStr, "上m次GMAC");
			dataCodes.add(GMACCode);
			info.setGmac(GMACStr);
			count += 4;
			
			String SAMTACStr = func.TransBinBufferToStrRevser(buf, count, 4);
			DataCode SAMTACCode = new DataCode("1E7814", SAMTACStr, "上m次SAMTAC");
			dataCodes.add(SAMTACCode);
			info.setSamtac(SAMTACStr);
			count += 4;
			
			list.add(info);
		}
		// 1E78入库
		try {
			// A failed upsert is logged and swallowed, so the parse of the frame continues.
			unliquidatedRecord2DB(list);
		} catch (Exception e) {
			log.error("" ,e);
		}
		
		return count;
	}
	
	/**
	 * Upserts keyed on UNBALANCE_SN, TERMINAL_ID and METER_ID with 21 binds. The serial number is
	 * parameter 1 here, not 3 as in usageData2DB, so setValues must follow this statement's own
	 * placeholder order.
	 */
	private void unliquidatedRecord2DB(final List<E_UNBALANCE_INFO> list) {
		StringBuffer sf = new StringBuffer();
		sf.append("MERGE INTO E_UNBALANCE_INFO A\t\n");
		sf.append("USING (SELECT ? AS UNBALANCE_SN,\t\n");
		sf.append("              ? AS TERMINAL_ID,\t\n");
		sf.append("              ? AS METER_ID,\t\n");
		sf.append("              ? AS CARD_NO,\t\n");
		sf.append("              TO_DATE(?, 'yymmddhh24miss') AS START_TIME,\t\n");
		sf.append("              ? AS START_CAP_R,\t\n");
		sf.append("              TO_DATE(?, 'yymmddhh24miss') AS END_TIME,\t\n");
		sf.append("              ? AS END_CAP_R,\t\n");
		sf.append("              ? AS USED_AMOUNT,\t\n");
		sf.append("              ? AS USER_CARD_NO,\t\n");
		sf.append("              ? AS ESAM_SN,\t\n");
		sf.append("              ? AS FROZEN_AMOUNT,\t\n");
		sf.append("              ? AS OFFLINE_SN,\t\n");
		sf.append("              ? AS KEY_VERSION,\t\n");
		sf.append("              ? AS COMPUTE_ID,\t\n");
		sf.append("              ? AS SHAM_RANDOM,\t\n");
		sf.append("              ? AS MACHINE_SN,\t\n");
		sf.append("              ? AS MACHINE_RANDOM,\t\n");
		sf.append("              ? AS GTAC,\t\n");
		sf.append("              ? AS GMAC,\t\n");
		sf.append("              ? AS SAMTAC,\t\n");
		sf.append("              SYSDATE AS CALL_TIME\t\n");
		sf.append("         FROM DUAL) B\t\n");
		sf.append("ON (A.UNBALANCE_SN = B.UNBALANCE_SN AND A.TERMINAL_ID = B.TERMINAL_ID AND A.METER_ID = B.METER_ID)\t\n");
		sf.append("WHEN MATCHED THEN\t\n");
		sf.append("  UPDATE\t\n");
		sf.append("     SET A.CARD_NO        = B.CARD_NO,\t\n");
		sf.append("         A.START_TIME     = B.START_TIME,\t\n");
		sf.append("         A.START_CAP_R    = B.START_CAP_R,\t\n");
		sf.append("         A.END_TIME       = B.END_TIME,\t\n");
		sf.append("         A.END_CAP_R      = B.END_CAP_R,\t\n");
		sf.append("         A.USED_AMOUNT    = B.USED_AMOUNT,\t\n");
		sf.append("         A.USER_CARD_NO   = B.USER_CARD_NO,\t\n");
		sf.append("         A.ESAM_SN        = B.ESAM_SN,\t\n");
		sf.append("         A.FROZEN_AMOUNT  = B.FROZEN_AMOUNT,\t\n");
		sf.append("         A.OFFLINE_SN     = B.OFFLINE_SN,\t\n");
		sf.append("         A.KEY_VERSION    = B.KEY_VERSION,\t\n");
		sf.append("         A.COMPUTE_ID     = B.COMPUTE_ID,\t\n");
		sf.append("         A.SHAM_RANDOM    = B.SHAM_RANDOM,\t\n");
		sf.append("         A.MACHINE_SN     = B.MACHINE_SN,\t\n");
		sf.append("         A.MACHINE_RANDOM = B.MACHINE_RANDOM,\t\n");
		sf.append("         A.GTAC           = B.GTAC,\t\n");
		sf.append("         A.GMAC           = B.GMAC,\t\n");
		sf.append("         A.SAMTAC         = B.SAMTAC,\t\n");
		sf.append("         A.CALL_TIME      = B.CALL_TIME\t\n");
		sf.append("WHEN NOT MATCHED THEN\t\n");
		sf.append("  INSERT\t\n");
		sf.append("    (A.UNBALANCE_SN,\t\n");
		sf.append("     A.TERMINAL_ID,\t\n");
		sf.append("     A.METER_ID,\t\n");
		sf.append("     A.CARD_NO,\t\n");
		sf.append("     A.START_TIME,\t\n");
		sf.append("     A.START_CAP_R,\t\n");
		sf.append("     A.END_TIME,\t\n");
		sf.append("     A.END_CAP_R,\t\n");
		sf.append("     A.USED_AMOUNT,\t\n");
		sf.append("     A.USER_CARD_NO,\t\n");
		sf.append("     A.ESAM_SN,\t\n");
		sf.append("     A.FROZEN_AMOUNT,\t\n");
		sf.append("     A.OFFLINE_SN,\t\n");
		sf.append("     A.KEY_VERSION,\t\n");
		sf.append("     A.COMPUTE_ID,\t\n");
		sf.append("     A.SHAM_RANDOM,\t\n");
		sf.append("     A.MACHINE_SN,\t\n");
		sf.append("     A.MACHINE_RANDOM,\t\n");
		sf.append("     A.GTAC,\t\n");
		sf.append("     A.GMAC,\t\n");
		sf.append("     A.SAMTAC,\t\n");
		sf.append("     A.CALL_TIME)\t\n");
		sf.append("  VALUES\t\n");
		sf.append("    (B.UNBALANCE_SN,\t\n");
		sf.append("     B.TERMINAL_ID,\t\n");
		sf.append("     B.METER_ID,\t\n");
		sf.append("     B.CARD_NO,\t\n");
		sf.append("     B.START_TIME,\t\n");
		sf.append("     B.START_CAP_R,\t\n");
		sf.append("     B.END_TIME,\t\n");
		sf.append("     B.END_CAP_R,\t\n");
		sf.append("     B.USED_AMOUNT,\t\n");
		sf.append("     B.USER_CARD_NO,\t\n");
		sf.append("     B.ESAM_SN,\t\n");
		sf.append("     B.FROZEN_AMOUNT,\t\n");
		sf.append("     B.OFFLINE_SN,\t\n");
		sf.append("     B.KEY_VERSION,\t\n");
		sf.append("     B.COMPUTE_ID,\t\n");
		sf.append("     B.SHAM_RANDOM,\t\n");
		sf.append("     B.MACHINE_SN,\t\n");
		sf.append("     B.MACHINE_RANDOM,\t\n");
		sf.append("     B.GTAC,\t\n");
		sf.append("     B.GMAC,\t\n");
		sf.append("     B.SAMTAC,\t\n");
		sf.append("     B.CALL_TIME)\t\n");
		ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(), new BatchPreparedStatementSetter() {
			
			@Override
			public void setValues(PreparedStatement pps, int i) throws SQLException {
				E_UNBALANCE_INFO info = list.get(i);
				pps.setLong(1, info.getUnbalanceSn());
				pps.setString(2, info.getTerminalId());
				pps.setLong(3, info.getMeterId());
				pps.setString(4, info.getCardNo());
				pps.setString(5, info.getStartTime());
				pps.setDouble(6, info.getStartCapR()); 
				pps.setString(7, info.getEndTime());
				pps.setDouble(8, info.getEndCapR());
				pps.setDouble(9, info.getUsedAmount());
				pps.setString(10, info.getUserCardNo());
				pps.setString(11, info.getEsamSn());
				pps.setDouble(12, info.getFrozenAmount());
				pps.setString(13, info.getOfflineSn());
				pps.setString(14, info.getKeyVersion());
				pps.setString(15, info.getComputeId());
				pps.setString(16, info.getShamRandom());
				pps.setString(17, info.getMachineSn());
				pps.setString(18, info.getMachineRandom());
				pps.setString(19, info.getGtac());
				pps.setString(20, info.getGmac());
				pps.setString(21, info.getSamtac());			
			}
			
			@Override
			public int getBatchSize() {
				return list.size();
			}
		});
	}
	
	// fn=3 异常用电记录
	private int errorRecordHandler(byte[] buf, int count, ArrayList<DataCode> dataCodes, String terminalId, DbData db) 
	{
		byte num1 = buf[count++];
		byte num2 = buf[count++];
		// Same count header; each record takes 28 bytes: 4 sequence, 6 start time, 6 end time and
		// three 4-byte BCD readings.
		int length = ((((num2 & 0xFF) << 8) + (num1 & 0xFF)) & 0xFFFF);
		
		DataCode len = new DataCode("1E7901", length, "数据帧包含记录总条数");
		dataCodes.add(len);
		List<E_EXCEPT_INFO> list = new ArrayList<>();
		for(int i = 0; i < length; i++) 
		{
			E_EXCEPT_INFO info = new E_EXCEPT_INFO();
			info.setTerminalId(terminalId);
			info.setMeterId(db.getMeterID());
			
			long exception_SN = func.getLong(buf, count, 4);
			DataCode sn = new DataCode("1E7902", exception_SN, "上 m次异常用电记录序号");
			dataCodes.add(sn);
			info.setExceptSn(exception_SN);
			count += 4;

			// Only the end time gets the all-zero substitution in this handler.
			String startTimeStr = func.TransBcdToStr(buf, count, 6);
			DataCode startTimeCode = new DataCode("1E7903", startTimeStr, "上m次异常用电开始时间");
			dataCodes.add(startTimeCode);
			info.setStartTime(startTimeStr);
			count += 6;
			
			String endTimeStr = func.TransBcdToStr(buf, count, 6);
			if (Long.parseLong(endTimeStr) == 0) {
				endTimeStr = "000101000000";
			}
			DataCode endTimeCode = new DataCode("1E7904", endTimeStr, "上m次异常用电结束时间");
			dataCodes.add(endTimeCode);
			info.setEndTime(endTimeStr);
			count += 6;
			
			
			String startValueStr = func.TransBcdToStr(buf, count, 4);
			double startValue = Double.parseDouble(startValueStr) / 100;
			DataCode startValueCode = new DataCode("1E7905", startValue, "上m次开始用电时组合有功总电能示值");
			dataCodes.add(startValueCode);
			info.setStartCapR(startValue);
			count += 4;
			
			
			String endValueStr = func.TransBcdToStr(buf, count, 4);
			double endValue = Double.parseDouble(endValueStr) / 100;
			DataCode endValueCode = new DataCode("1E7906", endValue, "上m次结束用电时组合有功总电能示值");
			dataCodes.add(endValueCode);
			info.setEndCapR(endValue);
			count += 4;
			
			// The cumulative total uses the same two-decimal scaling, so "00000150" becomes 1.5.
			String totalValueStr = func.TransBcdToStr(buf, count, 4);
			double totalValue = Double.parseDouble(totalValueStr) / 100;
			DataCode totalValueCode = new DataCode("1E7907", totalValue, "上m次异常用电组合有功累计总电能");
			dataCodes.add(totalValueCode);
			info.setSumCapR(totalValue);
			count += 4;
			
			list.add(info);
		}
		// 1E79入库
		try {
			exceptData2DB(list);
		} catch (Exception e) {
			log.error("" ,e);
		}
		
		return count;
	}
	
	/**
	 * Upserts keyed on EXCEPT_SN, TERMINAL_ID and METER_ID with 8 binds, in the order of the USING
	 * select's placeholders.
	 */
	private void exceptData2DB(final List<E_EXCEPT_INFO> list) {
		StringBuffer sf = new StringBuffer();
		sf.append("MERGE INTO E_EXCEPT_INFO A\t\n");
		sf.append("USING (SELECT ? AS EXCEPT_SN,\t\n");
		sf.append("              ? AS TERMINAL_ID,\t\n");
		sf.append("              ? AS METER_ID,\t\n");
		sf.append("              TO_DATE(?, 'yymmddhh24miss') AS START_TIME,\t\n");
		sf.append("              TO_DATE(?, 'yymmddhh24miss') AS END_TIME,\t\n");
		sf.append("              ? AS START_CAP_R,\t\n");
		sf.append("              ? AS END_CAP_R,\t\n");
		sf.append("              ? AS SUM_CAP_R,\t\n");
		sf.append("              SYSDATE AS CALL_TIME\t\n");
		sf.append("         FROM DUAL) B\t\n");
		sf.append("ON (A.EXCEPT_SN = B.EXCEPT_SN AND A.TERMINAL_ID = B.TERMINAL_ID AND A.METER_ID = B.METER_ID)\t\n");
		sf.append("WHEN MATCHED THEN\t\n");
		sf.append("  UPDATE\t\n");
		sf.append("     SET A.START_TIME  = B.START_TIME,\t\n");
		sf.append("         A.END_TIME    = B.END_TIME,\t\n");
		sf.append("         A.START_CAP_R = B.START_CAP_R,\t\n");
		sf.append("         A.END_CAP_R   = B.END_CAP_R,\t\n");
		sf.append("         A.SUM_CAP_R   = B.SUM_CAP_R,\t\n");
		sf.append("         A.CALL_TIME   = B.CALL_TIME\t\n");
		sf.append("WHEN NOT MATCHED THEN\t\n");
		sf.append("  INSERT\t\n");
		sf.append("    (A.EXCEPT_SN,\t\n");
		sf.append("     A.TERMINAL_ID,\t\n");
		sf.append("     A.METER_ID,\t\n");
		sf.append("     A.START_TIME,\t\n");
		sf.append("     A.END_TIME,\t\n");
		sf.append("     A.START_CAP_R,\t\n");
		sf.append("     A.END_CAP_R,\t\n");
		sf.append("     A.SUM_CAP_R,\t\n");
		sf.append("     A.CALL_TIME)\t\n");
		sf.append("  VALUES\t\n");
		sf.append("    (B.EXCEPT_SN,\t\n");
		sf.append("     B.TERMINAL_ID,\t\n");
		sf.append("     B.METER_ID,\t\n");
		sf.append("     B.START_TIME,\t\n");
		sf.append("     B.END_TIME,\t\n");
		sf.append("     B.START_CAP_R,\t\n");
		sf.append("     B.END_CAP_R,\t\n");
		sf.append("     B.SUM_CAP_R,\t\n");
		sf.append("     B.CALL_TIME)\t\n");
		ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(), new BatchPreparedStatementSetter() {
			
			@Override
			public void setValues(PreparedStatement pps, int i) throws SQLException {
				E_EXCEPT_INFO info = list.get(i);
				pps.setLong(1, info.getExceptSn());
				pps.setString(2, info.getTerminalId());
				pps.setLong(3, info.getMeterId());
				pps.setString(4, info.getStartTime());
				pps.setString(5, info.getEndTime());
				pps.setDouble(6, info.getStartCapR());
				pps.setDouble(7, info.getEndCapR());
				pps.setDouble(8, info.getSumCapR()); 
			}
			
			@Override
			public int getBatchSize() {
				return list.size();
			}
		});
	}
}
