package com.evmeren.tmnl.ratioctrl;

/** 费控工单处理的失败类别, Dao 据此写工单状态 */
public enum RcError {
	ERROR1,	// 档案异常 (Status.s20)
	ERROR3	// 任务环境异常 (Status.s21)
}
