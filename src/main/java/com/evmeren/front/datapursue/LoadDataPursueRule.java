/*
 * Reads every row of B_DATAPURSUE_RULE into BDataPursueRule objects and collects them in an
 * instance list, which loadRule returns.
 */
package com.evmeren.front.datapursue;

import com.evmeren.fe.dbservice.FrontDBService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadDataPursueRule {
	private static final Logger log = LoggerFactory.getLogger(LoadDataPursueRule.class);
	
	private List<BDataPursueRule> pursueRuleList = new ArrayList<BDataPursueRule>();

	/**
	 * @return the pursueRuleList
	 */
	public List<BDataPursueRule> getPursueRuleList() {
		return pursueRuleList;
	}

	/**
	 * 从数据库中加载补招策略列表
	 * @return 补招策略列表
	 * @throws SQLException
	 */
	public List<BDataPursueRule> loadRule(int usingYXTable) throws SQLException {
		Connection conn =	FrontDBService.getInstance().getConn();
		if(conn == null) return pursueRuleList;
		String sql = "SELECT RULE_ID, RULE_NAME ,TERMINAL_TYPE_CODE, PROTOCOL_CODE, COLL_MODE,TEMPLATE_ID,DATAPURSUE_DAY,RECALL_POLICY,";
		// Column 9 is AREA_CODE when usingYXTable is 0 and ORG_NO for any other value; both end up
		// in areaCode.
		if(usingYXTable==0){
			sql += "AREA_CODE ";
		}else{
			sql += "ORG_NO ";
		}
		sql += "FROM B_DATAPURSUE_RULE";
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();

			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				BDataPursueRule bpr = new BDataPursueRule();
				// JDBC getLong and getShort return 0 for SQL NULL, so a missing id, template id or
				// day count becomes 0.
				bpr.setRuleId(rs.getLong(1));
				bpr.setRuleName(rs.getString(2));
				bpr.setTerminalTypeCode(rs.getString(3));
				bpr.setProtocolCode(rs.getString(4));
				bpr.setCollMode(rs.getString(5));
				bpr.setTemplateId(rs.getLong(6));
				bpr.setDatapursueDay(rs.getShort(7));
				bpr.setRecallPolicy(rs.getString(8));
				bpr.setAreaCode(rs.getString(9));
				// Rows are appended to the field, which is not cleared here, so each call adds to
				// what earlier calls loaded.
				pursueRuleList.add(bpr);
			}
		} catch (Exception ex) {
			// Failures are logged, not thrown; rows read before the failure stay in the list.
			log.error("",ex);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(stmt);
			FrontDBService.freeConn(conn);
		}
		return pursueRuleList;
	}
}
