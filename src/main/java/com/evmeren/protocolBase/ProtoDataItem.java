/*
 * Carries the settings of one protocol data item: its codes, order number and last-item flag, and
 * three arrays giving its store type, start position and bit width. It also holds its target type,
 * decimal places, byte count and unit, the complement flag and the reporting cycle flags. It is a
 * plain bean with no logic, and each field is read and written only through its paired getter and
 * setter.
 */
package com.evmeren.protocolBase;

/**
 * B_COMM_PROTOCOL_ITEM数据结构封装
 * 
 */
public class ProtoDataItem
{
	/**
	 * 自定义数据项编码: 
	 * a.pn_fn 用于区分fn共久的数据项名称 
	 * b. eg: 054_F041
	 */
	private String protoItemCode;

	/**
	 * 集抄协议应用层数据编码
	 */
	private String protoFunCode;

	/**
	 * 数据项序号
	 */
	private int itemNo;

	/**
	 * 最后一项标志(F2022C1)
	 */
	private boolean endFlag;

	/**
	 * 集抄协议应用层子项数据编码
	 */
	private String clearProtNo;

	/**
	 * 数据存储方式：
	 * 109：日月年标准 104，102，105：日月年非标准 114、115：低字节在前的故障编码方式 116：脉冲电量
	 * 103：月日年 107：年月日 110：26个A数据
	 */
	private int[] dataStoreType = new int[]{1,2,3};

	/**
	 * 数据存储格式中起始位指示 常规为1，电表A数据为2，电表有限字数据为4,年月日时分秒9,电表26个A数据-10
	 */
	private int[] dataFormatStart = new int[]{1,2,3};

	/**
	 * 数据存储格式中几个位指示 0：1BIT 1:2BIT 2：4BIT 3：8BIT 4：16BIT 5:32BIT 26BIT-6
	 */
	private int[] dataFormatBits = new int[]{1,2,3};

	/**
	 * 文件数据项 一字节 0:F1 1:F2 2:F3 3:F4 4:F5 而且一个文件项对应一个F1F25 应用中不会出现两个
	 */
	private int dataTagetType = 0;

	/**
	 * 存库数据项 对应的小数点 ##.##
	 */
	private int dataTagetUnit = 0;

	/**
	 * Defaults to 0 and is changed only through setDataTagetBytes.
	 */
	private int dataTagetBytes = 0;

	/**
	 * 存库数据项对应的单位
	 */
	private String dataUnit = "";

	/**
	 * 解包时结果值是否使用了补码(如106协议的快速掉电事件记录中福建的电能参数，安徽电量，电压，电流和有功功率数据) false：无补码
	 * true：有补码
	 */
	private boolean paserDirection = false;

	/**
	 * 周期性上报标志字: 
	 * 0 瞬时 
	 * 1 大类，小类定时上报 
	 * 2 固定周期
	 */
	private int[] cycleType = new int[3];

	/**
	 * Only the two codes get empty strings here; clearProtNo stays null until set, dataUnit starts
	 * empty, the three format arrays start as {1,2,3} and cycleType as three zeros.
	 */
	public ProtoDataItem()
	{
		protoItemCode = new String();
		protoFunCode = new String();
	}

	public String getProtoItemCode()
	{
		return protoItemCode;
	}

	public void setProtoItemCode(String protoItemCode)
	{
		this.protoItemCode = protoItemCode;
	}

	public String getProtoFunCode()
	{
		return protoFunCode;
	}

	public void setProtoFunCode(String protoFunCode)
	{
		this.protoFunCode = protoFunCode;
	}

	public String getClearProtNo()
	{
		return clearProtNo;
	}

	public void setClearProtNo(String clearProtNo)
	{
		this.clearProtNo = clearProtNo;
	}

	/**
	 * Array getters return the stored array itself and array setters keep the caller's array, so
	 * writes through either reference are seen by both sides.
	 */
	public int[] getDataStoreType()
	{
		return dataStoreType;
	}

	public void setDataStoreType(int[] dataStoreType)
	{
		this.dataStoreType = dataStoreType;
	}

	public int[] getDataFormatStart()
	{
		return dataFormatStart;
	}

	public void setDataFormatStart(int[] dataFormatStart)
	{
		this.dataFormatStart = dataFormatStart;
	}

	public int[] getDataFormatBits()
	{
		return dataFormatBits;
	}

	public void setDataFormatBits(int[] dataFormatBits)
	{
		this.dataFormatBits = dataFormatBits;
	}

	public int getDataTagetType()
	{
		return dataTagetType;
	}

	public void setDataTagetType(int dataTagetType)
	{
		this.dataTagetType = dataTagetType;
	}

	public int getDataTagetUnit()
	{
		return dataTagetUnit;
	}

	public void setDataTagetUnit(int dataTagetUnit)
	{
		this.dataTagetUnit = dataTagetUnit;
	}

	public int getDataTagetBytes()
	{
		return dataTagetBytes;
	}

	public void setDataTagetBytes(int dataTagetBytes)
	{
		this.dataTagetBytes = dataTagetBytes;
	}

	public String getDataUnit()
	{
		return dataUnit;
	}

	public void setDataUnit(String dataUnit)
	{
		this.dataUnit = dataUnit;
	}

	public boolean isPaserDirection()
	{
		return paserDirection;
	}

	public void setPaserDirection(boolean paserDirection)
	{
		this.paserDirection = paserDirection;
	}

	/**
	 * Unless replaced by setCycleType, this is the three-zero array created at field
	 * initialisation.
	 */
	public int[] getCycleType()
	{
		return cycleType;
	}

	public void setCycleType(int[] cycleType)
	{
		this.cycleType = cycleType;
	}

	public int getItemNo()
	{
		return itemNo;
	}

	public void setItemNo(int itemNo)
	{
		this.itemNo = itemNo;
	}

	public boolean isEndFlag()
	{
		return endFlag;
	}

	public void setEndFlag(boolean endFlag)
	{
		this.endFlag = endFlag;
	}

}
