/*
 * Reads the inputs for data pursue (re-reading failed meter data) from the database: per-day lists
 * of failed reads, their counts, task templates, paged terminal tasks and terminal run records.
 * Each method takes its own connection from FrontDBService, builds SQL text, binds its
 * placeholders by position, and frees the result set, statement and connection in a finally block.
 * usingYXTable switches table and column sets: 0 selects AREA_CODE and the standard tables, other
 * values ORG_NO and the R_/VW_ tables. The count methods apply the same filters as the matching
 * paged queries, so a caller can learn a total before fetching ROWNUM windows.
 */
package com.evmeren.front.datapursue;

import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplateDataId;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.ami.database.map.terminalparam.TTmnlTaskId;
import com.evmeren.fe.dbservice.FrontDBService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state beyond the shared singleton; every query opens and releases its own
 * connection.
 */
public class DataPursueDao {
	private final static Logger log = LoggerFactory
			.getLogger(DataPursueDao.class);
	/**
	 * Monitor used only by getInstance to serialise creation of the singleton.
	 */
	private static Object lock = new Object();
	/**
	 * Null until the first getInstance call creates it.
	 */
	private static DataPursueDao resource = null;

	public static DataPursueDao getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each creating an instance.
		if (resource == null) {
			synchronized (lock) {
				if (resource == null) {
					resource = new DataPursueDao();
				}
			}
		}
		return resource;
	}

	/**
	 * @Title: getDataPursueList
	 * @Function: 获得补抄信息队列
	 * @param rowstart
	 * @param rowend
	 * @param time
	 *            时间
	 * @param areaCode
	 *            行政区划代码
	 * @param usingYXTable
	 *            yx表与标准表区分：yx：1，标准表：0
	 * @return List<String>
	 * @throws SQLException
	 */
	public List<String> getDataPursueList(long rowstart, long rowend,
			Date time, String areaCode, int usingYXTable) throws SQLException {
		// With no connection the method returns null, not an empty list, so callers must handle
		// null as well as empty; any exception below also yields null.
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("数据库链接未建立");
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// sb gathers the MP_SN values of the current terminal whose CONS_SORT is 05, and sbOther
		// gathers all its other rows; each is flushed when the terminal changes.
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();
		StringBuffer sbOther = null;
		List<String> pursueOtherList = new ArrayList<String>();
		try {
			// The partition name is PART_ plus the eight-digit year-month-day of time, or of the
			// current day when time is null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The inner query numbers rows with ROWNUM and stops at rowend, and the outer query
			// keeps no > rowstart, giving rows rowstart+1 to rowend; rowstart 0 and rowend 100
			// return the first 100 rows. ORDER BY runs on the outer query, so sorting happens only
			// inside that window.
			String sql = "SELECT TMNL_ASSET_NO,CONS_SORT,MP_SN FROM( SELECT "
					+ "TMNL_ASSET_NO,CONS_SORT,MP_SN, ROWNUM no from A_READ_FAIL_LIST  ";
			sql = sql + "PARTITION(PART_";
			if (time != null) {
				sql += sdf.format(time);
			} else {
				sql += sdf.format(new Date());
			}
			sql += ") where rownum <= :1 ";
			// Placeholder numbers shift with the area filter: :2 is the area and :3 the start when
			// it is present, otherwise :2 is the start; the binds below must follow the same rule.
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				// Only usingYXTable 0 filters on AREA_CODE; any other value filters on ORG_NO.
				if (usingYXTable == 0) {
					sql += " AND AREA_CODE=:2 ";
				} else {
					sql += " AND ORG_NO =:2 ";
				}
				sql += ") ";
				sql += "WHERE no > :3  ORDER BY TMNL_ASSET_NO";
			} else {
				sql += ") WHERE no > :2  ORDER BY TMNL_ASSET_NO";
			}
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, rowend);
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				stmt.setString(2, areaCode);
				stmt.setLong(3, rowstart);
			} else {
				stmt.setLong(2, rowstart);
			}
			rs = stmt.executeQuery();
			// Logged after execution and without the bound values.
			log.info(sql);
			// tmnlAssetNo holds the terminal being grouped; rows of one terminal must be
			// contiguous, which the ORDER BY gives within the window.
			String tmnlAssetNo = "";
			String tmpString = "";
			String consSort = "";
			while (rs.next()) {
				tmpString = rs.getString(1);
				// Rows without an asset number are skipped and do not close the current group.
				if (tmpString == null || tmpString.equals("")) {
					continue;
				}
				// A builder is emitted only if it ends with a comma, meaning it received at least
				// one MP_SN; a bare header is dropped. Rows (A,05,1),(A,01,2),(A,05,3),(B,01,4)
				// give "A;05;1,3" in pursueList and "A;00;2","B;00;4" in pursueOtherList.
				if (!tmpString.equals(tmnlAssetNo)) {
					tmnlAssetNo = tmpString;
					if (sb != null) {
						String length = sb.toString();
						if (length.endsWith(",")) {
							sb.setLength(sb.length() - 1);
							pursueList.add(sb.toString());
						}
					}
					sb = new StringBuffer();
					// Header format is asset number, semicolon, 05, semicolon, followed by
					// comma-separated MP_SN values.
					sb.append(tmnlAssetNo).append(";").append("05;");

					if (sbOther != null) {
						String otherStr = sbOther.toString();
						if (otherStr.endsWith(",")) {
							sbOther.setLength(sbOther.length() - 1);
							pursueOtherList.add(sbOther.toString());
						}
					}
					sbOther = new StringBuffer();
					// Rows of any other consumer sort are grouped under the 00 header.
					sbOther.append(tmnlAssetNo).append(";").append("00;");
				}

				consSort = rs.getString(2);
				// The comparison ignores case; a null CONS_SORT falls into the 00 group.
				if (consSort != null && consSort.equalsIgnoreCase("05")) {
					// MP_SN is read as a short, so an SQL NULL appends 0 under JDBC rules.
					sb.append(rs.getShort(3)).append(",");
				} else {
					sbOther.append(rs.getShort(3)).append(",");
				}
			}
			// The last terminal has no following row to trigger its flush, so it is flushed here.
			if (sb != null) {
				String lsString = sb.toString();
				if (lsString.endsWith(",")) {
					sb.setLength(sb.length() - 1);
					pursueList.add(sb.toString());
				}
			}

			if (sbOther != null) {
				String other = sbOther.toString();
				if (other.endsWith(",")) {
					sbOther.setLength(sbOther.length() - 1);
					pursueOtherList.add(sbOther.toString());
				}
			}

			// The combined result lists every 05 string first, then the 00 strings, e.g.
			// "A;05;1,3","A;00;2","B;00;4".
			pursueList.addAll(pursueOtherList);// 把05都放在前面
		} catch (Exception e) {
			log.error("", e);
			return null;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, stmt);
		}
		return pursueList;
	}
	


	/**
	* <p>Title: :getAReadFailListSize</p>
	* @param time
	* @param areaCode
	* @param usingYXTable
	* @return long
	*/
	public long getAReadFailListSize(Date time, String areaCode,
			int usingYXTable) {
		// A missing connection returns 0, which callers cannot tell apart from an empty partition.
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			 log.error("数据库链接未建立");
			return 0;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Counts the same day partition and area filter that getDataPursueList reads, so the
		// result bounds the rowend a caller can page to.
		String sql = "SELECT count(1) FROM  A_READ_FAIL_LIST  ";
		sql = sql + "PARTITION(PART_";
		if (time != null) {
			sql += sdf.format(time);
		} else {
			sql += sdf.format(new Date());
		}
		sql += ") ";
		// The filter applies only when areaCode is non-null and non-empty, matching the bind
		// below.
		if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
			if (usingYXTable == 0) {
				sql += " WHERE AREA_CODE = :1";
			} else {
				sql += " WHERE ORG_NO = :1";
			}
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		StringBuilder sb = new StringBuilder();
		try {
			ps = conn.prepareStatement(sql);
			sb.append(sql+"\n");
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				ps.setString(1, areaCode);
				sb.append("Param["+areaCode+"]");
			}
			log.info(sb.toString());
			rs = ps.executeQuery();
			// Returns the initial 0 if the driver reports the result set closed or already past
			// its rows.
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}
			// COUNT returns one row, so the loop stores that single value.
			while (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error( "A_READ_FAIL_LIST数据库连接异常");
			return count;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}
	
	/**
	 * <p>
	 * Title: :getAPRReadFailListSize
	 * </p>
	 * 
	 * @param prFlag
	 * @param time
	 * @param areaCode
	 * @param usingYXTable
	 * @return long
	 */
	public long getAPRReadFailListSize(boolean prFlag, Date time,
			String areaCode, int usingYXTable) {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			 log.error("数据库链接未建立");
			return 0;
		}
		String tableName = "";
		// prFlag true reads A_P_READ_FAIL_LIST, false reads A_R_READ_FAIL_LIST.
		if (prFlag) {
			tableName = "A_P_READ_FAIL_LIST";
		} else {
			tableName = "A_R_READ_FAIL_LIST";
		}
		// The OCEAN_STAT schema prefix is added only when usingYXTable is exactly 1, while the
		// ORG_NO filter below is chosen for any non-zero value.
		if (usingYXTable == 1) {
			tableName = "OCEAN_STAT." + tableName;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateTime = "";
		if (time != null) {
			dateTime = sdf.format(time);
		} else {
			dateTime = sdf.format(new Date());
		}
		// Filters on STAT_DATE rather than a partition; the date literal comes from the yyyyMMdd
		// formatter, so it holds only digits.
		String sql = "SELECT count(1) FROM  " + tableName + " where STAT_DATE="
				+ "to_date('" + dateTime + "','yyyymmdd')";
		if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
			if (usingYXTable == 0) {
				sql += " AND AREA_CODE = :1";
			} else {
				sql += " AND ORG_NO = :1";
			}
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		try {
			ps = conn.prepareStatement(sql);
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				ps.setString(1, areaCode);
			}
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}
			while (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error( "数据库连接异常", e);
			return count;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}

	/**
	 * <p>
	 * Title: :getTTaskTemplateData
	 * </p>
	 * <p>
	 * Function:根据模板ID获取模板数据
	 * </p>
	 * 
	 * @param templateId
	 * @return List<TTaskTemplateDataId>
	 */
	public List<TTaskTemplateDataId> getTTaskTemplateData(long templateId) {
		Connection conn = FrontDBService.getInstance().getConn();
		// The list exists before the connection check, yet a missing connection returns null; an
		// SQL error returns the rows read so far.
		List<TTaskTemplateDataId> tDataList = new ArrayList<TTaskTemplateDataId>();
		if (conn == null) {
			log.error("数据库链接未建立");
			return null;
		}
		String sql = "SELECT T.TEMPLATE_ID,T.PROTOCOL_NO,T.PROTOCOL_SN FROM T_TASK_TEMPLATE_DATA T "
				+ "where T.TEMPLATE_ID= :1 ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		try {
			ps = conn.prepareStatement(sql);
			sb.append(sql+"\n");
			ps.setLong(1, templateId);
			sb.append("Param["+templateId+"]");
			log.info(sb.toString());
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return tDataList;
			}
			while (rs.next()) {
				// Each row fills only the template id and protocol number of a new
				// TTaskTemplateDataId.
				TTaskTemplateDataId id = new TTaskTemplateDataId();
				id.setTemplateId(rs.getLong(1));
				id.setProtocolNo(rs.getString(2));
				tDataList.add(id);
			}
		} catch (SQLException e) {
			log.error("数据库链接异常:", e);
			return tDataList;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return tDataList;
	}

	/**
	 * <p>
	 * Title: :getTTaskTemplate(long)
	 * </p>
	 * <p>
	 * Function:根据模板ID获取模板
	 * </p>
	 * 
	 * @param templateId
	 * @return TTaskTemplate
	 */
	public TTaskTemplate getTTaskTemplate(long templateId) {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			 log.error("数据库链接未建立");
			return null;
		}
		String sql = "SELECT T.TEMPLATE_ID,T.ORG_NO,T.DATA_TYPE,"
				+ "T.TASK_PROPERTY,T.TASK_NO,T.Freezed_Density,t.report_cycle_unit,t.report_cycle,"
				+ "t.tmnl_r,T.MASTER_R,t.sampling_points,T.IS_SHARE,T.IS_CANCEL FROM T_TASK_TEMPLATE T "
				+ "where T.TEMPLATE_ID= :1";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays null when there is no connection or no matching row; an SQL error thrown while
		// filling returns the partly filled object.
		TTaskTemplate temp = null;
		StringBuilder sb = new StringBuilder();
		try {
			ps = conn.prepareStatement(sql);
			sb.append(sql+"\n");
			ps.setLong(1, templateId);
			sb.append("Param["+templateId+"]");
			log.info(sb.toString());
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return temp;
			}
			// Only the first row is used if several share the template id.
			if (rs.next()) {
				temp = new TTaskTemplate();
				temp.setTemplateId(rs.getLong(1));
				temp.setOrgNo(rs.getString(2));
				// These JDBC getters narrow values to byte, short and int and return 0 or false
				// for SQL NULL.
				temp.setDataType(rs.getByte(3));
				temp.setTaskProperty(rs.getString(4));
				temp.setTaskNo(rs.getShort(5));
				temp.setFreezedDensity(rs.getShort(6));
				temp.setReportCycleUnit(rs.getString(7));
				temp.setReportCycle(rs.getInt(8));
				temp.setTmnlR(rs.getShort(9));
				temp.setMasterR(rs.getShort(10));
				temp.setSamplingPoints(rs.getShort(11));
				temp.setIsShare(rs.getBoolean(12));
				temp.setIsCancel(rs.getBoolean(13));
			}
		} catch (SQLException e) {
			log.error("数据库链接未建立:", e);
			return temp;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return temp;
	}

	/**
	 * <p>
	 * Title: :getTTmnlTaskPager(Long, Long, Long, String, boolean,
	 * List<String>,int)
	 * </p>
	 * <p>
	 * Function:根据区域地址获得任务列表
	 * </p>
	 * 
	 * @param start
	 * @param end
	 * @param templateId
	 * @param areaCode
	 * @param flag
	 * @param terminalAddrs
	 * @param usingYXTable
	 * @return List<TTmnlTask>
	 */
	public List<TTmnlTask> getTTmnlTaskPager(Long start, Long end,
			Long templateId, String areaCode, boolean flag,
			List<String> terminalAddrs, int usingYXTable) {
		// Returns null without logging when no connection is available.
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			return null;
		}
		String sqlString = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<TTmnlTask> taskList = new ArrayList<TTmnlTask>();
		try {
			// With flag false the query adds an IN filter on terminal addresses; with flag true
			// terminalAddrs is ignored. A non-empty areaCode joins the data-MP table and filters
			// by area or org, otherwise the run table is joined.
			if (flag == false) {
				// 节点有区域
				if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
					sqlString = "SELECT * FROM (SELECT T.TMNL_ASSET_NO, T.TEMPLATE_ID ,"
							+ "T.TASK_PROPERTY, T.PROTOCOL_CODE, T.TASK_NO,T.MP_SN,T.MP_CNT,ROWNUM R FROM T_TMNL_TASK T ";
					// 区分是YX表还是标准表
					if (usingYXTable == 0) {
						sqlString += "LEFT JOIN E_DATA_MP E ";
					} else {
						sqlString += "LEFT JOIN R_DATA_MP E ";
					}
					sqlString += "ON( T.TMNL_ASSET_NO=E.TMNL_ASSET_NO AND E.METER_ID IS NULL) WHERE T.IS_Valid=1 and T.IS_Enable=1 ";
					// The IN list is built by quoting each address and doubling single quotes:
					// ["a","b'c"] gives AND E.TERMINAL_ADDR IN ('a','b''c'). An empty list adds no
					// clause, so no address filter applies.
					for (int i = 0; i < terminalAddrs.size(); i++) {
						if (i == 0) {
							sqlString += " AND E.TERMINAL_ADDR IN (";
						}
						if (i == terminalAddrs.size() - 1) {
							sqlString += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "')";
						} else {
							sqlString += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "',";
						}
					}
					sqlString += " AND  t.TEMPLATE_ID = :1 ";
					if (usingYXTable == 0) {
						sqlString += " AND  E.AREA_CODE = :2 ";
					} else {
						sqlString += " AND  E.ORG_NO = :2 ";
					}
					// ROWNUM <= end inside and R > start outside select rows start+1 to end; with
					// no ORDER BY the row order is whatever the database returns.
					sqlString += " AND ROWNUM<= :3" + ") where R> :4 ";
				} else {
					// 节点无区域
					sqlString = "SELECT * FROM (SELECT T.TMNL_ASSET_NO, T.TEMPLATE_ID ,"
							+ "T.TASK_PROPERTY, T.PROTOCOL_CODE, T.TASK_NO,T.MP_SN,T.MP_CNT,ROWNUM R FROM T_TMNL_TASK T ";
					if (usingYXTable == 0) {
						sqlString += "LEFT JOIN R_TMNL_RUN R ";
					} else {
						sqlString += "LEFT JOIN VW_R_TMNL_RUN R ";
					}

					sqlString += "ON( T.TMNL_ASSET_NO=R.TMNL_ASSET_NO " +
									")  WHERE T.IS_Valid=1 and T.IS_Enable=1";
					for (int i = 0; i < terminalAddrs.size(); i++) {
						if (i == 0) {
							sqlString += " AND R.TERMINAL_ADDR IN (";
						}
						if (i == terminalAddrs.size() - 1) {
							sqlString += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "')";
						} else {
							sqlString += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "',";
						}
					}
					sqlString += " AND t.TEMPLATE_ID= :1 "
							+ " AND ROWNUM<= :2" + ") WHERE R> :3 ";

				}
			} else {

				if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
					sqlString = "SELECT * FROM (SELECT T.TMNL_ASSET_NO, T.TEMPLATE_ID ,"
							+ "T.TASK_PROPERTY, T.PROTOCOL_CODE, T.TASK_NO,T.MP_SN,T.MP_CNT,ROWNUM R FROM T_TMNL_TASK T ";
					if ((usingYXTable == 0)) {
						sqlString += "LEFT JOIN E_DATA_MP E ";
					} else {
						sqlString += "LEFT JOIN R_DATA_MP E ";
					}
					sqlString += "ON( T.TMNL_ASSET_NO=E.TMNL_ASSET_NO AND E.METER_ID IS NULL) WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";

					sqlString += " t.TEMPLATE_ID= :1 ";
					if (usingYXTable == 0) {
						sqlString += " AND  E.AREA_CODE = :2 ";
					} else {
						sqlString += " AND  E.ORG_NO = :2 ";
					}
					sqlString += " AND ROWNUM<= :3) where R> :4 " ;
				} else {
					// 节点无区域
				  sqlString = "SELECT * FROM (SELECT T.TMNL_ASSET_NO, T.TEMPLATE_ID ,"
							+ "T.TASK_PROPERTY, T.PROTOCOL_CODE, T.TASK_NO,T.MP_SN,T.MP_CNT,ROWNUM R FROM T_TMNL_TASK T WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";
				  sqlString += " t.TEMPLATE_ID= :1  AND ROWNUM<= :2) WHERE R> :3 " ;
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append(sqlString+"\n");
			ps = conn.prepareStatement(sqlString);
			// templateId, start and end are unboxed here, so a null value throws inside the try
			// and the method returns an empty list.
			ps.setLong(1, templateId);
			sb.append("Param["+templateId+"]\n");
			// Parameter positions follow the SQL built above: area at 2 then end and start at 3
			// and 4 when an area is set, otherwise end and start at 2 and 3.
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				ps.setString(2, areaCode);
				sb.append("Param["+areaCode+"]\n");
				ps.setLong(3, end);
				sb.append("Param["+end+"]\n");
				ps.setLong(4, start);
				sb.append("Param["+start+"]");
			} else {
				ps.setLong(2, end);
				sb.append("Param["+end+"]\n");
				ps.setLong(3, start);
				sb.append("Param["+start+"]\n");
			}
			log.info(sb.toString());
			rs = ps.executeQuery();
			// Reads columns by position: 1 asset number, 2 template, 4 protocol code, 5 task
			// number, 6 MP_SN, 7 MP_CNT.
			while (rs.next()) {
				TTmnlTask task = new TTmnlTask();
				TTmnlTaskId id = new TTmnlTaskId();
				id.setTmnlAssetNo(rs.getString(1));
				id.setTaskNo(rs.getShort(5));
				task.setId(id);
				task.setTemplateId(rs.getLong(2));
				task.setProtocolCode(rs.getString(4));
				task.setMpSn(rs.getString(6));
				task.setMpCnt(rs.getShort(7));
				taskList.add(task);
			}

		} catch (Exception ex) {
			// Errors are logged and the tasks collected so far are returned instead of null.
			log.error("", ex);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return taskList;
	}

	/**
	 * <p>
	 * Title: :getTTmnlTaskSize(long, String, boolean, List<String>, int)
	 * </p>
	 * <p>
	 * Function:根据模板ID获取任务数量
	 * </p>
	 * 
	 * @param templateId
	 * @param areaCode
	 * @param flag
	 * @param terminalAddrs
	 * @param usingYXTable
	 * @return long
	 */
	public long getTTmnlTaskSize(long templateId, String areaCode,
			boolean flag, List<String> terminalAddrs, int usingYXTable) {
		// No connection gives 0, the same as no matching tasks.
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("数据库链接未建立");
			return 0;
		}
		String sql = null;
		// Builds the same four query variants as getTTmnlTaskPager without the ROWNUM window, so
		// the count equals the rows the pager can return for the same arguments.
		if (flag == false) {
			// 节点有区域
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				sql = "SELECT COUNT(1) FROM T_TMNL_TASK T ";
				// 区分是YX表还是标准表
				if (usingYXTable == 0) {
					sql += "LEFT JOIN E_DATA_MP E ";
				} else {
					sql += "LEFT JOIN R_DATA_MP E ";
				}

				sql += "ON( T.TMNL_ASSET_NO=E.TMNL_ASSET_NO AND E.METER_ID IS NULL) "
						+ "WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";
				sql += " T.TEMPLATE_ID= :1 ";
				if (usingYXTable == 0) {
					sql += " AND E.AREA_CODE = :2 ";
				} else {
					sql += " AND E.ORG_NO = :2 ";
				}
				// When flag is false terminalAddrs must be non-null, since it is read here before
				// the try block.
				for (int i = 0; i < terminalAddrs.size(); i++) {
					if (i == 0) {
						sql += " AND E.TERMINAL_ADDR IN (";
					}
					if (i == terminalAddrs.size() - 1) {
						sql += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "')";
					} else {
						sql += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "',";
					}
				}
			} else {
				// 节点无区域
				sql = "SELECT COUNT(1) FROM T_TMNL_TASK T ";
				// 区分是YX表还是标准表
				if (usingYXTable == 0) {
					sql += "LEFT JOIN R_TMNL_RUN R ";
				} else {
					sql += "LEFT JOIN VW_R_TMNL_RUN R ";
				}
				sql += "ON( T.TMNL_ASSET_NO=R.TMNL_ASSET_NO ) WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";
				sql += " T.TEMPLATE_ID= :1 ";
				for (int i = 0; i < terminalAddrs.size(); i++) {
					if (i == 0) {
						sql += " AND R.TERMINAL_ADDR IN (";
					}
					if (i == terminalAddrs.size() - 1) {
						sql += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "')";
					} else {
						sql += "'" + String.valueOf(terminalAddrs.get(i)).replace("'", "''") + "',";
					}
				}
			}

		} else {
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				sql = "SELECT COUNT(1) FROM T_TMNL_TASK T ";
				if ((usingYXTable == 0)) {
					sql += "LEFT JOIN E_DATA_MP E ";
				} else {
					sql += "LEFT JOIN R_DATA_MP E ";
				}
				sql += "ON( T.TMNL_ASSET_NO=E.TMNL_ASSET_NO AND E.METER_ID IS NULL) "
						+ "WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";
				sql += " T.TEMPLATE_ID= :1 ";
				if (usingYXTable == 0) {
					sql += " AND E.AREA_CODE = :2 ";
				} else {
					sql += " AND E.ORG_NO = :2 ";
				}
			} else {
				// 节点无区域
				sql = "SELECT COUNT(1) FROM T_TMNL_TASK T WHERE T.IS_Valid=1 and T.IS_Enable=1 AND ";
				sql += " T.TEMPLATE_ID= :1 ";
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(sql+"\n");
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		try {
			ps = conn.prepareStatement(sql);
			// Binds only the template id and, when an area is set, the area; the address list is
			// already inlined into the SQL.
			ps.setLong(1, templateId);
			sb.append("Param["+templateId+"]\n");
			if (areaCode != null && !areaCode.equalsIgnoreCase("")) {
				ps.setString(2, areaCode);
				sb.append("Param["+areaCode+"]\n");
			}
			log.info(sb.toString());
			rs = ps.executeQuery();
			// Returns the initial 0 if the driver reports no readable rows.
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}
			while (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			// The message is logged without the exception and 0 is returned.
			log.error( "A_READ_FAIL_LIST数据库连接异常");
			return count;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}

	/**
	 * <p>Title: :getRTmnlRun</p>
	 * <p>Function:根據終端資產編號獲取運行信息</p>	
	 * @param tmnlAssetNo
	 * @param usingYXTable
	 * @return RTmnlRun
	 */
	public RTmnlRun getRTmnlRun(String tmnlAssetNo, int usingYXTable) {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("数据库链接未建立");
			return null;
		}
		// TERMINAL_ID is not qualified with the alias and resolves against the single table in the
		// FROM clause.
		String sql = "SELECT R.PROTOCOL_CODE, R.COLL_MODE, R.TERMINAL_ADDR, R.TERMINAL_TYPE_CODE, TERMINAL_ID FROM ";
		if (usingYXTable == 0) {
			sql += "R_TMNL_RUN R ";
		} else {
			sql += "VW_R_TMNL_RUN R ";
		}
		sql += "WHERE R.TMNL_ASSET_NO =:1";
		// A new empty RTmnlRun is returned even when no row matches; only a missing connection
		// yields null, so callers detect absence through unset fields.
		RTmnlRun run = new RTmnlRun();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, tmnlAssetNo);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return run;
			}
			// If several rows match, each overwrites the fields and the last one wins.
			while (rs.next()) {
				// A failure reading one row is logged and the loop moves to the next row instead
				// of aborting the query.
				try {
					String protocolCode = rs.getString(1);
					String collMode = rs.getString(2);
					String terminalAddr = rs.getString(3);
					String tmnlTypeCode = rs.getString(4);
					String terminalId = rs.getString(5);
					run.setProtocolCode(protocolCode);
					run.setCollMode(collMode);
					run.setTerminalAddr(terminalAddr);
					run.setTmnlAssetNo(tmnlAssetNo);
					run.setTerminalTypeCode(tmnlTypeCode);
					run.setTerminalId(terminalId);
				} catch (Exception ex) {
					log.error("", ex);
				}
			}

		} catch (SQLException e) {
			// On an SQL error the object is returned with whatever fields were set before the
			// failure.
			log.error( "数据库链接异常:", e);
			return run;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return run;
	}


}
