/*
 * Process-wide holder for data-pursue state: per-rule task lists, execution flags and execution
 * times, kept in concurrent maps keyed by rule. It also has a query that reads a ROWNUM window of
 * today's read-fail list and groups measurement points by terminal asset number.
 */
package com.evmeren.front.datapursue;

import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.fe.dbservice.FrontDBService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局参数集合，用于存储补招任务参数
 *
 */
public class ShareGlobalTask {
	private static final Logger log = LoggerFactory.getLogger(ShareGlobalTask.class);	
	
	private static ShareGlobalTask globalTask = null;
	
	private Map<BDataPursueRule,List<TTmnlTask>> pursueTask = 
			new ConcurrentHashMap<BDataPursueRule, List<TTmnlTask>>();
	
	//追补策略,与执行状态
	private Map<BDataPursueRule,Boolean> execStatus = 
			new ConcurrentHashMap<BDataPursueRule, Boolean>();
	//追补策略与执行时间
	private Map<BDataPursueRule,Date> execTime = 
			new ConcurrentHashMap<BDataPursueRule, Date>();
	
	private ShareGlobalTask(){
		
	}
	
	
	/**
	 * 获取全局实例
	 * @return 全局实例
	 */
	public static ShareGlobalTask getInstance(){
		// Creates the single instance on the first call and returns the same one afterwards.
		if(globalTask == null ){
			globalTask = new ShareGlobalTask();
		}
		return globalTask;
	}
	
	/**
	 * 初始化赋值
	 * @param ruleList
	 */
	public void initPursueRule(List<BDataPursueRule> ruleList){
		for(BDataPursueRule rule:ruleList){
			// Marks each rule as not executing. ConcurrentHashMap rejects a null rule here, just
			// as putPursueStatus rejects a null status.
			execStatus.put(rule, Boolean.FALSE);
		}
	}
	
	/**
	 * 查询当天补招失败列表，按终端资产号汇总测量点
	 * @param rowstart
	 * @param rowend
	 * @throws SQLException
	 */
	public List<String> getDataPursueList(int rowstart,int rowend) throws SQLException {
		Connection conn =	FrontDBService.getInstance().getConn();
		if(conn == null) return null;
		Statement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();
		try {
			stmt = conn.createStatement();
			LocalDate date = LocalDate.now();
			String dateTime = 
					String.format("%04d%02d%02d", date.getYear(),date.getMonthValue(),date.getDayOfMonth());
			//根据当天日期确定分区 
			String sql = "SELECT TMNL_ASSET_NO, MP_SN FROM(" +
					" SELECT TMNL_ASSET_NO,MP_SN, ROWNUM no from A_READ_FAIL_LIST ";
			// Reads only today's partition, named PART_ followed by the date as yyyyMMdd.
			sql += " PARTITION(PART_";
			sql += dateTime;
			// Inner ROWNUM < rowend and outer no >= rowstart select rows rowstart to rowend-1, so
			// rowstart 1 with rowend 101 gives up to 100 rows. The sort is applied after this
			// window.
			sql += ") where rownum < " + rowend;
			sql += ") ";
			sql += "WHERE no >=" + rowstart;
			sql += " ORDER BY TMNL_ASSET_NO";
			rs = stmt.executeQuery(sql);
			String tmnlAssetNo = "";
			String tmpString = "";
			while(rs.next()){
				 // A terminal's rows must be adjacent for grouping, which the sort ensures. Rows
				 // (A,1),(A,3),(B,2) give "A;1,3" and "B;2".
				 tmpString = rs.getString(1);
				 if((tmpString ==null) || tmpString.equals(""))
					 continue;
				//新终端资产号，将上一个终端的数据存入集合中
				if(!tmpString.equals(tmnlAssetNo)) {
					tmnlAssetNo = tmpString;
					if(sb != null){
						// Drops the trailing comma of the finished terminal before storing it.
						sb.setLength(sb.length()-1);
						pursueList.add(sb.toString());
					}
					sb = new StringBuffer();
					sb.append(tmnlAssetNo).append(";");
				}
				//添加测量点数据
				sb.append(rs.getShort(2)).append(",");
			}
			//最后一对数据添加
			if(sb!=null && sb.toString().endsWith(",")){
				sb.setLength(sb.length()-1);
			}
			if(sb != null){
				pursueList.add(sb.toString());
			}
			return pursueList;
		} catch (Exception e){
			log.error("",e);
		}finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(stmt);
			FrontDBService.freeConn(conn);
		}
		// Reached only after an exception; callers get null here and also when no connection is
		// available.
		return null;
	}
	
	/**
	 * 获取终端任务集合
	 * @param rule
	 * @return
	 */
	public List<TTmnlTask> getTaskList(BDataPursueRule rule){
		// Null for a rule with no entry.
		return pursueTask.get(rule);
	}
	
	public Boolean getPursueStatus(BDataPursueRule rule){
		return execStatus.get(rule);
	}
	
	public void putPursueStatus(BDataPursueRule rule,Boolean status){
		execStatus.put(rule, status);
	}
	
	public Date getPursueExecTime(BDataPursueRule rule){
		return execTime.get(rule);
	}
	
	public void putPursueExecTime(BDataPursueRule rule,Date eTime){
		execTime.put(rule, eTime);
	}

}
