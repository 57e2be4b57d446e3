/*
 * Splits a double into decimal digits: up to 12 integer digits stored least significant first, 4
 * fraction digits stored most significant first, and a sign flag. Both constructors go through
 * setValue, which does all the work. The getters return the field arrays themselves, which
 * setValue overwrites in place, so a later setValue changes arrays a caller already holds.
 */
package com.evmeren.protocolBase;

class NumberParser{
	/**
	 * 支持的最大小数点前(整数部分)的位数
	 */
	public static final int MAX_INTEGER_BITS = 12;

	/**
	 * 支持的最大小数点后(小数部分)的位数
	 */
	public static final int MAX_FRACTION_BITS = 4;

	/**
	 * 有效的最高位数, 从0开始
	 */
	private int highest = 0;
	
	/**
	 * Returns the index of the last nonzero fraction digit, or -1 when all four are zero; for
	 * example, 1.25 gives fractionBits {2,5,0,0} and the result is 1.
	 */
	public int getLowest(){
		int lowest = MAX_FRACTION_BITS-1;

		for(lowest = MAX_FRACTION_BITS-1; lowest>=0; lowest--){
			if(fractionBits[lowest] != 0x00) break;
		}
		
		return lowest;
	}

	/**
	 * 是否是负数
	 */
	public boolean bNegative = false;

	/**
	 * 源数字
	 */
	private double fSrcVal = 0.0;

	/**
	 * 整数部分
	 */
	private byte integerBits[] = new byte[MAX_INTEGER_BITS];

	/**
	 * 小数部分
	 */
	private byte fractionBits[] = new byte[MAX_FRACTION_BITS];

	NumberParser()
	{
		fSrcVal = 0.0;
		bNegative = false;
		setValue(0.0);
	}

	NumberParser(double fVal){
		setValue(fVal);
	}

	public void setValue(double fVal)
	{
		fSrcVal = fVal;

		// 最高位初始
		highest = 0;
		
		// 数据初始化
		// 整数部分初始
		for(int i=0; i<MAX_INTEGER_BITS; i++)
		{
			integerBits[i] = 0;
		}

		// 小数部分初始
		for(int i=0; i<MAX_FRACTION_BITS; i++)
		{
			fractionBits[i] = 0;
		}

		// 正负判断
		if(fSrcVal >= 0.0)  
			bNegative = false;
		else 
			bNegative = true;

		double fSrcAbsVal = Math.abs(fSrcVal);

		// Rounds to four decimal places before splitting: 3.14159 scales to 31416, giving integer
		// part 3 and fraction 1416.
		long scaledVal = Math.round(fSrcAbsVal*Math.pow(10.0, MAX_FRACTION_BITS));
		long iIntVal = scaledVal / (long)Math.pow(10.0, MAX_FRACTION_BITS);
		long fractionVal = scaledVal % (long)Math.pow(10.0, MAX_FRACTION_BITS);

		// 整数部分
		int i = 0;
		for(i=0; i<MAX_INTEGER_BITS; i++){
			integerBits[i] = (byte)(iIntVal % 10);
			iIntVal = iIntVal / 10;

			// Stops after the top nonzero digit, so 123 ends with i at 2; zero still stores one
			// digit and leaves highest at 0.
			if(iIntVal <= 0) break;
		}
		highest = i;
		// If all 12 passes run without a break, i ends at 12 and is pulled back to the last valid
		// index; any digits above the twelfth are dropped.
		if(highest == MAX_INTEGER_BITS) highest--;

		// 小数部分		
		for(i=MAX_FRACTION_BITS-1; i>=0; i--){
			fractionBits[i] = (byte)(fractionVal % 10);
			fractionVal = fractionVal / 10;
		}
	}

	public int getHighest(){
		return highest;
	}

	public double getFSrcVal(){
		return fSrcVal;
	}

	public byte[] getIntegerBits(){
		return integerBits;
	}
	
	public byte[] getFractionBits(){
		return fractionBits;
	}
	
}
