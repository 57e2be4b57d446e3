/*
 * Maps each data access result number received in a response to a Chinese label and to a code of
 * the front-end ErrorCode set. getResult turns a received number into a constant, and getErrCode
 * hands the matching ErrorCode id to callers. Numbers 0 to 35 are listed one by one, and 255 or
 * any other number ends up as OTHER.
 */
package com.evmeren.protocol.dl698oop.enumtype;

import com.evmeren.fe.commdefine.param.ErrorCode;

/**
 * 数据访问结果 DAR：编号、含义和对应的前置机错误码
 */
public enum E_DAR {
	/**
	 * The first argument is the number sent on the wire. Several results share one ErrorCode; for
	 * example 4, 5 and 6 all map to NoData_Err, and 28, 29 and 30 all map to ST_SAFE_ERR.
	 */
	SUCCESS(0, "成功", ErrorCode.OK),
	HARDWARE_FAIL(1, "硬件失效", ErrorCode.Other_Err),
	TEMP_FAIL(2, "暂时失效", ErrorCode.Other_Err),
	REFUSE_RW(3, "拒绝读写", ErrorCode.NakAnswer),
	OBJ_UNDEFINED(4, "对象未定义", ErrorCode.NoData_Err),
	OBJ_CLASS_UNMATCH(5, "对象接口类不符合", ErrorCode.NoData_Err),
	OBJ_NOT_EXIST(6, "对象不存在", ErrorCode.NoData_Err),
	TYPE_UNMATCH(7, "类型不匹配", ErrorCode.NakAnswer),
	OUT_OF_RANGE(8, "越界", ErrorCode.NakAnswer),
	BLOCK_UNAVAILABLE(9, "数据块不可用", ErrorCode.Other_Err),
	SEGMENT_CANCELED(10, "分帧传输已取消", ErrorCode.Other_Err),
	NOT_SEGMENTING(11, "不处于分帧传输状态", ErrorCode.Other_Err),
	BLOCK_WRITE_CANCELED(12, "块写取消", ErrorCode.Other_Err),
	NO_BLOCK_WRITE(13, "不存在块写状态", ErrorCode.Other_Err),
	BLOCK_SN_INVALID(14, "数据块序号无效", ErrorCode.Other_Err),
	PASSWORD_ERR(15, "密码错/未授权", ErrorCode.Password_Err),
	BAUD_UNCHANGEABLE(16, "通信速率不能更改", ErrorCode.CommSpeedCantChange_Err),
	YEAR_ZONE_OVER(17, "年时区数超", ErrorCode.NakAnswer),
	DAY_PERIOD_OVER(18, "日时段数超", ErrorCode.NakAnswer),
	RATE_OVER(19, "费率数超", ErrorCode.NakAnswer),
	SECURITY_UNMATCH(20, "安全认证不匹配", ErrorCode.Authentication_Err),
	RECHARGE_REPEAT(21, "重复充值", ErrorCode.Other_Err),
	ESAM_VERIFY_FAIL(22, "ESAM验证失败", ErrorCode.Esam_Err),
	SECURITY_FAIL(23, "安全认证失败", ErrorCode.Authentication_Err),
	CUSTOMER_UNMATCH(24, "客户编号不匹配", ErrorCode.Other_Err),
	RECHARGE_COUNT_ERR(25, "充值次数错误", ErrorCode.Other_Err),
	PURCHASE_OVER(26, "购电超囤积", ErrorCode.Other_Err),
	ADDRESS_ERR(27, "地址异常", ErrorCode.Other_Err),
	SYM_DECRYPT_ERR(28, "对称解密错误", ErrorCode.ST_SAFE_ERR),
	ASYM_DECRYPT_ERR(29, "非对称解密错误", ErrorCode.ST_SAFE_ERR),
	SIGN_ERR(30, "签名错误", ErrorCode.ST_SAFE_ERR),
	METER_SUSPEND(31, "电能表挂起", ErrorCode.Other_Err),
	TIMETAG_INVALID(32, "时间标签无效", ErrorCode.Other_Err),
	REQUEST_TIMEOUT(33, "请求超时", ErrorCode.TimeOut),
	ESAM_P1P2_ERR(34, "ESAM的P1P2不正确", ErrorCode.Esam_Err),
	ESAM_LC_ERR(35, "ESAM的LC错误", ErrorCode.Esam_Err),
	OTHER(255, "其它", ErrorCode.Other_Err);

	private final int dar;
	/**
	 * getName() returns this Chinese label, not the constant identifier that Enum.name() gives.
	 */
	private final String name;
	private final ErrorCode errorCode;

	E_DAR(int dar, String name, ErrorCode errorCode) {
		this.dar = dar;
		this.name = name;
		this.errorCode = errorCode;
	}

	/**
	 * 按 DAR 编号查找，未定义的编号归为“其它”
	 */
	public static E_DAR getResult(int dar) {
		// Linear search over all constants. 255 matches OTHER directly, and an unlisted number
		// such as 40 also returns OTHER.
		for (E_DAR e : values()) {
			if (e.dar == dar) {
				return e;
			}
		}
		return OTHER;
	}

	public String getName() {
		return name;
	}

	public int getErrCode() {
		// Returns the numeric id of the mapped ErrorCode; REQUEST_TIMEOUT (33), for example, gives
		// the id of ErrorCode.TimeOut.
		return errorCode.getId();
	}
}
