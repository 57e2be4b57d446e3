#!/bin/bash
# 启动/停止前置机所需的外部服务(均在 127.0.0.1): ZooKeeper 2181, Kafka 9092, Redis 集群单节点 7000, 数据库替身 H2 9123
# 用法: services.sh start|stop
cd "$(dirname "$0")/.." || exit 1
ROOT=$(pwd)
RUN=$ROOT/run
mkdir -p "$RUN"

# 取一组 Maven 坐标及其依赖到 $RUN/$1/libs
fetch() {
	local name=$1; shift
	[ -d "$RUN/$name/libs" ] && return 0
	mkdir -p "$RUN/$name"
	{
		echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>'$name'</artifactId><version>1</version><dependencies>'
		for a in "$@"; do IFS=: read -r g n v <<<"$a"; echo "<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version></dependency>"; done
		echo '</dependencies></project>'
	} > "$RUN/$name/pom.xml"
	mvn -q -f "$RUN/$name/pom.xml" dependency:copy-dependencies -DoutputDirectory="$RUN/$name/libs" || { rm -rf "$RUN/$name/libs"; return 1; }
}

# 等待命令成功, 最多 $1 秒
waitfor() {
	local n=$1; shift
	for ((i = 0; i < n * 2; i++)); do "$@" >/dev/null 2>&1 && return 0; sleep 0.5; done
	echo "服务未就绪: $*" >&2; return 1
}

start() {
	fetch zookeeper org.apache.zookeeper:zookeeper:3.9.2 io.dropwizard.metrics:metrics-core:4.1.12.1 org.xerial.snappy:snappy-java:1.1.10.5 || exit 1
	fetch kafka org.apache.kafka:kafka_2.13:3.9.1 org.slf4j:slf4j-reload4j:1.7.36 || exit 1
	command -v redis-server >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server; } || exit 1

	if ! kill -0 "$(cat "$RUN/zookeeper.pid" 2>/dev/null)" 2>/dev/null; then
		rm -rf "$RUN/zookeeper/data"; mkdir -p "$RUN/zookeeper/data"
		printf 'tickTime=2000\ndataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n4lw.commands.whitelist=ruok,srvr\n' "$RUN/zookeeper/data" > "$RUN/zookeeper/zoo.cfg"
		nohup java -Xmx256m -cp "$RUN/zookeeper/libs/*" org.apache.zookeeper.server.ZooKeeperServerMain "$RUN/zookeeper/zoo.cfg" > "$RUN/zookeeper.log" 2>&1 &
		echo $! > "$RUN/zookeeper.pid"
	fi
	if ! kill -0 "$(cat "$RUN/kafka.pid" 2>/dev/null)" 2>/dev/null; then
		rm -rf "$RUN/kafka/data"; mkdir -p "$RUN/kafka/data"
		cat > "$RUN/kafka/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$RUN/kafka/data
auto.create.topics.enable=true
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
		printf 'log4j.rootLogger=INFO, stdout\nlog4j.appender.stdout=org.apache.log4j.ConsoleAppender\nlog4j.appender.stdout.layout=org.apache.log4j.PatternLayout\nlog4j.appender.stdout.layout.ConversionPattern=[%%d] %%p %%m (%%c)%%n\n' > "$RUN/kafka/log4j.properties"
		KCP="$RUN/kafka/libs/*"
		id=$(java -cp "$KCP" kafka.tools.StorageTool random-uuid 2>/dev/null | tail -1)
		java -cp "$KCP" kafka.tools.StorageTool format -t "$id" -c "$RUN/kafka/server.properties" > "$RUN/kafka-format.log" 2>&1
		nohup java -Xmx512m -Dlog4j.configuration="file:$RUN/kafka/log4j.properties" -cp "$KCP" kafka.Kafka "$RUN/kafka/server.properties" > "$RUN/kafka.log" 2>&1 &
		echo $! > "$RUN/kafka.pid"
	fi
	if ! kill -0 "$(cat "$RUN/redis.pid" 2>/dev/null)" 2>/dev/null; then
		rm -rf "$RUN/redis"; mkdir -p "$RUN/redis"
		redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$RUN/redis/nodes.conf" --save '' --appendonly no --dir "$RUN/redis" > "$RUN/redis.log" 2>&1 &
		echo $! > "$RUN/redis.pid"
		waitfor 10 redis-cli -p 7000 ping
		redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
	fi
	bash "$ROOT/stubs/h2.sh" start || exit 1
	waitfor 20 bash -c "timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/2181; echo srvr >&3; cat <&3' | grep -q standalone" || exit 1
	waitfor 60 grep -q 'Kafka Server started' "$RUN/kafka.log" || exit 1
	waitfor 10 bash -c 'redis-cli -p 7000 cluster info | grep -q cluster_state:ok' || exit 1
	echo "服务已启动: ZooKeeper 2181, Kafka 9092, Redis 7000, H2 9123"
}

stop() {
	bash "$ROOT/stubs/h2.sh" stop
	for s in kafka zookeeper redis; do
		[ -f "$RUN/$s.pid" ] || continue
		pid=$(cat "$RUN/$s.pid"); kill "$pid" 2>/dev/null
		for ((i = 0; i < 40; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
		kill -9 "$pid" 2>/dev/null; rm -f "$RUN/$s.pid"
	done
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "用法: $0 start|stop"; exit 1 ;;
esac
