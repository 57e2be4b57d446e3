/*
 * Holds the process-wide front-end resources and loads its reference data and terminal records
 * from the database into the shared ShareGlobalObj singleton. At construction it sets up a
 * database thread pool and two fixed task pools. loadQuietParam loads the protocol tables,
 * organisations, the province setting, the XML protocol plugins, the data totals and the task
 * templates, in that order, and stops at the first failure. loadActiveParam() reads terminal run
 * records into runQueue. loadTerminalObjGroupBak then turns them into terminal objects, keeps only
 * the terminals that consistent hashing assigns to this node, and clears the queue. The
 * single-terminal loaders repeat that path for one terminal, and the pursue-list methods build
 * retry strings from the failed-read tables.
 */
package com.evmeren.front.download;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.measurepoint.EDataTotal;
import com.evmeren.ami.database.map.measurepoint.EDataTotalId;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplateDataId;
import com.evmeren.commObjectPara.ProtocolPara;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.OrderTaskService;
import com.evmeren.edasmain.ProtocolManger;
import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.event.EventType;
import com.evmeren.event.handlers.MsgRecvHandler;
import com.evmeren.event.handlers.Response2DBHandle;
import com.evmeren.event.handlers.ResponseHandler;
import com.evmeren.event.handlers.SendGramHandler;
import com.evmeren.event.listener.EventListener;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.event.listener.impl.SimpleEventListener;
import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;
import com.evmeren.protocolBase.ProtoDataItem;
import com.evmeren.qmy.console.command.CommandModel;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.taskautoschedule.TaskDispatch;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lazily created singleton; every public loader writes into ShareGlobalObj rather than returning
 * state, so callers read results from there afterwards.
 */
public class GlobalResource {
	private static final Logger log = LoggerFactory.getLogger(GlobalResource.class);
	
	/**
	 * Database worker pool borrowed from FrontDBService's merge thread, exposed through getDbPool.
	 */
	private ThreadPoolExecutor threadPool = null;
	/**
	 * Fixed-size pool created in initMyPool and handed out by getFrontTasksExecutePool.
	 */
	private ThreadPoolExecutor frontTasksExecutePool = null;
	/**
	 * Second fixed-size pool of the same size, handed out by getFrontNPTasksExecutePool.
	 */
	private ThreadPoolExecutor frontNPTasksExecutePool = null;
	/**
	 * Monitor for the second null check in getInstance, so only one thread constructs the
	 * singleton.
	 */
	private static Object lock = new Object();
	/**
	 * Filled by loadRTmnlRun.run and drained by loadTerminalObjGroupBak, which clears it after
	 * building terminal objects; loadActiveParam() calls the two in that order.
	 */
	private List<RTmnlRun> runQueue = new ArrayList<RTmnlRun>();
	
	/**
	 * Public static registries of console command models and command aliases, keyed by string.
	 */
	public static Map<String, CommandModel> commands = new HashMap<String, CommandModel>();
	public static Map<String, String> aliasCommand = new HashMap<String, String>();
	private static GlobalResource resource = null;
	/**
	 * Consistent-hash ring of alive front numbers, rebuilt at the start of each
	 * loadTerminalObjGroupBak and used to choose the primary front for each terminal address.
	 */
	private static KetamaNodeLocator<Byte> locator = null;

	/**
	 * The task pool size is the processor count plus one, capped at 21. With 8 processors,
	 * minSize=9 and maxSize=int(11.2)=11, so mySize=9. With 32 processors, maxSize starts at 16,
	 * which is not above 33, so it becomes int(34*1.4)=47; that exceeds 30, so cpuCnt is forced to
	 * 20 and mySize=21.
	 */
	private GlobalResource() {
		int cpuCnt = Runtime.getRuntime().availableProcessors();
		int minSize = cpuCnt + 1;
		int maxSize = (int) (cpuCnt * 1.4 < 16 ? (cpuCnt * 1.4) : 16);

		// When 1.4x the processor count does not exceed processors+1 (for example, 4 processors
		// give maxSize 5 and minSize 5), maxSize is raised to (minSize+1)*1.4, here int(8.4)=8.
		if (maxSize <= minSize) {
			maxSize = (int) ((minSize + 1) * 1.4);
		}
		if (maxSize > 30) {
			maxSize = 30;
			cpuCnt = 20;
		}

		initPool(maxSize);
		int mySize = cpuCnt + 1;
		log.info("----------------\u542f\u52a8\u4efb\u52a1\u5904\u7406\u7ebf\u7a0b\u6c60:[{}]",mySize);
		initMyPool(mySize);
	}


	/**
	 * Double-checked creation: the unsynchronised check skips locking once the instance exists,
	 * and the check inside the lock stops two racing threads from both constructing it.
	 */
	public static GlobalResource getInstance() {
		if (resource == null) {
			synchronized (lock) {
				if (resource == null){
					resource = new GlobalResource();
				}
			}
		}
		return resource;
	}
	
	private void initPool(int maxSize){		
		threadPool = FrontDBService.getInstance().getMergeThread().getThreadpool();
	}
	
	/**
	 * Both pools have equal core and maximum sizes and an unbounded LinkedBlockingQueue, so they
	 * never grow past maxSize; extra tasks wait in the queue. The thread factory names tell the
	 * two pools apart.
	 */
	private void initMyPool(int maxSize){
		frontTasksExecutePool = new ThreadPoolExecutor(maxSize,
				maxSize, 100, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory("FrontTasksExecute"));
		frontNPTasksExecutePool = new ThreadPoolExecutor(maxSize,
				maxSize, 100, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory("FrontNPTasksExecute"));
	}

	/**
	 * Maps "CLEAR_PROT_NO:P_PROTOCOL_NO" to PROTOCOL_NO in the shared proto data map. For example,
	 * the row (pp=10, cl=A, p=7) stores key "A:10" with value "7"; rows where either key part is
	 * null are skipped.
	 */
	private boolean loadBCommProtocol() {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return false;
		}
		String sql = "SELECT B.P_PROTOCOL_NO,B.CLEAR_PROT_NO ,B.PROTOCOL_NO FROM B_COMM_PROTOCOL B";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// An empty result set counts as a successful load; nothing is added.
			if (rs.isClosed() || rs.isAfterLast()) {

				return true;
			}

			while (rs.next()) {
				String pp = rs.getString(1);
				String cl = rs.getString(2);
				String p = rs.getString(3);
				if (pp != null && cl != null) {
					ShareGlobalObj.getInstance().getProtoDataMap().put(cl+":"+pp, p);
				}
			}

