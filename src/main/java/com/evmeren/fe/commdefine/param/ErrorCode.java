/*
 * Enum of task result codes, each with an int id and a description; getErrorCodeById maps an id
 * back to its constant.
 */
package com.evmeren.fe.commdefine.param;

/**
 * 任务结果码: Response.errorCode 为枚举, ResponseItem.errorCode 为其 id.
 * id 大于0为成功类应答, 0为未执行, 小于0为失败.
 */
public enum ErrorCode {
	INIT(0, "未执行"),
	OK(1, "成功"),
	AckAnswer(2, "确认报文"),
	PartAckAnswer(3, "部分确认"),
	Open_Close_Executing(4, "开关阀执行中"),
	TimeOut(-1, "任务超时"),
	NoAnswer(-2, "终端无响应"),
	NakAnswer(-3, "否认报文"),
	NoData_Err(-4, "无请求数据"),
	Password_Err(-5, "密码错或未授权"),
	CommSpeedCantChange_Err(-6, "通信速率不能更改"),
	Authentication_Err(-7, "身份认证失败"),
	Esam_Err(-8, "ESAM验证失败"),
	ST_SAFE_ERR(-9, "硬件安全认证错误"),
	HeZha_Err(-10, "分合闸状态不符"),
	B_UP_REPORT_ERROR(-11, "上行报文错误"),
	B_ISSUED_COMMAND_FAILS(-12, "下发命令失败"),
	B_RuntimeErr(-13, "运行错误"),
	Other_Err(-99, "其他错误");

	private final int id;
	private final String desc;

	ErrorCode(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int getId() { return id; }
	public String getDesc() { return desc; }

	/** 由结果码取枚举, 未知的码归为 Other_Err */
	public static ErrorCode getErrorCodeById(int id) {
		// A linear scan of values(), which copies the array on every call. For example, 3 gives
		// PartAckAnswer, while 5 and -99 both give Other_Err.
		for (ErrorCode e : values()) {
			if (e.id == id) {
				return e;
			}
		}
		return Other_Err;
	}
}
