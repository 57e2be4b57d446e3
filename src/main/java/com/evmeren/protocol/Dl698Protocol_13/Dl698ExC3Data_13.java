/*
 * Turns a terminal's uploaded event-record frame into DbData records, and for some event types
 * also writes rows to event tables. explainData checks the frame's length fields, the flag bits,
 * the AFN byte, the checksum and the end byte, and walks each data unit and its records.
 * getEventDataByType decodes one record by its type byte into DataCode code/value pairs.
 * initDbData adds measuring point, organisation and terminal details. After a fully valid frame,
 * the EC1/EC2 fields pass the last counters read to the cached terminal object. explainData and
 * initDbData both refresh shareGlobalObj before the record helpers use it.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698ExC3Data_13 {
    private static final Logger log = LoggerFactory.getLogger(Dl698ExC3Data_13.class);

    /**
     * Created once in the constructor and used for every byte read, length, checksum, date and
     * value conversion in this class.
     */
    private Dl698Functions_13 func = null;
    /**
     * Refreshed by explainData and by initDbData. getEventDataByType reads it for the type 12, 35,
     * 43 and 56 meter lookups and for the fallback terminal lookup.
     */
    private ShareGlobalObj shareGlobalObj = null;
    /**
     * EC1 and EC2 hold the first two bytes of the latest group header read by explainData. These
     * instance fields are never reset, so a frame with only dt1 == 4 units keeps the values from
     * an earlier call, and those values are what gets stored on the terminal.
     */
    private byte EC1;
    private byte EC2;
    public Dl698ExC3Data_13()
    {
        func = new Dl698Functions_13();
    }

    /**
     * Returns a Response whose data list is null on any length, format, checksum or parse failure.
     * Otherwise the list holds one DbData per record that decoded. A record that
     * getEventDataByType cannot decode is logged, reported to the task and left out, and the frame
     * still succeeds.
     */
    public Response explainData(TaskQueueObject taskObj) {
        log.debug("698:ExplainClass3Data---------- 任务ID:[{}]", taskObj.getTermTask().getTaskId());

        // Refreshed on every call, so getEventDataByType and its fallback path see the current
        // singleton.
        shareGlobalObj = ShareGlobalObj.getInstance();
        int count = 0;
        int class3Length = 0;
        int dt1 = 0;
        boolean isAcd = false;
        boolean isTpv = false;
        int content_length = 0;
        byte check;
        byte[] recBuf = null;
        String tmnlAddress = null;
        // Every early exit returns this same object with its data list set to null. The list is
        // attached only after the whole frame, including checksum and end byte, has checked out.
        Response resPonse = new Response();
        ArrayList<DbData> dbDatasList = new ArrayList<>();
        // 得到报文缓冲区
        if (taskObj.getTaskMessage() == null) {
            resPonse.setDbDatas(null);
            return resPonse;
        }
        // An exception here is only logged; the buffer checks below decide whether parsing goes
        // on.
        try {
            recBuf = taskObj.getTaskMessage();
            tmnlAddress = taskObj.getTermTask().getTerminalAddr();
        } catch (Exception ex) {
            log.error("get taskObj error!!! 任务ID:[{}]", taskObj.getTermTask().getTaskId());
        }

        // Fourteen bytes are the least that lets the header checks below read offsets 1 to 13
        // without going past the end.
        if (recBuf == null || recBuf.length < 14) {
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // Bytes 1-2 and 3-4 must decode to the same length L. The frame takes L + 8 bytes: six
        // bytes before offset 6, L bytes from offset 6, then the checksum and the end byte. For
        // example, L = 40 needs a buffer of at least 48 bytes.
        class3Length = func.getLength(recBuf[count + 1], recBuf[count + 2]);
        if (class3Length <= 0 || class3Length != func.getLength(recBuf[count + 3], recBuf[count + 4])
                || class3Length + 8 > recBuf.length) {
            // 报文长度错误
            taskObj.addLowLessReports("报文长度错", "class3Length=" + class3Length + " error");
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // Bit 0x20 of the byte at offset 6 marks two trailing bytes. The data loop must stop
        // before them and the checksum step skips them.
        if ((func.getShort(recBuf[count + 6]) & 0x20) == 0x20)
            isAcd = true;

        // A low nibble of 9 in the same byte ends parsing with no data.
        if ((func.getShort(recBuf[count + 6]) & 0x0F) == 9) {
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // AFN=E 上报三类数据
        if (func.getInt(recBuf[count + 12]) != 0x0E) {
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // Bit 0x80 of the byte at offset 13 marks six trailing bytes, handled the same way as the
        // two ACD bytes.
        if ((func.getShort(recBuf[count + 13]) & 0x80) == 0x80)
            isTpv = true;

        // content_length is the part of L that holds data units. The loop bound content_length + 6
        // turns it into an absolute offset, because L is counted from offset 6. For example, L =
        // 40 with both flags set gives 32, so the units must end exactly at offset 38.
        content_length = class3Length;
        // 判断是否有ACD、TpV
        if (isAcd)
            content_length -= 2; // ACD=1

        if (isTpv)
            content_length -= 6; // TpV=1

        // Data units begin right after the AFN byte at offset 12 and the flag byte at offset 13.
        count = 14;
        // Each pass reads one data unit: two bytes that must be zero, the dt1 byte and one more
        // byte, then that unit's records.
        while (count < content_length + 6) {
            if (count + 3 > recBuf.length) {
                resPonse.setDbDatas(null);
                return resPonse;
            }
            // dt1 is the third byte of the unit header. It decides whether record groups with
            // headers follow or a bare record count.
            dt1 = func.getInt(recBuf[count + 2]);

            // The first two unit bytes must both be zero; any other value rejects the whole frame.
            if (func.getInt(recBuf[count]) != 0 || func.getInt(recBuf[count + 1]) != 0) {
                resPonse.setDbDatas(null);
                return resPonse;
            }

            // Skips the four unit header bytes. count now points at the first group header, or at
            // the record count when dt1 == 4.
            count += 4;
            // For dt1 == 8 the byte at count + 3 is read next, so the buffer must reach past it.
            if (count >= recBuf.length || (dt1 == 8 && count + 3 >= recBuf.length)) {
                resPonse.setDbDatas(null);
                return resPonse;
            }
            // Number of record groups: dt1 = 1 or 2 gives 1, and dt1 = 8 gives 3. It rises to 4
            // when the fourth byte of the first group header equals 7.
            int loopNo = dt1 / 3 + 1;
            if (dt1 == 8 && func.getInt(recBuf[count + 3]) == 7)
                loopNo++;
            // dt1 == 4 has no group headers: a single count byte is followed directly by that many
            // records.
            if (dt1 == 4)
            {
                // The raw byte is used as the count, so a byte with its top bit set gives a
                // negative number and no records are read.
                int eventNum = (recBuf[count]);
                count++;
                for (int event_no = 0; event_no < eventNum; event_no++) {
                    try {
                        short eventType = func.getShort(recBuf[count]);
                        DbData dbData = null;
                        // Each record is a type byte, a length byte and that many body bytes. The
                        // decoder gets the record's start offset and does not move count itself.
                        dbData = getEventDataByType(taskObj, recBuf, eventType, count, tmnlAddress);
                        // Advances by 2 + length even when decoding returned null, so an unknown
                        // type does not lose the position of the next record.
                        count += (2 + func.getInt(recBuf[count + 1]));
                        // A null record is reported to the task as a check error, but the frame as
                        // a whole can still succeed.
                        if (dbData == null) {
                            log.error("ERC type=[{}], count=[{}] getEventDataByType is null! 任务ID:[{}]", eventType, count, taskObj.getTermTask().getTaskId());
                            taskObj.addLowLessReports("校验出错", "ERC type=" + eventType + ",count=" + count + "getEventDataByType is null!");
                        } else {
                            dbDatasList.add(dbData);
                        }

                    } catch (Exception ex) {
                        // Any exception while decoding, such as an index past the buffer end,
                        // drops every record collected so far for this frame.
                        resPonse.setDbDatas(null);
                        log.error("", ex);
                        taskObj.addLowLessReports("校验出错", ex.toString());
                        return resPonse;
                    }
                }
            } else {
                // Each group starts with a 4-byte header: EC1, EC2, pm and pn.
                for (int i = 0; i < loopNo; i++) {
                    if (count + 4 > recBuf.length) {
                        resPonse.setDbDatas(null);
                        return resPonse;
                    }
                    // Overwritten for every group, so once the loop ends the fields hold the
                    // header bytes of the last group parsed.
                    EC1 = recBuf[count];
                    EC2 = recBuf[count + 1];
                    int pm = func.getInt(recBuf[count + 2]);
                    int pn = func.getInt(recBuf[count + 3]);
                    log.debug("EC1=[{}],EC2=[{}] 任务ID:[{}]", EC1, EC2, taskObj.getTermTask().getTaskId());
                    // pm and pn count around a ring of 0-255. For example, pm = 3 and pn = 7 give
                    // 4 records, while pm = 250 and pn = 3 wrap to 3 + 256 - 250 = 9.
                    int eventNum = pm <= pn ? (pn - pm) : (pn + 256 - pm);

                    // 判断pm,pn是否存在,从0开始
                    if (pm == 0 && pn == 0)
                        eventNum = 1;

                    // Equal nonzero pm and pn leave eventNum at 0 and reject the frame.
                    if (eventNum <= 0) {
                        resPonse.setDbDatas(null);
                        return resPonse;
                    }
                    count += 4;
                    for (int event_no = 0; event_no < eventNum; event_no++) {
                        try {
                            short eventType = func.getShort(recBuf[count]);
                            DbData dbData = null;
                            //获取缓冲区的数据

                            dbData = getEventDataByType(taskObj, recBuf, eventType, count, tmnlAddress);
                            // Same 2 + length step as the dt1 == 4 path. The number of records
                            // comes from pm/pn, not from the bytes left in the buffer.
                            count += (2 + func.getInt(recBuf[count + 1]));
                            if (dbData == null) {
                                log.error("ERC type=[{}],count=[{}] getEventDataByType is null! 任务ID:[{}]", eventType, count, taskObj.getTermTask().getTaskId());
                                taskObj.addLowLessReports("校验出错", "ERC type=" + eventType + ",count=" + count + "getEventDataByType is null!");
                            } else {
                                dbDatasList.add(dbData);
                            }

                        } catch (Exception ex) {
                            // As in the dt1 == 4 path, one throwing record discards every record
                            // already collected.
                            resPonse.setDbDatas(null);
                            log.error(ex.toString(), ex);
                            taskObj.addLowLessReports("校验出错", ex.toString());
                            return resPonse;
                        }
                    }
                }
            }

        }// end while

        // The loop only exits once count reaches the data end. Landing past content_length + 6
        // means the record lengths overran the data region, so the frame is rejected.
        if (count != content_length + 6) {
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // Steps over the ACD and TpV bytes, so count lands on the checksum at offset L + 6.
        if (isAcd)
            count += 2;

        if (isTpv)
            count += 6;

        // 校验和校验
        check = func.checkSum(recBuf, 6, class3Length);
        // The stored checksum is the byte right after the summed range.
        if (recBuf[count] != check) {
            taskObj.addLowLessReports("校验出错", "checkSum error!");
            resPonse.setDbDatas(null);
            return resPonse;
        }

        // The byte after the checksum must be the 0x16 end marker, or nothing is returned.
        count++;
        // 是否16H结束
        if (recBuf[count] != 0x16) {
            resPonse.setDbDatas(null);
            return resPonse;
        }
        //将采集到的Ec1和Ec2 10进制数据 保存到缓存
        resPonse.setDbDatas(dbDatasList);
        // The counters are handed on only after a complete, valid frame. The previous read pair
        // becomes the stored EC1/EC2, and this frame's pair becomes the new read pair. A terminal
        // missing from the cache is skipped.
        TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddress);
        if (tmpTermObj != null) {
            tmpTermObj.setTerminalEC1(tmpTermObj.getTerminalReadEC1());
            tmpTermObj.setTerminalEC2(tmpTermObj.getTerminalReadEC2());
            tmpTermObj.setTerminalReadEC1(EC1);
            tmpTermObj.setTerminalReadEC2(EC2);
        }

        return resPonse;

    }

    // 解析单条事件记录
    public DbData getEventDataByType(TaskQueueObject taskObj, byte recBuf[], short eventType, int startp, String tmnlAddress) throws Exception {
        // Decodes the record at startp (type byte, length byte, body) into a DbData. Its DataCodes
        // pair codes from func.getC3DataUnit(eventType) with values read at fixed offsets from
        // startp. Returns null when the record overruns the buffer, when the type has no unit or
        // code list, when type 3 or 22 finds counts that do not fit, or when the type is not
        // handled. Types 12, 35, 42/43 and 56 also insert event-table rows when the write mode is
        // 0 or 2.
        DataCode dc = null;
        ArrayList<DataCode> dataCodes = new ArrayList<>();
        Date occurTime = null;
        // Confirms that the whole record, 2 + length bytes, lies inside recBuf before any body
        // byte is read.
        if (recBuf == null || startp < 0 || startp + 2 > recBuf.length
                || startp + 2 + func.getInt(recBuf[startp + 1]) > recBuf.length) {
            log.error("ERC type=[{}], startp=[{}] record exceeds buffer", eventType, startp);
            return null;
        }
        // ERC14含停上电标志时，发生时间后移一字节
        if (eventType == 14 && recBuf[startp + 1] == 11) {
            // A type 14 record with length 11 has a flag byte before its time, so the time starts
            // one byte later. Case 14 sets occurTime again below anyway.
            occurTime = func.getDate15(recBuf, startp + 3);
        } else {
            // Most records carry a 5-byte time right after the type and length bytes. That is why
            // pn fields usually start at startp + 7.
            occurTime = func.getDate15(recBuf, startp + 2);
        }
        String[] codeStr = null;
        String[] valueStr = null;
        // The unit supplies the code list that names each value slot, and the pnType that
        // initDbData uses to choose the measuring point.
        Dl698Functions_13.C3DataUnit du = func.getC3DataUnit(eventType);
        if (du == null) {
            log.error("getC3Data,eventType:[{}] error", eventType);
            return null;
        }

        codeStr = du.getCodeStr();
        if (codeStr == null) {
            log.error("getClass3Data,codeStr=null 任务ID:[{}]", taskObj.getTermTask().getTaskId());
            return null;
        }
        // pnType is passed to every initDbData call below, so it decides whether records attach to
        // their own pn or to point 0.
        int pnType = du.getPnType();
        log.debug("ERC type=[{}],codeStr.length=[{}] 任务ID:[{}]", eventType, codeStr.length, taskObj.getTermTask().getTaskId());
        // valueStr runs parallel to codeStr: valueStr[i] becomes the value of code codeStr[i],
        // unless a case builds dataCodes itself.
        valueStr = new String[codeStr.length];
        StringBuffer strBuf = null;
        // Defaults used by initDbData when a case leaves them unchanged: pn 0, start flag 1 and
        // fromType 1.
        short tmpPn = 0;
        short isStart = 1;
        int fromType = 1;

        // Common layout in the cases below: pn's low 8 bits are at startp + 7, its next 4 bits are
        // in the low nibble of startp + 8, and the start flag is bit 7 of startp + 8.
        switch (eventType) {
            case 1:
            case 2:
                // Types 1 and 2 take the first two characters of the transBS8ToStrBuffer text for
                // byte startp + 7. Type 1 adds two 4-byte ASCII fields.
                strBuf = func.transBS8ToStrBuffer(recBuf[startp + 7]);
                valueStr[0] = strBuf.substring(0, 1);
                valueStr[1] = strBuf.substring(1, 2);
                if (eventType == 1) {
                    valueStr[2] = func.AsciiToString(recBuf, startp + 8, 4);
                    valueStr[3] = func.AsciiToString(recBuf, startp + 12, 4);
                }
                break;
            case 3:
                // --数据次数
                int paramChangeNum = (func.getInt(recBuf[startp + 1]) - 6) >> 2;
                valueStr[0] = Integer.toString(func.getInt(recBuf[startp + 7]));
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                strBuf = new StringBuffer();
                //每个数据项占用4字节，超出缓冲区不作处理
                if(startp + 8 + paramChangeNum * 4 > recBuf.length)
                    return null;
                // Each item becomes its own DataCode under codeStr[1], so the generic valueStr
                // pass after the switch is skipped for this type.
                for (int i = 0; i < paramChangeNum; i++) {
                    strBuf.delete(0, strBuf.length());
                    // Each item's four bytes are written in buffer order as upper-case hex; bytes
                    // 01 2A 00 FF become 012A00FF.
                    strBuf.append(String.format("%02X", recBuf[startp + 8 + i * 4]));
                    strBuf.append(String.format("%02X", recBuf[startp + 8 + i * 4 + 1]));
                    strBuf.append(String.format("%02X", recBuf[startp + 8 + i * 4 + 2]));
                    strBuf.append(String.format("%02X", recBuf[startp + 8 + i * 4 + 3]));
                    valueStr[1] = strBuf.toString();
                    dc = getDataCode(valueStr[1], codeStr[1]);
                    dataCodes.add(dc);
                }

                break;
            case 4:
                valueStr[0] = func.transBS8ToStrBuffer(recBuf[startp + 7]).toString();
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[startp + 8]).toString();
                break;
            case 5:
                valueStr[0] = func.transBS8ToStrBuffer(recBuf[startp + 7]).toString();
                // Two 2-byte TransData2 values follow the converted byte at startp + 7.
                valueStr[1] = Double.toString(func.TransData2(recBuf, startp + 8));
                valueStr[2] = Double.toString(func.TransData2(recBuf, startp + 10));
                break;
            case 6:
                // fromType 2 goes to initDbData and is stored on the DbData as its event
                // from-type.
                fromType = 2;
                // Here pn is only the low 6 bits of one byte; 0x45 gives 5.
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                valueStr[0] = Short.toString(tmpPn);
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[startp + 8]).toString();
                // Keeps only the first four characters of the converted byte at startp + 9.
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 4);
                valueStr[3] = Double.toString(func.TransData2(recBuf, startp + 10));
                valueStr[4] = Double.toString(func.TransData2(recBuf, startp + 12));
                valueStr[5] = Double.toString(func.TransData2(recBuf, startp + 14));
                break;
            case 7:
                fromType = 2;
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                valueStr[0] = Short.toString(tmpPn);
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[startp + 8]).toString();
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 2);
                // Two 4-byte TransData3 values at startp + 10 and startp + 14.
                valueStr[3] = Long.toString(func.TransData3(recBuf, startp + 10));
                valueStr[4] = Long.toString(func.TransData3(recBuf, startp + 14));
                break;
            case 8:
                int temp = 0;
                // 12-bit pn made from the low byte plus the low nibble of the next byte shifted up
                // 8. Bytes 0x05 and 0x81 give 5 + 256 = 261.
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[0] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 6);
                break;
            case 9:
            case 10:
                // The flag is bit 7 of startp + 8. The shift works on the sign-extended byte, but
                // & 1 keeps only that bit, so 0x81 gives 1.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                strBuf = func.transBS8ToStrBuffer(recBuf[startp + 9]);
                // Characters 6-7 and 0-2 of the same converted byte go to two separate slots.
                valueStr[2] = strBuf.substring(6, 8);
                valueStr[3] = strBuf.substring(0, 3);
                // Three 2-byte TransData7 values from startp + 10 and three 3-byte TransData25
                // values from startp + 16, interleaved into slots 4-6 and 7-9.
                for (int j = 0; j < 3; j++) {
                    valueStr[4 + j] = Double.toString(func.TransData7(recBuf, startp + 10 + j * 2));
                    valueStr[7 + j] = Double.toString(func.TransData25(recBuf, startp + 16 + j * 3));
                }
                // A 5-byte TransData14 value follows at startp + 25, which is 16 + 3 * 3.
                valueStr[10] = Double.toString(func.TransData14(recBuf, startp + 25));
                break;
            case 11:
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                // Six 2-byte TransData5 values from startp + 9, followed by a TransData14 value at
                // startp + 21.
                for (int j = 0; j < 6; j++) {
                    valueStr[2 + j] = Double.toString(func.TransData5(recBuf, startp + 9 + j * 2));
                }
                valueStr[8] = Double.toString(func.TransData14(recBuf, startp + 21));
                break;
            case 13:
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 5);
                break;
            case 12:
                // Type 12 builds its DataCodes directly. startp is then advanced past the 5-byte
                // time, so later reads are relative to the new position.
                occurTime = func.getDate15(recBuf, startp + 2);
                valueStr[0] = convertDate(occurTime);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                startp += 7;
                // 停电记录序号
                temp = 0;
                // A little-endian 16-bit word: bits 0-11 are the number and bit 15 is a flag.
                // Bytes 0x0A and 0x80 give 0x800A, which is 10 and 1.
                temp += func.getInt(recBuf[startp]);
                temp += func.getInt(recBuf[startp + 1]) << 8;
                startp += 2;
                valueStr[1] = Integer.toString(temp & 0x0FFF);
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                valueStr[2] = Integer.toString((temp & 0x8000) >> 15);
                dc = getDataCode(valueStr[2], codeStr[2]);
                dataCodes.add(dc);
                //保存到数据库
                if (ShareGlobalObj.getInstance().getWriteDbType() == 0
                        || ShareGlobalObj.getInstance().getWriteDbType() == 2) {
                    // tmpPn is never set in this case, so initDbData gets the default pn 0. Only
                    // its org, asset and address fields feed the row.
                    DbData db = initDbData(tmnlAddress, occurTime, pnType, tmpPn, isStart, fromType);
                    try {
                        // The meter is found by terminal and the 12-bit number. A failed lookup or
                        // insert is only logged, and the record is still returned.
                        long meterId = shareGlobalObj.getMp(tmnlAddress, Short.parseShort(valueStr[1])).getMeterId();
                        insertE_ERC12(meterId, db.getOrgNo(), db.getTmnlAssetNo(), db.getTmnlAddr(), occurTime);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
                break;
            case 14:
                // 兼容不含停上电标志的报文
                if (recBuf[startp + 1] == 10) {
                    // A length of 10 means there is no flag byte. Both flags default to 1, and
                    // startp moves back one so the shared offsets below fit the shorter layout.
                    log.debug("ERC14报文不含停上电标志,取缺省值1,任务ID:[{}]", taskObj.getTermTask().getTaskId());
                    valueStr[0] = Integer.toString(1);
                    valueStr[1] = Integer.toString(1);
                    startp--;

                } else {
                    // Otherwise bits 0 and 1 of the byte at startp + 2 are the two flags.
                    valueStr[0] = Integer.toString(recBuf[startp + 2] & 0x01);
                    valueStr[1] = Integer.toString((recBuf[startp + 2] & 0x02) >> 1);
                }
                // The first time follows the flag byte. func's invalid-time marker turns into a
                // null value.
                Date tmpDate1 = func.getDate15(recBuf, startp + 3);
                if (tmpDate1.equals(func.getInvalideTime())) {
                    valueStr[3] = null;
                } else {
                    valueStr[3] = getDateFormatStr(tmpDate1);
                }

                // The second time decides the outcome. If it is invalid, the event is a start
                // (isStart 1) dated by the first time. Otherwise isStart is 0 and the second time
                // is the event time.
                Date tmpDate2 = func.getDate15(recBuf, startp + 8);
                valueStr[2] = getDateFormatStr(tmpDate2);
                if (func.isInvalidTime(tmpDate2)) {
                    isStart = 1;
                    valueStr[2] = null;
                    occurTime = tmpDate1;
                } else {
                    isStart = 0;
                    occurTime = tmpDate2;
                }

                break;
            case 15:
                // Type 15 uses the common flag and pn fields, then splits the next converted byte
                // into a selector and a 3-character value.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                strBuf = func.transBS8ToStrBuffer(recBuf[startp + 9]);
                // Character 7 of the converted byte is the selector that picks the decoder and the
                // slot set for the 19 values below.
                valueStr[2] = strBuf.substring(7, 8);
                valueStr[3] = strBuf.substring(0, 3);
                strBuf = func.transBS8ToStrBuffer(recBuf[startp + 10]);
                // Builds one string from two whole converted bytes and the first three characters
                // of a third.
                strBuf.append(func.transBS8ToStrBuffer(recBuf[startp + 11]).toString());
                strBuf.append(func.transBS8ToStrBuffer(recBuf[startp + 12]).substring(0, 3));
                valueStr[4] = strBuf.toString();
                // 当前正(反)向有/无功总电能至上次抄表日电能的差值
                for (int j = 0; j < 19; j++) {
                    // With selector 0, TransData5 fills slots 5, 7, ... 41; otherwise TransData6
                    // fills 6, 8, ... 42. Both read 2 bytes each from startp + 13. The unfilled
                    // slots stay null and are skipped later.
                    int ii = 2 * j;
                    if (Integer.parseInt(valueStr[2]) == 0)
                        valueStr[5 + ii] = Double.toString(func.TransData5(recBuf,
                                startp + 13 + ii));
                    else
                        valueStr[6 + ii] = Double.toString(func.TransData6(recBuf,
                                startp + 13 + ii));
                }
                break;
            case 16:
                // fromType 4. pn is the low 6 bits of startp + 7, and the start flag is bit 7 of
                // that same byte, not of startp + 8.
                fromType = 4;
                // --取直流模拟量的测量点概念
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                isStart = (short) ((recBuf[startp + 7] >> 7) & 0x01);
                valueStr[0] = Short.toString(isStart);
                valueStr[1] = Short.toString(tmpPn);
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 8]).substring(0, 2);
                valueStr[3] = Double.toString(func.TransData2(recBuf, startp + 9));
                break;
            case 17:
                // Two TransData5 values (2 bytes), three TransData7 values (2 bytes) and three
                // TransData25 values (3 bytes) follow at consecutive offsets from startp + 10.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 2);
                valueStr[3] = Double.toString(func.TransData5(recBuf, startp + 10));
                valueStr[4] = Double.toString(func.TransData5(recBuf, startp + 12));
                valueStr[5] = Double.toString(func.TransData7(recBuf, startp + 14));
                valueStr[6] = Double.toString(func.TransData7(recBuf, startp + 16));
                valueStr[7] = Double.toString(func.TransData7(recBuf, startp + 18));
                valueStr[8] = Double.toString(func.TransData25(recBuf, startp + 20));
                valueStr[9] = Double.toString(func.TransData25(recBuf, startp + 23));
                valueStr[10] = Double.toString(func.TransData25(recBuf, startp + 26));
                break;
            case 18:
                // After pn come a 3-character value, two converted bytes joined together, then a
                // 2-byte TransData5, a 3-byte TransData23 and a 2-byte TransData7.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 3);
                strBuf = func.transBS8ToStrBuffer(recBuf[startp + 10]);
                strBuf.append(func.transBS8ToStrBuffer(recBuf[startp + 11]).toString());
                valueStr[3] = strBuf.toString();
                valueStr[4] = Double.toString(func.TransData5(recBuf, startp + 12));
                valueStr[5] = Double.toString(func.TransData23(recBuf, startp + 14));
                valueStr[6] = Double.toString(func.TransData7(recBuf, startp + 17));
                break;
            case 19:
                // A 6-bit pn, a 31-bit number, one count byte and five 4-byte TransData3 values.
                fromType = 2;
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                valueStr[0] = Short.toString(tmpPn);
                // 购电单号
                int gddhTemp = 0;
                // Little-endian over four bytes with the top bit of the last byte dropped: 01 00
                // 00 80 gives 1, and 00 00 00 7F gives 0x7F000000.
                gddhTemp += func.getInt(recBuf[startp + 8]);
                gddhTemp += func.getInt(recBuf[startp + 9]) << 8;
                gddhTemp += func.getInt(recBuf[startp + 10]) << 16;
                gddhTemp += (func.getInt(recBuf[startp + 11]) & 0x7f) << 24;
                valueStr[1] = Integer.toString(gddhTemp);
                // 购电次数
                valueStr[2] = Integer.toString(func.getInt(recBuf[startp + 12]));
                valueStr[3] = Long.toString(func.TransData3(recBuf, startp + 13));
                valueStr[4] = Long.toString(func.TransData3(recBuf, startp + 17));
                valueStr[5] = Long.toString(func.TransData3(recBuf, startp + 21));
                valueStr[6] = Long.toString(func.TransData3(recBuf, startp + 25));
                valueStr[7] = Long.toString(func.TransData3(recBuf, startp + 29));
                break;
            case 20: {
                // Sixteen bytes are written as decimal numbers with no separator, so the string's
                // length varies with the byte values.
                strBuf = new StringBuffer();
                for (int ii = 0; ii < 16; ii++)
                    strBuf.append(Integer.toString(func
                            .getInt(recBuf[startp + 7 + ii])));
                valueStr[0] = strBuf.toString();
                // The byte right after the sixteen goes to slot 1 on its own.
                valueStr[1] = Integer.toString(func.getInt(recBuf[startp + 23]));
                break;
            }
            case 21:
                valueStr[0] = Integer
                        .toString(func.getInt(recBuf[startp + 7]));
                break;
            case 22:
                // Type 22 has four fixed values, a count n followed by n 5-byte values, then a
                // count m followed by m 5-byte values. Both counts must be 1 to 64, or the record
                // is dropped.
                fromType = 3;
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                isStart = (short) ((recBuf[startp + 7] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                valueStr[1] = Short.toString(tmpPn);
                valueStr[2] = Long.toString(func.TransData3(recBuf, startp + 8));
                valueStr[3] = Long.toString(func.TransData3(recBuf, startp + 12));
                valueStr[4] = Integer.toString(func.getInt(recBuf[startp + 16]));
                valueStr[5] = Long.toString(func.TransData3(recBuf, startp + 17));
                int n = func.getInt(recBuf[startp + 21]);
                if (n < 1 || n > 64)
                    return null;
                // m sits right after the n values. For example, n = 2 puts m at startp + 32 and
                // the m values from startp + 33.
                int m = func.getInt(recBuf[startp + 22 + 5 * n]);
                if (m < 1 || m > 64)
                    return null;
                valueStr[6] = Integer.toString(n);
                for (int j = 0; j < n; j++) {
                    // Each value becomes a separate DataCode under codeStr[7]; valueStr[7] keeps
                    // only the last one.
                    valueStr[7] = Double.toString(func.TransData14(recBuf, startp + 22 + 5 * j));
                    dc = getDataCode(valueStr[7], codeStr[7]);
                    dataCodes.add(dc);
                }
                valueStr[8] = Integer.toString(m);
                for (int j = 0; j < m; j++) {
                    // The m values start one byte past the m count, at startp + 23 + 5n.
                    valueStr[9] = Double.toString(func.TransData14(recBuf,
                            startp + 23 + 5 * n + 5 * j));
                    dc = getDataCode(valueStr[9], codeStr[9]);
                    dataCodes.add(dc);
                }
                break;
            case 23:
                fromType = 2;
                // Decoded exactly like type 7: a 6-bit pn, a whole converted byte, two characters,
                // and two TransData3 values.
                tmpPn = (short) (recBuf[startp + 7] & 0x3f);
                valueStr[0] = Short.toString(tmpPn);
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[startp + 8]).toString();
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 2);
                valueStr[3] = Long.toString(func.TransData3(recBuf, startp + 10));
                valueStr[4] = Long.toString(func.TransData3(recBuf, startp + 14));
                break;
            case 24:
            case 25:
                // Types 24 and 25 share the flag, the pn and the split converted byte. Type 24
                // then reads three 2-byte TransData7 values, and type 25 reads three 3-byte
                // TransData25 values.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(6, 8);
                valueStr[3] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 3);
                if (eventType == 24) {
                    valueStr[4] = Double.toString(func.TransData7(recBuf, startp + 10));
                    valueStr[5] = Double.toString(func.TransData7(recBuf, startp + 12));
                    valueStr[6] = Double.toString(func.TransData7(recBuf, startp + 14));
                } else {
                    valueStr[4] = Double.toString(func.TransData25(recBuf, startp + 10));
                    valueStr[5] = Double.toString(func.TransData25(recBuf, startp + 13));
                    valueStr[6] = Double.toString(func.TransData25(recBuf, startp + 16));
                }
                break;
            case 26:
                // After the common flag and pn, two characters and two 3-byte TransData23 values
                // from startp + 10.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(6, 8);
                valueStr[3] = Double.toString(func.TransData23(recBuf, startp + 10));
                valueStr[4] = Double.toString(func.TransData23(recBuf, startp + 13));
                break;
            case 27:
                // Two 5-byte TransData14 values at startp + 9 and startp + 14.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = Double.toString(func.TransData14(recBuf, startp + 9));
                valueStr[3] = Double.toString(func.TransData14(recBuf, startp + 14));
                break;
            case 28:
            case 29:
                // Types 28 and 29 add a TransData22 value at startp + 19 after the two TransData14
                // values.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = Double.toString(func.TransData14(recBuf, startp + 9));
                valueStr[3] = Double.toString(func.TransData14(recBuf, startp + 14));
                valueStr[4] = Double.toString(func.TransData22(recBuf, startp + 19));
                break;
            case 30:
                // A TransData14 value, then a plain byte at startp + 14.
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                valueStr[2] = Double.toString(func.TransData14(recBuf, startp + 9));
                valueStr[3] = Integer.toString(func.getInt(recBuf[startp + 14]));
                break;
            case 31:
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                // This slot uses Date.toString text rather than the formatted strings the other
                // types produce.
                valueStr[2] = func.getDate15(recBuf, startp + 9).toString();
                valueStr[3] = Double.toString(func.TransData14(recBuf, startp + 14));
                valueStr[4] = Double.toString(func.TransData11(recBuf, startp + 19));
                break;
            case 32:
                // Two 31-bit little-endian numbers, from startp + 7 and from startp + 11, each
                // with the top bit of its last byte dropped.
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += func.getInt(recBuf[startp + 8]) << 8;
                temp += func.getInt(recBuf[startp + 9]) << 16;
                temp += (func.getInt(recBuf[startp + 10]) & 0x7f) << 24;
                valueStr[0] = Integer.toString(temp);
                temp = 0;
                temp += func.getInt(recBuf[startp + 11]);
                temp += func.getInt(recBuf[startp + 12]) << 8;
                temp += func.getInt(recBuf[startp + 13]) << 16;
                temp += (func.getInt(recBuf[startp + 14]) & 0x7f) << 24;
                valueStr[1] = Integer.toString(temp);
                break;
            case 33:
                // Only a 12-bit pn is read, with no start flag. Then fourteen pairs of converted
                // bytes from startp + 9 fill slots 1-14.
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[0] = Integer.toString(temp);
                tmpPn = (short) temp;
                for (int j = 0; j < 14; j++) {
                    int ii = 2 * j;
                    strBuf = func.transBS8ToStrBuffer(recBuf[startp + 9 + ii]);
                    strBuf.append(func.transBS8ToStrBuffer(recBuf[startp + 10 + ii]).toString());
                    valueStr[j + 1] = strBuf.toString();
                }
                break;
            case 34:
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;

                // The first three characters of the transBS8ToStrBuffer1 text are read as a base-2
                // number, so 101 becomes 5. Characters 5-7 are kept as text.
                String tmpStr = func.transBS8ToStrBuffer1(recBuf[startp + 9]).substring(0, 3);
                valueStr[2] = Integer.valueOf(tmpStr, 2).toString();
                valueStr[3] = func.transBS8ToStrBuffer1(recBuf[startp + 9]).substring(5, 8);
                break;
            case 35:
                // Type 35: time, a 6-bit value, a count nn, then nn entries of 8 bytes each. Every
                // field is added directly as a DataCode, so the slots keep only the last entry's
                // values.
                occurTime = func.getDate15(recBuf, startp + 2);
                valueStr[0] = convertDate(occurTime);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                startp += 7;
                valueStr[1] = Integer.toString(recBuf[startp] & 63);
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                startp += 1;
                // nn drives the entry loop; the record length check at the top bounds only the
                // record, not nn * 8.
                int nn = func.getInt(recBuf[startp]);
                valueStr[2] = Integer.toString(nn);
                dc = getDataCode(valueStr[2], codeStr[2]);
                dataCodes.add(dc);
                startp += 1;
                // Entry layout: a 6-byte TransData12 address, a byte split into characters 0-3 and
                // 5-7, and a byte whose characters 0-1 are kept.
                for (int j = 0; j < nn; j++) {
                    valueStr[3] = Long.toString(func.TransData12(recBuf, startp));
                    dc = getDataCode(valueStr[3], codeStr[3]);
                    dataCodes.add(dc);
                    startp += 6;
                    valueStr[4] = func.transBS8ToStrBuffer(recBuf[startp]).substring(0, 4);
                    dc = getDataCode(valueStr[4], codeStr[4]);
                    dataCodes.add(dc);
                    valueStr[5] = func.transBS8ToStrBuffer(recBuf[startp]).substring(5, 8);
                    dc = getDataCode(valueStr[5], codeStr[5]);
                    dataCodes.add(dc);
                    startp += 1;
                    valueStr[6] = func.transBS8ToStrBuffer(recBuf[startp]).substring(0, 2);
                    dc = getDataCode(valueStr[6], codeStr[6]);
                    dataCodes.add(dc);
                    startp += 1;
                    //保存到数据库
                    if (ShareGlobalObj.getInstance().getWriteDbType() == 0
                            || ShareGlobalObj.getInstance().getWriteDbType() == 2) {
                        DbData db = initDbData(tmnlAddress, occurTime, pnType, tmpPn, isStart, fromType);
                        try {
                            // The meter is looked up by the address just read. Lookup or insert
                            // errors are logged, and the next entry goes on.
                            long meterId = shareGlobalObj.getMpByCommAddr(tmnlAddress, valueStr[3]).getMeterId();
                            // The argument order sends characters 5-7 to PHASE, characters 0-3 to
                            // SIGNAL_QUALITY and the last byte to PROT_TYPE. The event time is
                            // passed as convertDate text.
                            insertE_ERC35(meterId, db.getOrgNo(), db.getTmnlAssetNo(), db.getTmnlAddr(), valueStr[3], valueStr[5], valueStr[4], valueStr[6], valueStr[0]);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                }
                break;
            case 36:
                // Type 36: a time followed by two whole converted bytes.
                int pos = startp + 2;
                Date firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                valueStr[1] = func.transBS8ToStrBuffer(recBuf[pos]).toString();
                pos += 1;
                valueStr[2] = func.transBS8ToStrBuffer(recBuf[pos]).toString();
                pos += 1;
                break;
            case 37:
                // Types 37 and 38 share one 70-byte body: time (5), an 11-bit pn (2), a
                // TransData10 value (3), two 6-byte getDate1 times, and twelve 4-byte TransData11
                // values in slots 5-16.
                pos = startp + 2;
                firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                // Only three bits of the high byte are used, so pn ranges from 0 to 2047.
                temp += (recBuf[startp + 8] & 0x07) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                pos += 2;
                valueStr[2] = String.valueOf(func.TransData10(recBuf, pos));
                pos += 3;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[3] = convertDate(firstopen);
                pos += 6;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[4] = convertDate(firstopen);
                pos += 6;
                for (int i = 5; i < 17; i++) {
                    valueStr[i] = String.valueOf(func.TransData11(recBuf, pos));
                    pos += 4;
                }
                break;
            case 38:
                // Decoded exactly as type 37.
                pos = startp + 2;
                firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x07) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                pos += 2;
                valueStr[2] = String.valueOf(func.TransData10(recBuf, pos));
                pos += 3;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[3] = convertDate(firstopen);
                pos += 6;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[4] = convertDate(firstopen);
                pos += 6;
                for (int i = 5; i < 17; i++) {
                    valueStr[i] = String.valueOf(func.TransData11(recBuf, pos));
                    pos += 4;
                }
                break;
            case 39:
                // Type 39: time, then pn with its flag in bit 7 of the second byte, an end time, a
                // 5-byte TransData14 value and a 4-byte TransData11 value.
                pos = startp + 2;
                firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                valueStr[1] = ((recBuf[pos + 1] >> 7) & 0x01) == 1 ? "1" : "0";
                temp = 0;
                temp += func.getInt(recBuf[pos]);
                temp += (recBuf[pos + 1] & 0x07) << 8;
                valueStr[2] = Integer.toString(temp);
                tmpPn = (short) temp;
                pos += 2;
                firstopen = func.getDate15(recBuf, pos);// 结束时间
                valueStr[3] = convertDate(firstopen);
                pos += 5;
                valueStr[4] = String.valueOf(func.TransData14(recBuf, pos));
                pos += 5;
                valueStr[5] = String.valueOf(func.TransData11(recBuf, pos));
                pos += 4;
                break;
            case 40:
                // Type 40 starts like type 39 with time and pn/flag, then has a byte, a 6-byte
                // address and another byte.
                pos = startp + 2;
                firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                valueStr[1] = ((recBuf[pos + 1] >> 7) & 0x01) == 1 ? "1" : "0";
                temp = 0;
                temp += func.getInt(recBuf[pos]);
                temp += (recBuf[pos + 1] & 0x07) << 8;
                valueStr[2] = Integer.toString(temp);
                tmpPn = (short) temp;
                pos += 2;
                // String.valueOf on a byte gives its signed value, so 0xFF shows as -1.
                valueStr[3] = String.valueOf(recBuf[pos]);
                pos += 1;
                valueStr[4] = "";
                // Each byte is placed in front of the text so far, so bytes 01 02 03 04 05 06
                // become 060504030201.
                for (int i = pos; i < pos + 6; i++) {
                    valueStr[4] = String.format("%02x%s", recBuf[i] & 0xff, valueStr[4]);
                }
                pos += 6;
                valueStr[5] = String.valueOf(recBuf[pos]);
                pos += 1;
                break;
            case 41:
                // Type 41 has no leading time: an 11-bit pn sits right after the length byte,
                // followed by two getDate1 times.
                pos = startp + 2;
                temp = 0;
                temp += func.getInt(recBuf[pos]);
                temp += (recBuf[pos + 1]&0x07) << 8;
                valueStr[0] = Integer.toString(temp);
                tmpPn = (short) temp;
                pos += 2;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[1] = convertDate(firstopen);
                pos += 6;
                firstopen = func.getDate1(recBuf, pos);
                valueStr[2] = convertDate(firstopen);
                pos += 6;
                // The second of the two times becomes the event time.
                occurTime = firstopen;
                break;
            case 42:
            case 43:
                // Types 42 and 43: time and a change byte, then a before block and an after block.
                // Each block is a 2-byte ASCII code, a length byte, a format byte, a BCD field of
                // that length and a 6-byte BCD address. Every offset after the first variable
                // field depends on its length.
                pos = startp + 2;
                occurTime = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(occurTime);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                pos += 5;
                int changeSig = func.getInt(recBuf[pos]);
                valueStr[1] = Integer.toString(changeSig);
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                pos += 1;

                valueStr[2] = func.AsciiToString(recBuf, pos, 2);
                dc = getDataCode(valueStr[2], codeStr[2]);
                dataCodes.add(dc);
                pos += 2;

                // This length byte sets how many bytes the next BCD field takes and how far pos
                // skips after it.
                int lenBefor = func.getInt(recBuf[pos]);
                valueStr[3] = Integer.toString(lenBefor);
                dc = getDataCode(valueStr[3], codeStr[3]);
                dataCodes.add(dc);
                pos += 1;

                int formatBefor = func.getInt(recBuf[pos]);
                valueStr[4] = Integer.toString(formatBefor);
                dc = getDataCode(valueStr[4], codeStr[4]);
                dataCodes.add(dc);
                pos += 1;

                // Reads lenBefor bytes as BCD text; for example, a length of 3 moves pos on by 3.
                valueStr[5] = func.TransBcdToStr1(recBuf, pos, lenBefor);
                dc = getDataCode(valueStr[5], codeStr[5]);
                dataCodes.add(dc);
                pos += lenBefor;

                valueStr[6] = func.TransBcdToStr1(recBuf, pos, 6);
                dc = getDataCode(valueStr[6], codeStr[6]);
                dataCodes.add(dc);
                pos += 6;

                valueStr[7] = func.AsciiToString(recBuf, pos, 2);
                dc = getDataCode(valueStr[7], codeStr[7]);
                dataCodes.add(dc);
                pos += 2;

                lenBefor = func.getInt(recBuf[pos]);
                valueStr[8] = Integer.toString(lenBefor);
                dc = getDataCode(valueStr[8], codeStr[8]);
                dataCodes.add(dc);
                pos += 1;

                formatBefor = func.getInt(recBuf[pos]);
                valueStr[9] = Integer.toString(formatBefor);
                dc = getDataCode(valueStr[9], codeStr[9]);
                dataCodes.add(dc);
                pos += 1;

                // The after block's field uses the length byte just read into the reused lenBefor
                // variable.
                valueStr[10] = func.TransBcdToStr1(recBuf, pos, lenBefor);
                dc = getDataCode(valueStr[10], codeStr[10]);
                dataCodes.add(dc);
                pos += lenBefor;

                valueStr[11] = func.TransBcdToStr1(recBuf, pos, 6);
                dc = getDataCode(valueStr[11], codeStr[11]);
                dataCodes.add(dc);
                pos += 6;
                //保存到数据库
                if (ShareGlobalObj.getInstance().getWriteDbType() == 0
                        || ShareGlobalObj.getInstance().getWriteDbType() == 2) {
                    // The row goes to E_ERC43, keyed by the meter found from the before address in
                    // valueStr[6]; errors are only logged.
                    DbData db = initDbData(tmnlAddress, occurTime, pnType, tmpPn, isStart, fromType);
                    try {
                        long meterId = shareGlobalObj.getMpByCommAddr(tmnlAddress, valueStr[6]).getMeterId();
                        insertE_ERC43(meterId, db.getOrgNo(), db.getTmnlAssetNo(), db.getTmnlAddr(), valueStr[0], valueStr[1], valueStr[2],
                                valueStr[3], valueStr[4], valueStr[5], valueStr[6], valueStr[7], valueStr[8], valueStr[9], valueStr[10], valueStr[11]);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }

                break;
            case 45:
                //发生时间
                valueStr[0] = getDateFormatStr(func.getDate15(recBuf, startp + 2));
                break;
            case 51:   //发现未知电表
                // Type 51: a 6-byte BCD address right after the length byte, a 3-byte
                // little-endian count, then two times handled like type 14.
                String meterAddr = func.TransBcdToStr(recBuf, startp + 2, 6);
                valueStr[0] = meterAddr;
                // Bytes 10 00 01 give 0x10 + 0x010000 = 65552.
                valueStr[1] = String.format("%d", (recBuf[startp + 8] & 0xFF) + ((recBuf[startp + 9] & 0xFF) << 8) + ((recBuf[startp + 10] & 0xFF) << 16));

                tmpDate1 = func.getDate15(recBuf, startp + 11);
                if (tmpDate1.equals(func.getInvalideTime())) {
                    valueStr[2] = null;
                } else {
                    valueStr[2] = getDateFormatStr(tmpDate1);
                }

                // An invalid second time marks a start, dated by the first time; otherwise the
                // second time is used and isStart is 0.
                tmpDate2 = func.getDate15(recBuf, startp + 16);
                valueStr[3] = getDateFormatStr(tmpDate2);
                if (tmpDate2.equals(func.getInvalideTime())) {
                    isStart = 1;
                    valueStr[3] = null;
                } else {
                    isStart = 0;
                }
                if (isStart == 1) {
                    occurTime = tmpDate1;
                } else {
                    occurTime = tmpDate2;
                }
                break;
            case 52:   //电表在线状态变位记录
                // Type 52: address, one byte, then four 5-byte times into slots 2-5, with invalid
                // times stored as null.
                startp += 2;
                meterAddr = func.TransBcdToStr(recBuf, startp, 6);
                valueStr[0] = meterAddr;
                startp += 6;
                valueStr[1] = String.format("%d", (recBuf[startp] & 0xFF));
                startp += 1;
                for (int i = 0; i < 4; i++) {
                    tmpDate1 = func.getDate15(recBuf, startp);
                    if (tmpDate1.equals(func.getInvalideTime())) {
                        valueStr[2 + i] = null;
                    } else {
                        valueStr[2 + i] = getDateFormatStr(tmpDate1);
                    }
                    startp += 5;
                }
                // After the loop, startp is 20 bytes past the first time, so startp - 10 is the
                // third time. An invalid third time leaves occurTime null.
                tmpDate1 = func.getDate15(recBuf, startp - 10);
                if (tmpDate1.equals(func.getInvalideTime())) {
                    occurTime = null;
                } else {
                    occurTime = func.getDate15(recBuf, startp - 10);
                }
                break;
            case 55: //计量芯片故障数据记录
                if (recBuf[startp + 1] == 20)   //兼容功耗影响内容为0的情况
                {
                    // A length of 20 selects time, pn, a 3-bit phase and two 6-byte times (5 + 2 +
                    // 1 + 6 + 6) into slots 3-7. Any other length uses the short
                    // flag/pn/converted-byte layout in slots 0-2.
                    int pos3 = startp + 2;
                    Date time3 = func.getDate15(recBuf, pos3);
                    valueStr[3] = convertDate(time3);
                    pos3 += 5;
                    temp = 0;
                    temp += func.getInt(recBuf[startp + 7]);
                    temp += (recBuf[startp + 8] & 0x07) << 8;
                    valueStr[4] = Integer.toString(temp);
                    pos3 += 2;
                    int Phase = (recBuf[pos3] & 0xFF) & 7;
                    valueStr[5] = Integer.toString(Phase);
                    pos3 += 1;
                    time3 = func.getDate1(recBuf, pos3);
                    valueStr[6] = convertDate(time3);
                    pos3 += 6;
                    time3 = func.getDate1(recBuf, pos3);
                    valueStr[7] = convertDate(time3);
                    pos3 += 6;
                } else {
                    isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                    valueStr[0] = Short.toString(isStart);
                    temp = 0;
                    temp += func.getInt(recBuf[startp + 7]);
                    temp += (recBuf[startp + 8] & 0x0f) << 8;
                    valueStr[1] = Integer.toString(temp);
                    tmpPn = (short) temp;
                    valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 3);
                }
                break;
            case 56:
                // Type 56: time, a flag in bit 0, a 16-bit little-endian count, then 6-byte
                // addresses. At most 40 addresses are read, whatever the count says.
                pos = startp + 2;
                occurTime = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(occurTime);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                pos += 5;
                valueStr[1] = (recBuf[pos] & 0x1) == 1 ? "1" : "0";
                pos += 1;
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                //表地址数量
                temp = 0;
                // Count bytes 02 01 give 2 + 256 = 258, which the loop below caps at 40.
                temp += func.getInt(recBuf[pos]);
                temp += (func.getInt(recBuf[pos + 1])) << 8;
                valueStr[2] = Integer.toString(temp);
                pos += 2;
                dc = getDataCode(valueStr[2], codeStr[2]);
                dataCodes.add(dc);

                // 表地址
                for (int k = 0; k < temp && k < 40; k++) {
                    String addr = "";
                    // Address bytes are reversed into hex, as in type 40.
                    for (int i = pos; i < pos + 6; i++) {
                        addr = String.format("%02x%s", recBuf[i] & 0xff, addr);
                    }
                    pos += 6;
                    dc = getDataCode(addr, codeStr[3]);
                    dataCodes.add(dc);
                    //保存到数据库
                    if (ShareGlobalObj.getInstance().getWriteDbType() == 0
                            || ShareGlobalObj.getInstance().getWriteDbType() == 2) {
                        // One E_ERC56 row per address, keyed by the meter found for that address.
                        // Errors here are dropped without logging.
                        DbData db = initDbData(tmnlAddress, occurTime, pnType, tmpPn, isStart, fromType);
                        long pn = 0;
                        try {
                            pn = shareGlobalObj.getMpByCommAddr(tmnlAddress, addr).getMeterId();
                            insertE_ERC56(pn, db.getOrgNo(), db.getTmnlAssetNo(), db.getTmnlAddr(), valueStr[0], valueStr[1], valueStr[2], addr, occurTime);
                        } catch (Exception e) {
                        }

                    }
                }

                break;
            case 57:   //节点丢失记录
                if (recBuf[startp + 1] == 19)   //兼容功耗影响内容为0的情况
                {
                    // A length of 19 means time, pn and two 6-byte times (5 + 2 + 6 + 6) into
                    // slots 3-6. Other lengths use the short flag/pn layout.
                    int pos5 = startp + 2;
                    Date time5 = func.getDate15(recBuf, pos5);
                    valueStr[3] = convertDate(time5);
                    pos5 += 5;
                    temp = 0;
                    temp += func.getInt(recBuf[startp + 7]);
                    temp += (recBuf[startp + 8] & 0x07) << 8;
                    valueStr[4] = Integer.toString(temp);
                    pos5 += 2;
                    time5 = func.getDate1(recBuf, pos5);
                    valueStr[5] = convertDate(time5);
                    pos5 += 6;
                    time5 = func.getDate1(recBuf, pos5);
                    valueStr[6] = convertDate(time5);
                    pos5 += 6;
                } else {
                    isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                    valueStr[0] = Short.toString(isStart);
                    temp = 0;
                    temp += func.getInt(recBuf[startp + 7]);
                    temp += (recBuf[startp + 8] & 0x0f) << 8;
                    valueStr[1] = Integer.toString(temp);
                    tmpPn = (short) temp;
                    valueStr[2] = func.transBS8ToStrBuffer(recBuf[startp + 9]).substring(0, 3);
                }
                break;
            case 58:
            {
                // Type 58: time, an 11-bit value and two 6-byte times.
                pos = startp + 2;
                Date time = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(time);
                pos += 5;
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x07) << 8;
                valueStr[1] = Integer.toString(temp);
                pos += 2;
                time = func.getDate1(recBuf, pos);
                valueStr[2] = convertDate(time);
                pos += 6;
                time = func.getDate1(recBuf, pos);
                valueStr[3] = convertDate(time);
                pos += 6;
                break;
            }
            case 59:
            {
                // Starts after the type, length and 5-byte time. pn is the low 12 bits of the 2
                // bytes that func.getLong reads.
                pos = startp + 2 + 5;
                long mpSn = func.getLong(recBuf, pos, 2) & 0xfff;
                tmpPn = (short) mpSn;
                pos += 1;
                // pos was advanced by one, so this reads the second pn byte and steps past it; its
                // bit 7 is the start flag.
                int start = (recBuf[pos++] & 0x80) >> 7;
                valueStr[0] = String.valueOf(start);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dc.setDescription("起/止标志");
                dataCodes.add(dc);
                // Next come a 6-byte BCD field, a 2-byte BCD field, a 2-byte TransData5 value, and
                // one byte converted by TransBcdToBinay.
                valueStr[1] = func.TransBcdToStr1(recBuf, pos, 6);
                pos += 6;
                dc = getDataCode(valueStr[1], codeStr[1]);
                dc.setDescription("智能表箱控制器地址");
                dataCodes.add(dc);
                valueStr[2] = func.TransBcdToStr1(recBuf, pos, 2);
                pos += 2;
                dc = getDataCode(valueStr[2], codeStr[2]);
                dc.setDescription("计量箱运行状态字");
                dataCodes.add(dc);
                double temperature = func.TransData5(recBuf, pos);
                valueStr[3] = String.valueOf(temperature);// 温度
                dc = getDataCode(valueStr[3], codeStr[3]);
                dc.setDescription("计量箱温度示值");
                dataCodes.add(dc);
                pos += 2;
                valueStr[4] = String.valueOf(func.TransBcdToBinay(recBuf[pos] & 0xff));
                pos += 1;
                dc = getDataCode(valueStr[4], codeStr[4]);
                dc.setDescription("计量箱湿度示值");
                dataCodes.add(dc);
                pos += 1;
                break;
            }
            case 60:
            {
                // Type 60: time, two converted bytes, four counted lists, two converted bytes, a
                // counted list of 32-byte ASCII strings, then three converted bytes. Each list is
                // written as count,item,item.
                pos = startp + 2;
                firstopen = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(firstopen);
                pos += 5;
                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                strBuf.append(func.transBS8ToStrBuffer(recBuf[pos + 1]).toString());
                valueStr[1] = strBuf.toString();
                pos += 2;
                // 个数后跟2字节数值（低字节在前）
                strBuf = new StringBuffer().append(recBuf[pos] & 0xFF).append(",");
                // Two-byte items with the low byte first: count 2 and bytes 50 00 51 00 give
                // 2,80,81.
                for (int i = 0; i < (recBuf[pos] & 0xFF); i++) {
                    strBuf.append(((recBuf[pos + i * 2 + 2] & 0xFF) * 256 + (recBuf[pos + i * 2 + 1] & 0xFF))).append(",");
                }
                // Drops the trailing comma; with a count of 0 the text is just 0.
                strBuf.deleteCharAt(strBuf.length() - 1);
                valueStr[2] = strBuf.toString();
                // Skips the count byte and its items to reach the next list.
                pos = pos + 1 + (recBuf[pos] & 0xFF) * 2;
                // 个数后跟IP:端口（每项6字节）
                strBuf = new StringBuffer().append(recBuf[pos] & 0xFF).append(",");
                for (int i = 0; i < (recBuf[pos] & 0xFF); i++) {
                    // Six-byte items: four bytes as a dotted quad, then a port from the last two
                    // bytes with the low byte first.
                    strBuf.append((recBuf[pos + i * 6 + 1] & 0xFF)).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 2] & 0xFF))).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 3] & 0xFF))).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 4] & 0xFF))).append(":");
                    strBuf.append((recBuf[pos + i * 6 + 6] & 0xFF) * 256 + (recBuf[pos + i * 6 + 5] & 0xFF)).append(",");
                }
                strBuf.deleteCharAt(strBuf.length() - 1);
                valueStr[3] = strBuf.toString();
                pos = pos + 1 + (recBuf[pos] & 0xFF) * 6;
                strBuf = new StringBuffer().append(recBuf[pos] & 0xFF).append(",");
                for (int i = 0; i < (recBuf[pos] & 0xFF); i++) {
                    // This list reads its 2-byte items high byte first, the opposite of the first
                    // list.
                    strBuf.append((recBuf[pos + i * 2 + 1] & 0xFF) * 256 + (recBuf[pos + i * 2 + 2] & 0xFF)).append(",");
                }
                strBuf.deleteCharAt(strBuf.length() - 1);
                valueStr[4] = strBuf.toString();
                pos = pos + 1 + (recBuf[pos] & 0xFF) * 2;
                strBuf = new StringBuffer().append(recBuf[pos] & 0xFF).append(",");
                for (int i = 0; i < (recBuf[pos] & 0xFF); i++) {
                    strBuf.append((recBuf[pos + i * 6 + 1] & 0xFF)).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 2] & 0xFF))).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 3] & 0xFF))).append(".");
                    strBuf.append(((recBuf[pos + i * 6 + 4] & 0xFF))).append(":");
                    // Here the port is read high byte first, unlike the earlier address list.
                    strBuf.append((recBuf[pos + i * 6 + 5] & 0xFF) * 256 + (recBuf[pos + i * 6 + 6] & 0xFF)).append(",");
                }
                strBuf.deleteCharAt(strBuf.length() - 1);
                valueStr[5] = strBuf.toString();
                pos = pos + 1 + (recBuf[pos] & 0xFF) * 6;
                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                valueStr[6] = strBuf.toString();
                pos += 1;
                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                valueStr[7] = strBuf.toString();
                pos += 1;
                // 个数后跟32字节ASCII字符串
                strBuf = new StringBuffer().append(recBuf[pos] & 0xFF).append(",");
                // Each string is 32 ASCII bytes, placed back to back after the count.
                for (int i = 0; i < (recBuf[pos] & 0xFF); i++) {
                    strBuf.append(func.AsciiToString(recBuf, pos + i * 32 + 1, 32)).append(",");
                }
                strBuf.deleteCharAt(strBuf.length() - 1);
                valueStr[8] = strBuf.toString();
                pos = pos + 1 + (recBuf[pos] & 0xFF) * 32;

                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                valueStr[9] = strBuf.toString();
                pos += 1;
                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                valueStr[10] = strBuf.toString();
                pos += 1;
                strBuf = func.transBS8ToStrBuffer(recBuf[pos]);
                valueStr[11] = strBuf.toString();
                pos += 1;
                break;
            }
            case 61:
            {
                // Type 61: time, an 11-bit pn, a 3-bit phase, a 2-byte TransData8 value, then two
                // 6-byte times.
                int pos2 = startp + 2;
                Date time2 = func.getDate15(recBuf, pos2);
                valueStr[0] = convertDate(time2);
                pos2 += 5;
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x07) << 8;
                valueStr[1] = Integer.toString(temp);
                pos2 += 2;
                int Phase = (recBuf[pos2] & 0xFF) & 7;
                valueStr[2] = Integer.toString(Phase);
                pos2 += 1;
                valueStr[3] = Integer.toString(func.TransData8(recBuf, pos2));
                pos2 += 2;
                Date time = func.getDate1(recBuf, pos2);
                valueStr[4] = convertDate(time);
                pos2 += 6;
                time = func.getDate1(recBuf, pos2);
                valueStr[5] = convertDate(time);
                pos2 += 6;
                break;
            }
            case 63:
            {
                // Type 63: time, a 12-bit value, two reversed 6-byte addresses and a 6-byte
                // getDate1 time, all added directly as DataCodes.
                pos = startp + 2;
                Date occurDate = func.getDate15(recBuf, pos);
                valueStr[0] = convertDate(occurDate);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                pos += 5;
                temp = 0;
                // Bit 15 of this word is not kept; only the low 12 bits go to slot 1.
                temp += func.getInt(recBuf[pos]);
                temp += func.getInt(recBuf[pos + 1]) << 8;
                pos += 2;
                valueStr[1] = Integer.toString(temp & 0x0FFF);
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                String addr = "";
                for (int i = pos; i < pos + 6; i++) {
                    addr = String.format("%02x%s", recBuf[i] & 0xff, addr);
                }
                pos += 6;
                valueStr[2] = addr;
                dc = getDataCode(valueStr[2], codeStr[2]);
                dataCodes.add(dc);
                addr = "";
                for (int i = pos; i < pos + 6; i++) {
                    addr = String.format("%02x%s", recBuf[i] & 0xff, addr);
                }
                pos += 6;
                valueStr[3] = addr;
                dc = getDataCode(valueStr[3], codeStr[3]);
                dataCodes.add(dc);
                Date changeDate = func.getDate1(recBuf, pos);
                pos += 6;
                valueStr[4] = convertDate(changeDate);
                dc = getDataCode(valueStr[4], codeStr[4]);
                dataCodes.add(dc);
                break;
            }
            case 64:
            {
                // Type 64: a 6-bit pn, a count, then up to 20 items of 7 bytes. Each item is a
                // 6-byte TransData12 value plus one byte, of which only the low 2 bits are kept.
                valueStr[0] = Integer.toString(recBuf[startp + 7] & 0x3f);
                int nnn = func.getInt(recBuf[startp + 8]);
                valueStr[1] = Integer.toString(nnn);
                dc = getDataCode(valueStr[0], codeStr[0]);
                dataCodes.add(dc);
                dc = getDataCode(valueStr[1], codeStr[1]);
                dataCodes.add(dc);
                pos = startp + 9;
                // Item k starts at startp + 9 + 7k, so item 2 begins at startp + 23.
                for (int k = 0; k < nnn && k < 20; k++) {
                    int j = 7 * k;
                    valueStr[2] = Long.toString(func.TransData12(recBuf, pos + j));
                    temp = recBuf[pos + j + 6] & 3;
                    valueStr[3] = Integer.toString(temp);
                    dc = getDataCode(valueStr[2], codeStr[2]);
                    dataCodes.add(dc);
                    dc = getDataCode(valueStr[3], codeStr[3]);
                    dataCodes.add(dc);
                }
                break;
            }
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                //设备清零，1：请求清零方式，2：停运/上电事件清零，3：全度清零，4：需量清零，5：事件清零，6：校表，7：厂内维修状态清零
                isStart = (short) ((recBuf[startp + 8] >> 7) & 0x0001);
                valueStr[0] = Short.toString(isStart);
                temp = 0;
                temp += func.getInt(recBuf[startp + 7]);
                temp += (recBuf[startp + 8] & 0x0f) << 8;
                valueStr[1] = Integer.toString(temp);
                tmpPn = (short) temp;
                // Types 71-77 keep characters 5-7 of the transBS8ToStrBuffer1 text for startp + 9.
                valueStr[2] = func.transBS8ToStrBuffer1(recBuf[startp + 9]).substring(5, 8);
                break;
            case 78 : {
                // Type 78: four bytes from startp + 7 as two-digit lower-case hex, in buffer
                // order.
                strBuf = new StringBuffer();
                int count = 0;
                int tempVal = 0;
                for (int i = 0; i < 4; i++) {
                    count = startp + 7 + i;
                    tempVal = func.getInt(recBuf[count]);
                    String tempStr = Integer.toHexString(tempVal);
                    // Pads single-digit values, so bytes 0A FF 00 12 become 0aff0012.
                    if (tempVal < 16) {
                        tempStr = '0' + tempStr;
                    }
                    strBuf.append(tempStr);
                }
                valueStr[0] = strBuf.toString();
                break;
            }
            default:
                // An unhandled type returns null, which the caller logs and skips.
                return null;
        }

        // Cases that added DataCodes themselves are left as they are. The rest get one DataCode
        // per non-null slot, in code order.
        if (dataCodes.size() == 0) {
            for (int j = 0; j < codeStr.length; j++) {
                if (valueStr[j] == null)
                    continue;
                dc = getDataCode(valueStr[j], codeStr[j]);
                dataCodes.add(dc);

            }
        }
        DbData db = null;
        // If no measuring point matches, a minimal DbData with data id -1 is built so the record
        // is still kept.
        db = initDbData(tmnlAddress, occurTime, pnType, tmpPn, isStart, fromType);
        if (db == null) {
            taskObj.addLowLessReports("测量点号未定义", "initDbData=null,pn=" + tmpPn);
            db = new DbData();
            db.setDataId(-1L);
            db.setPn(tmpPn);
            db.setMark(0);
            db.setTime(occurTime);
            db.setDataType(2);
            db.setDataGroup(2);
            db.setTmnlAddr(tmnlAddress);
            // Reads the shareGlobalObj field that the initDbData call just above has set.
            TerminalObject tmpTermObj = shareGlobalObj.getTerminalPara(tmnlAddress);
            if (tmpTermObj != null)
                db.setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
        }
        try {
            if (eventType == 59) {
                String isBoxException1 = valueStr[0]; // 电表箱发生故障
                isBoxException1.equals("1");
            }
        } catch (Exception e) {
            log.error("", e);
        }
        // Appends one more DataCode under code 00001001 that lists every name before it, separated
        // by commas; names A and B give A,B.
        StringBuilder rsb = new StringBuilder("");
        for (int i = 0; i < dataCodes.size(); i++) {
            rsb.append(dataCodes.get(i).getName() + ",");
        }
        if (rsb.length() > 1) {
            dc = getDataCode(rsb.toString().substring(0, rsb.length() - 1), "00001001");
            dataCodes.add(dc);
        }

        db.setDataCodes(dataCodes);
        return db;
    }

    /**
     * Pairs a value with its code name, with no checks on either argument.
     */
    public DataCode getDataCode(String value, String name) {
        DataCode dac = new DataCode();
        dac.setValue(value);
        dac.setName(name);
        return dac;
    }

    /**
     * 非法字符检查
     *
     * @param buf
     * @param pot
     * @param length
     * @return true:存在非法字符,else不存在非法字符
     */
    public boolean checkIllegal(byte[] buf, int pot, int length) {
        // A null or too-short buffer counts as having no illegal characters.
        if (buf == null || buf.length < pot + length)
            return false;

        int high, low;
        for (int i = 0; i < length; i++) {
            // Each nibble must be 0-9; 0x1A fails on its low nibble and returns true.
            high = (buf[pot + i] & 0xF0) >> 4;
            low = buf[pot + i] & 0x0F;
            if (high > 9 || low > 9)
                return true;
        }
        return false;
    }

    /**
     * 功能:匹配测量点参数提供入库构建DbData对象 参数:pnType-类型,1、3为真实测量点,2、4为终端类测量点
     * 返回:初始化后的DbData对象
     */
    public DbData initDbData(String tmnlAddress, Date timeTag, int pnType, short tmpPn, short isStart, int fromType) {
        // pnType 1 or 3 looks up the measuring point by pn, and 2 or 4 uses point 0. Any other
        // pnType, an unknown point or an exception gives null.
        try {
            // Refreshes the shared field, which getEventDataByType reads after this call.
            shareGlobalObj = ShareGlobalObj.getInstance();
            DbData db = new DbData();
            String orgNo = null;
            boolean isValid = true;
            db.setDataType(2);
            db.setDataGroup(2);
            EDataMp eDataMp = null;
            EDataMp eDataMpP0 = null;
            // Point 0 is always fetched, but only its absence is acted on below.
            eDataMpP0 = shareGlobalObj.getMp(tmnlAddress, (short) 0);// 取终端测量点
            switch (pnType) {
                case 1:
                case 3:
                    eDataMp = shareGlobalObj.getMp(tmnlAddress, tmpPn);// 取测量点
                    break;
                case 2:
                case 4:
                    eDataMp = shareGlobalObj.getMp(tmnlAddress, (short) 0);// 取终端测量点
                    break;
            }
            if (eDataMp == null) {
                return null;
            }
            Integer ct = eDataMp.getCt();
            Integer pt = eDataMp.getPt();
            // Missing CT or PT factors default to 1.
            db.setCT((ct == null) ? 1 : ct.intValue());
            db.setPT((pt == null) ? 1 : pt.intValue());
            db.setDataId(eDataMp.getId());
            orgNo = eDataMp.getOrgNo();
            // A point without a meter id gets 0.
            if (eDataMp.getMeterId() == null) {
                db.setMeterID(0L);
            } else {
                db.setMeterID(eDataMp.getMeterId());
            }
            isValid = eDataMp.getIsValid();
            OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
            if (oorg != null)
                db.setAreaCode(oorg.getAreaCode());
            db.setOrgNo(orgNo);
            db.setIsValid(isValid);
            // 获取终端资产号
            db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
            db.setTmnlAddr(tmnlAddress);
            db.setMark(0);
            db.setTime(timeTag);
            // pn is stored as passed, even when the point used was point 0.
            db.setPn(tmpPn);
            db.setEventIsStart(isStart);
            db.setEventFromType(fromType);

            // A missing point 0 is only logged, and the consumer number is set to null.
            if (eDataMpP0 == null) {
                log.info("eDataMpP0 = null, tmnlAddress = [{}]", tmnlAddress);
                db.setMetConsNo(null);
            }
            db.setOrigiMessage("");
            return db;
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }

    }

    /**
     * Fields are not zero-padded, so month 1, day 5 and hour 8 appear as 1, 5 and 8 rather than
     * 01, 05 and 08.
     */
    private static String convertDate(Date date) {
        LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(date);
        return String.format("%d-%d-%d %d:%d:%d",
                dateTime.getYear(),
                dateTime.getMonthValue(),
                dateTime.getDayOfMonth(),
                dateTime.getHour(),
                dateTime.getMinute(),
                dateTime.getSecond());
    }
    /**
     * Zero-padded 24-hour text. A new SimpleDateFormat is made per call because that class is not
     * thread-safe to share.
     */
    public String getDateFormatStr(Date date) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleFormat.format(date);
    }

    /**
     * Inserts one E_ERC12 row. The event time is formatted as text and converted by TO_DATE, and
     * INPUT_TIME is the database's SYSDATE.
     */
    private void insertE_ERC12(long meterId, String orgNo, String terminalId, String terminalAddr, Date eventTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sf = new StringBuffer();
        sf.append("INSERT INTO E_ERC12\t\n");
        sf.append("  (METER_ID,\t\n");
        sf.append("   ORG_NO,\t\n");
        sf.append("   TERMINAL_ID,\t\n");
        sf.append("   TERMINAL_ADDR,\t\n");
        sf.append("   EVENT_TIME,\t\n");
        sf.append("   INPUT_TIME)\t\n");
        sf.append("VALUES\t\n");
        sf.append("  (?, ?, ?, ?, TO_DATE(?,'YYYY-MM-DD HH24:MI:SS'), SYSDATE)\t\n");
        // Parameters bind to the ? markers in order. A database error propagates to the caller,
        // which logs it.
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{
                meterId,
                orgNo,
                terminalId,
                terminalAddr,
                sdf.format(eventTime)
        });
    }

    /**
     * The event time text is bound straight into EVENT_TIME without TO_DATE, unlike the other
     * inserts.
     */
    private void insertE_ERC35(long meterId, String orgNo, String terminalId, String terminalAddr, String addr, String phase, String signal, String protType, String occurTime) {
        StringBuffer sf = new StringBuffer();
        sf.append("INSERT INTO E_ERC35\t\n");
        sf.append("  (METER_ID,\t\n");
        sf.append("   ORG_NO,\t\n");
        sf.append("   TERMINAL_ID,\t\n");
        sf.append("   TERMINAL_ADDR,\t\n");
        sf.append("   COMM_ADDR,\t\n");
        sf.append("   PHASE,\t\n");
        sf.append("   SIGNAL_QUALITY,\t\n");
        sf.append("   PROT_TYPE,\t\n");
        sf.append("   EVENT_TIME,\t\n");
        sf.append("   INPUT_TIME)\t\n");
        sf.append("VALUES\t\n");
        sf.append("  (?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE)\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{
                meterId,
                orgNo,
                terminalId,
                terminalAddr,
                addr,
                phase,
                signal,
                protType,
                occurTime
        });
    }

    /**
     * Sixteen values bind in the order of the numbered columns. The event time, as convertDate
     * text, goes through TO_DATE.
     */
    private void insertE_ERC43(long meterId, String orgNo, String terminalId, String terminalAddr, String occurTime, String chgFlag, String factoryCodeBefor, String idLenBefor, String idFormatBefor,
                               String unitBefor, String commAddrBefor, String factoryCodeAfter, String idLenAfter, String idFormatAfter, String unitAfter, String commAddrAfter) {
        StringBuffer sf = new StringBuffer();
        sf.append("INSERT INTO E_ERC43\t\n");
        sf.append("  (METER_ID,\t\n");//1
        sf.append("   ORG_NO,\t\n");//2
        sf.append("   TERMINAL_ID,\t\n");//3
        sf.append("   TERMINAL_ADDR,\t\n");//4
        sf.append("   EVENT_TIME,\t\n");//5
        sf.append("   CHG_FLAG,\t\n");//6
        sf.append("   BF_FACTORY_CODE,\t\n");//7
        sf.append("   BF_ID_LENGTH,\t\n");//8
        sf.append("   BF_ID_FORMAT,\t\n");//9
        sf.append("   BF_UNIT_ID,\t\n");//10
        sf.append("   BF_COMM_ADDR,\t\n");//11
        sf.append("   AF_FACTORY_CODE,\t\n");//12
        sf.append("   AF_ID_LENGTH,\t\n");//13
        sf.append("   AF_ID_FORMAT,\t\n");//14
        sf.append("   AF_UNIT_ID,\t\n");//15
        sf.append("   AF_COMM_ADDR,\t\n");//16
        sf.append("   INPUT_TIME)\t\n");
        sf.append("VALUES\t\n");
        sf.append("  (?, ?, ?, ?, TO_DATE(?,'YYYY-MM-DD HH24:MI:SS'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE)\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{
                meterId,//1
                orgNo,//2
                terminalId,//3
                terminalAddr,//4
                occurTime,//5
                chgFlag,//6
                factoryCodeBefor,//7
                idLenBefor,//8
                idFormatBefor,//9
                unitBefor,//10
                commAddrBefor,//11
                factoryCodeAfter,//12
                idLenAfter,//13
                idFormatAfter,//14
                unitAfter,//15
                commAddrAfter//16
        });
    }

    /**
     * Two times: occurTime is the record's convertDate text through TO_DATE, and eventTime is
     * formatted with a zero-padded pattern.
     */
    private void insertE_ERC56(long meterId, String orgNo, String terminalId, String terminalAddr, String occurTime, String onOffFlag, String nodeSum, String nodeAddr, Date eventTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sf = new StringBuffer();
        sf.append("INSERT INTO E_ERC56\t\n");
        sf.append("  (METER_ID,\t\n");
        sf.append("   ORG_NO,\t\n");
        sf.append("   TERMINAL_ID,\t\n");
        sf.append("   TERMINAL_ADDR,\t\n");
        sf.append("   POWER_ONOFF_OCCUR_TIME,\t\n");
        sf.append("   POWER_ONOFF_FLAG,\t\n");
        sf.append("   NODE_SUM,\t\n");
        sf.append("   NODE_ADDR,\t\n");
        sf.append("   EVENT_TIME,\t\n");
        sf.append("   INPUT_TIME)\t\n");
        sf.append("VALUES\t\n");
        sf.append("  (?, ?, ?, ?, TO_DATE(?,'YYYY-MM-DD HH24:MI:SS'), ?, ?, ?, TO_DATE(?,'YYYY-MM-DD HH24:MI:SS'), SYSDATE)\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{
                meterId,
                orgNo,
                terminalId,
                terminalAddr,
                occurTime,
                onOffFlag,
                nodeSum,
                nodeAddr,
                sdf.format(eventTime)
        });
    }
}
