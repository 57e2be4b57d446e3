#!/bin/bash
# 启动前置机: 先启动外部服务(services.sh), 再以 bin/ 为工作目录运行 FrontMain
# 用法: start.sh [--no-services]   (先执行 mvn -q package -DskipTests 构建)
cd "$(dirname "$0")" || exit 1
[ "$1" = "--no-services" ] || bash ./services.sh start || exit 1
# 第一个类路径为 bin/, 其上一级目录中有 config/; target/test-classes 中有 stubs/ 的替身
exec java -Xmx1g -cp ".:../target/classes:../target/test-classes:../lib/*" com.evmeren.edasmain.FrontMain
