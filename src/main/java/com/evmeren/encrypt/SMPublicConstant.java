/*
 * Collects int command codes for the object-oriented encryption steps; as compile-time constants
 * they are copied into the code that uses them. The codes 0x1F to 0x24 and 0x28 equal the ids of
 * the same-named STPublicConstant entries.
 */
package com.evmeren.encrypt;

/**
 * 指令常量
 */
public class SMPublicConstant {
    //面向对象加密指令常量
    public static final int QUERY_TMNL_PW_INFO_OOP = 0x1F; // 获取面向对象终端密钥信息
    public static final int GET_SEA_CERTIFICATE_OOP = 0x20; // 获取主站证书
    public static final int GET_TMNL_CERTIFICATE_OOP = 0x21; // 获取终端证书
    public static final int INIT_APP_CONNECTION_OOP = 0x22; // 建立应用连接
    public static final int ENCRYPT_DATA_SIDMAC_OOP = 0x23; // 数据加密(明文,密文+MAC)
    public static final int DECODE_DATA_SIDMAC_OOP = 0x24; // 数据解密(明文+MAC)
    public static final int END_PROCESS_OOP = 0x28; // 面向对象加密流程结束
    /**
     * 0x29 and 0x2A are also the ids of GET_TESAMID_REPORT and START_USED in STPublicConstant, so
     * a bare number alone does not tell which of the two sets it came from.
     */
    public static final int MET_ASKMETERNO_OOP = 0x29; // 向电表拿模块序列号
    public static final int MET_ASKESAMINFO_OOP = 0x2A; // 向电表拿相关信息（秘钥版本号 计数器）
    public static final int MET_INIT_CONN_OOP = 0x2B; // 向电表 建立连接
    public static final int MET_ENCPT_DATA_OOP = 0x2C; // 向电表请求密文传输
}
