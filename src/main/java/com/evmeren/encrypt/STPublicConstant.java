/*
 * Enumerates the encryption command steps, each with an int id and a description. STVariable holds
 * one of them as its current step, with NOT_USED as the idle value.
 */
package com.evmeren.encrypt;

import java.io.Serializable;

/**
 * 指令常量
 */
public enum STPublicConstant implements Serializable {
	NOT_USED(0x0, "未使用"),
	QUERY_TMNL_PW_INFO(0x15, "获取终端密钥信息"),
	SESSION_RECOV_INIT(0x16, "会话恢复,初始化"),
	SESSION_CONSULT(0x17, "会话协商"),
	OFFLINE_COUNT(0x18, "离线计数器设置"),
	TURNTO_ANUTI(0x19, "转加密授权"),
	MAC_VERIFY(0x1A, "MAC校验"),
	/**
	 * Declaration order does not follow id order (0x14 comes after 0x1A), so ordinal() and
	 * compareTo order the constants differently from their ids.
	 */
	END_TMNL_13VER(0x14, "结束"),
	EXTERNAL_CERTIFICATION(0x1B, "外部认证"),
	INSIDE_CERTIFICATION(0x1C, "内部认证"),
	STATE_SWITCH(0x1D, "状态切换"),
	SET_OFF_LINE_COUNTER(0x1E, "置离线计数器"),
	START_USED(0x2A, "开始启用加密流程"),
	QUERY_TMNL_PW_INFO_OOP(0x1F, "获取面向对象终端密钥信息"),
	GET_SEA_CERTIFICATE_OOP(0x20, "获取主站证书"),
	GET_TMNL_CERTIFICATE_OOP(0x21, "获取终端证书"),
	INIT_APP_CONNECTION_OOP(0x22, "建立应用连接"),
	ENCRYPT_DATA_SIDMAC_OOP(0x23, "数据加密(明文,密文+MAC)"),
	DECODE_DATA_SIDMAC_OOP(0x24, "数据解密(明文+MAC)"),
	END_PROCESS_OOP(0x28, "面向对象加密流程结束"),
	GET_TESAMID_REPORT(0x29, "上报获取TESAMID"),
	
    MAS_CTRL_PRIVATE_KEY_VERIFY(0x09, "主控私钥验证"),
    /**
     * Ids are not unique: 0x02 belongs to this constant and to
     * MAS_STATION_PUBLIC_KEY_LOCAL_UPDATE. DATA_FORWARD's decimal 30 is 0x1E, the same as
     * SET_OFF_LINE_COUNTER. Mapping an id back to a constant therefore has to decide which one is
     * meant.
     */
    MAS_STATION_PRIVATE_KEY_VERIFY(0x02, "主站私钥验证"),
    MAS_CTRL_PUBLIC_KEY_UPDATE(0x0A, "主控公钥更新"),
    MAS_STATION_PUBLIC_KEY_LOCAL_UPDATE(0x02, "主站公钥本地更新"),
    MAS_STATION_PUBLIC_KEY_FAR_UPDATE(0x03, "主站公钥远程更新"),
    TMNL_UNSYMETICAL_PRIVATE_KEY_ENROL_1(0x04, "终端非对称密钥对1注册"),
    TMNL_UNSYMETICAL_PRIVATE_KEY_ENROL_2(0x05, "终端非对称密钥对2注册"),
    TMNL_UNSYMETICAL_PRIVATE_KEY_UPDATE_1(0x06, "终端非对称密钥对1更新"),
    TMNL_UNSYMETICAL_PRIVATE_KEY_UPDATE_2(0x07, "终端非对称密钥对2更新"),
    TMNL_SYMETICAL_PRIVATE_KEY_UPDATE(0x08, "终端对称密钥更新"),
    CA_CERTIFICATE(0x0B, "CA证书更新"),
    DATA_FORWARD(30, "");

    private String desc;

    private int id;

	STPublicConstant(int id, String desc) {
        setId(id);
        setDesc(desc);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    /**
     * Each constant is a single shared instance, so setId or setDesc changes it for every user in
     * the JVM; enum serialization writes only the name, so such changes are not carried across.
     */
    public void setId(int id) {
        this.id = id;
    }

}
