/*
 * Shared constants for the task and protocol code: result type codes, task priorities and
 * execution states, frame function codes, phase and power or energy item selectors, error texts
 * for rejected frames, a resend limit and province codes. The class has no state and no methods,
 * and is used only through its static fields.
 */
package com.evmeren.commObjectPara;

public class ConstDef {

    /**
     * Size in bytes that every TaskResultObject allocates up front for its outgoing message
     * buffer.
     */
    public static final int DL698FRAMELENGTH = 16400;

    /**
     * Result type codes carried in TaskResultObject.resultType; the timeout handling in
     * TaskQueueObject tests the literal 1 (send command) to decide whether a resend was produced.
     */
    public static final int TASKRESULT_SENDCOMMAND = 1; //下发命令
    public static final int TASKRESULT_RESPONSECOMMAND = 2; //分析接收报文的响应
    public static final int TASKRESULT_SAVEDATA = 4; //写入数据库
    public static final int TASKRESULT_FINISHTASK = 5; //结束任务

    /**
     * Same 0/1 scale as TaskQueueObject.taskPriority.
     */
    public static final int PRIORITY_HIGH = 1; //任务优先级-高
    public static final int PRIORITY_LOW = 0; //任务优先级-低

    public static final int FN_DEFINE_F1 = 1;
    public static final int FN_DEFINE_F2 = 2;
    public static final int FN_DEFINE_F3 = 3;
    public static final int FN_DEFINE_F4 = 4;

    /******************************** 功能码定义 ********************************/
    public static final byte  COMMAND_CONFIRM       = (byte)0x00; //确认
    public static final byte  COMMAND_RESET         = (byte)0x01; //复位
    public static final byte  COMMAND_USERDATA      = (byte)0x04; //请求终端上传数据
    public static final byte COMMAND_LINKTEST = (byte) 0x09; //链路测试
    public static final byte COMMAND_GRADE1DATA = (byte) 0x0A;//请求一级数据
    public static final byte COMMAND_GRADE2DATA = (byte) 0x0B;//请求二级数据

    /*********************** 任务执行状态定义 ************************/
    public static final int TASK_STATUS_READY   = 0; //任务初始状态
    /**
     * Execution states stored in TaskQueueObject.taskExecStatus, together with READY (0) above;
     * the timeout check treats 4 as final and sets 3 when a task expires.
     */
    public static final int TASK_STATUS_WORKING = 1; //任务执行中
    public static final int TASK_STATUS_FAULT   = 2; //任务故障
    public static final int TASK_STATUS_TIMEOUT = 3; //任务超时
    public static final int TASK_STATUS_FINISH  = 4; //任务完成

    public static final byte UP_REPORT = (byte) 0;
    public static final byte DOWN_REPORT = (byte) 1;

    public static final String FREEZE_DAY_BEFORE = "01"; //昨日日冻结
    public static final String FREEZE_TODAY = "02"; //当日0点以后，当前时候前一个小时

    public static final int POWER_DIRECTOR = 0;
    public static final int A_PHASE = 1; //A相
    public static final int B_PHASE = 2; //B相
    public static final int C_PHASE = 3; //C相

    public static final int NO_USE = 0; //不提供使用
    public static final int TOTAL_AP = 1; //总有功功率
    public static final int TOTAL_RP = 2; //总无功功率

    public static final int ACTIVE_POWER = 1; //正向有功总
    public static final int A_ACTIVE_POWER = 2; //A相正向有功
    public static final int B_ACTIVE_POWER = 3; //B相正向有功
    public static final int C_ACTIVE_POWER = 4; //C相正向有功
    public static final int REACTIVE_POWER = 5; //正向无功总
    public static final int A_REACTIVE_POWER = 6; //A相正向无功
    public static final int B_REACTIVE_POWER = 7; //B相正向无功
    public static final int C_REACTIVE_POWER = 8; //C相正向无功


    /**
     * These energy codes reuse 1 to 8 just like the power codes above, so a value alone does not
     * tell which set it belongs to; the surrounding context must.
     */
    public static final int PAP = 1; //正向总有功电能
    public static final int PRP = 2; //正向总无功电能
    public static final int I_QUADRANT = 3; //第一象限无功电能
    public static final int IV_QUADRANT = 4; //第四象限无功电能
    public static final int RAP = 5; //反向总有功电能
    public static final int RRP = 6; //反向总无功电能
    public static final int II_QUADRANT = 7; //第二象限无功电能
    public static final int III_QUADRANT = 8; //第三象限无功电能


    /**
     * Texts describing why a received frame was rejected, one per kind of error.
     */
    public static final String LOWLESS_LENGTH_ERROR = "报文长度错";
    public static final String LOWLESS_PN_ERROR = "测量点号未定义";
    public static final String LOWLESS_CHECK_ERROR = "校验出错";
    public static final String LOWLESS_FN_ERROR = "不支持的功能码";
    public static final String LOWLESS_INDEX_ERROR = "解析中报文长度异常";

    public static final int MAX_RESEND_NUM = 1;//抄表任务最大重发次数

    //---------------------省份常量定义------------------------//
    public static final String QINGHAI = "1";//青海
    /**
     * Province codes are the strings "1" to "7", with QINGHAI ("1") above.
     */
    public static final String XINJIANG = "2";//新疆
    public static final String HUABEI = "3";//华北
    public static final String ANHUI = "4";//安徽
    public static final String JIANGXI = "5";//江西
    public static final String HEBEI = "6";//河北
    public static final String MENGDONG = "7";//蒙东

}
