/*
 * Holds the intermediate values of one object-oriented encryption flow: key information,
 * certificates, random numbers, session data with signatures, the session key and the data being
 * wrapped. Each value sits behind a plain getter and setter with no logic. STVariable keeps one
 * instance in its oopData field. clearOOP drops it by setting that field to null, while restoreOOP
 * leaves it in place so the values survive a reset of the flow state.
 */
package com.evmeren.encrypt;

import java.util.Date;

/**
 * 面向对象加密流程中间数据
 */
public class STOOPData {
    private Date initTime; // 流程初始化时间
    /**
     * An int with no initializer, so it reads 0 until setIKeyState is called; no key-state values
     * are defined in this class.
     */
    private int iKeyState; // 密钥状态
    private String tESAMID; // 模块序列号
    private String symKeyVer; // 当前秘钥版本
    /**
     * Explicitly 0, the same as the int default; the unit of the duration is not fixed anywhere in
     * this class.
     */
    private int connectingTime = 0; //应用连接用时（终端用时）
    private String aSCTR; // 计数器密文
    /**
     * Certificates and random numbers are kept as Strings, like every other value here except the
     * Date and the two ints; their encoding is left to the callers.
     */
    private String masterCert; // 主站/主控证书
    private String tmnlCert; // 终端证书
    private String randHost; // 主站/主控随机数
    private String randT; // 终端随机数

    private String sessionData1; // 会话时效密文1
    private String sign1; // 会话时效签名1
    private String sessionData2; // 会话时效密文2
    private String sign2; // 会话时效签名2
    private String sessionKey; // 会话密钥
    private String SID; // 安全标识
    private String attachData; // 附加数据
    private String data; // 数据明密文
    private String outData; // 输出数据
    private String MAC; // MAC

    public Date getInitTime() {
        return initTime;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so later changes to it show through
     * getInitTime.
     */
    public void setInitTime(Date initTime) {
        this.initTime = initTime;
    }

    public int getIKeyState() {
        return iKeyState;
    }

    public void setIKeyState(int iKeyState) {
        this.iKeyState = iKeyState;
    }

    public String getTESAMID() {
        return tESAMID;
    }

    public void setTESAMID(String tESAMID) {
        this.tESAMID = tESAMID;
    }

    public String getSymKeyVer() {
        return symKeyVer;
    }

    public void setSymKeyVer(String symKeyVer) {
        this.symKeyVer = symKeyVer;
    }

    public int getConnectingTime() {
        return connectingTime;
    }

    public void setConnectingTime(int connectingTime) {
        this.connectingTime = connectingTime;
    }

    public String getASCTR() {
        return aSCTR;
    }

    public void setASCTR(String aSCTR) {
        this.aSCTR = aSCTR;
    }

    public String getMasterCert() {
        return masterCert;
    }

    public void setMasterCert(String masterCert) {
        this.masterCert = masterCert;
    }

    public String getTmnlCert() {
        return tmnlCert;
    }

    public void setTmnlCert(String tmnlCert) {
        this.tmnlCert = tmnlCert;
    }

    public String getRandHost() {
        return randHost;
    }

    public void setRandHost(String randHost) {
        this.randHost = randHost;
    }

    public String getRandT() {
        return randT;
    }

    public void setRandT(String randT) {
        this.randT = randT;
    }

    public String getSessionData1() {
        return sessionData1;
    }

    public void setSessionData1(String sessionData1) {
        this.sessionData1 = sessionData1;
    }

    public String getSign1() {
        return sign1;
    }

    public void setSign1(String sign1) {
        this.sign1 = sign1;
    }

    public String getSessionData2() {
        return sessionData2;
    }

    public void setSessionData2(String sessionData2) {
        this.sessionData2 = sessionData2;
    }

    public String getSign2() {
        return sign2;
    }

    public void setSign2(String sign2) {
        this.sign2 = sign2;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSID() {
        return SID;
    }

    /**
     * The parameter differs from the field only in case, so the assignment works without this;
     * setMAC does the same.
     */
    public void setSID(String sID) {
        SID = sID;
    }

    public String getAttachData() {
        return attachData;
    }

    public void setAttachData(String attachData) {
        this.attachData = attachData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getOutData() {
        return outData;
    }

    public void setOutData(String outData) {
        this.outData = outData;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String mAC) {
        MAC = mAC;
    }
}
