/*
 * Decodes a terminal's uploaded response frame into database records and checks the frame's
 * length, control bits, checksum and end byte along the way. explainData walks the data units,
 * splitting each identifier with getPns and getFns. It hands each (Pn, Fn) pair to getClass2Data,
 * which fetches a layout descriptor from Dl698Functions_13, reads the time tag, builds a DbData
 * through initDbData and picks a layout branch. getDataCodes then turns the Fn-specific bytes into
 * named DataCode values. The shareGlobalObj field is set in getClass2Data and initDbData and read
 * later by getDataCodes and insertE_METER_DATA. Fn 306 also parses embedded frames through Dl645
 * and writes rows straight to E_METER_DATA.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataTotal;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.mircoservice.Dl645;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.util.HexDump;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698ExC2Data_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698ExC2Data_13.class);
	/**
	 * Helper that supplies byte decoders (TransDataNN, getDateNN, getInt), the checksum and the
	 * per-Fn layout descriptors; every parse step goes through this one instance, which the
	 * constructor creates.
	 */
	private Dl698Functions_13 func = null;
	/**
	 * Stays null until getClass2Data or initDbData assigns the singleton. getDataCodes cases 250
	 * to 252 and 306, and insertE_METER_DATA, read it without assigning it, so they depend on one
	 * of those methods having run first on this instance.
	 */
	private ShareGlobalObj shareGlobalObj = null;
	
	public Dl698ExC2Data_13()
	{
		
		func = new Dl698Functions_13();
		
	}
	
	/**
	 * Returns a Response whose data list is null whenever any check fails, and is otherwise the
	 * list of every DbData decoded from the frame. Problems are recorded on taskObj through
	 * addLowLessReports or logged. Some rejections, such as an unexpected function byte or a
	 * missing end byte, return null data with no report at all.
	 */
	public Response explainData(TaskQueueObject taskObj)
	{
		int i=0, j=0, count=0, d1, class2Length;
		short[] Pn, Fn;
    	byte prm, Fn_Function;
    	boolean isAcd = false;
    	boolean isTpv = false;
    	byte checkSum;
    	byte recBuf[] = null;
    	String tmnlAddress = null;
    	Response resPonse = new Response();
    	ArrayList<DbData> dbDatasList = new ArrayList<DbData>();
    	// With no message there is nothing to parse, so the caller gets a Response with null data
    	// and no report is added.
    	if(taskObj.getTaskMessage()==null)
    	{
    		resPonse.setDbDatas(null);
    		return resPonse;
    	}
		try 
		{
			recBuf = taskObj.getTaskMessage();
			tmnlAddress = taskObj.getTermTask().getTerminalAddr();
		} 
		catch (Exception ex) 
		{
			log.error("任务ID:[{}]",taskObj.getTermTask().getTaskId());
		}
		
		// Bytes 1-2 and 3-4 carry the length twice, and both copies must decode to the same
		// positive value. That value counts the bytes from offset 6 (the control byte) up to the
		// checksum, which is why the checksum call and the loop bound below both measure from
		// offset 6.
		class2Length = func.getLength(recBuf[count+1],recBuf[count+2]);
		d1 = func.getLength(recBuf[count+3],recBuf[count+4]);
		if(class2Length <= 0 || class2Length != d1)
		{
			taskObj.addLowLessReports("报文长度错", "class2Length="+class2Length+" error");
			resPonse.setDbDatas(null);
			return resPonse;			
		}
		// control field: ACD bit
		if((func.getShort(recBuf[count+6]) & 0x20)==0x20)
			isAcd = true;
		 
		// prm is bit 6 of the control byte at offset 6; count is still 0 here, so recBuf[6] is the
		// same byte as recBuf[count+6]. A frame with prm 0 and low nibble 9 is dropped with null
		// data and no report.
		prm = (byte)((recBuf[6] & 0x40)>>6);
		if(prm==0&&(func.getShort(recBuf[count+6])&0x0F)==0x09)
		{
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// Only frames whose byte at offset 12 is 0x0D are decoded. Any other value ends parsing
		// quietly with null data, and nothing is added to the task's reports.
		Fn_Function = (byte) func.getInt(recBuf[count+12]);
		if(Fn_Function!=0x0D)
		{
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// sequence field: TpV bit
		if((func.getShort(recBuf[count+13]) & 0x80)==0x80)
			isTpv = true;
		// Data units begin at offset 14, right after the sequence byte at offset 13; bytes 7 to 11
		// are not read by this method.
		count = 14;
		// content_length leaves out the trailing bytes that follow the data units: 2 when ACD is
		// set and 6 when TpV is set. Example: class2Length 30 with both bits set gives 30 - 2 - 6
		// = 22.
		int content_length = class2Length;
		if(isAcd)
			content_length = content_length - 2;
		if(isTpv)
			content_length = content_length - 6;
		// The units end at offset content_length + 6 because the length counts from offset 6. With
		// content_length 22, units are read while count is below 28.
		while(count< content_length+6)
		{
			// getPns returns null when exactly one of the two Pn bytes is zero; that combination
			// is treated as a malformed identifier and rejects the whole frame.
			Pn = getPns(taskObj.getTermTask().getTaskId(),recBuf,count);
			if(Pn==null)
			{
				taskObj.addLowLessReports("校验出错", "上送报文测量点组合异常");
				resPonse.setDbDatas(null);
				return resPonse;
			}
			// Each unit identifier is 2 Pn bytes followed by 2 Fn bytes, so count moves 2 bytes
			// before getFns and 2 more after it, and then points at the first payload.
			count = count + 2;
			Fn = getFns(taskObj.getTermTask().getTaskId(),recBuf,count);
			count = count + 2;
			// Payloads follow in Pn-major order: for each Pn bit that is set, one payload per Fn
			// bit that is set, in bit order. Slots left at -1 by getPns and getFns are skipped. Pn
			// 0 passes the test (it is the value getPns uses when both Pn bytes are zero), while
			// Fn must be at least 1.
			for(i = 0; i<8; i++){
				if(Pn[i] >=0 ){
		   	     	for(j = 0; j<8; j++){
		   	     		if(Fn[j] >=1 ){
		   	     			try
		   	     			{
		   	     				// getClass2Data appends to dbDatasList and returns the offset just
		   	     				// past the unit it consumed, so count chains from one payload to
		   	     				// the next.
		   	     				count = getClass2Data(taskObj,recBuf,count,Pn[i],Fn[j],dbDatasList,
   	     					    tmnlAddress);
		   	     			}
		   	     			catch(ArrayIndexOutOfBoundsException ex)
		   	     			{
		   	     				taskObj.addLowLessReports("解析中报文长度异常", "ArrayIndexOutOfBoundsException");
		   	     				resPonse.setDbDatas(null);
		   	     				return resPonse;
		   	     			}
		   	     			// A negative offset means getClass2Data rejected the unit, and it has
		   	     			// usually already added its own report. One bad unit discards every
		   	     			// unit decoded before it.
		   	     			if(count<0)
		   	     			{
		   	     				log.error("getC2Data.count<0! ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
		   	     				resPonse.setDbDatas(null);
		   	     				return resPonse;
		   	     			}	
		   	     		}
		   	     	}
			    }
			}
		}
		// The walk has to land exactly on the end of the data area. An overshoot means some unit
		// was decoded with a width that does not match the bytes actually sent.
		if( count != content_length + 6 )
		{
			log.error("长度不正确;当前count为[{}] 当前content_length为[{}]",count,content_length);
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// Step over the trailing bytes that content_length left out, so count ends at 6 +
		// class2Length, the checksum position. Continuing the example: 28 + 2 + 6 = 36 = 6 + 30.
		if(isAcd)
			count = count + 2;
		if(isTpv)
			count = count + 6;
		// The checksum covers class2Length bytes starting at the control byte (offset 6) and is
		// compared with the single byte that follows them.
		checkSum = func.checkSum(recBuf,6,class2Length);
		if(recBuf[count]!= checkSum)
		{
			taskObj.addLowLessReports("校验出错", "校验码不正确");
			resPonse.setDbDatas(null);
			return resPonse;						
		}
		count = count + 1;	
		// The byte after the checksum must be 0x16; a missing end byte rejects the frame without a
		// report.
		if(recBuf[count]!=0x16)
		{
			resPonse.setDbDatas(null);
			return resPonse;						
		}
		// The decoded list is handed back only once the length, checksum and end-byte checks have
		// all passed.
		resPonse.setDbDatas(dbDatasList);
		return resPonse;
	}
	
	/**
	 * Decodes one payload for a single (Pn, Fn) pair starting at count and appends one or more
	 * DbData records to dbList. It returns the offset after the payload, or -1 on any error. The
	 * descriptor's countType chooses how the payload's length is worked out from its leading
	 * bytes.
	 */
	private int getClass2Data(TaskQueueObject taskObj, byte[] buf, int count,short Pn, short Fn,
		ArrayList<DbData> dbList, String tmnlAddress)
	{
		int i=0, countFlag, pnType,tdType,data_num = -1,countType;
		int countContent,bytLength,valueType;
		String[] codeStr;
		// "6" is used when the terminal has no cached parameters. The protocol code selects the
		// descriptor and also changes the Fn 27/35 layout inside getDataCodes.
		String protocolCode = "6"; 
		// Sets the shared field that getDataCodes later reads in cases 250 to 252 and 306.
		shareGlobalObj = ShareGlobalObj.getInstance();
		TerminalObject tmpTermObj = shareGlobalObj.getTerminalPara(tmnlAddress);
		if(tmpTermObj!=null)
			protocolCode = tmpTermObj.getProtocolCode();
		log.debug("终端[{}]规约号为[{}]",tmnlAddress,protocolCode);
		
		Dl698Functions_13.C2DataUnit du = null;
		try 
		{
			// A lookup that throws is logged and treated the same as an unknown Fn, because du
			// stays null.
			du = func.getC2DataUnit(Fn, protocolCode);
		} 
		catch (Exception e) 
		{
			log.error("",e);
		}
		
		if(du==null)
		{
			log.error("getC2Data,fn:[{}] error ,任务ID:[{}]",Fn,taskObj.getTermTask().getTaskId());
			taskObj.addLowLessReports("不支持的功能码", "getC2Data,fn:"+Fn+" error");
			return -1;			
		}
		log.debug("终端[{}]规约号为[{}]获得的第二类数据单元[{}][{}]",tmnlAddress,protocolCode
				,du.getCountContent(),du.getCodeStr().length);
		
		// Descriptor fields as used here: tdType gives the time-tag width, countType picks the
		// switch branch, countContent is the whole width for countType 0, and bytLength is the
		// per-entry width for countTypes 1 and 3. valueType is copied onto curve records, and
		// codeStr supplies the DataCode names.
		pnType = du.getPnType();
		tdType = du.getTdType();
		countType = du.getCountType();
		countContent = du.getCountContent();
		bytLength = du.getBytLength();
		valueType = du.getValueType();
		codeStr = du.getCodeStr();
		countFlag = getCountFlag(tdType);
		// Rejects an unknown tdType and a Pn that does not fit the point type (see checkPn). A
		// descriptor without code names is rejected too, because getDataCodes indexes into that
		// array.
		if(countFlag<0 || checkPn(pnType,Pn)<0 || codeStr==null)
		{
			log.error("getC2Data error ,任务ID: [{}]",taskObj.getTermTask().getTaskId());
			taskObj.addLowLessReports("校验出错", "countFlag < 0 || checkPn(pnType, Pn) < 0 || codeStr == null");
			return -1;
		}
		Date collTimeTag = null;
		try 
		{
			// The time tag sits at the current offset and is read before count moves past it at
			// the countFlag step. When no usable time is present, the time falls back to midnight
			// 1970-01-01, so initDbData always receives a non-null time.
			collTimeTag = class2time(taskObj.getTermTask().getTaskId(),buf,count,tdType);
			if (collTimeTag==null) 
			{
				LocalDateTime dateTime = LocalDateTime.of(1970, 1, 1, 0, 0);   
		        collTimeTag = DateTimeUtil.LocalDateTime2Date(dateTime);
			}
		} 
		catch (Exception e) 
		{
			// Malformed time bytes can throw, for example when LocalDateTime.of gets an
			// out-of-range field; the unit is reported and rejected.
			log.error("",e);
			taskObj.addLowLessReports("校验出错", e.toString());
			return -1;
		}
		// getDataCodes and initDbData receive a per-call copy of the name array rather than the
		// descriptor's own array.
		String[] tmpCodeStr = new String[codeStr.length];
		for(i=0; i<codeStr.length; i++)
		{
			tmpCodeStr[i] = codeStr[i];
		}
		// Returns null when the point, total group or DC point is not configured for this
		// terminal, or when building the record fails.
		DbData db = initDbData(Fn,Pn,tmnlAddress,pnType,collTimeTag,countType,tdType,tmpCodeStr);
		// Even without a configured point the payload still has to be consumed to keep count
		// aligned, so a placeholder record is built with dataId -1 and isValid false. It is added
		// to the output like any other record.
		if(db==null)
		{
			db = new DbData();
			db.setDataId(-1L);
			db.setPn(Pn);
			db.setMark(0);
			db.setTime(collTimeTag);
			if(tmpTermObj!=null)
			{
				Date newTime = null;
				// The time is adjusted the same way initDbData does it: only when countType is not
				// 3 and tdType is not 2. A null result leaves the raw time tag in place.
				if(countType != 3 && tdType != 2)
				{
					newTime = func.TimeAfterProcess(tmpTermObj, (short)(Fn + 500), collTimeTag, countType);
				}
				if(newTime!=null)
				{
					db.setTime(newTime);
				}
			}
			db.setTmnlAddr(tmnlAddress);
			if(tmpTermObj!=null)
			{
				db.setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
			}
			db.setIsValid(false);
			db.setDataCodes(new ArrayList<DataCode>());
			db.setDataGroup(13);
		}
		// Skip the time tag. countFlag is 0, 3, 2 or 5 bytes for tdType 0 to 3; for example,
		// tdType 3 moves count by 5.
		count += countFlag;
		switch(countType){
		case 0:{
			// These Fns carry a 5-byte timestamp before their fixed block. getDataCodes reads it
			// back at startp-5 for every Fn in this list except 32.
			if ((Fn == 32 )||
				((Fn >= 153)&&(Fn <= 160 ))||
				((Fn >= 209)&&(Fn <= 210 ))||
				((Fn == 215)|| (Fn == 225 )||
				(Fn == 213 )|| (Fn == 214))){
				count += 5;
			}
			// For countType 0 the offset returned by getDataCodes is ignored and count moves by
			// countContent instead. The descriptor's width therefore has to equal the bytes that
			// the Fn's case reads.
			getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,data_num,
					tmpCodeStr,collTimeTag,db,dbList,protocolCode);
			ArrayList<DataCode> dcArray = db.getDataCodes();
			// An empty list means the Fn had no matching case or failed at its first field; the
			// unit is rejected and db is not added.
			if(dcArray == null || dcArray.isEmpty())
			{
				log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
				return -1;
			}
            dbList.add(db);
            count = count + countContent;
			}
			break;
	    case  1:{
	    	// For these Fns, a 5-byte stamp that checkIllegal flags marks the record with dataId
	    	// -1. The record is still decoded and added.
	    	if ((Fn == 161 ||Fn == 162||Fn == 163||
	    		Fn == 164 || Fn == 1 || Fn == 2 || Fn == 3 || Fn == 19))
	    	{
	    		if (func.checkIllegal(buf, count, 5))
					db.setDataId(-1L);
	    	}
	    	if(Fn==161)
	    	{
	    		db.setDataType(3);
	    	}
	    	// Skip the 5-byte stamp; getDataCodes reads it back at startp-6, just before the count
	    	// byte.
	    	count = count + 5;
	    	// data_num is the number of extra entries, so each block holds data_num + 1 values.
	    	// Keeping it at 12 or below keeps the index 13*i + j inside its own block of 13 names
	    	// in getDataCodes.
	    	data_num = func.getInt(buf[count]);
			if(data_num<0 || data_num>12)
			{
				log.error("getC2Data,data_num error,Fn=[{}] ,任务ID:[{}]",Fn,taskObj.getTermTask().getTaskId());
				return -1;
			}
            count = count + 1;
			getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,data_num,
					tmpCodeStr,collTimeTag,db,dbList,protocolCode);
			ArrayList<DataCode> dcArray = db.getDataCodes();
			if(dcArray == null || dcArray.isEmpty())
			{
				log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
				return -1;
			}
            dbList.add(db);
			// The payload is bytLength per entry across data_num + 1 entries. Example: bytLength 5
			// and data_num 4 move count by 5 + 20 = 25.
			count = count + bytLength + bytLength * data_num;
            // Fn 216 has one more 5-byte value after its blocks, the one getDataCodes stores under
            // codeString[26].
            if (Fn == 216 )
            {
                count = count + 5;
            }
	    	}	
			break;
	    case 2:
	    	{
	    	// This layout has no 5-byte stamp before the count byte, and each of the data_num + 1
	    	// entries is counted as 4 bytes whatever bytLength is.
	    	data_num = func.getInt(buf[count]);
			if(data_num<0 || data_num>12)
			{
				log.error("getC2Data,data_num error,Fn=[{}],任务ID:[{}]",Fn,taskObj.getTermTask().getTaskId());
				return -1;
			}
            count = count + 1;
			getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,data_num,
					tmpCodeStr,collTimeTag,db,dbList,protocolCode);
    		ArrayList<DataCode> dcArray = db.getDataCodes();
			if(dcArray == null || dcArray.isEmpty())
			{
				log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
				return -1;
			}
            dbList.add(db);
			count = count + 4 + 4 * data_num;
			}
			break;
	    case 3:
	    	{
				int m, n;
	        	// Curve records get dataType 1, or 4 when the descriptor's point type is 2 (total
	        	// group).
	        	db.setDataType(1);
	        	if(pnType == 2){
		        	db.setDataType(4);
		        }
	    		db.setValueType(valueType);
	    		// The first byte is the curve density and maps to the record's interval value; for
	    		// example 2 gives 1800 and 255 gives 60. Unlisted values give 0.
	    		m = func.getInt(buf[count]);
	            switch (m)
	            {
	            case 0:
	            	db.setInterval(0);
	            	break;
	            case 1:
	            	db.setInterval(900);
	            	break;
	            case 2:
	            	db.setInterval(1800);
	            	break;
	            case 3:
	            	db.setInterval(3600);
	            	break;
	            case 254:
	            	db.setInterval(300);
	            	break;
	            case 255:
	            	db.setInterval(60);
	            	break;
	            default:
	            	db.setInterval(0);
	            	break;
	            }
	            // n is the point count from the next byte. Unlike data_num it has no upper limit
	            // here, so it can be anything from 0 to 255.
	            n = func.getInt(buf[count+1]);
	            count = count + 2;
				getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,n,
						tmpCodeStr,collTimeTag,db,dbList,protocolCode);
	    		ArrayList<DataCode> dcArray = db.getDataCodes();
				if(dcArray == null || dcArray.isEmpty())
				{
					log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
					return -1;
				}
				// getDataCodes stores Fn 109/110 as three arrays in order. Each one becomes its
				// own record with dataType 4 and valueType 1, 2 or 3, and db itself is not added.
				// A point whose initDbData returns null is skipped and produces no record.
				if(Fn==109||Fn==110)
				{
					for(i=0; i<3; i++)
					{
						ArrayList<DataCode> tempdcArray = new ArrayList<DataCode>();
						tempdcArray.add(dcArray.get(i));
						DbData tempdb = 
								initDbData(Fn,Pn,tmnlAddress,pnType,collTimeTag,countType,tdType,tmpCodeStr);
						if(tempdb==null)
							continue;
						tempdb.setDataType(4);
						tempdb.setInterval(db.getInterval());
						tempdb.setDataCodes(tempdcArray);
						tempdb.setValueType(i+1);
						dbList.add(tempdb);
					}
				}
				else if(Fn==142||Fn==143||Fn==144){
					for(i=0; i<2; i++)
					{
						ArrayList<DataCode> tempdcArray = new ArrayList<DataCode>();
						if(i==1&&Fn==142)
						{
							dcArray.get(i).setName("0DF2FF");
						}else if(i==1&&Fn==143){
							dcArray.get(i).setName("0DF3FF");
						}
						else if(i==1&&Fn==144){
							dcArray.get(i).setName("0DF4FF");
						}
						tempdcArray.add(dcArray.get(i));
						DbData tempdb = 
								initDbData(Fn,Pn,tmnlAddress,pnType,collTimeTag,countType,tdType,tmpCodeStr);
						if(tempdb==null)
							continue;
						tempdb.setDataType(1);
						tempdb.setInterval(db.getInterval());
						tempdb.setDataCodes(tempdcArray);
						if(Fn==142)
						{
							tempdb.setValueType(1);
						}
						else if(Fn==143){
							tempdb.setValueType(2);
						}
						else if(Fn==144){
							tempdb.setValueType(3);
						}
						dbList.add(tempdb);
					}
				}
				else
				{
			        db.setDataCodes(dcArray);
					dbList.add(db);
				}
				// Curve payload width is n points times bytLength; the 2 header bytes were already
				// skipped.
				count = count + n * bytLength;
	    	}
	        break;
	    case 4:
	    	{
		    	// harmonicNum is bounded to 0 to 19; anything outside that rejects the unit
		    	// without adding a report.
		    	int harmonicNum = func.getInt(buf[count]);
				if(harmonicNum<0 || harmonicNum>19)
				{
					return -1;
				}
	            count = count + 1;
	            getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,harmonicNum,
	            		tmpCodeStr,collTimeTag,db,dbList,protocolCode);
	    		ArrayList<DataCode> dcArray = db.getDataCodes();
				if(dcArray == null || dcArray.isEmpty())
				{
					log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
					return -1;
				}
	            dbList.add(db);
		    	// Fn 124 to 126 read 4 * harmonicNum + 4 bytes, matching the 2-byte values that
		    	// getDataCodes reads (3 + (h-1) + 1 + (h-1)). For example h = 19 gives 80. Other
		    	// Fns use a fixed 38 bytes plus 2 per harmonic.
		    	if((Fn ==124)||(Fn ==125 )||(Fn ==126 ))
		            count = count + 4 * harmonicNum + 4;
				else
					 count = count + 38 + 2 * harmonicNum;
	    	}
	    	break;
	    case 5:
	    	{
		    	// This is the only branch that trusts the offset returned by getDataCodes. The
		    	// count is taken from the byte after the first one, but getDataCodes still starts
		    	// reading at count itself.
		    	data_num = func.getInt(buf[count+1]);	
		    	count = getDataCodes(taskObj.getTermTask().getTaskId(),buf,count,Fn,data_num,tmpCodeStr,
		    	collTimeTag,db,dbList,protocolCode);
	    		ArrayList<DataCode> dcArray = db.getDataCodes();
				if(dcArray == null || dcArray.isEmpty())
				{
					log.error("dcArray=null or empty ,任务ID:[{}]",taskObj.getTermTask().getTaskId());
					return -1;
				}
				dbList.add(db);
	    	}
	    	break;
	    default:
	    	// A descriptor countType outside 0 to 5 has no length rule, so the unit cannot be
	    	// stepped over and is rejected.
	    	log.error("countType:[{}] error! ,任务ID:[{}]",countType,taskObj.getTermTask().getTaskId());
	    	return -1;
		}
		return count;
	}
	
	
	/**
	 * Decodes the Fn-specific layout starting at startp into DataCode entries and appends them to
	 * db's own list. It returns the offset just past the last byte it read. Names come from
	 * codeString by position, except in Fn 220 to 222, which use fixed names. Any exception stops
	 * decoding but keeps whatever entries were already added.
	 */
	public int getDataCodes(long taskId, byte[] buf, int startp, short Fn, int num, String[] codeString,
			Date collTimeTag, DbData db, ArrayList<DbData> dbList, String protocolCode)
	{
		DataCode dc=null;
		// The list is changed in place; getClass2Data reads the same list afterwards to decide
		// whether anything was decoded.
		ArrayList<DataCode> dataCodes = db.getDataCodes();
		try 
		{
		switch(Fn)
		{
		case 1 :
		case 2 :
		case 9 :
		case 10 :
		case 17 :
		case 18 :
			// The 5-byte stamp sits 6 bytes back, ahead of the count byte that getClass2Data
			// skipped, and is stored under name index 53, after four blocks of 13 names.
			dc = getDataCode(func.getDate15(buf,startp-6), codeString[53]);
            dataCodes.add(dc);
            // First block: num + 1 values of 5 bytes each, named codeString[0..num].
            for(int j = 0; j < num + 1; j++) {
                dc = getDataCode(func.TransData14(buf,startp),codeString[j]);
                dataCodes.add(dc);
                startp = startp + 5;
            }
            // Three more blocks of num + 1 four-byte values, each block starting at a multiple of
            // 13. With num 4 they use names 13-17, 26-30 and 39-43, and the whole case reads 25 +
            // 60 bytes after the stamp.
            for(int i = 1; i < 4; i++)
            {
	            for (int j = 0; j < num + 1; j++) {
	                dc = getDataCode(func.TransData11(buf,startp),codeString[13 * i + j]);
	                dataCodes.add(dc);
	                startp = startp + 4;
	            }
            }
      		break;
		case 3 :
		case 4 :
		case 11 :
		case 12 :
		case 19 :
		case 20 :
			// Two groups, each of num + 1 three-byte values followed by num + 1 four-byte times.
			// Group i uses names from 26*i for the values and from 26*i + 13 for the times.
			dc = getDataCode(func.getDate15(buf,startp-6), codeString[53]);
		    dataCodes.add(dc);
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < num + 1; j++) {
                    dc = getDataCode(func.TransData23(buf,startp),codeString[j+26*i]);
                    dataCodes.add(dc);
                    startp = startp + 3;
                }
                for(int j = 0; j < num + 1; j++) {
                    dc = getDataCode(func.getDate17(buf,startp),codeString[26*i + j + 13]);
                    dataCodes.add(dc);
                    startp = startp + 4;
                }
            }
            break;
		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 21 :
		case 22 :
		case 23 :
		case 24 :
		case 58 :
		case 59 :
		case 61 :
		case 62 :
			// The same name positions are used for both widths; Fn below 58 reads 4-byte
			// TransData13 values and 58 and above read 4-byte TransData3 values.
			if(Fn<58)
			{
                for(int j = 0; j < num + 1; j++) {
                    dc = getDataCode(func.TransData13(buf,startp),codeString[j]);
                    dataCodes.add(dc);
                    startp = startp + 4;
                }                    
			}
			else
			{
                for(int j = 0; j < num + 1; j++) {
                    dc = getDataCode(func.TransData3(buf,startp),codeString[j]);
                    if(Fn==58){
                    	// Unboxes the Fn 58 value as a long and stores it back as a double. If the
                    	// value is not a Long, the cast throws and the outer catch stops decoding.
                    	dc.setValue(0.00+(long)dc.getValue());
                    }
                    dataCodes.add(dc);
                    startp = startp + 4;
                }
			}
			
			break;
		case 25 :
		case 26 :
		case 33 :
		case 34 :
			  // Four pairs of a 3-byte value and a 3-byte time. The time is decoded with the
			  // collection time tag passed in, and the pairs take names 2j and 2j+1.
			  for(int j = 0; j < 4; j++) {
                    dc = getDataCode(func.TransData23(buf,startp),codeString[2 * j]);
                    dataCodes.add(dc);
                    startp = startp + 3;
					dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 1]);
                    dataCodes.add(dc);
                    startp = startp + 3;
              }
			  	if((Fn == 25)||(Fn == 33))
		        {
			  	  // Only Fn 25 and 33 add four 2-byte counters after the pairs, named 8 to 11.
			  	  for(int j=0;j<4;j++)
			  	  {
			  		  int zeroTime=0;
			  		  int zeroTime00 = func.getInt(buf[startp]);
			  		  int zeroTime01 = func.getInt(buf[startp+1]);
			  		  // 0xEE bytes mark an invalid value
			  		  if(zeroTime00==0xee&&zeroTime01==0xee)
			  		  {
			  			zeroTime = -9999;
			  		  }
			  		  else
			  		  {
			  			// Counters are little-endian, low byte first. Example: bytes 0x2C 0x01
			  			// give 0x2C + (0x01 << 8) = 300.
			  			zeroTime = zeroTime + (zeroTime00 );
			  			zeroTime = zeroTime + (zeroTime01<<8 );
			  		  }
	                    dc = getDataCode(zeroTime,codeString[j+8]);
	                    dataCodes.add(dc);
	                    startp = startp + 2;
			  	  }
		        }
		    break;
		case 27 :
		case 35 :
				// Fifteen 2-byte little-endian counters; a pair of 0xEE bytes gives -9999, as in
				// the other counter loops.
				for(int j=0;j<15;j++)
				{
			  		  int sj_temp=0;
			  		  int sj_temp00 = func.getInt(buf[startp]);
			  		  int sj_temp01 = func.getInt(buf[startp+1]);
			  		  if(sj_temp00==0xee&&sj_temp01==0xee)
			  		  {
			  			sj_temp = -9999;
			  		  }
			  		  else
			  		  {
			  			sj_temp = sj_temp + (sj_temp00 );
			  			sj_temp = sj_temp + (sj_temp01<<8 );
			  		  }
					dc = getDataCode(sj_temp,codeString[j]);
		            dataCodes.add(dc);
		            startp = startp + 2;
				}
				// Six pairs of a 2-byte value and a 3-byte time take names 15 to 26; three more
				// 2-byte values follow as names 27 to 29.
				for(int j = 0; j < 6; j++) {
	                dc = getDataCode(func.TransData7(buf,startp),codeString[2 * j + 15]);
	                dataCodes.add(dc);
	                startp = startp + 2;
	                dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 16]);
                    dataCodes.add(dc);
                    startp = startp + 3;
				}
				for(int j=0;j<3;j++)
				{
					dc = getDataCode(func.TransData7(buf,startp),codeString[j+27]);
		            dataCodes.add(dc);
		            startp = startp + 2;
				}
				// The trailing nine 3-byte values are present only for protocol code "6". With
				// other codes the layout is 27 bytes shorter, and the descriptor picked by
				// protocol code has to match.
				if(protocolCode.equals("6"))
				{
			        for(int j=0;j<9;j++){
		                dc = getDataCode(func.TransData25(buf,startp),codeString[j + 30]);
		                dataCodes.add(dc);
		                startp = startp + 3;
			        }
				}
			break;
		case 28 :
		case 36 :
			// Two 2-byte counters, then two value/time pairs. Fn 28 uses 3-byte times (5 bytes per
			// pair) and Fn 36 uses 4-byte times (6 bytes per pair).
			for(int j=0;j<2;j++)
			{
		  		  int yxsj_temp=0;
		  		  int yxsj_temp00 = func.getInt(buf[startp]);
		  		  int yxsj_temp01 = func.getInt(buf[startp+1]);
		  		  if(yxsj_temp00==0xee&&yxsj_temp01==0xee)
		  		  {
		  			yxsj_temp = -9999;
		  		  }
		  		  else
		  		  {
		  			yxsj_temp = yxsj_temp + (yxsj_temp00 );
		  			yxsj_temp = yxsj_temp + (yxsj_temp01<<8 );
		  		  }
				dc = getDataCode(yxsj_temp,codeString[j]);
            	dataCodes.add(dc);
            	startp = startp + 2;
			}
			if (Fn == 28)
			{		
	            for (int j = 0; j < 2; j++)  
	            {
	            	dc = getDataCode(func.TransData5(buf,startp),codeString[2 * j + 2]);
	                dataCodes.add(dc);
	                startp = startp + 2;
	                dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 3]);
                    dataCodes.add(dc);
                    startp = startp + 3;
	            }
			}else
			{
	            for (int j = 0; j < 2; j++)  
	            {
	            	dc = getDataCode(func.TransData5(buf,startp),codeString[2 * j + 2]);
	                dataCodes.add(dc);
	                startp = startp + 2;
	            	dc = getDataCode(func.getDate17(buf,startp),codeString[2 * j + 3]);
	                dataCodes.add(dc);
	                startp = startp + 4;
	            }
			}    
		    break;
		case 29 :
		case 37 :
		    // Seven 2-byte counters, then four pairs of a 3-byte value and a 3-byte time named 7
		    // to 14.
		    for (int j = 0; j < 7; j++)
		    {
				int ljsj_temp=0;
		  		  int ljsj_temp00 = func.getInt(buf[startp]);
		  		  int ljsj_temp01 = func.getInt(buf[startp+1]);
		  		  if(ljsj_temp00==0xee&&ljsj_temp01==0xee)
		  		  {
		  			ljsj_temp = -9999;
		  		  }
		  		  else
		  		  {
		  			ljsj_temp = ljsj_temp + (ljsj_temp00 );
		  			ljsj_temp = ljsj_temp + (ljsj_temp01<<8 );
		  		  }
		        dc = getDataCode(ljsj_temp,codeString[j]);
              	dataCodes.add(dc);
              	startp = startp + 2;
		    }
		    for(int j = 0; j < 4; j++)
		    {
		        dc = getDataCode(func.TransData25(buf,startp),codeString[2 * j + 7]);
             	dataCodes.add(dc);
             	startp = startp + 3;
                dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 8]);
                dataCodes.add(dc);
                startp = startp + 3;
		    }
		    break;
		case 30 :
		case 38 :
		case 49 :
		case 43 :
        case 44 :
        case 51 :
        	// These Fns carry only 2-byte counters: two of them, or three for Fn 43 and 44.
        	int ii = 2;
        	if((Fn==43)||(Fn==44))
        		ii = 3;
			for (int j = 0; j < ii; j++)
			{
				int ljsj_temp=0;
				int ljsj_temp00 = func.getInt(buf[startp]);
				int ljsj_temp01 = func.getInt(buf[startp+1]);
				if(ljsj_temp00==0xee&&ljsj_temp01==0xee)
				{
					ljsj_temp = -9999;
				}
				else
				{
					  ljsj_temp = ljsj_temp + (ljsj_temp00 );
					  ljsj_temp = ljsj_temp + (ljsj_temp01<<8 );
				}
		        dc = getDataCode(ljsj_temp,codeString[j]);
              	dataCodes.add(dc);
              	startp = startp + 2;
			}			
			break;
		case 31 :
            // Two pairs of a 2-byte value and a 3-byte time, 10 bytes in all.
            for (int j = 0; j < 2; j++)
            { 
                dc = getDataCode(func.TransData5(buf,startp),codeString[2*j]);
                dataCodes.add(dc);
                startp += 2;
                dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 1]);
               	dataCodes.add(dc);
                startp += 3;
            }
			break;		
        case 32 :
            // Eight 3-byte values and eight 4-byte times, 56 bytes in all. The 5-byte prefix that
            // getClass2Data skipped for Fn 32 is not read here.
            for (int j = 0; j < 4; j++)
            { 
                dc = getDataCode(func.TransData10(buf,startp),codeString[j]);
               	dataCodes.add(dc);
                startp += 3;
            }
            for (int j = 0; j < 4; j++)
            {
                dc = getDataCode(func.TransData10(buf,startp),codeString[j + 4]);
               	dataCodes.add(dc);
               	startp += 3;
            }
            for (int j = 0; j < 8; j++)
            {
            	dc = getDataCode(func.getDate17(buf,startp),codeString[j+8]);
               	dataCodes.add(dc);
               	startp += 4;
            }
			break;
        case 39 :
            for (int j = 0; j < 2; j++)
            {
            	dc = getDataCode(func.TransData5(buf,startp),codeString[2*j]);
               	dataCodes.add(dc);
               	startp += 2;
               	dc = getDataCode(func.getDate17(buf,startp),codeString[2*j+1]);
               	dataCodes.add(dc);
               	startp += 4;
            }
			break;
		case 41 :
			// Eighteen 4-byte little-endian values. The top bit of the last byte is masked off, so
			// bytes 01 00 00 80 decode to 1, and four 0xEE bytes give -9999.
			for (int j = 0; j < 18; j++)
			{
				long trTemp = 0;
				if(buf[startp]==(byte)0xee&&buf[startp+1]==(byte)0xee&&
						buf[startp+2]==(byte)0xee&&buf[startp+3]==(byte)0xee)
				{
					trTemp = -9999;
				}
				else
				{
					trTemp = trTemp + func.getInt(buf[startp]);
					trTemp = trTemp + (func.getInt(buf[startp+1])<<8);
					trTemp = trTemp + (func.getInt(buf[startp+2])<<16);
					trTemp = trTemp + ((func.getInt(buf[startp+3])&0x7f)<<24);
				}
				dc = getDataCode(trTemp,codeString[j]);
				dataCodes.add(dc);
				startp += 4;
			}
			break;
		case 42 :
			for (int j = 0; j < 2; j++)
			{
			    dc = getDataCode(func.TransData13(buf,startp),codeString[j]);
             	dataCodes.add(dc);
             	startp += 4;
			}
			break;
        case 45 :
		case 46 :
			for (int j = 0; j < 2; j++)
			{
			    dc = getDataCode(func.TransData14(buf,startp),codeString[j]);
             	dataCodes.add(dc);
             	startp += 5;				
			}
			break;
		case 50 :
		case 52 :
			for (int j = 0; j < 4; j++)
			{
			    // Four single bytes, each stored as its unsigned value.
			    dc = getDataCode(func.getInt(buf[startp]),codeString[j]);
             	dataCodes.add(dc);
             	startp += 1;
			}
			break;
	 	case 53 :
	 	case 54 :
	 		// A single 4-byte little-endian value using the same masking and 0xEE rule as Fn 41,
	 		// but held in an int.
	 		int trTemp=0;
	 		  int trTemp0 = func.getInt(buf[startp]);
	 		  int trTemp1 = func.getInt(buf[startp+1]);
	 		  int trTemp2 = func.getInt(buf[startp+2]);
	 		  int trTemp3 = func.getInt(buf[startp+3]);
	 		  if((trTemp0==0xee)&&(trTemp1==0xee)&&
	 				  (trTemp2==0xee)&&(trTemp3==0xee))
	 		  {
	 			  trTemp = -9999;
	 		  }
	 		  else
	 		  {
	 		      trTemp = trTemp + (trTemp0 );
	 		      trTemp = trTemp + (trTemp1<<8 );
	 		      trTemp = trTemp + (trTemp2<<16 );
	 		      trTemp = trTemp + ((trTemp3&0x7f)<<24 );
	 		  }
			    dc = getDataCode(trTemp,codeString[0]);
             	dataCodes.add(dc);
             	startp += 4;
			break;
		case 57 :
		case 60 :
			for (int j = 0; j < 2; j++)
            { 
                // Two pairs of a 2-byte value and a 3-byte time, then a 2-byte counter named
                // codeString[4]; 12 bytes in all.
                dc = getDataCode( func.TransData2(buf,startp),codeString[2 * j]);
                dataCodes.add(dc);
                startp += 2;
                dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2*j+1]);
                dataCodes.add(dc);
                startp += 3;
            }
			int sumTime = 0;
			int sumTime00 = func.getInt(buf[startp]);
			int sumTime01 = func.getInt(buf[startp+1]);
			if(sumTime00==0xee&&sumTime01==0xee)
			{
				sumTime = -9999;
			}
			else
			{
				sumTime = sumTime + (sumTime00 );
				sumTime = sumTime + (sumTime01<<8 );
			}
			dc = getDataCode(sumTime,codeString[4]);
        	dataCodes.add(dc);
			startp = startp + 2;
			break;
	 	case  65:
	 	case  66:
	 		// A 2-byte counter followed by a 4-byte TransData3 value.
	 		int ljsj_temp=0;
	 		  int ljsj_temp00 = func.getInt(buf[startp]);
	 		  int ljsj_temp01 = func.getInt(buf[startp+1]);
	 		  if(ljsj_temp00==0xee&&ljsj_temp01==0xee)
	 		  {
	 			ljsj_temp = -9999;
	 		  }
	 		  else
	 		  {
	 			  ljsj_temp = ljsj_temp + (ljsj_temp00 );
	 			  ljsj_temp = ljsj_temp + (ljsj_temp01<<8 );
	 		  }
			    dc = getDataCode(ljsj_temp,codeString[0]);
			    dataCodes.add(dc);
			    startp = startp + 2;
				dc = getDataCode(func.TransData3(buf,startp),codeString[1]);
				dataCodes.add(dc);
				startp = startp + 4;
			break;
		case 73:
	 	case 74:
	 	case 138:
	 		// From here on, curve Fns gather num points into one array stored under a single name.
	 		// Point width is 2 bytes here; the cases below use 4, 3, 2, 4, 3, 4 and 2 bytes
	 		// respectively.
	 		double[] value = new double[num];
	 		for(int j=0;j<num;j++)
	 		{
	 			value[j] = func.TransData2(buf,startp);
	 			startp += 2;
	 		}
		    dc = getDataCode(value,codeString[0]);
			dataCodes.add(dc);
	 		break;
        case 75:
        case 76:
	 		long[] lValue = new long[num];
	 		for(int j=0;j<num;j++)
	 		{
	 			lValue[j] = func.TransData3(buf,startp);
	 			startp += 4;
	 		}
		    dc = getDataCode(lValue,codeString[0]);
			dataCodes.add(dc);
	 		break;
		case  81:
		case  82:
		case  83:
		case  84:
		case  85:
		case  86:
		case  87:
		case  88:
	 		double[] value1 = new double[num];
            for (int j = 0; j < num; j++)
            {
            	value1[j] = func.TransData9(buf,startp);            	            
            	startp += 3;
            }
		    dc = getDataCode(value1,codeString[0]);
			dataCodes.add(dc);
			break;
    	case  89:
        case  90:
        case  91:
            double[] value2 = new double[num];
            for (int j = 0; j < num; j++) {
            	value2[j] = func.TransData7(buf,startp);
            	startp += 2;
            }
		    dc = getDataCode(value2,codeString[0]);
			dataCodes.add(dc);            
        	break;
        case  97:
        case  98:
        case  99:
        case  100:
        	double[] value3 = new double[num];
            for (int j = 0; j < num; j++)
            {
            	value3[j] = func.TransData13(buf,startp);
            	startp += 4;
            }
		    dc = getDataCode(value3,codeString[0]);
			dataCodes.add(dc);
        	break;
       
		case  92:
		case  93:
		case  94:
		case  95:
        	double[] value4 = new double[num];
            for (int j = 0; j < num; j++)
            {
            	value4[j] = func.TransData25(buf,startp);
            	startp += 3;
            }
		    dc = getDataCode(value4,codeString[0]);
			dataCodes.add(dc);
        	break;				
		case 101 :
		case 102 :   
		case 103 :
		case 104 :
		case 145 :
		case 146 :   
		case 147 :
		case 148 :
        	double[] value5 = new double[num];
            for (int j = 0; j < num; j++)  
            {
                value5[j] = func.TransData11(buf,startp);
                startp += 4;
            }
		    dc = getDataCode(value5,codeString[0]);
			dataCodes.add(dc);
			break;
		case 105 :
        case 106 :
        case 107 :
        case 108 :
        	double[] value6 = new double[num];
            for (int j = 0; j < num; j++)  
            {
                value6[j] = func.TransData5(buf,startp);
                startp += 2;
            }
		    dc = getDataCode(value6,codeString[0]);
			dataCodes.add(dc);
			break;
		case 109 :
        case 110 :
        	// Each point holds three interleaved 2-byte values (6 bytes per point) that fill three
        	// arrays, all named codeString[3]. getClass2Data relies on this order when it splits
        	// them into three records.
        	double[] value7 = new double[num];
        	double[] value8 = new double[num];
        	double[] value9 = new double[num];
            for (int j = 0; j < num; j++)  
            {
                value7[j] = func.TransData5(buf,startp);
                startp += 2;
                value8[j] = func.TransData5(buf,startp);
                startp += 2;
                value9[j] = func.TransData5(buf,startp);
                startp += 2;
            }
    		dc = getDataCode(value7,codeString[3]);
				dataCodes.add(dc);
    		dc = getDataCode(value8,codeString[3]);
			dataCodes.add(dc);
    		dc = getDataCode(value9,codeString[3]);
			dataCodes.add(dc);
			break;
			
		case 114 :
		case 115 :
		case 113 :
        	// Nineteen pairs of a 2-byte value and a 4-byte time, 114 bytes in all. The next group
        	// has the same layout but decodes its values with TransData5.
        	for (int j = 0; j < 19; j++)  
            {
        		dc = getDataCode(func.TransData6(buf,startp),codeString[2*j]);
               	dataCodes.add(dc);
               	startp += 2;
                dc = getDataCode(func.getDate17(buf,startp), codeString[2*j+1]);
                dataCodes.add(dc);
                startp += 4;
            }
        	break;
        case 117 :
		case 118 :
		case 116 :
        	for (int j = 0; j < 19; j++)  
            {
        		dc = getDataCode(func.TransData5(buf,startp),codeString[2*j]);
               	dataCodes.add(dc);
               	startp += 2;
                dc = getDataCode(func.getDate17(buf,startp), codeString[2*j+1]);
                dataCodes.add(dc);
                startp += 4;
            }
        	break;
		case 122 :
		case 123 :
		case 121 :
        	// 19 + num counters of 2 bytes each, using names 0 to 18 + num.
        	for (int j = 0; j < 19 + num; j++)  
            {
				int yxsj_temp1=0;
		  		  int yxsj_temp100 = func.getInt(buf[startp]);
		  		  int yxsj_temp101 = func.getInt(buf[startp+1]);
		  		  if(yxsj_temp100==0xee&&yxsj_temp101==0xee)
		  		  {
		  			yxsj_temp1 = -9999;
		  		  }
		  		  else
		  		  {
		  			yxsj_temp1 = yxsj_temp1 + (yxsj_temp100 );
		  			yxsj_temp1 = yxsj_temp1 + (yxsj_temp101<<8 );		  			
		  		  } 
		        dc = getDataCode(yxsj_temp1,codeString[j]);
             	dataCodes.add(dc);
             	startp = startp + 2;
            }
        	break;
	 	case  124:
        case  125:
        case  126:
        	// Three fixed values, num - 1 values all named codeString[3], one named codeString[4],
        	// then num - 1 more all named codeString[5]. With num 0 or 1 the repeated loops read
        	// nothing.
        	for (int j = 0; j < 3; j++)
        	{
        		dc = getDataCode(func.TransData5(buf,startp),codeString[j]);
		        dataCodes.add(dc);
		        startp += 2;
        	}
        	for(int j=0;j<num-1;j++)
        	{
                dc = getDataCode(func.TransData5(buf,startp),codeString[3]);
                dataCodes.add(dc);
                startp += 2;        		
        	}
            dc = getDataCode(func.TransData5(buf,startp),codeString[4]);
            dataCodes.add(dc);
            startp += 2;  
            for(int j=0;j<num-1;j++)
        	{
                dc = getDataCode(func.TransData5(buf,startp),codeString[5]);
                dataCodes.add(dc);
                startp += 2;  
        	}
			break;
			case  129:
			 case  130:
			      // Two 2-byte counters, then two pairs of a 2-byte value and a 3-byte time; 14
			      // bytes in all.
			      for (int j = 0; j < 2; j++)
			      {
					  int yxsj_temp2=0;
			  		  int yxsj_temp200 = func.getInt(buf[startp]);
			  		  int yxsj_temp201 = func.getInt(buf[startp+1]);
			  		  if(yxsj_temp200==0xee&&yxsj_temp201==0xee)
			  		  {
			  			yxsj_temp2 = -9999;
			  		  }
			  		  else
			  		  {
			  			yxsj_temp2 = yxsj_temp2 + (yxsj_temp200 );
			  			yxsj_temp2 = yxsj_temp2 + (yxsj_temp201<<8 );		  			
			  		  } 
			        dc = getDataCode(yxsj_temp2,codeString[j]);
	             	dataCodes.add(dc);
	             	startp = startp + 2;
			      }
			        for(int j = 0; j < 2; j++)
			        {
	                  dc = getDataCode(func.TransData2(buf,startp),codeString[2 * j + 2]);
                      dataCodes.add(dc);
                      startp += 2;
                      dc = getDataCode(func.getDate18(buf,startp,collTimeTag),codeString[2 * j + 3]);
                      dataCodes.add(dc);
                      startp += 3;
					}
			    break;
		
		case  142:
		case  143:
		case  144:
			// Each point is a 3-byte value followed by a 2-byte value. Both arrays are named
			// codeString[2]; getClass2Data renames the second one.
			double[] valuey = new double[num];
        	double[] valuez = new double[num];
			for (int j = 0; j < num; j++)
			{
			    valuey[j] = func.TransData25(buf,startp);
        		startp += 3;
        		valuez[j] = func.TransData6(buf,startp);
        		startp += 2;
			}
		    dc = getDataCode(valuey,codeString[2]);
			dataCodes.add(dc);
		    dc = getDataCode(valuez,codeString[2]);
			dataCodes.add(dc);			
			break;
		case 153:
		case 155:
		case 157:
		case 159:
		  // The 5-byte stamp that getClass2Data skipped for these countType 0 Fns is read back at
		  // startp-5. Three 5-byte values follow; the next group reads three 4-byte values
		  // instead.
		  dc = getDataCode(func.getDate15(buf,startp-5), codeString[4]);
          dataCodes.add(dc);
		  for (int j = 0; j < 3; j++)
		  {
		      dc = getDataCode(func.TransData14(buf,startp),codeString[j]);
              dataCodes.add(dc);
              startp = startp + 5;
		  }
		  break;	
		case 154:
		case 156:
		case 158:
        case 160:
			dc = getDataCode(func.getDate15(buf,startp-5), codeString[4]);
            dataCodes.add(dc);
			for (int j = 0; j < 3; j++)
			{
		        dc = getDataCode(func.TransData11(buf,startp),codeString[j]);
              	dataCodes.add(dc);
              	startp = startp + 4;
			}
			break;
       		 	case 161:
        	case 163:
			
		case 169:
		case 171:
		case 177:
		case 179:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
			// Fn 161 and 163 fall through into this group: a stamp 6 bytes back stored as
			// codeString[14], then num + 1 five-byte values. The next group is the same but with
			// 4-byte values.
			dc = getDataCode(func.getDate15(buf,startp-6), codeString[14]);
            dataCodes.add(dc);
        	for (int j = 0; j < num + 1; j++)
        	{
        		dc = getDataCode(func.TransData14(buf,startp),codeString[j]);
                dataCodes.add(dc);
                startp = startp + 5;
        	}
			break;
        	case 162:
		case 164:
		case 165:
		case 166:
		case 167:
		case 168:
		case 170:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 178:
		case 180:
		case 181:
		case 182:
		case 183:
		case 184:
			dc = getDataCode(func.getDate15(buf,startp-6), codeString[14]);
            dataCodes.add(dc);
        	for (int j = 0; j < num + 1; j++)
        	{
        		dc = getDataCode(func.TransData11(buf,startp),codeString[j]);
                dataCodes.add(dc);
                startp = startp + 4;
        	}
			break;
        	case 185:
		case 186:
		case 187:
		case 188:
		case 189:
		case 190:
		case 191:
		case 192:
		case 193:
		case 194:
		case 195:
		case 196:
			// Stamp as codeString[27], then num + 1 pairs of a 3-byte value and a 4-byte time,
			// named 2j and 2j+1.
			dc = getDataCode(func.getDate15(buf,startp-6), codeString[27]);
            dataCodes.add(dc);
        	for (int j = 0; j < num + 1; j++)
        	{
        		dc = getDataCode(func.TransData23(buf,startp),codeString[2*j]);
                dataCodes.add(dc);
                startp = startp + 3;

                dc = getDataCode(func.getDate17(buf,startp), codeString[2*j+1]);
                dataCodes.add(dc);
                startp = startp + 4;
        	}
			break;
        	case 209:
            	// Stamp as codeString[4], then one byte as codeString[0] and two 6-byte times
            	// named 1 and 2.
            	dc = getDataCode(func.getDate15(buf,startp-5), codeString[4]);
                dataCodes.add(dc);
                dc = getDataCode(func.getInt(buf[startp]),codeString[0]);
		        dataCodes.add(dc);
                startp++;
                for (int j=0; j<2; j++){
                	dc = getDataCode(func.getDate1(buf,startp),codeString[j+1]);
                    dataCodes.add(dc);
                    startp = startp + 6;
                }
            	break;
        case 210:
        	// pos is post-incremented on each use, so the stamp is name 1, the 2-byte value name
        	// 2, the two 5-byte values names 3-4 and the six 4-byte values names 5-10.
        	int pos = 1;
        	dc = getDataCode(func.getDate15(buf,startp-5), codeString[pos++]);
            dataCodes.add(dc);
            dc = getDataCode(func.TransData8(buf,startp),codeString[pos++]);
            dataCodes.add(dc);
            startp += 2;
            for(int j=0;j<2;j++)
            {
		        dc = getDataCode(func.TransData14(buf,startp),codeString[pos++]);
				dataCodes.add(dc);
		        startp = startp + 5;
            }
            for(int j=0;j<6;j++)
            {
		        dc = getDataCode(func.TransData11(buf,startp),codeString[pos++]);
				dataCodes.add(dc);
		        startp = startp + 4;
            }            
        	break;
        case 211:
        case 212:
        	// Two 2-byte values named 1 and 2; this layout has no stamp.
        	pos = 1;
        	for(int j=0;j<2;j++)
            {
		        dc = getDataCode(func.TransData5(buf,startp),codeString[pos++]);
				dataCodes.add(dc);
		        startp = startp + 2;
            } 
        	break;
        	case 213:
			// Stamp as codeString[4], then two pairs of a 3-byte value and a 6-byte time, named 2j
			// and 2j+1.
			dc = getDataCode(func.getDate15(buf,startp-5), codeString[4]);
            dataCodes.add(dc);
        	for (int j = 0; j < 2; j++) {
        		dc = getDataCode(func.TransData10(buf,startp),codeString[2 * j]);
                dataCodes.add(dc);
                startp = startp + 3;
                dc = getDataCode(func.getDate1(buf,startp),codeString[2 * j + 1]);
                dataCodes.add(dc);
                startp = startp + 6;
        	}
        	break;
        	case 214:
			// The fields alternate value, time, time, value, time. Both the stamp and the second
			// 6-byte time are stored under codeString[4], so two entries share that name.
			dc = getDataCode(func.getDate15(buf,startp-5), codeString[4]);
            dataCodes.add(dc);
            dc = getDataCode(func.TransData10(buf,startp),codeString[0]);
            dataCodes.add(dc);
            startp = startp + 3;
            dc = getDataCode(func.getDate1(buf,startp),codeString[1]);
            dataCodes.add(dc);
            startp = startp + 6;
            dc = getDataCode(func.getDate1(buf,startp),codeString[4]);
            dataCodes.add(dc);
            startp = startp + 6;
            dc = getDataCode(func.TransData10(buf,startp),codeString[2]);
            dataCodes.add(dc);
            startp = startp + 3;
            dc = getDataCode(func.getDate1(buf,startp),codeString[3]);
            dataCodes.add(dc);
            startp = startp + 6;
        	break;
		case 225:
            	// Stamp as codeString[10], a 2-byte value as name 0, two 5-byte values as names
            	// 1-2 and six 4-byte values as names 3-8; Fn 215 below uses the same layout.
            	dc = getDataCode(func.getDate15(buf,startp-5), codeString[10]);
                dataCodes.add(dc);
                dc = getDataCode(func.TransData8(buf,startp),codeString[0]);
               	dataCodes.add(dc);
               	startp += 2;
           		for (int j = 0; j < 2; j++) {
           			dc = getDataCode(func.TransData14(buf,startp),codeString[j + 1]);
                   	dataCodes.add(dc);
                   	startp += 5;
           		}
        		for (int j = 0; j < 6; j++) {
               		dc = getDataCode(func.TransData11(buf,startp),codeString[j + 3]);
                   	dataCodes.add(dc);
                   	startp += 4;
        		}
        		break;
        case 215:
            	dc = getDataCode(func.getDate15(buf,startp-5), codeString[10]);
                dataCodes.add(dc);
                dc = getDataCode(func.TransData8(buf,startp),codeString[0]);
               	dataCodes.add(dc);
               	startp += 2;
                for (int j = 0; j < 2; j++) {
                	dc = getDataCode(func.TransData14(buf,startp),codeString[j + 1]);
                   	dataCodes.add(dc);
                   	startp += 5;
        		}
        		for (int j = 0; j < 6; j++) {
               		dc = getDataCode(func.TransData11(buf,startp),codeString[j + 3]);
                   	dataCodes.add(dc);
                   	startp += 4;
        		}
        		break;
		case 216:
            	// Stamp 6 bytes back as codeString[28], two blocks of num + 1 five-byte values
            	// named 13*i + j, and a final 5-byte value named 26. That last value is why
            	// getClass2Data adds 5 bytes for Fn 216.
            	dc = getDataCode(func.getDate15(buf,startp - 6), codeString[28]);
                dataCodes.add(dc);
	
                for (int i = 0; i < 2; i++) {
	               for (int j = 0; j < num + 1; j++) {
                      	dc = getDataCode(func.TransData14(buf,startp),codeString[13*i+j]);
                       	dataCodes.add(dc);
                       	startp = startp + 5; 
	               }
                }
	            dc = getDataCode(func.TransData14(buf,startp),codeString[26]);
               	dataCodes.add(dc);
               	startp = startp + 5;
	            break;
        case 217:
        	// num single bytes, stored as doubles in one array.
        	double[] value13 = new double[num];
            for (int j = 0; j < num; j++)
            {
            	value13[j] = func.getInt(buf[startp]);
            	startp++;
            }
		    dc = getDataCode(value13,codeString[0]);
			dataCodes.add(dc);
            break;
        case 218:
        	// Each point is 1 byte followed by a 6-byte value (7 bytes), filling two arrays named
        	// 0 and 1.
        	double[] value14 = new double[num];
        	double[] value15 = new double[num];
            for (int j = 0; j < num; j++)
            {
            	value14[j] = func.getInt(buf[startp]);
            	startp++;
            	value15[j] = func.TransData12(buf,startp);
            	startp+=6;
            }
		    dc = getDataCode(value14,codeString[0]);
			dataCodes.add(dc);
		    dc = getDataCode(value15,codeString[1]);
			dataCodes.add(dc);			
            break;
        case 219:
        	double[] value16 = new double[num];
        	double[] value17 = new double[num];
        	double[] value18 = new double[num];
        	double[] value19 = new double[num];
        	double[] value20 = new double[num];
        	double[] value21 = new double[num];
        	double[] value22 = new double[num];
        	double[] value23 = new double[num];
        	double[] value24 = new double[num];
        	double[] value25 = new double[num];
        	double[] value26 = new double[num];
            // Each point is 33 bytes: 3+3, then 2+2+2, then 3+3+3, then 4+4+4. The eleven values
            // go to eleven arrays named codeString[1] to codeString[11].
            for (int j = 0; j < num; j++)
            {
            	value16[j] = func.TransData9(buf,startp);            
            	startp += 3;
            	value17[j] = func.TransData9(buf,startp);            
            	startp += 3;
            	value18[j] = func.TransData7(buf,startp);            
            	startp += 2;
            	value19[j] = func.TransData7(buf,startp);            
            	startp += 2;
            	value20[j] = func.TransData7(buf,startp);            
            	startp += 2;
            	value21[j] = func.TransData25(buf,startp);            
            	startp += 3;
            	value22[j] = func.TransData25(buf,startp);            
            	startp += 3;
            	value23[j] = func.TransData25(buf,startp);            
            	startp += 3;
            	value24[j] = func.TransData11(buf,startp);            
            	startp += 4;
            	value25[j] = func.TransData11(buf,startp);            
            	startp += 4;
            	value26[j] = func.TransData11(buf,startp);            
            	startp += 4;
            }
		    dc = getDataCode(value16,codeString[1]);
			dataCodes.add(dc);
		    dc = getDataCode(value17,codeString[2]);
			dataCodes.add(dc);
		    dc = getDataCode(value18,codeString[3]);
			dataCodes.add(dc);
		    dc = getDataCode(value19,codeString[4]);
			dataCodes.add(dc);
		    dc = getDataCode(value20,codeString[5]);
			dataCodes.add(dc);
		    dc = getDataCode(value21,codeString[6]);
			dataCodes.add(dc);
		    dc = getDataCode(value22,codeString[7]);
			dataCodes.add(dc);
		    dc = getDataCode(value23,codeString[8]);
			dataCodes.add(dc);
		    dc = getDataCode(value24,codeString[9]);
			dataCodes.add(dc);
		    dc = getDataCode(value25,codeString[10]);
			dataCodes.add(dc);
		    dc = getDataCode(value26,codeString[11]);
			dataCodes.add(dc);
            break;
        case 220:
        	{
        		// The type byte is peeked at offset 5, after the 5-byte time, before it is read in
        		// sequence. Java bytes are signed, so values from 0x80 upwards are negative and
        		// take the default path.
        		int type = buf[startp + 5];
        		if(type>=0x10&&type<=0x19)
        		{
        			// Each path reads 11 bytes (time, type byte as two hex digits, 5-byte value);
        			// only the fixed names differ between the 0x1x, 0x3x and 0x2x ranges.
        			dc = getDataCode(func.getDate15(buf,startp), "0D9711");
                    dataCodes.add(dc);
                    startp += 5;
                    String type2 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type2,"0D9712");
            		dataCodes.add(dc);
            		startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9713");
            		dataCodes.add(dc);
            		startp += 5;
            		break;
        		}
        		if(type>=0x30&&type<=0x39)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), "0D9721");
                    dataCodes.add(dc);
                    startp += 5;
                    String type2 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type2,"0D9722");
            		dataCodes.add(dc);
            		startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9723");
            		dataCodes.add(dc);
            		startp += 5;
            		break;
        		}
        		if(type>=0x20&&type<=0x29)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), "0D9731");
                    dataCodes.add(dc);
                    startp += 5;
                    String type2 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type2,"0D9732");
            		dataCodes.add(dc);
            		startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9733");
            		dataCodes.add(dc);
            		startp += 5;
            		break;
        		}
        		// Types outside the three ranges are stored under the same names as the 0x2x
        		// range.
        		dc = getDataCode(func.getDate15(buf,startp), "0D9731");
                dataCodes.add(dc);
                startp += 5;
                String type2 = String.format("%02X", buf[startp]);
        		dc = getDataCode(type2,"0D9732");
        		dataCodes.add(dc);
        		startp++;
                dc = getDataCode(func.TransData29(buf,startp),"0D9733");
        		dataCodes.add(dc);
        		startp += 5;
        		break;
        	}
        case 221:
        	{
        		int type = 0;
        		// Peeks the type byte the same way as Fn 220. The 0x1x and 0x3x paths store fewer
        		// fields than the 0x2x and default paths.
        		type = buf[startp + 5];
        		if(type>=0x10&&type<=0x19)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), "0D9811");
                    dataCodes.add(dc);
                    startp += 5;
                    String type3 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type3,"0D9812");
            		dataCodes.add(dc);
            		startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9813");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9814");
            		dataCodes.add(dc);
            		startp += 5;
            		// These five steps pass over 24 bytes that this path does not store. That
            		// keeps it at the same 49-byte total as the full layout below: 5+1+5+5+24+7+2.
            		startp += 5;
            		startp += 5;
            		startp += 5;
            		startp += 3;
            		startp += 3;
            		startp += 3;
                    dc = getDataCode(func.getDate32(buf,startp),"0D9815");
            		dataCodes.add(dc);
                    startp += 7;
                    // TransDataST decodes 2 bytes into two results, stored under separate names.
                    Object[] statusSTs = func.TransDataST(buf, startp);
                    dc = getDataCode(statusSTs[0],"0D9816");
                    dataCodes.add(dc);
                    dc = getDataCode(statusSTs[1],"0D9817");
                    dataCodes.add(dc);
                    startp += 2;
            		break;
        		}
        		if(type>=0x30&&type<=0x39)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), "0D9821");
                    dataCodes.add(dc);
                    startp += 5;
                    String type3 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type3,"0D9822");
            		dataCodes.add(dc);
            		startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9823");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9824");
            		dataCodes.add(dc);
            		startp += 5;
            		startp += 5;
            		startp += 5;
            		startp += 5;
            		startp += 3;
            		startp += 3;
            		startp += 3;
                    dc = getDataCode(func.getDate32(buf,startp),"0D9825");
            		dataCodes.add(dc);
                    startp += 7;
                    Object[] statusSTs = func.TransDataST(buf, startp);
                    dc = getDataCode(statusSTs[0],"0D9826");
                    dataCodes.add(dc);
                    dc = getDataCode(statusSTs[1],"0D9827");
                    dataCodes.add(dc);
                    startp += 2;
            		break;
        			
        		}
        		// The full layout stores every field: 5 + 1 + 5*5 + 3*3 + 7 + 2 = 49 bytes, the
        		// same width as the shorter paths.
        		if(type>=0x20&&type<=0x29)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), "0D9831");
                    dataCodes.add(dc);
                    startp += 5;
                    String type3 = String.format("%02X", buf[startp]);
            		dc = getDataCode(type3,"0D9832");
            		dataCodes.add(dc);startp++;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9833");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9834");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9835");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData30(buf,startp),"0D9836");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData29(buf,startp),"0D9837");
            		dataCodes.add(dc);
            		startp += 5;
                    dc = getDataCode(func.TransData31(buf,startp),"0D9838");
            		dataCodes.add(dc);
                    startp += 3;
                    dc = getDataCode(func.TransData31(buf,startp),"0D9839");
            		dataCodes.add(dc);
                    startp += 3;
                    dc = getDataCode(func.TransData10(buf,startp),"0D983A");
            		dataCodes.add(dc);
                    startp += 3;
                    dc = getDataCode(func.getDate32(buf,startp),"0D983B");
            		dataCodes.add(dc);
                    startp += 7;
                    Object[] statusSTs = func.TransDataST(buf, startp);
                    dc = getDataCode(statusSTs[0],"0D983C");
                    dataCodes.add(dc);
                    dc = getDataCode(statusSTs[1],"0D983D");
                    dataCodes.add(dc);
                    startp += 2;
            		break;
        			
        		}
        		dc = getDataCode(func.getDate15(buf,startp), "0D9831");
                dataCodes.add(dc);startp += 5;
                String type3 = String.format("%02X", buf[startp]);
        		dc = getDataCode(type3,"0D9832");
        		dataCodes.add(dc);startp++;
                dc = getDataCode(func.TransData29(buf,startp),"0D9833");
        		dataCodes.add(dc);startp += 5;
                dc = getDataCode(func.TransData29(buf,startp),"0D9834");
        		dataCodes.add(dc);startp += 5;
                dc = getDataCode(func.TransData29(buf,startp),"0D9835");
        		dataCodes.add(dc);startp += 5;
                dc = getDataCode(func.TransData30(buf,startp),"0D9836");
        		dataCodes.add(dc);startp += 5;
                dc = getDataCode(func.TransData29(buf,startp),"0D9837");
        		dataCodes.add(dc);startp += 5;
                dc = getDataCode(func.TransData31(buf,startp),"0D9838");
        		dataCodes.add(dc);startp += 3;
                dc = getDataCode(func.TransData31(buf,startp),"0D9839");
        		dataCodes.add(dc);startp += 3;
                dc = getDataCode(func.TransData10(buf,startp),"0D983A");
        		dataCodes.add(dc);startp += 3;
                dc = getDataCode(func.getDate32(buf,startp),"0D983B");
        		dataCodes.add(dc);startp += 7;
                Object[] statusSTs = func.TransDataST(buf, startp);
                dc = getDataCode(statusSTs[0],"0D983C");
                dataCodes.add(dc);
                dc = getDataCode(statusSTs[1],"0D983D");
                dataCodes.add(dc);
                startp += 2;
        		break;
        	}
        	    case 222:
        			{
        				// Same structure and widths as Fn 221, with fixed names in the 0D99 range
        				// instead.
        				int type = buf[startp + 5];
        				if(type>=0x10&&type<=0x19)
        				{
        					dc = getDataCode(func.getDate15(buf,startp), "0D9911");
                			dataCodes.add(dc);
                			startp += 5;
                    		String type3 = String.format("%02X", buf[startp]);
                    		dc = getDataCode(type3,"0D9912");
                    		dataCodes.add(dc);
                    		startp++;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9913");
                    		dataCodes.add(dc);
                    		startp += 5;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9914");
                    		dataCodes.add(dc);
                    		startp += 5;
                    		startp += 5;
                    		startp += 5;
                    		startp += 5;
                    		startp += 3;
                    		startp += 3;
                    		startp += 3;
                    		dc = getDataCode(func.getDate32(buf,startp),"0D9915");
                    		dataCodes.add(dc);
                    		startp += 7;
                    		Object[] statusSTs = func.TransDataST(buf, startp);
                    		dc = getDataCode(statusSTs[0],"0D9916");
                            dataCodes.add(dc);
                    		dc = getDataCode(statusSTs[1],"0D9917");
                            dataCodes.add(dc);
                            startp += 2;
        					break;
        				}
        				if(type>=0x30&&type<=0x39)
        				{
        					dc = getDataCode(func.getDate15(buf,startp), "0D9921");
                			dataCodes.add(dc);
                			startp += 5;
                    		String type3 = String.format("%02X", buf[startp]);
                    		dc = getDataCode(type3,"0D9922");
                    		dataCodes.add(dc);
                    		startp++;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9923");
                    		dataCodes.add(dc);
                    		startp += 5;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9924");
                    		dataCodes.add(dc);
                    		startp += 5;
                    		startp += 5;
                    		startp += 5;
                    		startp += 5;
                    		startp += 3;
                    		startp += 3;
                    		startp += 3;
                    		dc = getDataCode(func.getDate32(buf,startp),"0D9925");
                    		dataCodes.add(dc);
                    		startp += 7;
                    		Object[] statusSTs = func.TransDataST(buf, startp);
                    		dc = getDataCode(statusSTs[0],"0D9926");
                            dataCodes.add(dc);
                    		dc = getDataCode(statusSTs[1],"0D9927");
                            dataCodes.add(dc);
                            startp += 2;
        					break;
        					
        				}
        				if(type>=0x20&&type<=0x29)
        				{
        					dc = getDataCode(func.getDate15(buf,startp), "0D9931");
                			dataCodes.add(dc);startp += 5;
                    		String type3 = String.format("%02X", buf[startp]);
                    		dc = getDataCode(type3,"0D9932");
                    		dataCodes.add(dc);startp++;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9933");
                    		dataCodes.add(dc);startp += 5;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9934");
                    		dataCodes.add(dc);startp += 5;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9935");
                    		dataCodes.add(dc);startp += 5;
                    		dc = getDataCode(func.TransData30(buf,startp),"0D9936");
                    		dataCodes.add(dc);startp += 5;
                    		dc = getDataCode(func.TransData29(buf,startp),"0D9937");
                    		dataCodes.add(dc);startp += 5;
                    		dc = getDataCode(func.TransData31(buf,startp),"0D9938");
                    		dataCodes.add(dc);startp += 3;
                    		dc = getDataCode(func.TransData31(buf,startp),"0D9939");
                    		dataCodes.add(dc);startp += 3;
                    		dc = getDataCode(func.TransData10(buf,startp),"0D993A");
                    		dataCodes.add(dc);startp += 3;
                    		dc = getDataCode(func.getDate32(buf,startp),"0D993B");
                    		dataCodes.add(dc);startp += 7;
                    		Object[] statusSTs = func.TransDataST(buf, startp);
                    		dc = getDataCode(statusSTs[0],"0D993C");
                    		dataCodes.add(dc);
                    		dc = getDataCode(statusSTs[1],"0D993D");
                    		dataCodes.add(dc);
                    		startp += 2;
        					break;
        					
        				}
        				dc = getDataCode(func.getDate15(buf,startp), "0D9931");
            			dataCodes.add(dc);startp += 5;
                		String type3 = String.format("%02X", buf[startp]);
                		dc = getDataCode(type3,"0D9932");
                		dataCodes.add(dc);startp++;
                		dc = getDataCode(func.TransData29(buf,startp),"0D9933");
                		dataCodes.add(dc);startp += 5;
                		dc = getDataCode(func.TransData29(buf,startp),"0D9934");
                		dataCodes.add(dc);startp += 5;
                		dc = getDataCode(func.TransData29(buf,startp),"0D9935");
                		dataCodes.add(dc);startp += 5;
                		dc = getDataCode(func.TransData30(buf,startp),"0D9936");
                		dataCodes.add(dc);startp += 5;
                		dc = getDataCode(func.TransData29(buf,startp),"0D9937");
                		dataCodes.add(dc);startp += 5;
                		dc = getDataCode(func.TransData31(buf,startp),"0D9938");
                		dataCodes.add(dc);startp += 3;
                		dc = getDataCode(func.TransData31(buf,startp),"0D9939");
                		dataCodes.add(dc);startp += 3;
                		dc = getDataCode(func.TransData10(buf,startp),"0D993A");
                		dataCodes.add(dc);startp += 3;
                		dc = getDataCode(func.getDate32(buf,startp),"0D993B");
                		dataCodes.add(dc);startp += 7;
                		Object[] statusSTs = func.TransDataST(buf, startp);
                		dc = getDataCode(statusSTs[0],"0D993C");
                		dataCodes.add(dc);
                		dc = getDataCode(statusSTs[1],"0D993D");
                		dataCodes.add(dc);
                		startp += 2;
        				break;
        			}
        case 233:
			{
            	// Time, 6-byte time, a 2-byte value, a phase byte, then three groups each made of
            	// a 6-byte time and three 4-byte values; names 1 to 16 in read order.
            	dc = getDataCode(func.getDate15(buf,startp), codeString[1]);
                dataCodes.add(dc);
                startp += 5;
                dc = getDataCode(func.getDate1(buf,startp), codeString[2]);
                dataCodes.add(dc);
                startp += 6;
                dc = getDataCode(func.TransData8(buf,startp), codeString[3]);
                dataCodes.add(dc);
                startp += 2;
                // Only the low three bits of the byte are kept. For example, 0x0D becomes 0x05.
                int Phase = buf[startp]&0xFF;
                Phase = Phase&0x07;
                dc = getDataCode(Phase, codeString[4]); 
                dataCodes.add(dc);
                startp += 1;
                dc = getDataCode(func.getDate1(buf,startp), codeString[5]);
                dataCodes.add(dc);
                startp += 6;
                for(int j=0;j<3;j++)
                {
                	dc = getDataCode(func.TransData11(buf,startp), codeString[j+6]);
                    dataCodes.add(dc);
                    startp += 4;
                }
                dc = getDataCode(func.getDate1(buf,startp), codeString[9]);
                dataCodes.add(dc);
                startp += 6;
                for(int j=0;j<3;j++)
                {
                	dc = getDataCode(func.TransData11(buf,startp), codeString[j+10]);
                    dataCodes.add(dc);
                    startp += 4;
                }
                dc = getDataCode(func.getDate1(buf,startp), codeString[13]);
                dataCodes.add(dc);
                startp += 6;
                for(int j=0;j<3;j++)
                {
                	dc = getDataCode(func.TransData11(buf,startp), codeString[j+14]);
                    dataCodes.add(dc);
                    startp += 4;
                }
        		}
        	break;
        case 234:
                // num 3-byte values stored as one array under codeString[1].
                double[] value_i = new double[num];
                for(int j=0;j<num;j++)
                {
                	value_i[j] = func.TransData25(buf,startp);
                	startp += 3;
                }
		    dc = getDataCode(value_i,codeString[1]);
			dataCodes.add(dc);
			break;
        
        case 235:
                // Time, a 3-byte value, eleven 2-byte values named 3 to 13, a 4-byte value named
                // 14 and a final 6-byte time named 15.
                dc = getDataCode(func.getDate15(buf,startp), codeString[1]);
                dataCodes.add(dc);
                startp += 5;
                dc = getDataCode(func.TransData10(buf,startp), codeString[2]);
                dataCodes.add(dc);
                startp += 3;
                
                for(int i=0;i<11;i++)
                {
                	dc = getDataCode(func.TransData8(buf,startp), codeString[i+3]);
                    dataCodes.add(dc);
                    startp += 2;
                } 
                
                dc = getDataCode(func.TransData27(buf,startp), codeString[14]);
                dataCodes.add(dc);
                startp += 4;
                
                dc = getDataCode(func.getDate1(buf,startp), codeString[15]);
                dataCodes.add(dc);
          	break;	
        case 246:
			String dnum = "";
        		// Three bytes become a digit string that is parsed as an int. Non-digit content
        		// throws NumberFormatException, which the outer catch turns into an early return.
        		// Twenty 5-byte times follow.
        		dnum = func.TransBcdToStr(buf,startp,3);
        		startp += 3;
        		dc = getDataCode(Integer.parseInt(dnum), codeString[0]);
        		dataCodes.add(dc);
        		for (int i = 0; i < 20; i++)
        		{
        			dc = getDataCode(func.getDate15(buf,startp), codeString[i+1]);
        			dataCodes.add(dc);
        			startp += 5;
        		}
        	break;
        
		case 450:
        	double[] voltA = new double[num];
        	double[] voltB = new double[num];
        	double[] voltC = new double[num];
            for(int j=0;j<num;j++)
            {
                // Each point is three 3-byte values (9 bytes). Each value is divided by 1000 as it
                // is stored, so a decoded 230000 becomes 230.0.
                voltA[j] = func.TransData10(buf,startp)/1000.00d;
                startp += 3;
                voltB[j] = func.TransData10(buf,startp)/1000.00d;
                startp += 3;            	
                voltC[j] = func.TransData10(buf,startp)/1000.00d;
                startp += 3;
            }
    		dc = getDataCode(voltA,codeString[0]);
			dataCodes.add(dc);
			dc = getDataCode(voltB,codeString[1]);
			dataCodes.add(dc);
			dc = getDataCode(voltC,codeString[2]);
			dataCodes.add(dc);
            break;
		case 451:
	    	double[] voltA1 = new double[num];
	    	double[] voltB1 = new double[num];
	    	double[] voltC1 = new double[num];
	        for(int j=0;j<num;j++)
	        {
	        	// Same 9-byte point layout as Fn 450, decoded with TransData25 and not scaled.
	        	voltA1[j] = func.TransData25(buf,startp);
	            startp += 3;
	        	voltB1[j] = func.TransData25(buf,startp);
	        	startp += 3;
	        	voltC1[j] = func.TransData25(buf,startp);
	        	startp += 3;
	        }
			dc = getDataCode(voltA1,codeString[0]);
			dataCodes.add(dc);
			dc = getDataCode(voltB1,codeString[1]);
			dataCodes.add(dc);
			dc = getDataCode(voltC1,codeString[2]);
			dataCodes.add(dc);
	        break; 
        case 452:
	    	double[] currentA = new double[num];
	    	double[] currentB = new double[num];
	    	double[] currentC = new double[num];
	        for(int j=0;j<num;j++)
	        {
	        	currentA[j] = func.TransData25(buf,startp);
	        	startp += 3;
	        	currentB[j] = func.TransData25(buf,startp);
	        	startp += 3;
	        	currentC[j] = func.TransData25(buf,startp);
	        	startp += 3;
	        }
			dc = getDataCode(currentA,codeString[0]);
			dataCodes.add(dc);
			dc = getDataCode(currentB,codeString[1]);
			dataCodes.add(dc);
			dc = getDataCode(currentC,codeString[2]);
			dataCodes.add(dc);
	        break;
        case 453:
	    	// Three single bytes per point, stored as unsigned ints in three int arrays.
	    	int[] statusA = new int[num];
	    	int[] statusB = new int[num];
	    	int[] statusC = new int[num];
	        for(int j=0;j<num;j++)
	        {
	        	statusA[j] = func.getInt(buf[startp]);
	        	startp += 1;
	        	statusB[j] = func.getInt(buf[startp]);
	        	startp += 1;
	        	statusC[j] = func.getInt(buf[startp]);
	        	startp += 1;
	        }
			dc = getDataCode(statusA,codeString[0]);
			dataCodes.add(dc);
			dc = getDataCode(statusB,codeString[1]);
			dataCodes.add(dc);
			dc = getDataCode(statusC,codeString[2]);
			dataCodes.add(dc);
	        break;
		case 250:
			{
        			// The layout depends on the system province setting read from the shared
        			// field. With "4", each of four entries is a 5-byte time plus a 2-byte value,
        			// 28 bytes in all; otherwise there are only four 2-byte values.
        			if ((shareGlobalObj.getSysProvince()).equals("4"))
        			{
        				double vol = 0;
        				Date time = null;
        				for (int j = 0; j < 4; j++)
        				{
        					time = func.getDate15(buf, startp);
        					dc = getDataCode(time,codeString[j * 2 + 0]);
        			    	dataCodes.add(dc);
        			    	startp += 5;
        			    	vol = func.TransData7(buf, startp);
        					startp += 2;
        					dc = getDataCode(vol,codeString[j * 2 + 1]);
        			    	dataCodes.add(dc);
        				}
        			}else
        			{
        				double vol = 0;
        				for (int j = 0; j < 4; j++)
        				{
                			vol = func.TransData7(buf, startp);
                			startp += 2;
        					dc = getDataCode(vol,codeString[j]);
        					dataCodes.add(dc);	
        				}
        				
        			}
        			break;
			}
			case 251:
			{
				// With province "4": four groups of a time and three 2-byte values (names 0 to
				// 15), then four groups of time, three 3-byte values, time and one 3-byte value
				// (names 16 to 39).
				if ((shareGlobalObj.getSysProvince()).equals("4"))
    			{
    				double vol = 0;
    				Date time = null;
    				for (int j = 0; j < 4; j++)
    				{
    					time = func.getDate15(buf, startp);
    					dc = getDataCode(time,codeString[j * 4 + 0]);
    			    	dataCodes.add(dc);
    			    	startp += 5;
    			    	vol = func.TransData7(buf, startp);
    					startp += 2;
    					dc = getDataCode(vol,codeString[j * 4 + 1]);
    			    	dataCodes.add(dc);	

    			    	vol = func.TransData7(buf, startp);
    					startp += 2;
    					dc = getDataCode(vol,codeString[j * 4 + 2]);
    			    	dataCodes.add(dc);	

    			    	vol = func.TransData7(buf, startp);
    					startp += 2;
    					dc = getDataCode(vol,codeString[j * 4 + 3]);
    			    	dataCodes.add(dc);	
    				}
    				
    				double current = 0;
    				for (int j = 0; j < 4; j++)
    				{
    					time = func.getDate15(buf, startp);
    					dc = getDataCode(time,codeString[j * 6 + 16]);
    			    	dataCodes.add(dc);
    			    	startp += 5;
    			    	
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 6 + 17]);
    			    	dataCodes.add(dc);
    			    	
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 6 + 18]);
    			    	dataCodes.add(dc);
    			    	
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 6 + 19]);
    			    	dataCodes.add(dc);
    			    	
    			    	time = func.getDate15(buf, startp);
    					dc = getDataCode(time,codeString[j * 6 + 20]);
    			    	dataCodes.add(dc);
    			    	startp += 5;
    			    	
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 6 + 21]);
    			    	dataCodes.add(dc);				
    				}	
    			}else
    			{
    				double vol = 0;
    				// Otherwise there are no times: twelve 2-byte values named 0 to 11, then
    				// sixteen 3-byte values named 12 to 27.
    				for (int j = 0; j < 12; j++)
    				{
    					vol = func.TransData7(buf, startp);
    					startp += 2;
    					dc = getDataCode(vol,codeString[j]);
    					dataCodes.add(dc);
    				}
    				double current = 0;
    				for (int j = 0; j < 16; j++)
    				{
    					current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j+12]);
    					dataCodes.add(dc);
    				}
    				
    			}
        	}
        	break;
        case 252:
        	{
        		// With province "4": four groups of a time and two 3-byte values, named j*3 to
        		// j*3+2. Otherwise, eight 3-byte values.
        		if ((shareGlobalObj.getSysProvince()).equals("4"))
    			{
    				double current = 0;
    				Date time = null;
    				for (int j = 0; j < 4; j++)
    				{
    					time = func.getDate15(buf, startp);
    					dc = getDataCode(time,codeString[j * 3 + 0]);
    			    	dataCodes.add(dc);
    			    	startp += 5;
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 3 + 1]);
    			    	dataCodes.add(dc);
    			    	current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j * 3 + 2]);
    			    	dataCodes.add(dc);
    				}
    			}else
    			{
    				double current = 0;
    				for (int j = 0; j < 8; j++)
    				{
    					current = func.TransData25(buf, startp);
    					startp += 3;
    					dc = getDataCode(current,codeString[j]);
    					dataCodes.add(dc);
    				}
    				
    			}
        	}
            break;
        case 306:
        	{
        		// Task number and point count are read as signed bytes. A count byte of 0x80 or
        		// higher is negative, so the loop below reads no points.
        		int taskNo = buf[startp++];
        		dc = getDataCode(taskNo, codeString[0]);
        		dc.setDescription("任务号");
        		dataCodes.add(dc);
        		int pointNum = buf[startp++];
        		dc = getDataCode(pointNum, codeString[1]);
        		dc.setDescription("本帧点数");
        		dataCodes.add(dc);
        		for (int j = 0; j < pointNum; j++) {
        			Date taskTime = func.getDate15(buf,startp);
            		dc = getDataCode(taskTime, codeString[2]);
            		dc.setDescription("任务"+j+"时间点");
            		dataCodes.add(dc);
            		// The record time follows each point in turn, so after the loop db keeps the
            		// time of the last point.
            		db.setTime(taskTime);
            		startp += 5;
            		String reportMark = Integer.toHexString((int)(buf[startp++]));
            		dc = getDataCode(reportMark, codeString[3]);
            		dc.setDescription("任务"+j+"的上报标志");
            		dataCodes.add(dc);
            		// The length byte is unsigned and covers the 5-byte finish time plus the
            		// embedded frame, which is why the frame is msgLen - 5 bytes long.
            		int msgLen = buf[startp++]&0xff;
            		dc = getDataCode(msgLen, codeString[4]);
            		dc.setDescription("任务"+j+"响应报文长度");
            		dataCodes.add(dc);
            		Date taskFinishTime = func.getDate15(buf,startp);
            		dc = getDataCode(taskFinishTime, codeString[5]);
            		dc.setDescription("任务"+j+"完成时刻");
            		dataCodes.add(dc);
            		startp += 5;
            		String respMsg = func.TransBcdToStr2(buf, startp, msgLen-5);
            		dc = getDataCode(respMsg, codeString[6]);
            		dc.setDescription("节点"+j+"任务响应帧");
            		dataCodes.add(dc);
            		startp += msgLen-5;

            		// Offsets were already advanced for this point, so a failure in lookup,
            		// parsing or inserting only loses this point's rows and the next point still
            		// starts at the right place.
            		try {
	                	int tmnlPlusMin = 0;
	                	try {
	                		// When no task row exists the map is null and the lookup throws. That
	                		// is caught, so tmnlPlusMin stays 0 and no time shift is applied.
	                		Map<String, Object> taskMap = queryF306Task(taskNo);
	                		int unit = Integer.parseInt(StringUtil.removeNull(taskMap.get("PERIODIC_ATTRIBUTE")));
	                		int interval = Integer.parseInt(StringUtil.removeNull(taskMap.get("CYCLE_INTERVAL")));
	                		// Converts the task period to a single scale: unit 1 uses the interval
	                		// as is, unit 2 multiplies it by 60 and unit 3 by 1440. Example:
	                		// interval 1 with unit 2 gives 60.
	                		switch (unit) {
	    					case 1: tmnlPlusMin = interval;break;
	    					case 2: tmnlPlusMin = interval*60;break;
	    					case 3: tmnlPlusMin = interval*60*24;break;
	    					default:break;
	    					}
	                	} catch (Exception e) {
	                		log.error("查询T_TMNL_TASK_F306的任务号为[{}]失败", taskNo);
	                	}

	                	// The hex string is turned back into bytes and parsed as embedded frames.
	                	// The result is a list of records, with db passed along with the bytes.
	                	Dl645 dl645 = new Dl645();
	                	ArrayList<DbData>  dbDatas= dl645.parse645Messages(HexDump.hexStringToByteArray(respMsg),db);
	                	int meterPlusMin = 0;
	                	try {
                			// The per-record step is the period divided by the record count,
                			// rounded down into a bucket of 5, 10, 15 or 30, and it stays 0 for a
                			// single record. Example: 60 over 4 records gives 15; 60 over 8 gives
                			// 7, which falls in the 5 bucket.
                			if (dbDatas.size()>1) {
                				int rate = tmnlPlusMin / dbDatas.size();
                				if (rate>=15 & rate<30) meterPlusMin = 15;
	                			else if (rate>=30 & rate<60) meterPlusMin = 30;
	                			else if (rate>=10 & rate<15) meterPlusMin = 10;
	                			else if (rate>=5 & rate<10) meterPlusMin = 5;
							}
						} catch (Exception e) {}

	                	// The records are added to the output and also written row by row below.
	                	dbList.addAll(dbDatas);
	                	SimpleDateFormat sdf;
	                	for (int i = 0; i < dbDatas.size(); i++) {
	                		DbData data = dbDatas.get(i);
	                		String tmnlId = data.getTmnlAssetNo();
	                		String areaCode = data.getAreaCode();
	                		String meterAddr = data.getMetAddr();
	                		long meterId = data.getMeterID();
	                    	int dataSrc = data.getDataSource();
	                    	ArrayList<DataCode> codes = data.getDataCodes();
	                    	// codes ending in "000" carry the point offset used to shift the data time
		                	for (int i1 = 0; i1 < codes.size(); i1++) {
		                		DataCode code = codes.get(i1);
								String dataCode = code.getName();
								if (dataCode.endsWith("000")) {
									int multiple = Integer.parseInt(code.getValue().toString());
			                    	LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(data.getTime());   
			                        // The code's value times the step is added in minutes. For
			                        // example, an offset of 2 with a 15-minute step moves the time
			                        // 30 minutes later.
			                        dateTime = dateTime.plusMinutes(multiple * meterPlusMin);
			                        data.setTime(DateTimeUtil.LocalDateTime2Date(dateTime));
								}
		                	}
		                	// This pattern has to stay in step with the TO_DATE mask 'YYYY-MM-DD
		                	// HH24:MI' in insertE_METER_DATA.
		                	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		                	String dataTime = sdf.format(data.getTime());
		                	for (int i1 = 0; i1 < codes.size(); i1++) {
		                		DataCode code = codes.get(i1);
								String dataCode = code.getName();
								if (!dataCode.endsWith("000")) {
									double dataValue = getDoubleValue(code.getValue());
		                			// The same getUsingYXTable test that picks the column in
		                			// insertE_METER_DATA picks the value here, so area code or org
		                			// number lands in the matching column.
		                			insertE_METER_DATA(tmnlId, shareGlobalObj.getUsingYXTable() == 0 ? areaCode : data.getOrgNo(), meterAddr, meterId, dataSrc, dataTime, dataCode, dataValue);
								}
		                	}
						}
            		} catch (Exception e) {
            			log.error("",e);
					}
        		}
				break; }
        default:
        	// An unhandled Fn adds no entries and returns startp unchanged; getClass2Data then
        	// sees an empty list and rejects the unit.
        	log.error("fn error!,fn=[{}],任务ID:[{}]",Fn,taskId);
        	break;
        }
		
      }
		catch (Exception ex)
		{
			// Because startp is a local that each step advances, the catch returns the offset
			// reached before the failure, not the starting offset.
			log.error("getDataCodes error!,fn=[{}],任务ID:[{}]",Fn,taskId,ex);
			return startp;
		}
		return startp;
	}
	
	/**
	 * Pairs a decoded value with its data-code name.
	 */
	public DataCode getDataCode(Object obj, String str) {
		DataCode dac = new DataCode();
		dac.setValue(obj);
		dac.setName(str);
		return dac;
	}
	
	/**
	 * Formats the value as text and parses that text as a double. Double uses %f (1.5 becomes
	 * "1.500000"), Integer and Long use %d, and String is used as is. The parse runs outside the
	 * try, so text that is not numeric, such as a formatted Date, an array, null or an empty
	 * string, throws NumberFormatException to the caller.
	 */
	private double getDoubleValue(Object value){
		StringBuffer strBuffer = new StringBuffer();
		try {
			if (value != null) {
				if (value instanceof Double) {
					strBuffer.append(String.format("%f", (Double) value));
				} else if (value instanceof String) {
					strBuffer.append(String.format("%s", (String) value));
				} else if (value instanceof Integer) {
					strBuffer.append(String.format("%d", (Integer) value));
				} else if (value instanceof Date) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					strBuffer.append(String.format("%s", sdf.format((Date) value)));
				} else if (value instanceof Long) {
					strBuffer.append(String.format("%d", (Long) value));
				} else if (value instanceof double[]) {
					strBuffer.append(Arrays.toString((double[]) value));
				} else if (value instanceof int[]) {
					strBuffer.append(Arrays.toString((int[]) value));
				} else {
					// value is never null here because of the outer check. An empty string is
					// replaced by "-9999", so it parses to -9999.0.
					if (value == null || value.equals(""))
						value = "-9999";
					strBuffer.append(String.format("%s",value));
				}
			}
		} catch (Exception e) {
			log.error("",e);
		}
		return Double.parseDouble(strBuffer.toString());
	}
	
	/**
	 * Expands the 2-byte Fn identifier into up to 8 codes. Each bit i of the first byte that is
	 * set gives second byte * 8 + i + 1, and unset slots stay -1.
	 */
	public short[] getFns(long taskId, byte[] buf, int startp)
	{
		short d1,d2,temp_d1,i;
		short Fns[] = new short[8];
		for(i=0; i<8; i++){
			Fns[i]=-1;
		}
		try
		{
			d1 = 0;
			d2 = 0;
			// Example: bytes 0x05 0x03 give d2 = 24, so slot 0 becomes 25 and slot 2 becomes 27.
			d2 = (short)(func.getShort(buf[startp+1])<<3);
			for(i = 0; i<8; i++) {
				temp_d1 = (byte)(1<<i);
				if((buf[startp] & temp_d1)==temp_d1){
					d1 = (short)(i+1);
					Fns[i] = (short)(d2+d1);  
				}
			}
		}
		catch(Exception ex)
		{
			// On an exception the array is returned with whatever slots were filled before it.
			log.error("getFns error,任务ID:[{}]",taskId);
		}
		return Fns;
	}
	
	/**
	 * Expands the 2-byte Pn identifier into up to 8 point numbers. Both bytes zero means point 0
	 * only, and both non-zero means a bitmask over group (second byte - 1). Exactly one zero byte
	 * returns null, which the caller treats as a malformed identifier.
	 */
	public short[] getPns(long taskId, byte[] buf, int startp) 
	{
		 short i;
		 short d1,d2,temp_d1;
		 short Pns[] = new short[8];
		 for(i=0; i<8; i++){
			 Pns[i]= -1;
		 } 
		 try{
		     if ((buf[startp] == 0)&&(buf[startp+1] == 0))
		     {
		         Pns[0] = 0;
		         return Pns;
		     }
		     else if((buf[startp] != 0)&&(buf[startp+1] != 0))
		     {
			     d1 = 0;
			     d2 = 0;
			     // Example: bytes 0x81 0x02 give d2 = 8, so slot 0 becomes 9 and slot 7 becomes
			     // 16; every other slot stays -1.
			     d2 =(short)((func.getInt(buf[startp+1])-1)<<3);
			     for (i = 0; i<8; i++)
			     {
			         temp_d1 = (byte)(1<<i);
			         if ((buf[startp]&temp_d1)==temp_d1){
			             d1 = (short)(i+1);
			             Pns[i] = (short)(d2+d1);
			         }
			     }
			     return Pns;
		     }
		     else
		     {
				log.error("getPns error!,任务ID:[{}]",taskId);
				return null;
		     }
		 }
		 catch(Exception ex)
		 {
				// On an exception the partly filled array is returned rather than null, so the
				// caller carries on with those slots.
				log.error("getPns error!,任务ID:[{}]",taskId);
				return Pns;
		 }
	}
	
	/**
	 * Point type 3 must come with Pn 0, and every other point type must come with a non-zero Pn.
	 * Returns 1 when the pair fits and -1 when it does not.
	 */
	public int checkPn(int Pntype, int Pn)
	{		
		if( Pn == 0 && Pntype!=3){
			return -1;
		}
		if( Pn != 0 && Pntype==3){
			return -1;
		}
		return 1;  
	}
	
	/**
	 * Reads the tdtype time tag at startp and returns null for tdtype 0, for unknown types, and
	 * when the bytes are flagged illegal or are all zero. Each byte goes through TransBcdToBinay,
	 * and 2000 is added to the year.
	 */
	private Date class2time(long taskId, byte[] recBuf, int startp, int tdtype)throws Exception
	{
		int year = 2000;
		int month = 0;
		int day = 1;
		int hour = 0;
		int minute = 0;

		switch(tdtype)
		{
		// tdtype 1 is 3 bytes in the order day, month, year; hour and minute stay 0.
		case 1:
			if(func.checkIllegal(recBuf,startp,3) || func.checkValuesAll0(recBuf,startp,3))
			{
				return null;
			}
			day = func.TransBcdToBinay(recBuf[startp]);
			month = func.TransBcdToBinay(recBuf[startp + 1]);
			year = func.TransBcdToBinay(recBuf[startp + 2]);
			year = year + 2000;

			break;
		// tdtype 2 is 2 bytes in the order month, year; the day stays at its default of 1.
		case 2:
			if(func.checkIllegal(recBuf,startp,2) || func.checkValuesAll0(recBuf,startp,2))
			{
				return null;
			}
			month = func.TransBcdToBinay(recBuf[startp]);
			year = func.TransBcdToBinay(recBuf[startp + 1]);
			year = year + 2000;
			break;
		// tdtype 3 is 5 bytes in the order minute, hour, day, month, year.
		case 3:
			if(func.checkIllegal(recBuf,startp,5) || func.checkValuesAll0(recBuf,startp,5))
			{
				return null;
			}
			minute = func.TransBcdToBinay(recBuf[startp]);
			hour = func.TransBcdToBinay(recBuf[startp + 1]);
			day = func.TransBcdToBinay(recBuf[startp + 2]);
			month = func.TransBcdToBinay(recBuf[startp + 3]);
			year = func.TransBcdToBinay(recBuf[startp + 4]);
			year = year + 2000;
			break;
		default:	// 无数据时标Td(如F306)
			return null;
       }
		// Out-of-range fields make LocalDateTime.of throw DateTimeException, which propagates to
		// getClass2Data and rejects the unit.
		LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,minute,0);   
        return DateTimeUtil.LocalDateTime2Date(dateTime);  
	}


	
	/**
	 * Byte width of the time tag for each tdType, matching the byte counts that class2time reads:
	 * 0, 3, 2 and 5. Unknown types give -1.
	 */
	public int getCountFlag(int tdType)
	{
		switch (tdType){
		case 0:
			return 0;
		case 1:
			return 3;
		case 2:
			return 2;
		case 3:
			return 5;
		default:
			return -1;
		}
	}
	
	/**
	 * Builds a record for a configured point and returns null when the time is null, the point is
	 * missing or anything throws. pnType 1/3, 2 and 4 each use a different cache lookup; any other
	 * pnType leaves the org number null.
	 */
	private DbData initDbData(short Fn,short Pn,String tmnlAddress,
			int pnType,Date timeTag,int countType,int tdType,String[] codeString)
	{
		if(timeTag==null){
			return null;
		}
		try
		{
			shareGlobalObj = ShareGlobalObj.getInstance();
			DbData db = new DbData();
			String orgNo = null;
			boolean isValid = true;
			// For pnType 1 and 3, CT and PT default to 1 when unset, and a missing meter id
			// becomes 0. Validity comes from the cached point.
			switch(pnType)
			{
			case 1:
			case 3:
				EDataMp eDataMp  =shareGlobalObj.getMp(tmnlAddress, Pn);
				if(eDataMp==null)
				{
					return null;
				}
				Integer ct = eDataMp.getCt();
				Integer pt = eDataMp.getPt();
				db.setCT(ct==null?1:ct); 
				db.setPT(pt==null?1:pt);           
				db.setDataId(eDataMp.getId());
				orgNo = eDataMp.getOrgNo();
				if(eDataMp.getMeterId()==null)
				{
					db.setMeterID(0L);
				}
				else
				{
					db.setMeterID(eDataMp.getMeterId());
				}
				isValid = eDataMp.getIsValid();
				break;
			// Total groups carry no CT, PT or meter id; only the id, org number and validity are
			// copied.
			case 2:
				EDataTotal eDataTotal = shareGlobalObj.getEDataTotal(tmnlAddress, Pn);
				if(eDataTotal==null)
				{
					return null;
				}
				db.setDataId(eDataTotal.getId());
				orgNo = eDataTotal.getOrgNo();
				isValid = eDataTotal.getIsValid();
				break;
			// DC points copy CT and PT with the same defaults, but the meter id is copied exactly
			// as stored, with no default of 0.
			case 4:
				EDataMp eDataMp1  =shareGlobalObj.getDcMp(tmnlAddress, Pn);
				if(eDataMp1==null)
				{
					return null;
				}
				Integer ct1 = eDataMp1.getCt();
				Integer pt1 = eDataMp1.getPt();     
				db.setCT(ct1==null?1:ct1);
				db.setPT(pt1==null?1:pt1);
				db.setDataId(eDataMp1.getId());
				orgNo = eDataMp1.getOrgNo();		
				
				db.setMeterID(eDataMp1.getMeterId());

				isValid = eDataMp1.getIsValid();
				break;
			default:
				break;
			}
			// The area code is filled only when the org number resolves to a cached organisation;
			// the org number itself is set either way.
			OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
			if(oorg!=null){
				db.setAreaCode(oorg.getAreaCode());
			}
			db.setOrgNo(orgNo);
			db.setIsValid(isValid);			
			db.setDataGroup(13);
						
			// Without cached terminal parameters the record keeps the raw time tag and has no
			// asset number, full address or dataType set here.
			TerminalObject tmpTermObj = shareGlobalObj.getTerminalPara(tmnlAddress);
			if(tmpTermObj!=null){
				db.setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
				db.setTmnlAddr(tmpTermObj.getTerminalAllAddr());
				// Same condition as the placeholder path in getClass2Data: curves (countType 3)
				// and month tags (tdType 2) keep their raw time.
				if(countType != 3 && tdType != 2)
				{
					timeTag = func.TimeAfterProcess(tmpTermObj, (short)(Fn + 500), timeTag, countType);	
				}
				db.setDataType(0);
			}
			db.setDataCodes(new ArrayList<DataCode>());
			db.setTime(timeTag);
			db.setPn(Pn);
			db.setMark(0);
			return db;
		}
		catch(Exception ex)
		{
			log.error("",ex);
			return null;
		}
	}
	
	/**
	 * Inserts one reading with positional parameters. The second column is AREA_CODE or ORG_NO
	 * depending on getUsingYXTable, and the caller picks the matching value with the same test.
	 * REC_TIME is set on the database side.
	 */
	private void insertE_METER_DATA(String tmnlId,String areaCode,String meterAddr,long meterId,
			int dataSrc,String dataTime,String dataCode,double dataValue)
	{
		StringBuffer sf = new StringBuffer();
		sf.append("INSERT INTO E_METER_DATA\t\n");
		sf.append("  (TERMINAL_ID,\t\n");
		if(shareGlobalObj.getUsingYXTable()==0)
		{
			sf.append("   AREA_CODE,\t\n");
		}
		else
		{
			sf.append("   ORG_NO,\t\n");
		}
		sf.append("   METER_ADDR,\t\n");
		sf.append("   METER_ID,\t\n");
		sf.append("   DATA_SRC,\t\n");
		sf.append("   DATA_TIME,\t\n");
		sf.append("   DATA_CODE,\t\n");
		sf.append("   DATA_VALUE,\t\n");
		sf.append("   REC_TIME)\t\n");
		sf.append("VALUES\t\n");
		// DATA_TIME is bound as text and converted by the mask, so the caller's string must use
		// the "yyyy-MM-dd HH:mm" form.
		sf.append("  (?, ?, ?, ?, ?, TO_DATE(?,'YYYY-MM-DD HH24:MI'), ?, ?, SYSDATE)\t\n");
		ShareGlobalObj.jdbcTemplate.update(sf.toString(),tmnlId,areaCode,meterAddr,meterId,dataSrc,dataTime,dataCode,dataValue);			
	}
	
	/**
	 * Returns the first task row for the number, or null when none exists. The caller reads
	 * PERIODIC_ATTRIBUTE and CYCLE_INTERVAL from it.
	 */
	private Map<String, Object> queryF306Task(int taskNo) {
		String sql = "SELECT * FROM T_TMNL_TASK_F306 T WHERE T.TASK_NO = ?";
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, taskNo);
		if(list.size()>0){
			return list.get(0);
		}
		return null;
	}
	
    /**
     * Looks up and prints the descriptor for Fn 27 under protocol code "5"; it throws
     * NullPointerException if no descriptor exists.
     */
    public static void main(String[] args) {
    	
    	Dl698Functions_13 func = new Dl698Functions_13();
    	Dl698Functions_13.C2DataUnit du = func.getC2DataUnit((short)27, "5");
    	System.out.println(du.toString());
    	
	}
	

}
