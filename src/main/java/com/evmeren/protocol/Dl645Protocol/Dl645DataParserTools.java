/*
 * Decodes packed-BCD fields from byte frames into numbers, date/time strings, bit strings and
 * ASCII text. Every multi-byte field is read lowest byte first, so the byte at the highest index
 * holds the most significant digits, such as the year in a date. Most decoders first call
 * checkIllegal, and some also call checkValuesAll0, to reject bad ranges. Rejected input gives a
 * fixed marker: -9999 for numbers, the 1970-01-01 midnight time formatted as "yyyy-MM-dd HH:mm:ss"
 * for dates, null for digit strings, or an exception for signed values. The class keeps no state,
 * and each call builds its own SimpleDateFormat.
 */
package com.evmeren.protocol.Dl645Protocol;

import com.evmeren.qmy.util.DateTimeUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Dl645DataParserTools {

    /**
     * Each nibble is one decimal digit, so the byte's value divided by 16 gives tens and the
     * remainder gives units: 0x45 is 69, and 69/16*10 + 69%16 = 40 + 5 = 45. The byte is masked to
     * 0..255 first so that values of 0x80 and above do not go negative.
     */
    public int transBcdToBinary(byte b) {
        int bin = b & 0xFF;
        return bin / 16 * 10 + bin % 16;
    }

    /**
     * Every date decoder returns this marker time, either as a Date or formatted, when its field
     * is rejected, so callers can tell a missing date from a real one.
     */
    public Date getInvalideTime() {
        LocalDateTime dateTime = LocalDateTime.of(1970, 1, 1, 0, 0, 0, 0);
        return DateTimeUtil.LocalDateTime2Date(dateTime);
    }

    /**
     * 检查是否有不合法的数据，必须全部是bcd码，值域只能在0-9之间
     * @param buf 缓存字节数组
     * @param pot 提取数据的索引
     * @param length 需要提取数据的长度
     * @return 是否有不合法的数据
     */
    public boolean checkIllegal(byte [] buf,int pot,int length) {

        // A range that runs past the end of the buffer is reported as legal here, and any later
        // index into it fails. A length of zero is also legal.
        if((pot+length)>buf.length) return false;

        for(int i=0;i<length;i++) {
            int high = (buf[pot+i]& 0xf0)>>4;
            int low = buf[pot+i]& 0x0f;
            if(high>9 || low>9) //不合法必须是bcd码
                return true;
        }

        return  false;

    }

    /**
     * Returns true when every byte in the range is zero. It also returns true for a zero length
     * and for a range that runs past the buffer, so callers treat those cases as empty.
     */
    public boolean checkValuesAll0(byte [] buf,int pot,int length) {

        int num0=0;
        if((pot+length)>buf.length) return true;

        for(int i=0;i<length;i++) {
            if(buf[pot+i] ==0)
                num0++;
        }

        if (num0==length) //全部是0
            return true;

        return  false;
    }

    /**
     * Example with buff {0x34,0x12}, len 2 and pointCnt 2: at i=1 val becomes 12 then 1200, at i=0
     * it becomes 1234 then 123400, dividing by 100 gives 1234, and moving the point two places
     * gives 12.34.
     */
    public Double getDataStyle1Double(byte[] buff, int pos,int len, int pointCnt) {

        if(checkIllegal(buff, pos, len)) //数据区间包含有0xee等非法值
            return -9999.0;
        double val = 0;
        for (int i =pos+len-1; i >=pos; i--) {
            val += transBcdToBinary(buff[i]);
            val *= 100;
        }
        val /= 100;  // 避免数据最后多一个0

        BigDecimal bd = new BigDecimal(val);
        bd = bd.movePointLeft(pointCnt);  //数据表明有多少位小数点就向左移动多少位
        return bd.doubleValue();
    }

    /**
     * Reads 3 bytes ordered day, month, two-digit year. For example {0x15,0x03,0x24} gives
     * "2024-03-15". A day or month out of range makes LocalDate.of throw DateTimeException.
     */
    public String getDateStyle2(byte[] buff,int pos){

        if(checkIllegal(buff,pos,3))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }
        if((transBcdToBinary(buff[pos+2]) == 0) && transBcdToBinary(buff[pos+1]) == 0){   //要求年月不全为0
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int year = transBcdToBinary(buff[pos+2])+2000;
        int month = transBcdToBinary(buff[pos+1]);
        int dayOfMonth = transBcdToBinary(buff[pos]);
        LocalDate date = LocalDate.of(year,month,dayOfMonth);
        SimpleDateFormat sdfStyle2 = new SimpleDateFormat("yyyy-MM-dd");
        return sdfStyle2.format(DateTimeUtil.LocalDate2Date(date));
    }

    /**
     * Reads 5 bytes ordered minute, hour, day, month, year, for example {0x30,0x08,0x15,0x03,0x24}
     * gives "2024-03-15 08:30". Unlike getDateStyle2, it rejects only a field that is all zero,
     * not just a zero year and month.
     */
    public String getDateStyle3(byte[] buff,int pos){

        if(checkIllegal(buff,pos,5) || checkValuesAll0(buff,pos,5))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }
        //数据格式为：年月日时分
        int year = transBcdToBinary(buff[pos+4])+2000;
        int month = transBcdToBinary(buff[pos+3]);
        int day = transBcdToBinary(buff[pos+2]);
        int hour = transBcdToBinary(buff[pos+1]);
        int minute = transBcdToBinary(buff[pos]);

        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,minute);
        SimpleDateFormat sdfStyle3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdfStyle3.format(DateTimeUtil.LocalDateTime2Date(dateTime));
    }

    /**
     * Reads the same layout and checks as getDateStyle3, but returns the Date itself, with the
     * marker time as a Date when the field is rejected.
     */
    public Date getDateStyle3Date(byte[] buff,int pos) {

        if(checkIllegal(buff,pos,5) || checkValuesAll0(buff,pos,5)) {
            return getInvalideTime();
        }

        //数据格式为：年月日时分
        int year = transBcdToBinary(buff[pos+4])+2000;
        int month = transBcdToBinary(buff[pos+3]);
        int day = transBcdToBinary(buff[pos+2]);
        int hour = transBcdToBinary(buff[pos+1]);
        int minute = transBcdToBinary(buff[pos]);

        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,minute);
        return DateTimeUtil.LocalDateTime2Date(dateTime);
    }

    /**
     * Reads 6 bytes ordered second, minute, hour, day, month, year. The output uses the same
     * pattern as the marker, so a caller must compare against the marker string to spot a rejected
     * field.
     */
    public String getDateStyle4(byte[] buff,int pos){

        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if(checkIllegal(buff,pos,6) || checkValuesAll0(buff,pos,6))
        {
            return sdf.format(getInvalideTime());
        }
        int year = transBcdToBinary(buff[pos+5])+2000;
        int month = transBcdToBinary(buff[pos+4]);
        int day = transBcdToBinary(buff[pos+3]);
        int hour = transBcdToBinary(buff[pos+2]);
        int minute = transBcdToBinary(buff[pos+1]);
        int second = transBcdToBinary(buff[pos]);
        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,minute,second);
        return sdf.format(DateTimeUtil.LocalDateTime2Date(dateTime));
    }


    /**
     * Reads 4 bytes, but buff[pos] is never read. The day comes from pos+1, and the weekday text
     * printed by the E pattern is worked out from the date by the formatter.
     */
    public String getDateStyle5(byte[] buff,int pos){

        if(checkIllegal(buff,pos,4))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        if((transBcdToBinary(buff[pos+3]) == 0) && transBcdToBinary(buff[pos+2]) == 0){  //要求年月不全为0
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int year = transBcdToBinary(buff[pos+3])+2000;
        int month = transBcdToBinary(buff[pos+2]);
        int day = transBcdToBinary(buff[pos+1]);
        LocalDate date = LocalDate.of(year,month,day);

        SimpleDateFormat sdfStyle5 = new SimpleDateFormat("yyyy-MM-dd E");  //带星期的日期
        return sdfStyle5.format(DateTimeUtil.LocalDate2Date(date));
    }

    /**
     * Reads 3 bytes ordered hour, day, month and takes the year from the clock. A 29 February
     * field is therefore valid only when the current year is a leap year.
     */
    public String getDateStyle6(byte[] buff,int pos){

        if(checkIllegal(buff,pos,3) || checkValuesAll0(buff,pos,3))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }
        //数据格式为：月日时，年取当前年
        int year = LocalDate.now().getYear();
        int month = transBcdToBinary(buff[pos+2]);
        int day = transBcdToBinary(buff[pos+1]);
        int hour = transBcdToBinary(buff[pos]);

        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,0);
        SimpleDateFormat sdfStyle6 = new SimpleDateFormat("MM-dd HH");
        return sdfStyle6.format(DateTimeUtil.LocalDateTime2Date(dateTime));
    }


    public String getDateStyle7(byte[] buff,int pos){

        if(checkIllegal(buff,pos,2))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        // Only the month is tested here, so a zero day still reaches LocalDate.of, which then
        // throws.
        if((transBcdToBinary(buff[pos+1]) == 0) ){  //要求月不为0
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int year = LocalDate.now().getYear();
        int month = transBcdToBinary(buff[pos+1]);
        int day = transBcdToBinary(buff[pos]);
        LocalDate date = LocalDate.of(year,month,day);
        SimpleDateFormat sdfStyle7 = new SimpleDateFormat("MM-dd");
        return sdfStyle7.format(DateTimeUtil.LocalDate2Date(date));
    }

    /**
     * Takes both the year and the month from the clock, so a day such as 31 is accepted only in a
     * current month that has 31 days.
     */
    public String getDateStyle8(byte[] buff,int pos){

        if(checkIllegal(buff,pos,2) || checkValuesAll0(buff,pos,2))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        //数据格式为：日时，年月取当前年月
        int year = LocalDate.now().getYear();
        int month = LocalDate.now().getMonthValue();
        int day = transBcdToBinary(buff[pos+1]);
        int hour = transBcdToBinary(buff[pos]);

        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,0);
        SimpleDateFormat sdfStyle8 = new SimpleDateFormat("dd HH");
        return sdfStyle8.format(DateTimeUtil.LocalDateTime2Date(dateTime));
    }

    /**
     * With no all-zero check, {0x00,0x00} decodes as "00:00" and not as the marker. The current
     * date is supplied only so that the time can be turned into a Date for formatting.
     */
    public String getDateStyle9(byte[] buff,int pos){

        if(checkIllegal(buff,pos,2))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int hour = transBcdToBinary(buff[pos+1]);
        int minute = transBcdToBinary(buff[pos]);

        LocalTime time = LocalTime.of(hour, minute);
        SimpleDateFormat sdfStyle9 = new SimpleDateFormat("HH:mm");
        return sdfStyle9.format(DateTimeUtil.LocalTime2Date(LocalDate.now(),time));
    }

    /**
     * Reads 3 bytes ordered second, minute, hour. Today's date is attached only so that the time
     * can be formatted.
     */
    public String getDateStyle10(byte[] buff,int pos){

        if(checkIllegal(buff,pos,3))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int hour = transBcdToBinary(buff[pos+2]);
        int minute = transBcdToBinary(buff[pos+1]);
        int second = transBcdToBinary(buff[pos]);
        LocalTime time = LocalTime.of(hour, minute,second);

        SimpleDateFormat sdfStyle10 = new SimpleDateFormat("HH:mm:ss");
        return sdfStyle10.format(DateTimeUtil.LocalTime2Date(LocalDate.now(),time));
    }


    //11 ascii字符
    public String getAsciiStyle11(byte [] buf,int pos,int len) {
        // The last byte is appended first, so buf {'C','B','A'} gives "ABC". Each byte is cast
        // straight to a char, with no charset decoding.
        StringBuffer strBuf = new StringBuffer();
        for(int k=0 ;k <len; k++) //倒序读取
        {
            strBuf.append((char)(buf[pos+len-k-1]));
        }
        return strBuf.toString();
    }

    //12 位串数据
    public String getBitString12(byte [] buf,int pos, int len) {
        StringBuffer sb = new StringBuffer();
        // Bytes are taken in buffer order, while bits within each byte are taken lowest first, so
        // {0x01,0x80} gives "1000000000000001".
        for (int i = pos; i < pos +len; i++) {
            sb.append(getBitString(buf[i]));
        }
        return sb.toString();
    }

    // 按小端拼接len个字节，取从bitpos开始的bitlen位的值
    public Integer getBitValue(byte [] buf,int pos, int len,int bitpos,int bitlen) {
        int tmpInt = 0;

        getDataStyle14Int(buf, pos, len);
        for (int j = 0; j < len; j++) {
            // Joins the raw bytes as plain binary, not BCD, with byte j shifted by 8*j. For
            // example {0x34,0x12} gives 0x1234.
            tmpInt += (buf[pos + j] & 0xff) << (8 * j);
        }
        int andvalue = 0;
        int tmpbitlen = 1;
        // Builds a mask of bitlen one-bits, so bitlen 3 gives 1+2+4 = 7.
        for (int i = 0; i < bitlen; i++) {
            andvalue += tmpbitlen << i;
        }
        // Shifting binds tighter than &, so this is (tmpInt >> bitpos) & mask. With 0x1234, bitpos
        // 4 and bitlen 4 the result is 0x3.
        tmpInt = tmpInt >> bitpos & andvalue;
        return tmpInt;
    }

    //13 日期时间 月日时分
    public String getDateStyle13(byte [] buff,int pos) {
        // Reads 4 bytes ordered minute, hour, day, month, with the year taken from the clock. A
        // month or day that is out of range makes LocalDateTime.of throw.
        if(checkIllegal(buff,pos,4) || checkValuesAll0(buff,pos,4))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int year = LocalDate.now().getYear();
        int month = transBcdToBinary(buff[pos+3]);
        int day = transBcdToBinary(buff[pos+2]);
        int hour = transBcdToBinary(buff[pos+1]);
        int minute = transBcdToBinary(buff[pos]);

        LocalDateTime dateTime = LocalDateTime.of(year, month, day,hour,minute);

        SimpleDateFormat sdfStyle13 = new SimpleDateFormat("MM-dd HH:mm");
        return sdfStyle13.format(DateTimeUtil.LocalDateTime2Date(dateTime));
    }

    /**
     * 将字节按位转换成0/1字符串，低位在前
     * @param b
     * @return
     */
    private String getBitString(byte b) {
        // Writes the lowest bit first, so 0x05 gives "10100000".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            sb.append(((b>>i) & 0x1) > 0 ? 1:0);
        }
        return sb.toString();
    }


    /**
     * Uses the same digit loop as getDataStyle1Double but in integer arithmetic with no decimal
     * point, so {0x56,0x34,0x12} gives 123456.
     */
    public Integer getDataStyle14Int(byte [] buff,int pos,int len) {

        if(checkIllegal(buff,pos,len))
            return -9999;
        int val = 0;
        for (int i = pos+len-1; i >= pos; i--) {
            val += transBcdToBinary(buff[i]);
            val *= 100;
        }
        val /= 100;  // 避免数据最后多一个0
        return val;
    }

    //15 月日+数据
    public String getDataStyle15(byte [] buff,int pos) {

        // Because the || operator stops early, the month byte is decoded only after the two date
        // bytes have passed the BCD check.
        if(checkIllegal(buff,pos,2) || (transBcdToBinary(buff[pos+1]) == 0) ){  //要求月不为0
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());

        }

        int year = LocalDate.now().getYear();
        int month = transBcdToBinary(buff[pos+1]);
        int day = transBcdToBinary(buff[pos]);
        LocalDate localDate = LocalDate.of(year,month,day);
        SimpleDateFormat sdfStyle7 = new SimpleDateFormat("MM-dd");
        String date = sdfStyle7.format(DateTimeUtil.LocalDate2Date(localDate));

        // 后面跟的数据
        pos = pos + 2;
        // The value after the date is one BCD byte from 0 to 99. For example {0x05,0x03,0x42}
        // gives "03-05:42".
        int len = 1;
        int val = 0;
        for (int i = pos+ len-1; i >= pos; i--) {
            val += transBcdToBinary(buff[i]);
            val *= 100;
        }
        val /= 100;  // 避免数据最后多一个0

        StringBuilder data = new StringBuilder();
        data.append(date).append(":").append(val);

        return data.toString();
    }

    //16 年月日+数据
    public String getDataStyle16(byte [] buff,int pos) {

        // The layout is day, month, year, then one value byte. For example {0x15,0x03,0x24,0x07}
        // gives "2024-03-15:7", since the value is printed with no padding.
        if(checkIllegal(buff,pos,3) || ((transBcdToBinary(buff[pos+2]) == 0) && transBcdToBinary(buff[pos+1]) == 0)){   //要求年月不全为0
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(getInvalideTime());
        }

        int year = transBcdToBinary(buff[pos+2])+2000;
        int month = transBcdToBinary(buff[pos+1]);
        int dayOfMonth = transBcdToBinary(buff[pos]);
        LocalDate localDate = LocalDate.of(year,month,dayOfMonth);
        SimpleDateFormat sdfStyle2 = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdfStyle2.format(DateTimeUtil.LocalDate2Date(localDate));
        // 后面跟的数据
        pos = pos + 3;
        int len = 1;
        int val = 0;
        for (int i = pos+ len-1; i >= pos; i--) {
            val += transBcdToBinary(buff[i]);
            val *= 100;
        }

        val /= 100;

        StringBuilder data = new StringBuilder();
        data.append(date).append(":").append(val);
        return data.toString();
    }


    /**
     * 带符号的BCD数据，最高字节的最高位为符号位
     */
    public Double getDataStyle17(byte [] buff,int pos,int len,int pointCnt)throws Exception {

        // The top byte is checked only on its low nibble because its high bit carries the sign. A
        // failed check throws instead of returning a marker, so callers must catch the exception
        // and skip the item.
        if(checkIllegal(buff,pos,len-1) || (buff[pos+len-1] & 0x0f) > 9) // 数据为空
            throw new Exception("数据为空不添加");

        boolean isSub = false;
        double val = 0;
        for (int i = pos+len-1; i >= pos; i--) {
            if (i == pos+len-1) {
                isSub = (buff[i]&0x80) != 0;
                // Clearing the sign bit writes into the caller's buffer, so the top byte stays
                // changed after the call. Example with {0x50,0x81}, len 2 and pointCnt 1: the sign
                // is set, 0x81 becomes 0x01, the digits give 150, and the result is -15.0.
                buff[i] &=  0x7f;
            }
            val += transBcdToBinary(buff[i]);
            val *= 100;
        }
        val /= 100;  // 避免数据最后多一个0
        BigDecimal bd = new BigDecimal(val);
        bd = bd.movePointLeft(pointCnt);  //数据表明有多少位小数点就向左移动多少位

        if (isSub) {
            return 0 - bd.doubleValue();
        }
        return bd.doubleValue();
    }

    /**
     * Keeps every digit, with the most significant byte first and each byte padded to two
     * characters, so leading zeros survive. For example {0x78,0x56,0x04} gives "045678".
     */
    public String getDataStyle18Str(byte [] buff,int pos,int len) {
        if(checkIllegal(buff,pos,len))
            return null;
        StringBuffer val = new StringBuffer();
        for (int i = pos + len - 1; i >= pos; i--)
        {
             int tmp = transBcdToBinary(buff[i]);
            val.append(StringUtils.leftPad(String.valueOf(tmp), 2, "0"));
        }
        return val.toString();
    }

}
