package com.evmeren.tmnl.ratioctrl;

public enum Status 
{
	s01("01", "不予执行,任务冲突"),
	s08("08",""),
	s14("14", "命令下发成功"),
	s15("15", "任务下发失败"),
	s16("16", "下发超次数或超时"),

	/**
	 * s20, s21 and s51 share id "15" with s15. Lookup returns the first one declared, so
	 * getResultById never returns them.
	 */
	s20("15", "下发失败,档案异常"),
	s21("15", "下发失败,任务环境异常"),
	s50("50", "认证失败"),
	s51("15", "载波超时"),
	s52("52", "档案错误或不在线"),
	s53("53", "任务超时");
	
	private String id;
	private String desc;
	
	private Status(String id, String desc)
	{
		this.id = id;
		this.desc = desc;
	}
	
	/**
	 * Matches ignoring case, and returns null for an unknown or null id.
	 */
	public static Status getResultById(String id)
	{
		for(Status status: Status.values())
		{
			if(status.getId().equalsIgnoreCase(id))
			{
				return status;
			}
		}
		
		return null;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the desc
	 */
	public String getDesc()
	{
		return desc;
	}

	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
}
