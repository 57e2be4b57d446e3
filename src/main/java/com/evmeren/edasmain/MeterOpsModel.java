/*
 * Lombok @Data generates accessors, equals, hashCode and toString for one meter's fields, which
 * the ops process reads and fills in.
 */
package com.evmeren.edasmain;

import lombok.Data;

/**
 * 运维统一体
 */
@Data
class MeterOpsModel {
    private String tmnlAssetNo;
    private String protocolCode;
    private String commAddr;
    private String meterNo;
    private int port;
    private String baudrate;
    private int version;
    private String meterFactory;
    private String meterVolt;
    private String a6;
}
