#!/bin/bash
# 补招工具(与前置机同一类路径, 以 bin/ 为工作目录), 运行时在标准输入上逐项回答:
#   pursue.sh template  模板补招 PursueTaskMain: 模式(1立即/2定时/3按B_DATAPURSUE_RULE), 表结构(0采集/1营销), 模板ID, AreaCode, 日期(或执行时间), 终端地址
#   pursue.sh fail      打点失败补招 PursueAReadFailListMain: AreaCode, 模式(1立即/2定时), 分表(1 A_READ_FAIL_LIST/2 A_P_,A_R_READ_FAIL_LIST), 营销表(0/1), 日期(或执行时间)
cd "$(dirname "$0")" || exit 1
case "$1" in
	template) main=com.evmeren.front.datapursue.PursueTaskMain ;;
	fail) main=com.evmeren.front.datapursue.PursueAReadFailListMain ;;
	*) echo "用法: pursue.sh template|fail" >&2; exit 1 ;;
esac
exec java -Xmx512m -cp ".:../target/classes:../target/test-classes:../lib/*" $main
