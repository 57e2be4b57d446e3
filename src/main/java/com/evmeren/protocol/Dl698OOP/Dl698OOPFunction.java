/*
 * Static helpers: a per-terminal frame sequence counter kept on terminal objects from the
 * ShareGlobalObj singleton, day shifts of a Date, and double multiplication and rounding done
 * through decimal text.
 */
package com.evmeren.protocol.Dl698OOP;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.DateTimeUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPFunction {
   
    private static final Logger log = LoggerFactory.getLogger(Dl698OOPFunction.class);
    private static ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
    
    /**
     * Returns the terminal's current sequence number and stores the next one, and byte arithmetic
     * wraps 127 to -128; an unknown terminal gives 0 and nothing is stored.
     */
    public static byte getSeqNumber(String terminalAddr) {
        byte tmpSeqNum = 0;
        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (tmpTermObj != null) {
            tmpSeqNum += tmpTermObj.getTerminalOOPSEQ();
            tmpTermObj.setTerminalOOPSEQ((byte)(tmpSeqNum+1));
        }
        return tmpSeqNum;
    }
    
    /**
     * Gives the previous day at 23:59:00, e.g. 10:30 on one day becomes 23:59:00 on the day
     * before; returns null if conversion throws.
     */
    public static Date getYesterday(Date today) {
    	Date yesterday = null;
		try {
			LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(today);
			dateTime = dateTime.minusDays(1);
			dateTime = dateTime.withHour(23);
			dateTime = dateTime.withMinute(59);
			dateTime = dateTime.withSecond(0);
			yesterday = DateTimeUtil.LocalDateTime2Date(dateTime);
		} catch (Exception e) {
			log.error("",e);
		}
		return yesterday;
	}
    
    /**
     * Adds one calendar day through LocalDate, so only the date part is shifted; returns null on
     * failure.
     */
    public static Date getTomorrow(Date today) {
    	Date tomorrow = null;
		try {
			LocalDate date = DateTimeUtil.Date2LocalDate(today);
			date = date.plusDays(1);
			tomorrow = DateTimeUtil.LocalDate2Date(date);
		} catch (Exception e) {
			log.error("",e);
		}
		return tomorrow;
	}
    
    public static double multiplyDouble(double value0,double value1) {
		// Building from Double.toString keeps the short decimal form, so 0.1 times 3 gives 0.3
		// rather than 0.30000000000000004.
		BigDecimal bigA = new BigDecimal(Double.toString(value0));
		BigDecimal bigB = new BigDecimal(Double.toString(value1));
		double result = bigA.multiply(bigB).doubleValue();
		return result;
	}

    public static double limitDigits(double d,int digit) {
		NumberFormat ddf1 = NumberFormat.getNumberInstance();
		ddf1.setMaximumFractionDigits(digit);// 最多保留digit位小数
		ddf1.setGroupingUsed(false);// 取消千位分组
		// Rounds to at most digit decimals in the default locale, e.g. 3.14159 with 2 gives
		// "3.14", which is then parsed back to a double.
		String s = ddf1.format(d);
		double m = Double.parseDouble(s);
		return m;
	}
}
