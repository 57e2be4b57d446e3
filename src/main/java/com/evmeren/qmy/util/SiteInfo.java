package com.evmeren.qmy.util;

/**
 * 站点运行参数,由FrontPropInit/GlobalResource在启动时填写
 */
public class SiteInfo {
	/** TELNET控制台端口,0为不开启 */
	public static int consolePort = 0;
	/** 监控WebService端口,0为不开启 */
	public static int webservicePort = 0;
	/** VNC(标准输入)指令开关 */
	public static boolean vncSwitch = false;
	/** REDIS地址,ip:port,ip:port... */
	public static String redisAddr;
	/** REDIS密码 */
	public static String redisPwd;
}
