/*
 * Reads and records per-meter sequence numbers through the shared JdbcTemplate held in
 * ShareGlobalObj. queryFarmDrainMaxSnInDB maps a type code of 1 to 3 onto one of three private MAX
 * queries, each filtered by meter id and terminal. mergeE_FARMDRAIN_REAL upserts one sequence
 * value per terminal, meter and type code, storing the type exactly as passed.
 * queryE_FARMDRAIN_REAL reads that value back, but subtracts one from its type argument before
 * looking it up. When nothing is found, every query method returns 0.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.util.List;
import java.util.Map;

public class FarmDraigUtil {

    /**
     *类型查询最大值
     * @param type          : 1-E_USED_INFO; 2-E_UNBALANCE_INFO;3-E_EXCEPT_INFO
     */
    public long queryFarmDrainMaxSnInDB(String tmnlAssetNo, Long meterId, int type){
        long result = 0;
        // Any type outside 1 to 3 hits the default branch and returns 0, which looks the same to
        // the caller as a table with no rows for this meter.
        switch (type) {
            case 1:
                result = queryE_USED_INFO(tmnlAssetNo, meterId);
                break;
            case 2:
                result = queryE_UNBALANCE_INFO(tmnlAssetNo, meterId);
                break;
            case 3:
                result = queryE_EXCEPT_INFO(tmnlAssetNo, meterId);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 查询E_USED_INFO最大值
     */
    private long queryE_USED_INFO(String tmnlAssetNo, Long meterId) {
        long result = 0;
        String sql = "SELECT MAX(E.USED_SN) AS SN FROM E_USED_INFO E WHERE E.METER_ID = ? AND E.TERMINAL_ID = ?";
        // The bind order is meterId then tmnlAssetNo, matching the order of the METER_ID and
        // TERMINAL_ID placeholders; swapping them would silently match nothing.
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[]{meterId, tmnlAssetNo});
        if (list.size() > 0) {
            Map<String, Object> map = list.get(0);
            String maxSn = StringUtil.removeNull(map.get("SN"));
            // result stays 0 when the SN value comes back empty after removeNull; the parse runs
            // only on a non-empty string.
            if (!maxSn.isEmpty()) {
                result = Long.parseLong(maxSn);
            }
        }
        return result;
    }

    /**
     * 查询E_UNBALANCE_INFO最大值
     */
    private long queryE_UNBALANCE_INFO(String tmnlAssetNo, Long meterId) {
        long result = 0;
        String sql = "SELECT MAX(E.UNBALANCE_SN) AS SN FROM E_UNBALANCE_INFO E WHERE E.METER_ID = ? AND E.TERMINAL_ID = ?";
        // Same pattern as the used-info query, but takes the maximum of UNBALANCE_SN.
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[]{meterId, tmnlAssetNo});
        if (list.size() > 0) {
            Map<String, Object> map = list.get(0);
            String maxSn = StringUtil.removeNull(map.get("SN"));
            if (!maxSn.isEmpty()) {
                result = Long.parseLong(maxSn);
            }
        }
        return result;
    }

    /**
     * 查询E_EXCEPT_INFO最大值
     */
    private long queryE_EXCEPT_INFO(String tmnlAssetNo, Long meterId) {
        long result = 0;
        String sql = "SELECT MAX(E.EXCEPT_SN) AS SN FROM E_EXCEPT_INFO E WHERE E.METER_ID = ? AND E.TERMINAL_ID = ?";
        // Same pattern again, but takes the maximum of EXCEPT_SN.
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[]{meterId, tmnlAssetNo});
        if (list.size() > 0) {
            Map<String, Object> map = list.get(0);
            String maxSn = StringUtil.removeNull(map.get("SN"));
            if (!maxSn.isEmpty()) {
                result = Long.parseLong(maxSn);
            }
        }
        return result;
    }

    /**
     *存储newSn
     * @param meterId        :电表ID
     * @param type           :类型编码
     * @param value        :类型变化的最大sn
     */
    public void mergeE_FARMDRAIN_REAL(String tmnlAssetNo, long meterId, int type, long value) {
        StringBuffer sf = new StringBuffer();
        // The MERGE against a one-row DUAL source gives a single-statement upsert keyed on
        // terminal, meter and type code: a matching row has NEW_SEQ overwritten, otherwise a new
        // row is inserted. For example, storing type 3 with value 57 and then with value 60 leaves
        // one row whose NEW_SEQ is 60.
        sf.append("MERGE INTO E_FARMDRAIN_REAL A\t\n");
        sf.append("  USING (SELECT ? AS TMNL_ASSET_NO,\t\n");
        sf.append("                ? AS METER_ID,\t\n");
        sf.append("                ? AS TYPE_CODE,\t\n");
        sf.append("                ? AS NEW_SEQ\t\n");
        sf.append("           FROM DUAL) B\t\n");
        sf.append("  ON (A.TMNL_ASSET_NO = B.TMNL_ASSET_NO AND A.METER_ID = B.METER_ID AND A.TYPE_CODE = B.TYPE_CODE)\t\n");
        sf.append("  WHEN MATCHED THEN\t\n");
        sf.append("    UPDATE SET A.NEW_SEQ = B.NEW_SEQ\t\n");
        sf.append("  WHEN NOT MATCHED THEN\t\n");
        sf.append("    INSERT\t\n");
        sf.append("      (A.TMNL_ASSET_NO, A.METER_ID, A.TYPE_CODE, A.NEW_SEQ)\t\n");
        sf.append("    VALUES\t\n");
        sf.append("      (B.TMNL_ASSET_NO, B.METER_ID, B.TYPE_CODE, B.NEW_SEQ)\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{tmnlAssetNo, meterId, type, value});
    }

    /**
     *查询newSn
     * @param meterId        :电表ID
     * @param type           :类型，查询时按 type-1 作为类型编码
     * @return 类型变化的最大sn
     */
    public long queryE_FARMDRAIN_REAL(String tmnlAssetNo, Long meterId, int type) {
        // The decrement happens before binding, so type 2 looks up TYPE_CODE 1.
        type--;
        long result = 0;
        String sql = "SELECT NEW_SEQ FROM E_FARMDRAIN_REAL E WHERE E.TMNL_ASSET_NO = ? AND E.METER_ID = ? AND E.TYPE_CODE = ?";
        List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[]{tmnlAssetNo, meterId, type});
        // When no row matches, the list is empty and 0 is returned.
        if (list.size() > 0) {
            Map<String, Object> map = list.get(0);
            String maxSn = StringUtil.removeNull(map.get("NEW_SEQ"));
            if (!maxSn.isEmpty()) {
                result = Long.parseLong(maxSn);
            }
        }
        return result;
    }
}
