#!/bin/bash
# 替身: Oracle 数据库. H2 2.3.232 (MODE=Oracle) TCP 服务, 127.0.0.1:9123, 库名 front;
# 每次启动清空库并装入 config/schema.sql 与 config/data.sql.
# 用法: h2.sh start|stop
cd "$(dirname "$0")/.." || exit 1
ROOT=$(pwd)
RUN=$ROOT/run
JAR=$HOME/.m2/repository/com/h2database/h2/2.3.232/h2-2.3.232.jar
URL="jdbc:h2:tcp://127.0.0.1:9123/front;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH"
mkdir -p "$RUN"

start() {
	[ -f "$JAR" ] || mvn -q dependency:get -Dartifact=com.h2database:h2:2.3.232 || exit 1
	if [ -f "$RUN/h2.pid" ] && kill -0 "$(cat "$RUN/h2.pid")" 2>/dev/null; then
		echo "H2 已在运行"; return 0
	fi
	rm -rf "$RUN/h2"; mkdir -p "$RUN/h2"
	nohup java -Xmx256m -Dh2.bindAddress=127.0.0.1 -cp "$JAR" org.h2.tools.Server -tcp -tcpPort 9123 -ifNotExists -baseDir "$RUN/h2" > "$RUN/h2.log" 2>&1 &
	echo $! > "$RUN/h2.pid"
	for ((i = 0; i < 40; i++)); do grep -q "TCP server running" "$RUN/h2.log" && break; sleep 0.5; done
	grep -q "TCP server running" "$RUN/h2.log" || { echo "H2 未就绪" >&2; cat "$RUN/h2.log" >&2; return 1; }
	for f in schema.sql data.sql; do
		java -cp "$JAR" org.h2.tools.RunScript -url "$URL" -user sa -password "" -script "$ROOT/config/$f" || { echo "装入 $f 失败" >&2; return 1; }
	done
	echo "H2 已启动: $URL"
}

stop() {
	[ -f "$RUN/h2.pid" ] || return 0
	pid=$(cat "$RUN/h2.pid"); kill "$pid" 2>/dev/null
	for ((i = 0; i < 20; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
	kill -9 "$pid" 2>/dev/null; rm -f "$RUN/h2.pid"
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "用法: $0 start|stop"; exit 1 ;;
esac
