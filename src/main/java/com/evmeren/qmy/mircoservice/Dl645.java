/*
 * Turns a raw 645 meter reply into DbData records. parse645Messages finds the frame by its two
 * 0x68 bytes, reads the reversed meter address, copies the data field and removes the 0x33 offset
 * from each byte. For a read reply with control code 0x91, it splits off the four-byte data
 * identifier. AsduParse looks that identifier up in the version-13 configuration held by
 * Dl645Global and decodes the remaining bytes item by item through the shared parser tools,
 * building one DbData per pass over the configured items. The caller's DbData receives the meter
 * address and supplies the header fields copied into every record.
 */
package com.evmeren.qmy.mircoservice;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.dl645.Dl645DataItem;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.fe.dl645.Dl645ProtocolItem;
import com.evmeren.protocol.Dl645Protocol.Dl645DataParserTools;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl645 {
    private static final Logger log= LoggerFactory.getLogger(Dl645.class);
    /**
     * Field decoders used by AsduParse, one instance per Dl645 object.
     */
    private Dl645DataParserTools func=new Dl645DataParserTools();

    /**
     * Returns the decoded records for a 0x91 read reply, or null for any other control code or for
     * a reply carrying fewer than four data bytes; a missing buffer, a frame that cannot be
     * located or a declared length beyond the buffer raises an Exception instead.
     */
    public ArrayList<DbData> parse645Messages(byte[] recbuf, DbData db) throws Exception {
        if(recbuf==null){
            throw new Exception("recBuf == null  in Dl698TransParent Error#1");
        }

        recbuf=checkReportNew(recbuf);
        if(recbuf==null || recbuf.length<10){
            throw new Exception("invalid 645 frame in Dl645 Error#2");
        }
        //645协议报文日志
        log.debug("××××××××××接收645写数据返回:[{}]", HexDump.toHexString(recbuf).toString());
        // Offsets from here on are relative to the located frame start: 0 and 7 hold 0x68, 1 to 6
        // the address, 8 the control code, 9 the data length and 10 onwards the data.
        byte controlFlag=(byte)(recbuf[8]&0xFF);
        String meterAddr=null;

        // The address bytes are stored lowest byte first, so they are reversed before hex
        // formatting; wire bytes 01 02 03 04 05 06 become the hex of 06 05 04 03 02 01.
        meterAddr=reverseData(recbuf,1,6);

        if(db!=null){
            db.setMetAddr(meterAddr);
        }
        log.debug("电表地址是[{}]",meterAddr);

        // Masked so a length byte of 0x80 or more reads as 128 to 255 instead of a negative
        // number.
        int len=recbuf[9]&0xFF;
        if(10+len>recbuf.length){
            throw new Exception("645 frame length exceeds buffer in Dl645 Error#3");
        }
        byte[] datas=new byte[len];
        System.arraycopy(recbuf,10,datas,0,len);
        //对数据域减33处理
        datas=dataAddNumber(datas,0,datas.length,-0x33);
        // Only the normal read reply (0x91) is decoded; 0xD1 and every other control code fall
        // through to the null return.
        switch (controlFlag){
            case (byte)0x91:
                //读取数据应答帧
                if (len >= 4) {
                    byte[] dataMark =new byte[4];
                    System.arraycopy(datas, 0, dataMark, 0, 4);
                    byte[] realDatas=new byte[datas.length-4];
                    System.arraycopy(datas, 4, realDatas, 0, realDatas.length);

                    return AsduParse(13, dataMark, realDatas, db);
                }
                break;
            case (byte)0xD1:
            default:
                break;
        }
        return null;
    }

    /**
     * Returns a copy starting at the first position where a 0x68 byte is followed seven bytes
     * later by another 0x68, dropping any leading noise. Returns null when no such pair exists or
     * fewer than nine bytes remain from it. With no match the loop ends at length minus 7, so the
     * pos+8 test fails and null is returned.
     */
    private static byte[] checkReportNew(byte[] report){
        int pos=0;
        for (pos=0;pos+7<report.length;pos++){
            if( (int)(0xFF & report[pos])==104 && (int)(0xFF & report[pos+7])==104 ) {
                break;
            }
        }
        if(pos+8<report.length){
            byte[] tmpBuff=new byte[report.length-pos];
            System.arraycopy(report,pos,tmpBuff,0,tmpBuff.length);
            return tmpBuff;
        }
        return null;
    }

    /**
     * With a null buffer or a negative start or length, the whole buffer is hex-formatted
     * unreversed; otherwise the bytes from start to start+len-1 are emitted in reverse order.
     */
    private static String reverseData(byte[] buff,int start,int len){
        if(buff==null || start < 0 || len < 0){
            return HexDump.toHexString(buff).toString();
        }
        byte[] ret=new byte[len];
        int pos=0;
        for(int i=(start+len-1);i>=start;i--){
            ret[pos++]=buff[i];
        }
        return HexDump.toHexString(ret).toString();
    }

    /**
     * Works in place on the given array and returns that same array; the sum wraps modulo 256, so
     * 0x32 plus -0x33 gives -1, masked to 0xFF, and 0x35 gives 0x02.
     */
    private static byte[] dataAddNumber(byte[] buffer,int start,int len,int num){
        for(int i=start;i<(start+len);i++){
            buffer[i]=(byte)((buffer[i] + num)&0xFF);
        }
        return buffer;
    }

    /**
     * Returns an empty list when the identifier is not configured. Otherwise it returns one DbData
     * per pass through the configured item list until the value bytes run out. An
     * ArrayIndexOutOfBoundsException raised outside the per-item try ends parsing early with the
     * records finished so far.
     */
    private ArrayList<DbData> AsduParse(Integer version, byte[] dataFlag, byte[] dataValue, DbData db) {
        ArrayList<DbData> dbDatas = new ArrayList<>();

        StringBuffer strCode = new StringBuffer();

        // %02X on a negative byte prints its unsigned value, so identifier bytes 00 FF 01 01 give
        // the key "00FF0101".
        for (int i = 0; i < dataFlag.length; i++) {
            strCode.append(String.format("%02X", dataFlag[i]));
        }
        // Both lookups use the same key. The item list gives the field layout and the protocol
        // item gives the curve, event and value-type flags, so parsing proceeds only when both are
        // present.
        List<Dl645DataItem> dl645DataItems=Dl645Global.getInstance().getDl645ConfigMap(version).get(strCode.toString());
        Dl645ProtocolItem dl645ProtocolItem= Dl645Global.getInstance().getDl645ItemMap(version).get(strCode.toString());

        try {
            int n = 0;
            //-->时间特征，得到数据时刻
            Date dataTime = null;
            // Record time comes from the caller's DbData when given, otherwise the current time;
            // curve data replaces it below.
            if (db != null) {
                dataTime = db.getTime();
            } else {
                dataTime = new Date();
            }
            //<--

            if (dl645DataItems == null || dl645ProtocolItem == null) {
                //未找到该数据项
                log.debug("请检查DataItem645中是否配置该数据项[{}]", strCode);
                return dbDatas;
            }

            int pos = 0;
            // Curve replies open with a five-byte time block that dates every record and is not
            // part of any record.
            if (dl645ProtocolItem.getIsCurve()) {  //日冻结曲线类数据，在数据域里面有时间块
                dataTime = func.getDateStyle3Date(dataValue, pos);
                pos += 5;
            }

            // Each pass consumes one record laid out as the configured item list, so a value area
            // holding several records yields several DbData entries.
            while (pos < dataValue.length) {
                DbData tmpDb = new DbData();
                if (db != null) {
                    tmpDb.setTmnlAssetNo(db.getTmnlAssetNo());
                    tmpDb.setTmnlAddr(db.getTmnlAddr());
                    tmpDb.setAreaCode(db.getAreaCode());
                    tmpDb.setOrgNo(db.getOrgNo());
                    tmpDb.setIsValid(db.getIsValid());
                    tmpDb.setCT(db.getCT());
                    tmpDb.setPT(db.getPT());
                    tmpDb.setPn(db.getPn());
                    tmpDb.setDataId(db.getDataId());
                    tmpDb.setMetAddr(db.getMetAddr());
                    // Meter ID is copied only when positive, leaving the new record's default
                    // otherwise.
                    if (db.getMeterID() > 0)
                        tmpDb.setMeterID(db.getMeterID());
                    tmpDb.setTime(dataTime);
                    tmpDb.setMark(db.getMark());
                    tmpDb.setDataType(db.getDataType());
                    //DI_信号量来源规约
                    tmpDb.setEventFromType(db.getEventFromType());//信号量来源规约
                    //DI_事件开入量 -->
                    tmpDb.setEventIsStart(db.getEventIsStart());
                    //<--

                    tmpDb.setDataSource(db.getDataSource());
                    tmpDb.setOrigiMessage(db.getOrigiMessage());
                    tmpDb.setCollSource(db.getCollSource());
                }

                // The configured value type overrides the record's default only when positive.
                if (dl645ProtocolItem.getValuetype() > 0) {
                    tmpDb.setValueType(dl645ProtocolItem.getValuetype());
                }

                // Event items are forced to data type and group 5, replacing the data type just
                // copied from the caller.
                if (dl645ProtocolItem.getIsEvent()) {
                    tmpDb.setDataType(5);
                    tmpDb.setDataGroup(5);
                }

			/*DI_非实时任务数据类型（日月曲线数据）字段赋值 -->*/
                ArrayList<DataCode> dataCodes = new ArrayList<>();
                // Curve records carry an extra code named key plus "000" whose value is the
                // record's index n, so the first record is 0, the second 1 and so on.
                if (dl645ProtocolItem.getIsCurve()) {
                    DataCode dataCodeN = new DataCode();
                    dataCodeN.setName(new StringBuilder(String.valueOf(strCode.toString())).append("000").toString());
                    dataCodeN.setValue(n);
                    dataCodes.add(dataCodeN);
                }
			/*<-- DI_非实时任务数据类型（日月曲线数据）字段赋值 */

                for (Dl645DataItem dl645DataItem : dl645DataItems) {
                    try {
                        switch (dl645DataItem.getDataStyle()) {
                            case 1:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle1Double(dataValue, pos, dl645DataItem.getLen(), dl645DataItem.getPointCnt()), dl645DataItem.getName()));
                                break;
                            case 2:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle2(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 3:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle3(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 4:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle4(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 5:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle5(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 6:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle6(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 7:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle7(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 8:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle8(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 9:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle9(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 10:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle10(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 11:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getAsciiStyle11(dataValue, pos, dl645DataItem.getLen()), dl645DataItem.getName()));
                                break;
                            case 12: {
                                List<Dl645DataItem> bitItems = dl645DataItem.getChildDataItem();

                                if (bitItems == null || bitItems.isEmpty()) {
                                    dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getBitString12(dataValue, pos, dl645DataItem.getLen()), dl645DataItem.getName()));
                                } else {
                                    // With child bit items, each child reads its own bit position
                                    // and width inside the parent's byte span, but the description
                                    // stored is the parent's name.
                                    for (Dl645DataItem bitItem : bitItems) {
                                        dataCodes.add(getDataCode(bitItem.getCode(), func.getBitValue(dataValue, pos, dl645DataItem.getLen(), bitItem.getPos(), bitItem.getLen()), dl645DataItem.getName()));
                                    }
                                }
                                break;
                            }
                            case 13:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDateStyle13(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 14:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle14Int(dataValue, pos, dl645DataItem.getLen()), dl645DataItem.getName()));
                                break;
                            case 15:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle15(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 16:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle16(dataValue, pos), dl645DataItem.getName()));
                                break;
                            case 17:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle17(dataValue, pos, dl645DataItem.getLen(), dl645DataItem.getPointCnt()), dl645DataItem.getName()));
                                break;
                            case 18:
                                dataCodes.add(getDataCode(dl645DataItem.getCode(), func.getDataStyle18Str(dataValue, pos, dl645DataItem.getLen()), dl645DataItem.getName()));
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        // a field that fails to parse is skipped; its bytes are still consumed below
                    } finally {
                        // The advance sits in finally so a field that throws still moves pos past
                        // its bytes, keeping later fields aligned. Hitting the end stops the
                        // current record, which is still added below.
                        pos += dl645DataItem.getLen();
                        if (pos >= dataValue.length) {
                            break;
                        }
                    }
                }
                tmpDb.setDataCodes(dataCodes);
                dbDatas.add(tmpDb);
                n++;
            }
        } catch (ArrayIndexOutOfBoundsException arrayEx) {
            log.warn("数组越界");
        }
        return dbDatas;
    }

    /**
     * Wraps one decoded field: the configured code becomes the name, the configured item name the
     * description.
     */
    private DataCode getDataCode(String code, Object value, String desc) {
        DataCode dac = new DataCode();
        dac.setName(code);
        dac.setDescription(desc);
        dac.setValue(value);
        return dac;
    }

    /**
     * Runs parse645Messages on a sample reply with an empty DbData and prints every record it
     * returns.
     */
    public static void main(String[] args){

        String  respMsg="6835000000000068912C333234344357335C43573A5333333333333333334357335C43573A53A756335747553A537B56333933593A53CD16";
        DbData db = new DbData();
        Dl645 dl645=new Dl645();
        ArrayList<DbData> dbDatas=null;
        try {
            dbDatas=dl645.parse645Messages(HexDump.hexStringToByteArray(respMsg),db);
        } catch (Exception e) {
            log.error("",e);
        }
        for(int i=0;i<dbDatas.size();i++){
            DbData data=dbDatas.get(i);
            System.out.println(data.toString());
        }
    }
}