			return true;
		}catch(SQLException e){
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
		}
		finally {
			// The result set is released first, then the statement and connection, on every path
			// out of the try.
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}

		return true;
	}

	/**
	 * Builds pursue entries "assetNo;05;mpSn,..." and "assetNo;00;mpSn,..." for today's failed reads.
	 */
	public List<String> getDataPursueList(long rowstart,long rowend) throws SQLException {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();

		StringBuffer sbOther = null;
		List<String> pursueOtherList = new ArrayList<String>();
		try {
			LocalDateTime now = LocalDateTime.now();
			// Partition suffix from the local date, for example PART_20240305 when the date is 5
			// March 2024.
			String dateTime = String.format("%04d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
			String sql = "SELECT TMNL_ASSET_NO,CONS_SORT, MP_SN FROM( SELECT TMNL_ASSET_NO,CONS_SORT,MP_SN, ROWNUM no from A_READ_FAIL_LIST  ";
			sql += "PARTITION(PART_";
			sql += dateTime;
			sql += ") where rownum <= :1) ";
			sql += "WHERE no >:2 ";		

			sql += " ORDER BY TMNL_ASSET_NO";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, rowend);
			stmt.setLong(2, rowstart);
			rs = stmt.executeQuery();
			String tmnlAssetNo = "";
			String tmpString = "";
			String consSort = "";
			// Rows arrive sorted by asset number, so a change of asset number closes the previous
			// group. Two builders run side by side: one for CONS_SORT "05" measure points and one
			// for every other sort, including null, tagged "00".
			while (rs.next()) {				
				tmpString = rs.getString(1);
				// Rows with no asset number are skipped and do not close the current group.
				if (tmpString == null || tmpString.equals("")){
					continue;
				}
				if (!tmpString.equals(tmnlAssetNo)) {
					
					tmnlAssetNo = tmpString;
					// A builder is flushed only if it ends with a comma, that is, only if it holds
					// at least one MP_SN; an asset with no rows of that sort produces no entry.
					if (sb != null && sb.toString().endsWith(",")){
						sb.setLength(sb.length() - 1);
						pursueList.add(sb.toString());
					}
					
					sb = new StringBuffer();
					sb.append(tmnlAssetNo).append(";").append("05;");
					
					if (sbOther != null && sbOther.toString().endsWith(",")){
						sbOther.setLength(sbOther.length() - 1);
						pursueOtherList.add(sbOther.toString());
					}
					
					sbOther = new StringBuffer();
					sbOther.append(tmnlAssetNo).append(";").append("00;");
				}
				// Example: rows (A,05,1), (A,01,2), (A,05,3), (B,05,4) give "A;05;1,3", "B;05;4"
				// and "A;00;2".
				consSort = rs.getString(2);
				if (consSort != null && consSort.equalsIgnoreCase("05")){
					sb.append(rs.getShort(3)).append(",");
				}else{
					sbOther.append(rs.getShort(3)).append(",");
				}
			}
			// Closes the last asset's builders, which the loop never flushes because no later
			// asset number follows.
			if (sb != null && sb.toString().endsWith(",")){
				sb.setLength(sb.length() - 1);
				pursueList.add(sb.toString());
			}
			
			if (sbOther != null && sbOther.toString().endsWith(",")){
				sbOther.setLength(sbOther.length() - 1);
				pursueOtherList.add(sbOther.toString());
			}
			
			// The result lists all "05" entries first and then all "00" entries, each group in
			// asset order.
			pursueList.addAll(pursueOtherList);			
			return pursueList;
		}catch(Exception e){
			log.error("",e);
			return null;
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, stmt);
		}		
	}
	
	/**
	 * Same grouping as the paged overload, but over the whole of today's STAT_DATE in the P table
	 * (prFlag true) or the R table. The table takes the OCEAN_STAT schema prefix when the YX table
	 * flag is 1.
	 */
	public List<String> getDataPursueList(Boolean prFlag) throws SQLException {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return null;
		}
		String tableName = "";
		if (prFlag){
			tableName = "A_P_READ_FAIL_LIST";
		}else{
			tableName = "A_R_READ_FAIL_LIST";
		}
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 1){
			tableName = "OCEAN_STAT."+tableName;
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();

		StringBuffer sbOther = null;
		List<String> pursueOtherList = new ArrayList<String>();
		try {
			LocalDateTime now = LocalDateTime.now();
			String dateTime = String.format("%04d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
			StringBuffer sf = new StringBuffer();
			sf.append("SELECT A.TMNL_ASSET_NO, A.STAT_CONS_SORT, A.MP_SN\t\n");
			sf.append("  FROM " + tableName + " A\t\n");
						
			// The date is inlined into the SQL as a literal rather than bound as a parameter; it
			// comes only from LocalDateTime formatting.
			sf.append(" WHERE STAT_DATE = TO_DATE('" + dateTime + "','yyyymmdd')");
			sf.append(" ORDER BY A.TMNL_ASSET_NO\t\n");
			// A forward-only, read-only cursor with a fetch size of 10000 streams large day tables
			// in chunks instead of one round trip per row.
			stmt = conn.prepareStatement(sf.toString(),ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(10000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);

			rs = stmt.executeQuery();
			String tmnlAssetNo = "";
			String tmpString = "";
			String consSort = "";
			long count = 0;
			long start = System.currentTimeMillis();
			while (rs.next()) {				
				tmpString = rs.getString(1);
				if (tmpString == null || tmpString.equals("")){
					continue;
				}
				if (!tmpString.equals(tmnlAssetNo)) {
					
					tmnlAssetNo = tmpString;
					if (sb != null && sb.toString().endsWith(",")){
						sb.setLength(sb.length() - 1);
						pursueList.add(sb.toString());
					}
					
					sb = new StringBuffer();
					sb.append(tmnlAssetNo).append(";").append("05;");
					
					if (sbOther != null && sbOther.toString().endsWith(",")){
						sbOther.setLength(sbOther.length() - 1);
						pursueOtherList.add(sbOther.toString());
					}
					
					sbOther = new StringBuffer();
					sbOther.append(tmnlAssetNo).append(";").append("00;");
				}
				consSort = rs.getString(2);
				if (consSort != null && consSort.equalsIgnoreCase("05")){
					sb.append(rs.getShort(3)).append(",");
				}else{
					sbOther.append(rs.getShort(3)).append(",");
				}
				count = count + 1;
				// Progress log every 20000 rows, giving the chunk count and the seconds since the
				// previous log; start is reset so each figure covers one chunk.
				if (count % 20000 == 0){
					long end = System.currentTimeMillis();
					log.info(" \u8bfb\u53d6\u6570\u636e\u5e93\u5230\u7b2c  [{}]\u4e2a2\u4e07\u6761!\u8017\u65f6[{}]\u79d2", count/20000,(end-start)/1000);
					start = System.currentTimeMillis();
				}			
			}
			if (sb != null && sb.toString().endsWith(",")){
				sb.setLength(sb.length() - 1);
				pursueList.add(sb.toString());
			}
			
			if (sbOther != null && sbOther.toString().endsWith(",")){
				sbOther.setLength(sbOther.length() - 1);
				pursueOtherList.add(sbOther.toString());
			}
			
			pursueList.addAll(pursueOtherList);			
			return pursueList;
		}catch(Exception e){
			log.error("\u6570\u636e\u5e93\u8fde\u63a5\u5f02\u5e38",e);
			return null;
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, stmt);
		}		
	}
	
	/**
	 * Builds curve pursue entries "assetNo;mpSn:type,..." from yesterday's failed curve list.
	 */
	public List<String> getCurvePursueList(long rowstart,long rowend, String table) throws SQLException {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();
		try {
			LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
			String dateTime = String.format("%04d%02d%02d", yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
			// Example: table "A_P_X" splits to ["A","P","X"], so element 1 is "P". A name with no
			// underscore makes split return a single element, so index 1 throws, which the catch
			// below turns into a null return.
			if (table.split("_")[1].compareTo("P") == 0) {
				String sql = "SELECT TMNL_ASSET_NO, MP_SN, DATA_TYPE FROM( SELECT TMNL_ASSET_NO,DATA_TYPE,MP_SN, ROWNUM no from ";
				if (ShareGlobalObj.getInstance().getUsingYXTable() == 1){
					// In the OCEAN_STAT form the ROWNUM bound is joined to the date filter with
					// "and", because a WHERE clause already exists; the partition form starts its
					// own WHERE.
					sql += "OCEAN_STAT."+table+" WHERE STAT_DATE=TRUNC(SYSDATE)-1";
					sql += " and rownum <= :1) ";
				}else{
					sql += table+"  ";
					sql += "PARTITION(PART_";
					sql += dateTime;
					sql += ") where rownum <= :1) ";
				}				
				sql += "WHERE no >:2 ";		
				sql += " ORDER BY TMNL_ASSET_NO";
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, rowend);
				stmt.setLong(2, rowstart);
				rs = stmt.executeQuery();							
			}else {
				String sql = "SELECT TMNL_ASSET_NO, MP_SN, PHASE_FLAG FROM( SELECT TMNL_ASSET_NO,PHASE_FLAG,MP_SN,ROWNUM no from ";

				if (ShareGlobalObj.getInstance().getUsingYXTable() == 1){
					sql += "OCEAN_STAT."+table+" WHERE STAT_DATE=TRUNC(SYSDATE)-1";
					sql += " and rownum <= :1) ";
				}else{
					sql += table+"  ";
					sql += "PARTITION(PART_";
					sql += dateTime;
					sql += ") where rownum <= :1) ";
				}				
				sql += "WHERE no >:2 ";		
				sql += " ORDER BY TMNL_ASSET_NO";
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, rowend);
				stmt.setLong(2, rowstart);
				rs = stmt.executeQuery();
			}

			String tmnlAssetNo = "";
			String tmpString = "";
			// Entries take the form "asset;mpSn:type,...". Example: rows (X,1,2), (X,3,4), (Y,5,6)
			// give "X;1:2,3:4" and "Y;5:6".
			while (rs.next()) {				
				tmpString = rs.getString(1);
				if (tmpString == null || tmpString.equals("")){
					continue;
				}
				if (!tmpString.equals(tmnlAssetNo)) {
					
					tmnlAssetNo = tmpString;
					if (sb != null && sb.toString().endsWith(",")){
						sb.setLength(sb.length() - 1);
						pursueList.add(sb.toString());
					}
					
					sb = new StringBuffer();
					sb.append(tmnlAssetNo).append(";");
				}
				sb.append(rs.getShort(2)).append(":");
				sb.append(rs.getShort(3)).append(",");
			}
			if (sb != null && sb.toString().endsWith(",")){
				sb.setLength(sb.length() - 1);
				pursueList.add(sb.toString());
			}
			
			return pursueList;
		}catch(Exception e){
			log.error("",e);
			return null;
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, stmt);
		}		
	}
	
	/**
	 * Counts rows in today's A_READ_FAIL_LIST partition, giving the upper bound for paging
	 * getDataPursueList(rowstart,rowend). Returns 0 without a connection or after an SQL error.
	 */
	public long getAReadFailListSize() {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return 0;
		}
		LocalDateTime now = LocalDateTime.now();
		String dateTime = String.format("%04d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
		String sql = "SELECT count(1) FROM  A_READ_FAIL_LIST  ";
		sql += "PARTITION(PART_";
		sql += dateTime;
		sql += ") ";

		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}

			// count(1) returns exactly one row, so the loop reads it once; with no row, count
			// stays 0.
			while (rs.next()) {
				count = rs.getLong(1);
			}

			return count;
		}catch(SQLException e){
			log.error("A_READ_FAIL_LIST\u6570\u636e\u5e93\u8fde\u63a5\u5f02\u5e38");
		}finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}
	
	/**
	 * Row count for today's STAT_DATE in the P or R failed-read table, using the same table choice
	 * and schema prefix as getDataPursueList(Boolean).
	 */
	public long getAPRReadFailListSize(boolean prFlag) {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return 0;
		}
		
		String tableName = "";
		if (prFlag){
			tableName = "A_P_READ_FAIL_LIST";
		}else{
			tableName = "A_R_READ_FAIL_LIST";
		}
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 1){
			tableName = "OCEAN_STAT."+tableName;
		}
		
		LocalDateTime now = LocalDateTime.now();
		String dateTime = String.format("%04d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
		String sql = "SELECT count(1) FROM  "+tableName+" where STAT_DATE=to_date('" + dateTime+"','yyyymmdd')";
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}

			while (rs.next()) {
				count = rs.getLong(1);
			}

			return count;
		}catch(SQLException e){
			log.error("\u6570\u636e\u5e93\u8fde\u63a5\u5f02\u5e38",e);
		}finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}
	
	/**
	 * Counts yesterday's rows in the template's pursue table, through STAT_DATE or the dated
	 * partition, so callers can page getCurvePursueList over the same set.
	 */
	public long getAFailCurveListSize(TTaskTemplate taskTemp) {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return 0;
		}
		LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
		String dateTime = String.format("%04d%02d%02d", yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
		String sql = "SELECT count(1) FROM  ";
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 1){
			sql += "OCEAN_STAT."+taskTemp.getPursueTable()+" ";
			sql += "WHERE STAT_DATE = TRUNC(SYSDATE)-1";
		}else{
			sql += taskTemp.getPursueTable()+"  ";
			sql += "PARTITION(PART_";
			sql += dateTime;
			sql += ") ";
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return count;
			}

			while (rs.next()) {
				count = rs.getLong(1);
			}

			return count;
		}catch(SQLException e){
			log.error("\u66f2\u7ebf\u6570\u636e\u8865\u62db\u6570\u636e\u5e93\u8fde\u63a5\u5f02\u5e38");
		}finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return count;
	}
	
	/**
	 * Builds, per template id, the list of protocol numbers from T_TASK_TEMPLATE_DATA. The list is
	 * created on the first row for an id and appended to afterwards, so duplicate rows repeat a
	 * protocol number and rows keep database order.
	 */
	private boolean loadTTaskTemplateDataParam() {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return false;
		}
		String sql = "SELECT T.TEMPLATE_ID,T.PROTOCOL_NO,T.PROTOCOL_SN FROM T_TASK_TEMPLATE_DATA T ";
	
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {

				return true;
			}

			while (rs.next()) {
				TTaskTemplateDataId id = new TTaskTemplateDataId();
				id.setTemplateId(rs.getLong(1));
				id.setProtocolNo(rs.getString(2));
				if (ShareGlobalObj.getInstance().getTemplateDataMap().get(id.getTemplateId()) == null){
					ShareGlobalObj.getInstance().getTemplateDataMap().put(id.getTemplateId(), new ArrayList<String>());
				}
				ShareGlobalObj.getInstance().getTemplateDataMap().get(id.getTemplateId()).add(id.getProtocolNo());
			}

			return true;
		}catch(SQLException e){
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}

		return true;
	}
	
	/**
	 * Loads every task template into the shared template map keyed by TEMPLATE_ID; a later row
	 * with the same id replaces the earlier one.
	 */
	private boolean loadTTaskTemplateParam() {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return false;
		}
		String sql = "SELECT T.TEMPLATE_ID,\n" + 
				"       T.ORG_NO,\n" + 
				"       T.DATA_TYPE,\n" + 
				"       T.TASK_PROPERTY,\n" + 
				"       T.TASK_NO,\n" + 
				"       T.FREEZED_DENSITY,\n" + 
				"       T.REPORT_CYCLE_UNIT,\n" + 
				"       T.REPORT_CYCLE,\n" + 
				"       T.TMNL_R,\n" + 
				"       T.MASTER_R,\n" + 
				"       T.SAMPLING_POINTS,\n" + 
				"       T.IS_SHARE,\n" + 
				"       T.IS_CANCEL,\n" + 
				"       T.REFERENCE_TIME,\n" + 
				"       T.TEMPLATE_NAME\n" + 
				"  FROM T_TASK_TEMPLATE T";
	
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {

				return true;
			}

			while (rs.next()) {
				TTaskTemplate temp = new TTaskTemplate();
				temp.setTemplateId(rs.getLong(1));
				temp.setOrgNo(rs.getString(2));
				// JDBC getters turn SQL NULL into 0 or false for the numeric and boolean columns,
				// so a null column gives a zero value, not a null field.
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
				temp.setReferenceTime(rs.getString(14));
				temp.setTemplateName(rs.getString(15));
				
				ShareGlobalObj.getInstance().getTemplateMap().put(temp.getTemplateId(), temp);
				log.debug("\u52a0\u8f7d\u5230\u6570\u636e\u5e93\u6a21\u677f:[{}]",temp.getTemplateId());
			}

			return true;
		}catch(SQLException e){
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}

		return true;
	}
	
	/**
	 * Fills the total map keyed by (asset number, TOTAL_NO) from E_DATA_TOTAL when the YX flag is
	 * 0, otherwise from R_DATA_TOTAL. Always returns true.
	 */
	private boolean loadEDataTotalData() {
		String sql = "SELECT E.ID, E.ORG_NO, E.TMNL_ASSET_NO, E.TOTAL_NO ";
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sql += "FROM E_DATA_TOTAL E";
		}else{
			sql += "FROM R_DATA_TOTAL E";
		}
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql);
		for (int i = 0; i < list.size(); i++){
			Map<String, Object> map = list.get(i);
			String id = StringUtil.removeNull(map.get("ID")); 
			String orgNo = StringUtil.removeNull(map.get("ORG_NO"));
			String tmnlAssetNo = StringUtil.removeNull(map.get("TMNL_ASSET_NO"));
			String totalNo = StringUtil.removeNull(map.get("TOTAL_NO"));
			// A row whose ID or TOTAL_NO does not parse as a number is dropped silently by the
			// empty catch, and loading goes on with the next row.
			try{
				EDataTotal total = new EDataTotal();
				EDataTotalId totalId = new EDataTotalId();
				totalId.setTmnlAssetNo(tmnlAssetNo);
				totalId.setTotalNo(Short.parseShort(totalNo));
				total.setTotalId(totalId);
				total.setId(Long.parseLong(id));
				total.setOrgNo(orgNo);
				ShareGlobalObj.getInstance().getTotalMap().put(totalId, total);
			}catch(Exception e){}
		}		

		return true;
	}
	
	/**
	 * Converts each protocol item row into a ProtoDataItem and stores it under its function code
	 * (PROTOCOL_NO) at position PROT_ITEM_SN-1. Its defaults let missing columns still give a
	 * usable item.
	 */
	private boolean loadBCommProtocolItem() {		
		Connection conn = FrontDBService.getInstance()
				.getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return false;
		}
		String protoFunCode = "";
		String protoItemCode = "";

		String sql = "SELECT B.PROT_ITEM_NO, B.PROTOCOL_NO,B.PROTOCOL_CODE,B.PROT_ITEM_SN,B.CLEAR_PROT_NO,B.UNIT,B.DATA_FORMAT,B.BYTES,B.DATA_REMARK,B.DATA_STYLE,B.OCCUPY_BITS,B.BLOCK_RULE FROM B_COMM_PROTOCOL_ITEM B";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			if (rs.isClosed() || rs.isAfterLast()){

				return true;
			}

			while (rs.next()) {
				short protItemSn = 0;
				protoItemCode = rs.getString(1);
				protoFunCode = rs.getString(2);
				protItemSn = rs.getShort(4);

				ProtoDataItem protoDataItem = new ProtoDataItem();
				protoDataItem.setProtoItemCode(protoItemCode);

				protoDataItem.setProtoFunCode(protoFunCode);

				if (rs.getString(5) != null){
					protoDataItem.setClearProtNo(rs.getString(5));
				}

				if (rs.getString(6) != null){
					protoDataItem.setDataUnit(rs.getString(6));
				}else{
					protoDataItem.setDataUnit("");
				}

				// DATA_FORMAT becomes the target data type; a null column gives type 28.
				String tagetDataTypeStr = rs.getString(7);
				if(tagetDataTypeStr != null)
					protoDataItem.setDataTagetType(Integer.parseInt(tagetDataTypeStr));
				else
					protoDataItem.setDataTagetType(28);

				// BYTES carries a unit prefix and a size: "L4" gives unit 0 with 4, and "B3" gives
				// unit 1 with 3. Null gives unit 0 with size 1. Any other prefix only logs,
				// leaving the unit unset and tagetBytes 0.
				String tagetBytesStr = rs.getString(8);
				int tagetBytes = 0;

				if(tagetBytesStr == null){
					protoDataItem.setDataTagetUnit(0);
					protoDataItem.setDataTagetBytes(1);
					tagetBytes = 1;
				}
				else{
					// first char gives the unit: L/l = bytes, B/b = bits
					char ch = tagetBytesStr.charAt(0);
					switch(ch){
					case 'l':
					case 'L':
						protoDataItem.setDataTagetUnit(0);
						try{
							// A bad number after the prefix is logged and the size stays 0.
							tagetBytes = Integer.parseInt(tagetBytesStr.substring(1));
						}catch(Exception e){
							log.error("",e);
						}
						protoDataItem.setDataTagetBytes(tagetBytes);
						break;
					case 'b':
					case 'B':
						// For bit-sized items, DATA_REMARK equal to "$" sets the end flag; any
						// other value, or null, clears it.
						String endFlag = rs.getString(9);
						protoDataItem.setDataTagetUnit(1);
						try{
							tagetBytes = Integer.parseInt(tagetBytesStr.substring(1));
						}catch(Exception e){
							log.error("",e);
						}
						protoDataItem.setDataTagetBytes(tagetBytes);
						protoDataItem.setEndFlag((endFlag != null && endFlag.equals("$")));
						break;
					default:
						log.debug("\u4e25\u91cd\u9519\u8bef, \u6570\u636e\u5e93\u4e2dbytes \u586b\u9519!!!tagetBytesStr:[{}]", tagetBytesStr);
						break;
					}
				}

				// DATA_STYLE is a comma list of store types, for example "1,3" gives [1,3]; null
				// gives [1]. A non-numeric entry throws NumberFormatException, which the
				// SQLException catch does not handle.
				String style = rs.getString(10);
				if (style != null){
					String[] storeTypeStr = style.split(",");
					int storeType[] = new int[storeTypeStr.length];
					for (int k = 0; k < storeTypeStr.length; k++) {
						storeType[k] = Integer.parseInt(storeTypeStr[k]);
					}
					protoDataItem.setDataStoreType(storeType);
				}else{
					int[] storeType = new int[1];
					storeType[0] = 1;
					protoDataItem.setDataStoreType(storeType);
				}

				// OCCUPY_BITS lists start-length pairs, for example "0-4,4-4" gives starts [0,4]
				// and bit counts [4,4]. An entry without "-" leaves 0 at that index.
				String occupy_bits = rs.getString(11);
				if (occupy_bits != null){
					String[] storeFormatStr = occupy_bits.split(",");
					int storeFormatStart[] = new int[storeFormatStr.length];
					int storeFormatBits[] = new int[storeFormatStr.length];

					for (int k = 0; k < storeFormatStr.length; k++) {
						String[] storeFormatBitStr = storeFormatStr[k]
								.split("-");
						if (storeFormatBitStr.length < 2) continue;
						storeFormatStart[k] = Integer
								.parseInt(storeFormatBitStr[0]);
						storeFormatBits[k] = Integer
								.parseInt(storeFormatBitStr[1]);
					}
					protoDataItem.setDataFormatStart(storeFormatStart);
					protoDataItem.setDataFormatBits(storeFormatBits);
				}else{
					// With no OCCUPY_BITS the item is one field starting at bit 0 and spanning the
					// whole value, for example "L4" gives 4*8=32 bits.
					int[] storeFormatStart = new int[1];
					int[] storeFormatBits = new int[1];
					storeFormatStart[0] = 0;
					protoDataItem.setDataFormatStart(storeFormatStart);
					storeFormatBits[0] = tagetBytes * 8;
					protoDataItem.setDataFormatBits(storeFormatBits);
				}

				// Each BLOCK_RULE character becomes its digit value by subtracting '0', for
				// example "12" gives [1,2,0]. The array always has 3 slots, and unused slots stay
				// 0.
				String blockRule = rs.getString(12);
				if(blockRule != null){
					int[] cycleType = new int[3];
					cycleType[0] = 0;
					cycleType[1] = 0;
					cycleType[2] = 0;
					for (int k = 0; k < blockRule.length(); k++) {
						cycleType[k] = blockRule.charAt(k) - 0x30;
					}
					protoDataItem.setCycleType(cycleType);
				}
				else{
					int[] cycleType = new int[3];
					cycleType[0] = 0;
					cycleType[1] =0;
					cycleType[2] =0;
					protoDataItem.setCycleType(cycleType);
				}

				protoDataItem.setPaserDirection(true);

				// A negative PROT_ITEM_SN is stored as item number 0. The item is only placed in
				// the list when the sequence number is positive, so items with sequence 0 or below
				// are built but not stored.
				if (rs.getShort(4)<0) {
					protoDataItem.setItemNo(0);
				}else{
					protoDataItem.setItemNo(rs.getShort(4));
				}
				if (protItemSn > 0) {
					addItem(protoFunCode, protoDataItem, protItemSn-1);
				}
			}

			return true;
		}
		catch(SQLException e){
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:", e);
		}
		finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}

		return true;
	}

	/**
	 * Stores the item at position no of the function code's list, padding with null as needed.
	 * @param ProtoFunCode
	 * @param m_protoDataItem
	 * @param no
	 */
	private void addItem(String ProtoFunCode, ProtoDataItem m_protoDataItem, int no) {
		ArrayList<ProtoDataItem> protoDataItems = ShareGlobalObj.getInstance().getProtoDataItem(ProtoFunCode);
		if (protoDataItems == null) protoDataItems = new ArrayList<ProtoDataItem>();
		int size = protoDataItems.size();
		if (size < no + 1) {
			for (int i = 0; i < no + 1 - size; i++)
				protoDataItems.add(null);
		}
		protoDataItems.set(no, m_protoDataItem);
		// The modified list is written back through appendToProtoDataItemMap, which also covers
		// the case where a new list was created above.
		ShareGlobalObj.getInstance().appendToProtoDataItemMap(ProtoFunCode, protoDataItems);
	}

	/**
	 * @param teminalAddr
	 * @return
	 */
	public RTmnlRun loadRTmnlRunFromAddr(String teminalAddr) {
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT TERMINAL_ID,\t\n");
		sf.append("       TERMINAL_ADDR,\t\n");
		sf.append("       COLL_MODE,\t\n");
		sf.append("       TERMINAL_TYPE_CODE,\t\n");
		sf.append("       HARMONIC_DEV_FLAG,\t\n");
		sf.append("       PROTOCOL_CODE,\t\n");
		sf.append("       FREEZE_MODE,\t\n");
		// MSG_TMNL_ADDR is selected and read only when virtual addressing is on, so the column
		// list and the map lookup below must change together.
		if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
			sf.append("       MSG_TMNL_ADDR,\t\n");
		}
		sf.append("       FREEZE_CYCLE_NUM\t\n");
		sf.append("  FROM VW_R_TMNL_RUN R\t\n");
		sf.append("WHERE R.TERMINAL_ADDR = ?\t\n");

		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{teminalAddr});
		if (list.size() > 0){
			Map<String, Object> map = list.get(0);
			String terminalId = StringUtil.removeNull(map.get("TERMINAL_ID"));
			String terminalAddr =StringUtil.removeNull(map.get("TERMINAL_ADDR"));
			String collMode = StringUtil.removeNull(map.get("COLL_MODE"));
			String tmnlTypeCode = StringUtil.removeNull(map.get("TERMINAL_TYPE_CODE"));
			String harmonicDevFlag = StringUtil.removeNull(map.get("HARMONIC_DEV_FLAG"));
			String protocolCode = StringUtil.removeNull(map.get("PROTOCOL_CODE"));
			String freezeMode = StringUtil.removeNull(map.get("FREEZE_MODE"));
			String freezeCycleNum =  StringUtil.removeNull(map.get("FREEZE_CYCLE_NUM"));
			String msgTmnlAddr = null;
			if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
				msgTmnlAddr =  StringUtil.removeNull(map.get("MSG_TMNL_ADDR"));
			}

			// in parallel mode, group 2 skips protocol 24 and group 24 takes only protocol 24
			if (ShareGlobalObj.getInstance().isParallel()){
				if (ShareGlobalObj.getInstance().getFrontGroup() == 2){
					if (protocolCode.equalsIgnoreCase("24")) return null;
				}else if (ShareGlobalObj.getInstance().getFrontGroup() == 24){
					if (!protocolCode.equalsIgnoreCase("24")) return null;
				}
			}
			
			RTmnlRun run = new RTmnlRun();
			run.setProtocolCode(protocolCode);
			run.setCollMode(collMode);
			run.setTerminalSrcAddr(terminalAddr);
			run.setTmnlAssetNo(terminalId);
			run.setTerminalTypeCode(tmnlTypeCode);
			run.setFreezeCycleNum(freezeCycleNum);
			run.setFreezeMode(freezeMode);
			run.setTerminalId(terminalId);
			run.setHarmonicDevFlag(harmonicDevFlag);
			run.setMsgTmnlAddr(msgTmnlAddr);

			// Protocols "5" and "6" keep the address in decimal and need hex conversion; other
			// protocols use the address as stored.
			String terminalAllAddr = null;
			if (protocolCode.equals("5") || protocolCode.equals("6")) {
				try {
					terminalAllAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(terminalAddr);
				} catch (Exception e) {}
			}
			else {
				terminalAllAddr = terminalAddr;
			}		
			// If hex conversion throws, terminalAllAddr stays null. The asset-to-address map is
			// then not updated and the run is returned without a converted address.
			if (terminalAllAddr != null) {
				ShareGlobalObj.getInstance().getTmnlAssetNo2Addr().put(terminalId, terminalAllAddr);
				run.setTerminalAddr(terminalAllAddr);
			}

			return run;
		}else{
			return null;
		} 
	}
	
	/**
	 * @param tmnlAssetNo
	 * @return
	 */
	public RTmnlRun loadRTmnlRunFromAssetNo(String tmnlAssetNo) {
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT TERMINAL_ID,\t\n");
		sf.append("       TERMINAL_ADDR,\t\n");
		sf.append("       COLL_MODE,\t\n");
		sf.append("       TERMINAL_TYPE_CODE,\t\n");
		sf.append("       HARMONIC_DEV_FLAG,\t\n");
		sf.append("       PROTOCOL_CODE,\t\n");
		sf.append("       FREEZE_MODE,\t\n");
		if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
			sf.append("       MSG_TMNL_ADDR,\t\n");
		}
		sf.append("       FREEZE_CYCLE_NUM\t\n");
		sf.append("  FROM VW_R_TMNL_RUN R\t\n");
		sf.append("WHERE R.TERMINAL_ID = ?\t\n");

		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(), new Object[]{tmnlAssetNo});
		if (list.size() > 0){
			Map<String, Object> map = list.get(0);
			String terminalId = StringUtil.removeNull(map.get("TERMINAL_ID"));
			String terminalAddr =StringUtil.removeNull(map.get("TERMINAL_ADDR"));
			String collMode = StringUtil.removeNull(map.get("COLL_MODE"));
			String tmnlTypeCode = StringUtil.removeNull(map.get("TERMINAL_TYPE_CODE"));
			String harmonicDevFlag = StringUtil.removeNull(map.get("HARMONIC_DEV_FLAG"));
			String protocolCode = StringUtil.removeNull(map.get("PROTOCOL_CODE"));
			String freezeMode = StringUtil.removeNull(map.get("FREEZE_MODE"));
			String freezeCycleNum =  StringUtil.removeNull(map.get("FREEZE_CYCLE_NUM"));
			String msgTmnlAddr = null;
			if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
				msgTmnlAddr =  StringUtil.removeNull(map.get("MSG_TMNL_ADDR"));
			}
			
			RTmnlRun run = new RTmnlRun();
			run.setProtocolCode(protocolCode);
			run.setCollMode(collMode);
			String terminalAllAddr = null;
			if (protocolCode.equals("5") || protocolCode.equals("6")) {
				try {
					terminalAllAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(terminalAddr);
				} catch (Exception e) {}
			}
			else {
				terminalAllAddr = terminalAddr;
			}		
			run.setTerminalAddr(terminalAllAddr);
						
			run.setTerminalSrcAddr(terminalAddr);
			run.setTmnlAssetNo(terminalId);
			run.setTerminalTypeCode(tmnlTypeCode);
			run.setFreezeCycleNum(freezeCycleNum);
			run.setFreezeMode(freezeMode);
			run.setTerminalId(terminalId);
			run.setHarmonicDevFlag(harmonicDevFlag);
			run.setMsgTmnlAddr(msgTmnlAddr);
			
			return run;
		}else{
			return null;
		} 
	}
	
	/**
	 * Returns the address form used in memory: hex for protocols 5 and 6, the input unchanged for
	 * others. Returns null when the terminal is unknown or conversion fails. The YX flag chooses
	 * the R_TMNL_RUN table or the VW_R_TMNL_RUN view.
	 */
	public String transTmnlAddrbyDb(String tmnlAddr){
		String sql = "";
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sql = "SELECT R.PROTOCOL_CODE FROM R_TMNL_RUN R WHERE R.TERMINAL_ADDR = ?";
		}else{
			sql = "SELECT R.PROTOCOL_CODE FROM VW_R_TMNL_RUN R WHERE R.TERMINAL_ADDR = ?";
		}
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[]{tmnlAddr});
		String terminalAllAddr = null;
		if (list.size() > 0){
			Map<String, Object> map = list.get(0);
			String protocolCode = StringUtil.removeNull(map.get("PROTOCOL_CODE"));
			if (protocolCode.equals("5") || protocolCode.equals("6")) {
				try {
					terminalAllAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(tmnlAddr);
				} catch (Exception e) {
					terminalAllAddr = null;
				}
			}
			else {
				terminalAllAddr = tmnlAddr;
			}	
		}
		return terminalAllAddr;
	}
	
	
	public List<RTmnlRun> getRunQueue() {
		return runQueue;
	}


	/**
	 * Builds terminal objects from the run queue; terminals are assigned to front nodes by consistent hashing.
	 */
	public boolean loadTerminalObjGroupBak() {
		ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
		
		shareGlobalObjVar.getNPterminalParaMap().clear();
		
		// The ring is rebuilt from the current alive list each time, so membership changes take
		// effect on the next full load.
		locator = new KetamaNodeLocator<Byte>(shareGlobalObjVar.getAliveList());
		
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "\u7a0b\u5e8f\u914d\u7f6e\u5e76\u884c\u6d41\u6570\u91cfCommonPoolParallelism:"+ForkJoinPool.getCommonPoolParallelism());
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "\u83b7\u53d6\u5230\u670d\u52a1\u5668availableProcessors:"+Runtime.getRuntime().availableProcessors());
		
		AtomicBoolean chged = new AtomicBoolean(false);
		try {
			// Processed with a parallel stream on the common ForkJoinPool, so the shared maps and
			// the terminal queue are written from several threads at once.
			getRunQueue().parallelStream().forEach(run->{
				// Once the front assignment changes, every remaining element returns at once and
				// the chged flag marks the whole load as abandoned.
				if (ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
					chged.set(true);
					return;
				}
				TerminalObject terminal = new TerminalObject();			
				String protocolCode = run.getProtocolCode();
				String collMode = run.getCollMode();
				String terminalAddr = run.getTerminalSrcAddr();
				String tmnlAssetNo = run.getTmnlAssetNo();
				String tmnlTypeCode = run.getTerminalTypeCode();
				String freezeCycleNum = run.getFreezeCycleNum();
				String freezeMode = run.getFreezeMode();
				String commMode = run.getCollMode();
				String terminalId = run.getTerminalId();
				String harmonicDevFlag = run.getHarmonicDevFlag();
				String msgTmnlAddr = run.getMsgTmnlAddr();
				
				if (terminalAddr == null){
					log.error("\u7ec8\u7aef\u5730\u5740 \u4e3a\u7a7a,\u7ec8\u7aef\u8d44\u4ea7\u53f7:[{}]",  tmnlAssetNo);	
					return;
				}
				
				if (protocolCode == null) {
					log.error("protocolCode \u4e3a\u7a7a,\u7ec8\u7aef\u8d44\u4ea7\u53f7:[{}]", tmnlAssetNo);
					return;
				}else if (protocolCode.length() > 1  && !protocolCode.equalsIgnoreCase("24")){
					return;
				}
				
				String tmpStr = null;
				// %S formats the address in upper case, so the hex digits match the upper-cased
				// Redis key built below.
				tmpStr = String.format("%S", terminalAddr);
				terminal.setSrcTerminalAddr(tmpStr);
				if (protocolCode.equals("5") || protocolCode.equals("6")) {
					// protocols 5 and 6 store the address in decimal
					String TerminalAddr = null;
					try {
						TerminalAddr = shareGlobalObjVar.transTmnlAddrDecToHex(tmpStr);
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					if (TerminalAddr == null)
						return;
					terminal.setTerminalAllAddr(TerminalAddr);
				}
				else {
					terminal.setTerminalAllAddr(tmpStr);
				}
				
				// The primary front for the address is published in Redis under "TmnlInfo+ADDR" as
				// an unsigned value, for example byte -1 becomes 255 through the & 0xFF mask.
				Byte frontNo = locator.getPrimary(terminal.getTerminalAllAddr());
				if(frontNo != null) {
					String keyName = new StringBuilder("TmnlInfo+").append(terminal.getTerminalAllAddr().toUpperCase()).toString();
					RedisClient.putInfoIntoMap(keyName,"FRONT_NO", String.valueOf(frontNo.byteValue()&0xFF));
				}
				
				// Terminals hashed to another front are removed from this node's tables, together
				// with their real-time record, so a rebalance releases them here.
				if (!ShareGlobalObj.getInstance().isLocalTmnl(frontNo)){
					log.debug("\u7ec8\u7aef\u5730\u5740:[{}]\u4e0d\u5c5e\u4e8e\u672c\u673a,\u6e05\u9664\u8be5\u7ec8\u7aef\u4fe1\u606f",  terminal.getTerminalAllAddr());
					ShareGlobalObj.getInstance().removeTerminal(terminal.getTerminalAllAddr());
					ShareGlobalObj.getInstance().getAtmnlrealtimeMap().remove(tmnlAssetNo);
					return;
				}

				// Province "6" flags type-20 terminals true in the NP map, and province "3" flags
				// type-11 terminals false; other provinces leave the map unchanged.
				if (ShareGlobalObj.getInstance().getSysProvince().equals("6")){				
					if (tmnlTypeCode.equalsIgnoreCase("20") ){
						ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, true);
					}
				}
				
				if (ShareGlobalObj.getInstance().getSysProvince().equals("3")){				
					if (tmnlTypeCode.equalsIgnoreCase("11")){
						ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, false);
					}
				}

				if (tmnlAssetNo != null){
					terminal.setTmnlAssetNo(tmnlAssetNo);
				}
				if (collMode != null) {
					// Collection modes 19 through 22 are all stored as "20"; commMode still keeps
					// the original value.
					if (collMode.equals("19") || collMode.equals("20") || collMode.equals("21")
							|| collMode.equals("22")) {
						collMode = "20";
					}
					terminal.setCollMode(collMode);
				}
				
				if (protocolCode != null){
					terminal.setProtocolCode(protocolCode);
				}			
				if (tmnlTypeCode != null){
					terminal.setTermTypeCode(tmnlTypeCode);
				}
				if (commMode != null){
					terminal.setCommMode(commMode);
				}								
				// An empty freeze-cycle count defaults to 96; otherwise the value must parse as an
				// integer.
				if (!freezeCycleNum.isEmpty()) {
					terminal.setFreezeCyCleNum(Integer.parseInt(freezeCycleNum));
				} else {
					terminal.setFreezeCyCleNum(96);
				}
				terminal.setTerminalTpV(true);
				if (freezeMode != null){
					terminal.setFreezeMode(freezeMode);
				}
				if (harmonicDevFlag != null && harmonicDevFlag.equals("99")) {
					terminal.setUtilityFlag(true);
				} else {
					terminal.setUtilityFlag(false);
				}
				terminal.setMsgTmnlAddr(msgTmnlAddr);

				shareGlobalObjVar.appendToTerminalQueue(terminal.getTerminalAllAddr(), terminal);
			});
		} catch (Exception e) {
			return false;
		}

		// The queue is cleared whether or not the load was abandoned, but not when an exception
		// leaves through the catch above.
		runQueue.clear();

		if (chged.get() || ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Builds one terminal object from a run whose terminalAddr is already converted. It appends
	 * that address to sb so the caller can fetch the stored object. Every string field of run is
	 * read with isEmpty or equals, so none may be null; loadActiveParam fills the fields it lacks
	 * with "".
	 */
	public boolean loadTerminalObjGroup(RTmnlRun run, StringBuffer sb) {
		ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();

		if (ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
			return false;
		}

		TerminalObject terminal = new TerminalObject();			
		String protocolCode = run.getProtocolCode();
		String collMode = run.getCollMode();
		String terminalAddr = run.getTerminalAddr();
		String tmnlAssetNo = run.getTmnlAssetNo();
		String tmnlTypeCode = run.getTerminalTypeCode();
		String freezeCycleNum = run.getFreezeCycleNum();
		String freezeMode = run.getFreezeMode();
		String commMode = run.getCollMode();
		String terminalId = run.getTerminalId();
		String harmonicDevFlag = run.getHarmonicDevFlag();

		terminal.setSrcTerminalAddr(run.getTerminalSrcAddr());
		terminal.setTerminalAllAddr(terminalAddr);

		// Front type 2 keeps only terminals that hash to this node, judged by the converted
		// address; others are removed along with their real-time record.
		if (ShareGlobalObj.getInstance().getFrontType() == 2 && !ShareGlobalObj.getInstance().isLocalTmnl(terminal.getTerminalAllAddr())){
			ShareGlobalObj.getInstance().removeTerminal(terminal.getTerminalAllAddr());
			ShareGlobalObj.getInstance().getAtmnlrealtimeMap().remove(tmnlAssetNo);
			return false;
		}

		if (ShareGlobalObj.getInstance().getSysProvince().equals("6")){				
			if (tmnlTypeCode.equalsIgnoreCase("20")){
				ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, true);
			}
		}

		if (ShareGlobalObj.getInstance().getSysProvince().equals("3")){				
			if (tmnlTypeCode.equalsIgnoreCase("11")){
				ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, false);
			}
		}

		if (!tmnlAssetNo.isEmpty()){
			terminal.setTmnlAssetNo(tmnlAssetNo);
		}

		if (!collMode.isEmpty()) {
			if (collMode.equals("19") || collMode.equals("20") || collMode.equals("21") || collMode.equals("22")){
				collMode = "20";
			}
			terminal.setCollMode(collMode);
		}

		if (!protocolCode.isEmpty()){
			terminal.setProtocolCode(protocolCode);
		}			
		if (!tmnlTypeCode.isEmpty()){
			terminal.setTermTypeCode(tmnlTypeCode);
		}
		if (!commMode.isEmpty()){
			terminal.setCommMode(commMode);
		}								
		if (!freezeCycleNum.isEmpty()) {
			terminal.setFreezeCyCleNum(Integer.parseInt(freezeCycleNum));
		} else {
			terminal.setFreezeCyCleNum(96);
		}
		terminal.setTerminalTpV(true);
		if (!freezeMode.isEmpty()){
			terminal.setFreezeMode(freezeMode);
		}
		if (harmonicDevFlag.equals("99")) {
			terminal.setUtilityFlag(true);
		} else {
			terminal.setUtilityFlag(false);
		}

		// sb receives the key used by appendToTerminalQueue, so getTerminalPara(sb.toString())
		// returns the object that was just stored.
		sb.append(terminal.getTerminalAllAddr());
		shareGlobalObjVar.appendToTerminalQueue(terminal.getTerminalAllAddr(), terminal);
		return true;
	}
	
	
	/**
	 * Stores the REDIS_IP system parameter in SiteInfo.redisAddr; if several rows match, the last
	 * one wins. With no rows the field is left unchanged.
	 */
	public void loadRedisServerIP(){
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return;
		}
		String sql = "SELECT PARAM_ITEM_VAL AS REDIS_ADDR FROM B_SYS_PARAMETER B WHERE B.PARAM_NO = 'FRONT' AND B.PARAM_ITEM_NO = 'REDIS_IP'";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return;
			}
			while (rs.next()) {
				SiteInfo.redisAddr = rs.getString(1);
			}
			
		} catch (SQLException e) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
	}
	
	/**
	 * Same pattern as loadRedisServerIP for the REDIS_PWD parameter, written to SiteInfo.redisPwd.
	 */
	public void loadRedisServerPWD(){
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return;
		}
		String sql = "SELECT PARAM_ITEM_VAL AS REDIS_PWD FROM B_SYS_PARAMETER B WHERE B.PARAM_NO = 'FRONT' AND B.PARAM_ITEM_NO = 'REDIS_PWD'";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return;
			}
			while (rs.next()) {
				SiteInfo.redisPwd = rs.getString(1);
			}
			
		} catch (SQLException e) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
	}
	
	/**
	 * Writes only entries whose changed flag is set, in batches of 500. For example, 1200 changed
	 * entries give batches of 500, 500 and 200. The flag is cleared as the entry is queued, so it
	 * is picked up again only after something marks it changed again.
	 */
	public void saveAtmnlRealTimeInfo() {
		if (ShareGlobalObj.getInstance().getAtmnlrealtimeMap().isEmpty()) return;
		Iterator<ATmnlRealTime> iter = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().values().iterator();
		List<ATmnlRealTime> list = new ArrayList<ATmnlRealTime>();
		long i = 0;
		while(iter.hasNext()) {
			try{
				ATmnlRealTime art = iter.next();
				if (art.isChged() == false) continue;
				art.setChged(false);
				i = i + 1;
				list.add(art);
				// Flushing at 500 caps the size of each JDBC batch; the leftover smaller batch is
				// written after the loop.
				if (list.size() >= 500){
					updateA_TMNL_REAL_TIME(list);
					list.clear();
				}
			}catch(Exception e) {
				log.error("",e);
			}
		}
		if (list.size() > 0){
			updateA_TMNL_REAL_TIME(list);
			list.clear();
		}
		log.debug("\u672c\u6b21\u603b\u6761\u6570[{}],\u66f4\u65b0A_TMNL_REAL_TIME\u6761\u6570\u4e3a[{}]",ShareGlobalObj.getInstance().getAtmnlrealtimeMap().size(),i);
	}
	
	/**
	 * Upserts keyed by TMNL_ASSET_NO: matching rows get the online state, switch time and
	 * addresses, and missing rows are inserted. The target is A_TMNL_REAL_TIME when the YX flag is
	 * 0, otherwise E_TMNL_REAL_TIME.
	 */
	private void updateA_TMNL_REAL_TIME(List<ATmnlRealTime> list){
		StringBuffer sf = new StringBuffer();
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sf.append("MERGE INTO A_TMNL_REAL_TIME A\t\n");
		}else{
			sf.append("MERGE INTO E_TMNL_REAL_TIME A\t\n");
		}
		sf.append("USING (SELECT ? AS IS_ONLINE,\t\n");
		sf.append("              ? AS ONOFF_TIME,\t\n");
		sf.append("              ? AS GATE_IP,\t\n");
		sf.append("              ? AS GATE_PORT,\t\n");
		sf.append("              ? AS TMNL_IP,\t\n");
		sf.append("              ? AS TMNL_ASSET_NO\t\n");
		sf.append("         FROM DUAL) D\t\n");
		sf.append("ON (A.TMNL_ASSET_NO = D.TMNL_ASSET_NO)\t\n");						
		sf.append("WHEN MATCHED THEN\t\n");
		sf.append("  UPDATE\t\n");
		sf.append("     SET A.IS_ONLINE  = D.IS_ONLINE,\t\n");
		sf.append("         A.ONOFF_TIME = D.ONOFF_TIME,\t\n");		
		sf.append("         A.GATE_IP    = D.GATE_IP,\t\n");
		sf.append("         A.GATE_PORT  = D.GATE_PORT,\t\n");
		sf.append("         A.TMNL_IP    = D.TMNL_IP\t\n");
		sf.append("WHEN NOT MATCHED THEN\t\n");
		sf.append("  INSERT\t\n");
		sf.append("    (IS_ONLINE, ONOFF_TIME, GATE_IP, GATE_PORT, TMNL_IP, TMNL_ASSET_NO)\t\n");
		sf.append("  VALUES\t\n");
		sf.append("    (D.IS_ONLINE,\t\n");
		sf.append("     D.ONOFF_TIME,\t\n");
		sf.append("     D.GATE_IP,\t\n");
		sf.append("     D.GATE_PORT,\t\n");
		sf.append("     D.TMNL_IP,\t\n");
		sf.append("     D.TMNL_ASSET_NO)\t\n");
		ShareGlobalObj.jdbcTemplate.batchUpdate(sf.toString(), new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ATmnlRealTime art = list.get(i);
				ps.setBoolean(1, art.getIsOnline());			
				// getOnoffTime is dereferenced without a check, so every entry passed in needs a
				// switch time.
				ps.setTimestamp(2, new Timestamp(art.getOnoffTime().getTime()));
				// Null gate IP, gate port and terminal IP are bound as typed SQL NULLs, so the
				// MERGE writes NULL into those columns.
				if (art.getGateIp() != null){
					ps.setString(3, art.getGateIp());
				}else{
					ps.setNull(3, Types.VARCHAR);
				}
				if (art.getGatePort() != null){
					ps.setShort(4, art.getGatePort());
				}else{
					ps.setNull(4, Types.INTEGER);
				}
				
				if (art.getTmnlIp() != null){
					ps.setString(5, art.getTmnlIp());
				}else{
					ps.setNull(5, Types.VARCHAR);
				}
				
				ps.setString(6, art.getTmnlAssetNo());				
			}

			public int getBatchSize(){
				return list.size();
			}
		});
	}
	
	/**
	 * Refills the organisation map from O_ORG, or SG_MIS.O_ORG under the YX flag. The map is
	 * cleared only when rows come back, so an empty table keeps the old contents.
	 */
	public boolean loadOOrgPara() {
		StringBuffer sf = new StringBuffer();
		sf.append("SELECT  *\t\n");
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 0){
			sf.append("  FROM O_ORG O\t\n");
		}else{
			sf.append("  FROM SG_MIS.O_ORG O\t\n");
		}
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sf.toString());
		if (list.size() > 0){
			ShareGlobalObj.getInstance().clearOrgParaMap();
			for (int i = 0; i < list.size(); i ++){
				Map<String, Object> map = list.get(i);			

				String orgNo = StringUtil.removeNull(map.get("ORG_NO"));
				String areaCode = StringUtil.removeNull(map.get("AREA_CODE"));

				OOrg org = new OOrg();
				org.setOrgNo(orgNo);
				// With no AREA_CODE, characters 3 and 4 of ORG_NO serve as the area code, for
				// example "12345678" gives "45"; this needs ORG_NO to be at least 5 characters
				// long.
				if (areaCode.isEmpty()) {
					org.setAreaCode(orgNo.substring(3, 5));
				} else {
					org.setAreaCode(areaCode);
				}
				ShareGlobalObj.getInstance().appendToOrgQueue(org.getOrgNo(), org);
			}
		}
	
		return true;
	}
	
	/**
	 * Sets the system province from the first SYS_PROVINCE row and ignores the rest; the province
	 * checks in the terminal loaders read this value. Returns false only when no connection is
	 * available.
	 */
	public boolean loadSysPara() {
		Connection conn = FrontDBService.getInstance().getConn();
		ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
		if (conn == null) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u672a\u5efa\u7acb");
			return false;
		}
		
		String sql = "SELECT B.PARAM_ITEM_VAL FROM B_SYS_PARAMETER B WHERE B.PARAM_ITEM_NO = 'SYS_PROVINCE'";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.isClosed() || rs.isAfterLast()) {
				return true;
			}
			
			while (rs.next()) {
				shareGlobalObjVar.setSysProvince(rs.getString(1));
				break;
			}
			
			
		} catch (SQLException e) {
			log.error("\u6570\u636e\u5e93\u94fe\u63a5\u5f02\u5e38:",e);
			return true;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, ps);
		}
		return true;
		
	}

	/**
	 * Clears the protocol parameter map, refills it from the XML file, then constructs
	 * ProtocolManger, in that order.
	 */
	public boolean loadProtocolParam() {
		ShareGlobalObj.getInstance().clearProtocolParaMap();
		readProtocolXml();
		new ProtocolManger();
		return true;
	}
	
	/**
	 * Reads ../config/fdb.xml relative to the working directory.
	 */
	private void readProtocolXml() {
		try {
			String path = System.getProperty("user.dir");
			if(path.endsWith(File.separator))
				path = path.substring(0, path.length()-1); 
			int pos = path.lastIndexOf(File.separator);
			path = path.substring(0, pos + 1);
			path += "config"; 
			path += File.separator + "fdb.xml";
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the parser is built,
			// so entity references in the file are not fetched from outside.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(path);
			Element root = doc.getDocumentElement();
			Element protocolElement = (Element) root.getElementsByTagName("protocols").item(0);
			
			// Each optional setting block has its own try, so a malformed MaxTaskSize, TaskTime or
			// TaskCronTimes is logged and the remaining settings still load.
			try {
				if (root.getElementsByTagName("MaxTaskSize").item(0) != null){
					String delay = root.getElementsByTagName("MaxTaskSize").item(0).getTextContent();
					ShareGlobalObj.getInstance().setMaxTaskSize(Integer.valueOf(delay));	
				}
			}catch(Exception ex) {
				log.error("",ex);
			}
			
			try {
				if (root.getElementsByTagName("TaskTime").item(0) != null){
					String taskTime = root.getElementsByTagName("TaskTime").item(0).getTextContent();
					// TaskTime is a list of "key,value" pairs separated by semicolons, each side a
					// byte. For example, "1,5;2,10" gives {1:5, 2:10}, and the map replaces the
					// dispatcher's current one.
					String[] taskTimes = taskTime.split(";");
					Map<Byte, Byte> tmpMap = new HashMap<Byte, Byte>();
					for (String tt : taskTimes){
						tmpMap.put(Byte.valueOf(tt.split(",")[0]), Byte.valueOf(tt.split(",")[1]));
					}
					TaskDispatch.setTaskGuidMap(tmpMap);	
				}
			}catch(Exception ex) {
				log.error("",ex);
			}
			
			try {
				if (root.getElementsByTagName("TaskCronTimes").item(0) != null){
					Element taskTimesElement = (Element) root.getElementsByTagName("TaskCronTimes").item(0);
					NodeList taskTimes = taskTimesElement.getElementsByTagName("TaskCronTime");
					for (int i = 0; i < taskTimes.getLength(); i++) {
						Element taskTime = (Element) taskTimes.item(i);
						String type = taskTime.getAttribute("type");
						String cron = taskTime.getAttribute("cron");
						// Each TaskCronTime adds or replaces one cron expression keyed by its type
						// attribute in the dispatcher's existing map.
						TaskDispatch.getTaskCronMap().put(type, cron);
					}
				}
			}catch(Exception ex) {
				log.error("",ex);
			}
			
			NodeList protocolList = protocolElement.getElementsByTagName("protocol");

			for (int i = 0; i < protocolList.getLength(); i++) {
				Element protocol = (Element) protocolList.item(i);
				ProtocolPara m_protocolPara = new ProtocolPara();
				m_protocolPara.protocol_Desc = protocol.getAttribute("classname");
				m_protocolPara.protocol_ID = protocol.getAttribute("protocolno");
				m_protocolPara.protocol_Ver = protocol.getAttribute("version");
				// DOM getAttribute returns "" for a missing attribute, so an absent needevent
				// defaults to true.
				String eventflag = protocol.getAttribute("needevent");
				if (eventflag != null && !eventflag.equals("")) {
					m_protocolPara.needEvent = Boolean.parseBoolean(eventflag);
				} else {
					m_protocolPara.needEvent = Boolean.parseBoolean("true");
				}
	
				// Only resend="false" (in any case) turns resending off; otherwise the
				// ProtocolPara default stays.
				if (protocol.getAttribute("resend").equalsIgnoreCase("false")) {
					m_protocolPara.protocol_Resend = false;
				}
	
				if (protocol.getAttribute("perpack") != null && !protocol.getAttribute("perpack").equals("")) {
					// perpack and timeout must be integers when present; a bad value throws to the
					// outer catch, which stops the remaining protocols from loading.
					m_protocolPara.perPackSize = Integer.valueOf(protocol.getAttribute("perpack").toString());
				}
	
				if (protocol.getAttribute("timeout") != null && !protocol.getAttribute("timeout").equals("")) {
					m_protocolPara.timeOut = Integer.valueOf(protocol.getAttribute("timeout").toString());
				}
				
				ShareGlobalObj.getInstance().appendToProtocolParaMap(m_protocolPara.protocol_ID, m_protocolPara);
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Each step runs only if the one before returned true, and the first failure returns false
	 * after logging which table failed. Template data comes last because it is keyed by the
	 * template ids loaded just before it.
	 */
	public boolean loadQuietParam() {
		if (loadBCommProtocol()) {
			log.info("B_COMM_PROTOCOL\u8868\u52a0\u8f7d\u5b8c\u6bd5");
			if (loadBCommProtocolItem()){
				log.info("B_COMM_PROTOCOL_ITEM\u8868\u52a0\u8f7d\u5b8c\u6bd5");
				if (loadOOrgPara()) {
					log.info("O_ORG\u8868\u52a0\u8f7d\u5b8c\u6bd5");
					if (loadSysPara()){
						log.info("B_SYS_PARAMETER\u8868\u52a0\u8f7d\u5b8c\u6bd5");
						if (loadProtocolParam()){
							log.info("\u89c4\u7ea6\u63d2\u4ef6\u52a0\u8f7d\u5b8c\u6bd5");
							if (loadEDataTotalData()){
								log.info("\u52a0\u8f7d\u8868E_DATA_TOTAL/R_DATA_TOTAL\u8868\u5b8c\u6bd5");
								if (loadTTaskTemplateParam()) {
									log.info("T_TASK_TEMPLATE\u8868\u52a0\u8f7d\u5b8c\u6bd5");
									if (loadTTaskTemplateDataParam()) {
										log.info("T_TASK_TEMPLATE_DATA\u8868\u52a0\u8f7d\u5b8c\u6bd5");
										return true;		
									}else {
										log.info("T_TASK_TEMPLATE_DATA\u8868\u52a0\u8f7d\u5931\u8d25");
										return false;		
									}
								}else {
									log.info("T_TASK_TEMPLATE\u8868\u52a0\u8f7d\u5931\u8d25");
									return false;		
								}
							}else{
								log.info("\u52a0\u8f7d\u8868E_DATA_TOTAL/R_DATA_TOTAL\u8868\u5931\u8d25");
								return false;
							}
						}else{
							log.error("\u89c4\u7ea6\u63d2\u4ef6\u52a0\u8f7d\u5931\u8d25");
							return false;
						}
					}else {
						log.info("B_SYS_PARAMETER\u8868\u52a0\u8f7d\u5f02\u5e38");
						return false;		
					}
				} else {
					log.info("O_ORG\u8868\u52a0\u8f7d\u5f02\u5e38");
					return false;
				}
			}else {
				log.error("B_COMM_PROTOCOL_ITEM\u8868\u52a0\u8f7d\u5f02\u5e38");
				return false;
			}
		} else {
			log.error("B_COMM_PROTOCOL\u8868\u52a0\u8f7d\u5f02\u5e38");
			return false;
		}
	}

	/**
	 * Registers two event listeners, then starts the task queue thread. The "DealMsg" listener
	 * handles send, receive and response events. The "ToDB" listener handles only
	 * database-response events and has its user policy turned off.
	 */
	public void startThreads() {
		
		EventListener lsnr = new SimpleEventListener("DealMsg", 1);
		lsnr.registerEvent(EventType.MSG_SEND, new SendGramHandler());
		lsnr.registerEvent(EventType.MSG_RECV, new MsgRecvHandler());
		lsnr.registerEvent(EventType.MSG_RESPONSE, new ResponseHandler());
		EventLsnrManager.registerEventListener(lsnr);

		SimpleEventListener lsnr2 = new SimpleEventListener("ToDB", 1);		
		lsnr2.setUserPolicy(false);
		lsnr2.registerEvent(EventType.MSG_RESPONSE2DB, new Response2DBHandle());
		EventLsnrManager.registerEventListener(lsnr2);
		
		log.info("--\u542f\u52a8\u4efb\u52a1\u961f\u5217\u7ba1\u7406\u7ebf\u7a0b--");
		OrderTaskService taskQueueManager = new OrderTaskService();
		// The handler is set before start so a thread that dies from an uncaught exception is
		// replaced by a new one.
		taskQueueManager.setUncaughtExceptionHandler(new ThreadUncaughtExHandler());
		taskQueueManager.start();
	}
	
	/**
	 * Restarts the task queue thread when it dies.
	 */
	class ThreadUncaughtExHandler implements Thread.UncaughtExceptionHandler {

		/**
		 * Each replacement thread gets a new handler of this class, so the task queue thread is
		 * restarted every time it dies.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			log.error("Thread-[{}]",t.getName(), e);
			Thread next = new OrderTaskService();
			next.setUncaughtExceptionHandler(new ThreadUncaughtExHandler());
			next.start();
		}
	}
	
	/**
	 * Delegates the measure-point load to the FrontLoad singleton and returns its result.
	 */
	public boolean loadEDataMpParam() {
		return FrontLoad.getInstance().run();
	}
	
	public ThreadPoolExecutor getFrontTasksExecutePool(){
		return this.frontTasksExecutePool; 
	}
	
	public ThreadPoolExecutor getFrontNPTasksExecutePool(){
		return this.frontNPTasksExecutePool; 
	}
	
	public ThreadPoolExecutor getDbPool(){
		return this.threadPool;
	}
	
	/**
	 * Refreshes one terminal by asset number: it rebuilds its terminal object, then runs the
	 * measure-point load on the calling thread. Nothing happens when the asset is unknown, and the
	 * final log line is written even when the rebuild fails.
	 */
	public void loadRTmnlParam(String tmnlAssetNo) {
		RTmnlRun run = loadRTmnlRunFromAssetNo(tmnlAssetNo);
		if (run == null){
			log.error("\u6839\u636e\u7ec8\u7aef\u5730\u5740[{}]\u67e5\u4e0d\u5230RTMNLRUN", tmnlAssetNo);	
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		if (loadTerminalObjGroup(run, sb)){
			TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(sb.toString());
			if (to != null){
				EDataMpLoad load = new EDataMpLoad(to);
				load.run();
			}
		}else{
			log.error("\u7ec8\u7aef\u5730\u5740:[{}]\u52a0\u8f7dTERMINALOBJECT\u5931\u8d25", tmnlAssetNo);	
		}
		log.info("\u7ec8\u7aef\u5730\u5740:[{}]\u6863\u6848\u66f4\u65b0\u5b8c\u6bd5", tmnlAssetNo);	
	}
	
	public boolean loadActiveParam(String terminalAddr ){
		return loadActiveParam(terminalAddr, null);
	}
	
	/**
	 * Refreshes one terminal by address. For archive operation type 4 the run record is built from
	 * the archive instead of being read from the database. archives.getTerminalAddr() becomes the
	 * source address, and terminalHexAddr becomes the converted address used as the in-memory key.
	 */
	public boolean loadActiveParam(String terminalHexAddr ,Archives archives) {
		String terminalAddr = archives == null ? terminalHexAddr : archives.getTerminalAddr();
		log.debug("loadActiveParam-\u7ec8\u7aef\u5730\u5740:[{}]", terminalAddr);	
		RTmnlRun run = null; 
		boolean isOptType4 = archives != null && archives.getOptType().byteValue()==4;
		if(!isOptType4) {
			run = loadRTmnlRunFromAddr(terminalAddr);
		}else {
			run = new RTmnlRun();
			run.setTerminalId(archives.getTerminalAssetNo());
			run.setTmnlAssetNo(archives.getTerminalAssetNo());
			run.setCollMode(archives.getCollMode());
			run.setTerminalAddr(terminalHexAddr);
			run.setTerminalSrcAddr(terminalAddr);
			run.setProtocolCode(archives.getProtocolNo());
			// Empty strings instead of nulls, because loadTerminalObjGroup calls isEmpty and
			// equals on these fields.
			run.setTerminalTypeCode("");
			run.setFreezeCycleNum("");
			run.setFreezeMode("");
			run.setHarmonicDevFlag("");
			// The asset-to-address mapping is recorded here because the database lookup, which
			// would normally record it, is skipped for this type.
			ShareGlobalObj.getInstance().getTmnlAssetNo2Addr().put(archives.getTerminalAssetNo(), terminalAddr);
		}
		if (run == null){
			log.error("\u6839\u636e\u7ec8\u7aef\u5730\u5740[{}]\u67e5\u4e0d\u5230RTMNLRUN", terminalAddr);	
			return false;
		}	
		log.debug("loadRTmnlRun-\u7ec8\u7aef\u5730\u5740:[{}]", terminalAddr);	
		String tmnlTypeCode = run.getTerminalTypeCode();
		String terminalId = run.getTerminalId();
		if (ShareGlobalObj.getInstance().getSysProvince().equals("6")){				
			if (tmnlTypeCode.equalsIgnoreCase("20") ){
				ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, true);
			}
		}
		
		if (ShareGlobalObj.getInstance().getSysProvince().equals("3")){				
			if (tmnlTypeCode.equalsIgnoreCase("11")){
				ShareGlobalObj.getInstance().getNPterminalParaMap().put(terminalId, false);
			}
		}
		
		StringBuffer sb = new StringBuffer();
		if (loadTerminalObjGroup(run, sb)){		
			TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(sb.toString());
			// For type 4, no measure points are loaded; instead an online real-time record marked
			// changed is stored, so the next saveAtmnlRealTimeInfo writes it to the database.
			if (!isOptType4) {
				if (to != null){
					EDataMpLoad load = new EDataMpLoad(to);
					load.run();
				}						
			} else {
				ATmnlRealTime art = new ATmnlRealTime();
				
				art.setTmnlAssetNo(archives.getTerminalAssetNo());
				art.setTmnlIp("");
				art.setIsOnline(true);
				art.setOnoffTime(new Date());
				art.setGateIp("");
				art.setChged(true);
				ShareGlobalObj.getInstance().getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
			}
			log.info("\u7ec8\u7aef\u5730\u5740:[{}]\u6863\u6848\u66f4\u65b0\u5b8c\u6bd5", terminalAddr);	
			return true;
		}else{
			log.error("\u7ec8\u7aef\u5730\u5740:[{}]\u52a0\u8f7dTERMINALOBJECT\u5931\u8d25", terminalAddr);	
			return false;
		}
	}

	/**
	 * Full terminal load: read the run view into runQueue, build the local terminal objects, then
	 * load measure points when the front type is 2. Returns false on failure or when the front
	 * assignment changes mid-load, logging an error only when the assignment has not changed.
	 */
	public boolean loadActiveParam() {
		ShareGlobalObj share = ShareGlobalObj.getInstance();			
		try {															
			log.info("\u5f00\u59cb\u8bfb\u53d6R_TMNL_RUN\u8868");
			// run() is called directly, so the read finishes on this thread before
			// loadTerminalObjGroupBak reads runQueue.
			loadRTmnlRun run = new loadRTmnlRun();
			run.run();
			
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "R_TMNL_RUN\u8868\u8bfb\u53d6\u5b8c\u6bd5");
			
			if(loadTerminalObjGroupBak()) {
				log.info("R_TMNL_RUN\u8868\u52a0\u8f7d\u5b8c\u6bd5");
				
				FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "R_TMNL_RUN\u8868\u52a0\u8f7d\u5b8c\u6bd5");
				
				if (share.getFrontType() == 2){ 
					log.info("\u51c6\u5907\u52a0\u8f7dEDATAMP/RDATAMP\u6863\u6848...");
					if (loadEDataMpParam()) {
						log.info("E_DATA_MP/R_DATA_MP\u8868\u52a0\u8f7d\u5b8c\u6bd5");
						FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "E_DATA_MP/R_DATA_MP\u8868\u52a0\u8f7d\u5b8c\u6bd5");
					} else {
						if (ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
							return false;
						}else{
							log.error("E_DATA_MP\u8868\u52a0\u8f7d\u5931\u8d25");
							return false;
						}					
					}
				}													
				return true;
			} else {
				if (ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
					return false;
				}else{
					log.error("R_TMNL_RUN\u8868\u52a0\u8f7d\u5931\u8d25");
					return false;
				}
			}		
		} 
		catch (Exception e) {
			log.error("", e);	
			return true;
		}
	}
	
	/**
	 * Reads VW_R_TMNL_RUN into the run queue.
	 */
	private class loadRTmnlRun implements Runnable {

		@Override
		public void run() {
			StringBuffer sf = new StringBuffer();
			sf.append("SELECT TERMINAL_ID,\t\n");
			sf.append("       TERMINAL_ADDR,\t\n");
			sf.append("       COLL_MODE,\t\n");
			sf.append("       TERMINAL_TYPE_CODE,\t\n");
			sf.append("       HARMONIC_DEV_FLAG,\t\n");
			sf.append("       PROTOCOL_CODE,\t\n");
			sf.append("       FREEZE_MODE,\t\n");
			if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
				sf.append("       MSG_TMNL_ADDR,\t\n");
			}
			sf.append("       FREEZE_CYCLE_NUM\t\n");
			sf.append("  FROM VW_R_TMNL_RUN R\t\n");
			sf.append(" WHERE R.PROTOCOL_CODE IN ('5', '6', '24')");
			
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				// Takes its own connection from the JdbcTemplate data source and uses a fetch size
				// of 5000 to stream the large view.
				connection = ShareGlobalObj.jdbcTemplate.getDataSource().getConnection();
				statement = connection.prepareStatement(sf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				statement.setFetchSize(5000);
				resultSet = statement.executeQuery();
				long cnt = 0;
				while (resultSet.next()) {
					try {	
						cnt ++;
						// A front assignment change stops the read at once; rows already queued
						// stay in runQueue for the caller to clear.
						if (ShareGlobalObj.getInstance().getFrontChged() == 1 || ShareGlobalObj.getInstance().getFrontChged() == 2 ){
							FrontDBService.freeConn(resultSet);
							FrontDBService.freeConn(statement);
							return;
						}
						String terminalId = StringUtil.removeNull(resultSet.getString("TERMINAL_ID"));
						String terminalAddr =StringUtil.removeNull(resultSet.getString("TERMINAL_ADDR"));
						String collMode = StringUtil.removeNull(resultSet.getString("COLL_MODE"));
						String tmnlTypeCode = StringUtil.removeNull(resultSet.getString("TERMINAL_TYPE_CODE"));
						String harmonicDevFlag = StringUtil.removeNull(resultSet.getString("HARMONIC_DEV_FLAG"));
						String protocolCode = StringUtil.removeNull(resultSet.getString("PROTOCOL_CODE"));
						String freezeMode = StringUtil.removeNull(resultSet.getString("FREEZE_MODE"));
						String freezeCycleNum =  StringUtil.removeNull(resultSet.getString("FREEZE_CYCLE_NUM"));
						String msgTmnlAddr = null;
						if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 1){
							msgTmnlAddr =  StringUtil.removeNull(resultSet.getString("MSG_TMNL_ADDR"));
						}
						
						// A second filter besides the SQL IN list: multi-character codes other
						// than "24" are skipped.
						if (protocolCode == null || (protocolCode.length() > 1  && !protocolCode.equalsIgnoreCase("24"))){
							continue;
						}
						
						// in parallel mode, group 2 skips protocol 24 and group 24 takes only protocol 24
						if (ShareGlobalObj.getInstance().isParallel()){
							if (ShareGlobalObj.getInstance().getFrontGroup() == 2){
								if (protocolCode.equalsIgnoreCase("24")) continue;
							}else if (ShareGlobalObj.getInstance().getFrontGroup() == 24){
								if (!protocolCode.equalsIgnoreCase("24")) continue;
							}
						}
						
						RTmnlRun run = new RTmnlRun();
						run.setProtocolCode(protocolCode);
						run.setCollMode(collMode);
						run.setTerminalSrcAddr(terminalAddr);
						run.setTmnlAssetNo(terminalId);
						run.setTerminalTypeCode(tmnlTypeCode);
						run.setFreezeCycleNum(freezeCycleNum);
						run.setFreezeMode(freezeMode);
						run.setTerminalId(terminalId);
						run.setHarmonicDevFlag(harmonicDevFlag);
						run.setMsgTmnlAddr(msgTmnlAddr);

						String terminalAllAddr = null;
						if (protocolCode.equals("5") || protocolCode.equals("6")) {
							try {
								terminalAllAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(terminalAddr);
							} catch (Exception e) {
								log.error("\u5730\u5740\u8f6c\u5316\u51fa\u9519",e);
								continue;
							}
						}
						else {
							terminalAllAddr = terminalAddr;
						}		
						// A null from hex conversion is treated like a thrown conversion error;
						// the row is not queued.
						if (terminalAllAddr == null) {
							log.error("\u5730\u5740\u8f6c\u5316\u51fa\u9519[{}]",terminalAddr);
							continue;
						}
						
						ShareGlobalObj.getInstance().getTmnlAssetNo2Addr().put(terminalId, terminalAllAddr);
						run.setTerminalAddr(terminalAllAddr);
						// Adds to the ArrayList runQueue on this single thread only; the parallel
						// processing begins later in loadTerminalObjGroupBak.
						runQueue.add(run);
						if (cnt % 20000 == 0){
							log.debug("\u3010R_TMNL_RUN\u3011\u5f53\u524d\u5df2\u7ecf\u8bfb\u53d6\u7ec8\u7aef\u6570\u76ee:[{}]",cnt);
						}
					}catch(Exception e) {
						log.error("\u67e5\u627eRTMNLRUN\u51fa\u9519",e);
					}
				}
				
			}catch(SQLException e) {
				log.error("",e);	
			}finally {
				FrontDBService.freeConn(resultSet);
				FrontDBService.freeConn(connection, statement);
			}
			log.debug("\u5171\u8ba1\u8bfb\u53d6\u7ec8\u7aef\u6570\u76ee:[{}]",runQueue.size());			
		}
		
	}
	
}
