/*
 * Maps clear-code strings to a DataType. The static block inverts ccTypeMap (type to array of
 * codes) into tmpMap (code to type) once, at class load. getCodeType then looks a code up in
 * tmpMap and returns null for any code not registered.
 */
package com.evmeren.global;

import java.util.HashMap;
import java.util.Map;

public class ClearCodeType {
    public enum DataType {
        Double, Long, Integer, String
    }

    private static Map<DataType , String[]> ccTypeMap = new HashMap<>();
    private static Map<String , DataType> tmpMap = new HashMap<>();

    static {
        ccTypeMap.put(DataType.Double , new String[] {});
        ccTypeMap.put(DataType.Double , new String[] {});
        ccTypeMap.put(DataType.Double , new String[] {});
        ccTypeMap.put(DataType.Double , new String[] {});

        // A code listed under several types keeps whichever type this HashMap iteration reaches
        // last.
        for (DataType type : ccTypeMap.keySet()) {
            String[] cc = ccTypeMap.get(type);
            if (cc != null) {
                for (String c: cc) {
                    tmpMap.put(c , type);
                }
            }
        }
    }

    public static DataType getCodeType(String clearCode) {
        return tmpMap.get(clearCode);
    }
}
