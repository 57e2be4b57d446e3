package com.evmeren.commObjectPara;

public class ProtocolPara {

    public String protocol_ID; //规约ID
    public String protocol_Desc; //规约描述
    public String protocol_Ver = ""; //规约版本
    public boolean needEvent = true; //需要事件判断规约
    public boolean protocol_Resend = true; //规约是否重发
    public int perPackSize = 99; //规约每包帧数限制
    /**
     * 60*1000 = 60000 ms, below TaskQueueObject's 90000 ms default.
     */
    public int timeOut = 60*1000; //默认超时时间60秒

}
