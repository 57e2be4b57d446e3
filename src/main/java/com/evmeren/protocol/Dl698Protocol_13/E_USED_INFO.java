package com.evmeren.protocol.Dl698Protocol_13;

import lombok.Data;

@Data
class E_USED_INFO {

//    TERMINAL_ID[16]	VARCHAR2(40)			否		表端地址
    private String terminalId;

//    METER_ID	NUMBER(10)	Y			否		电能表id
    private long meterId;

//    USED_SN	NUMBER(10)	Y			否		用电信息序号
    private long usedSn;

//    USE_TYPE	NUMBER(4)				否		用电类型
//    --1-蓝牙表取消绑卡；2-蓝牙表更换卡绑定；3-IC卡取消绑卡；
//    --4-IC卡更换卡绑定；5-云卡退卡；6-云卡取消绑卡；7-云卡更换卡绑定；
//    8-远程取消绑卡；9-更换表；10-取消绑定（农排解绑）；11-更换绑定（农排操作员手工更换）;12-取消绑定(换表)；13-更换绑定(换表)。
    private int type;

//    START_TIME	VARCHAR2(14)				否		开始时间
    private String startTime;

//    END_TIME	VARCHAR2(14)				否		结束时间
    private String endTime;

//    CARD_NO[16]	VARCHAR2(32)	Y			否		卡序号
    private String cardNo;

//    START_AMOUNT	NUMBER(12,2)				否		开始时电量
    private double startAmount;

//    START_CAP_R	NUMBER(12,2)				否		余电量
    private double startCapR;

//    END_AMOUNT	NUMBER(12,2)				否		结束时电量
    private double endAmount;

//    END_CAP_R	NUMBER(12,2)				否		余电量
    private double endCapR;
}
