/*
 * Writes parsed DbData records according to two global settings: the write type picks Oracle,
 * Kafka or both, and the Oracle write type picks a direct insert, a Kafka oracle topic or both.
 * Kafka sends run over a parallel stream, choosing the topic from each record's data type and the
 * payload format from per-topic flags. Records without data codes are skipped on every Kafka path;
 * errors are logged, not rethrown.
 */
package com.evmeren.event.handlers;

import com.alibaba.fastjson.JSON;
import com.evmeren.event.EventSource;
import com.evmeren.event.Handler;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.kafka.KafkaProducer;
import com.evmeren.qmy.redis.RedisClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据入库处理类
 */
public class Response2DBHandle implements Handler {
    private static final Logger log = LoggerFactory.getLogger(Response2DBHandle.class);

    /**
     * 数据入库
     * @param es 事件源
     */
    @Override
    public void action(EventSource es) {
        try {
            // Unchecked cast of the "object" attribute; a wrong type throws here and is logged by
            // the catch, and null or empty lists write nothing.
            ArrayList<DbData> datas = (ArrayList<DbData>) es.getAttribute("object");
            if (datas != null && datas.size() > 0) {
                // Write type 0 goes to Oracle only, 1 to Kafka only, 2 to Oracle then Kafka; any
                // other value falls back to Oracle.
                switch (ShareGlobalObj.getInstance().getWriteDbType()) {  //数据入库方式 0,oracle  1,kafka 2,oracle和kafka
                    case 0:
                        toOracle(datas);
                        break;

                    case 1:
                        toKafka(datas);
                        break;

                    case 2: //oracle和kafka
                        toOracle(datas);
                        toKafka(datas);
                        break;

                    default:
                        toOracle(datas);
                        break;
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        es = null;
    }

    /**
     * 转发给kafka
     * @param dbDataList 入库数据
     */
    private void toKafka(List<DbData> dbDataList) {
        try {
            if (dbDataList == null || dbDataList.isEmpty()) {
                return;
            }
            // Records are sent concurrently from pool threads, so their send order is not kept; an
            // exception thrown in the lambda propagates out of forEach to the catch below.
            dbDataList.parallelStream().forEach((dbData) -> {
                if (dbData == null || dbData.getDataCodes() == null) {
                    return;
                }
                log.debug(dbData.toJSONString());

                String topic = "";
                // The terminal asset number is used as the message key for every topic.
                String key = dbData.getTmnlAssetNo();
                String value = "";

                // Data type 2 is a terminal event, 5 a meter event, and every other type goes to
                // the general data topic.
                switch (dbData.getDataType()) {
                    case 2: //事件入库
                        String tmnlAddr = dbData.getTmnlAddr();
                        // Events from terminals listed in the Redis set FRONT_ERROR_TMNL are
                        // dropped; the return only skips this record.
                        if (RedisClient.judgeExistsInSet(tmnlAddr, "FRONT_ERROR_TMNL")) {
                            //屏蔽异常的终端主动上报事件
                            return;
                        }
                        topic = KafkaParam.getInstance().getTmnlEventTopic();
                        // The topic flag chooses fastjson serialization of the whole object;
                        // otherwise DbData's own toJSONString form is sent.
                        if (KafkaParam.getInstance().isTmnlEventTopicType()) {
                            value = JSON.toJSONString(dbData);
                        } else {
                            value = dbData.toJSONString();
                        }
                        break;

                    case 5: //电能表事件
                        topic = KafkaParam.getInstance().getMeterEventTopic();
                        if (KafkaParam.getInstance().isMeterEventTopicType()) {
                            value = JSON.toJSONString(dbData);
                        } else {
                            value = dbData.toJSONString();
                        }
                        break;

                    default:
                        topic = KafkaParam.getInstance().getDataTopic();
                        if (KafkaParam.getInstance().isDataTopicType()) {
                            value = JSON.toJSONString(dbData);
                        } else {
                            value = dbData.toJSONString();
                        }
                        break;
                }
                KafkaProducer.getInstance().Send(topic, key, value);
            });
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * 入Oracle
     * @param dbDataList 入库数据
     */
    private void toOracle(ArrayList<DbData> dbDataList) {
        // Oracle write type 0 inserts directly, 1 sends to the Kafka oracle topic, 2 does both;
        // any other value writes nothing.
        switch (ShareGlobalObj.getInstance().getWriteOracleType()) {
            case 0:
                FrontDBService.getInstance().insert(dbDataList);
                break;

            case 1:
                // This path always uses fastjson serialization, regardless of the per-topic format
                // flags.
                dbDataList.parallelStream().forEach(dbData -> {
                    if (dbData == null || dbData.getDataCodes() == null) {
                        return;
                    }
                    log.debug(dbData.toJSONString());
                    String key = dbData.getTmnlAssetNo();
                    String topic = KafkaParam.getInstance().getOracleTopic();
                    String value = JSON.toJSONString(dbData);
                    KafkaProducer.getInstance().Send(topic, key, value);
                });
                break;

            case 2:
                // The insert runs first; if it throws, the Kafka step is skipped and the exception
                // reaches action's catch.
                FrontDBService.getInstance().insert(dbDataList);
                dbDataList.parallelStream().forEach(dbData -> {
                    if (dbData == null || dbData.getDataCodes() == null) {
                        return;
                    }
                    log.debug(dbData.toJSONString());
                    String key = dbData.getTmnlAssetNo();
                    String topic = KafkaParam.getInstance().getOracleTopic();
                    String value = JSON.toJSONString(dbData);
                    KafkaProducer.getInstance().Send(topic, key, value);
                });
                break;
        }
    }
}
