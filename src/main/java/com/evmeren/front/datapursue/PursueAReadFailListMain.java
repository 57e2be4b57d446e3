/*
 * Generates recall ("补招") collection tasks for terminals whose readings are listed in read-fail
 * tables for one statistics day. `main` reads options from standard input and either runs at once
 * or waits until each entered time. `start` then picks one of two modes. `purse` polls a single
 * DAO row count and splits the row range across `HisTask` threads. `purseNew` reads the
 * positive-direction and reverse-direction tables one after the other through `getDataPursueList`.
 * In both modes, every list entry `asset;sort;points` becomes a single `callHisData` request, and
 * its resulting relations go to the `TaskHandle` pursue cache.
 */
package com.evmeren.front.datapursue;

import com.evmeren.ami.front.taskschedule.TaskHandle;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.FuncAggregationImpl;
import com.evmeren.fe.commdefine.task.HisDataItem;
import com.evmeren.fe.commdefine.task.IFuncAggregation;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.MsgProducer;
import com.evmeren.qmy.database.DatabaseUtil;
import com.evmeren.qmy.logCtrl.LogUtil;
import com.evmeren.qmy.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PursueAReadFailListMain {
	private static final Logger log = LoggerFactory.getLogger(PursueAReadFailListMain.class);
	/**
	 * Shared aggregation instance that turns terminal and data-item lists into task relations;
	 * both `aReadFailListCall` variants use it.
	 */
	private  IFuncAggregation func = FuncAggregationImpl.getSharedInstance();
	/**
	 * Static, so every instance and every `HisTask` split uses the same count; the static block
	 * below overwrites it.
	 */
	private static int threadNum = 4;
	static{
		// Looks for `config/fdb.xml` beside the parent of the working directory. For example, a
		// working directory of `/opt/app/bin` (a trailing separator is removed first) becomes
		// `/opt/app/config/fdb.xml`. A missing file, a missing `pursuethread` element or
		// non-numeric text all fall into the catch, which keeps 4.
		try{
			String path = System.getProperty("user.dir");
			if(path.endsWith(File.separator)){
				path = path.substring(0,path.length()-1);
			}
			int pos = path.lastIndexOf(File.separator);
			path = path.substring(0,pos+1);
			path = path + "config";
			path = path + File.separator+"fdb.xml";

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(path);
			Element root = doc.getDocumentElement();
			String numStr = root.getElementsByTagName("pursuethread").item(0).getTextContent();
			threadNum = Integer.parseInt(numStr);
		}catch(Exception e){
			log.error("加载配置错误现场数设置为默认值4(fdb.xml中未配置pursuethread)");
			threadNum = 4;
		}
	}
	
	/**
	 * Worker for one slice of row positions, `[start, end)`, of the DAO list. `purse` calls every
	 * setter before `start()`, because `run` reads these fields once.
	 */
	private class HisTask extends Thread{
		private Date reDate;
		private Long start;
		private Long end;
		private String areaCode;
		private int usingYXTable;
		
		/**
		 * Each call sends one `callHisData` request per fetched entry. `callTime` is `reDate`
		 * taken to a `LocalDate` and back, so the time of day is dropped, and each item's start
		 * and end are that one day-start instant.
		 */
		public void aReadFailListCall(long start,long end,Date reDate){
			LocalDate date = DateTimeUtil.Date2LocalDate(reDate);
			Date callTime = DateTimeUtil.LocalDate2Date(date);
			long tmpStart = start;
			long tmpEnd = start;
			// Because `tmpEnd` is set to `end` on the first pass and `tmpStart` then becomes
			// `tmpEnd`, the loop body runs once for any `start < end`. When `start >= end`,
			// nothing is fetched.
			while(tmpStart < end){
				tmpEnd = end;
				try {
					List<String> pureList = DataPursueDao.getInstance().getDataPursueList(tmpStart, tmpEnd, reDate,areaCode,usingYXTable);
					// Waits 10 seconds after the fetch before any task is created. Every thread
					// does this, so a pass always takes at least that long.
					Thread.sleep(10000);
					for (String tmp : pureList) {
						try {
							// Entries have the form `asset;sort;pn1,pn2,...`. A malformed entry,
							// or a point that does not fit in a short, throws here or at
							// `parseShort`, and the inner catch skips only that entry.
							String tmnlAssetNo = tmp.split(";")[0];
							log.info("终端资产号:[{}] 根据打点进行补招测量点列表:[{}]",tmnlAssetNo,tmp);
							String consSort = tmp.split(";")[1];
							String[] pnTmp = tmp.split(";")[2].split(",");

							List<String> tmnlAssetNos = new ArrayList<String>();
							tmnlAssetNos.add(tmnlAssetNo);

							List<HisDataItem> hisDataItems = new ArrayList<HisDataItem>();
							ArrayList<Item> codeItems = new ArrayList<Item>();
							// 按用户类别(05与其他)确定召测数据项
							if (consSort.equals("05")) {
								Item code = new Item("11365F", "");
								codeItems.add(code);
							} else {
								Item code = new Item("1131FF", "");
								codeItems.add(code);
								code = new Item("1132FF", "");
								codeItems.add(code);
								code = new Item("1631FF", "");
								codeItems.add(code);
								code = new Item("1632FF", "");
								codeItems.add(code);
							}
							// All points of one terminal share the same `codeItems` list. For
							// example, `T1;05;1,2` gives two `HisDataItem`s, for points 1 and 2,
							// each asking for `11365F`.
							for (String pn : pnTmp) {
								HisDataItem item = new HisDataItem();
								item.setStartTime(callTime);
								item.setEndTime(callTime);
								item.setCodes(codeItems);
								item.setPoint(Short.parseShort(pn));
								hisDataItems.add(item);
							}

							List<TaskTermRelations> relations = func.callHisData(tmnlAssetNos, hisDataItems);
							// Relations are handed to the cache before the null check, so a null
							// result also reaches `putPursueTaskIntoCache`.
							TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
							if (relations != null) {
								for (TaskTermRelations relation : relations) {
									log.info("终端[{}] 生成任务,任务ID[{}]", relation.getTmnlAssetNo(), relation.getTaskId());
								}
							} else {
								log.error("终端[{}]生成任务失败!", tmnlAssetNo);
							}
							Thread.sleep(1);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				} catch (Exception e1) {
					log.error("", e1);
				}
				tmpStart = tmpEnd;
			}
		}
		
		public void run(){
			try{
				aReadFailListCall(start, end, reDate);
			}catch(Exception e){
				log.error("",e);
			}
		}

		public void setReDate(Date reDate) {
			this.reDate = reDate;
		}

		public void setStart(Long start) {
			this.start = start;
		}

		public void setEnd(Long end) {
			this.end = end;
		}

		public void setAreaCode(String areaCode) {
			this.areaCode = areaCode;
		}

		public void setUsingYXTable(int usingYXTable) {
			this.usingYXTable = usingYXTable;
		}
	}

	/**
	 * `splitTable == 1` selects the single-table threaded mode. Any other value selects the split
	 * positive/reverse mode, whose loop has no exit, so that path does not return.
	 */
	public  void start(Date reDate,String areaCode,int splitTable,int usingYXTable){
		if(splitTable == 1){
			purse(reDate,areaCode,usingYXTable);
		}else{
			purseNew(reDate,areaCode,usingYXTable);
		}
	}
	
	/**
	 * Re-runs every 30 minutes on the same day. It exits only when the count is below 1. An
	 * exception restarts the loop at once, without the 30-minute wait.
	 */
	private  void purse(Date reDate,String areaCode,int usingYXTable){
		long lastCount = -1;
		while (true) {
			try {
				LocalDate date = DateTimeUtil.Date2LocalDate(reDate);
				// The result is not used; only the call itself happens here.
				MsgProducer.getInstance();
				long rowCount = DataPursueDao.getInstance().getAReadFailListSize(DateTimeUtil.LocalDate2Date(date),areaCode,usingYXTable);
				log.info("AReadFailList记录总数[{}]", rowCount);
				if(rowCount < 1){
					log.error("在AReadFailList中查询无此记录,时间[{}]",reDate);
					break;
				}
				// If the count equals the previous pass's count, no threads start. The loop then
				// checks again every second until the count changes or drops to zero.
				if(lastCount == rowCount){
					Thread.sleep(1000);
					log.info("AReadFailList表刷新未结束,等待...");
					continue;
				}
				lastCount = rowCount;
				long start = 0;
				long end = 0;
				long num = rowCount;
				// Integer division, with the last thread taking the remainder. For example, with
				// 10 rows and 4 threads, `rowNum` is 2 and the ranges are `[0,2)`, `[2,4)`,
				// `[4,6)` and `[6,10)`.
				long rowNum =  num / threadNum;
				
				List<Thread> ths= new ArrayList<Thread>();
				long startTime = System.currentTimeMillis();
				for(int i = 0;i<threadNum;i++){
					end = i == threadNum - 1 ? num : start + rowNum;	// 最后一段含余下记录(记录数少于线程数时即全部)
					log.info("补招记录[{}]-[{}]", start,end);
					HisTask th = new HisTask();
					th.setReDate(reDate);
					th.setStart(start);
					th.setEnd(end);
					th.setAreaCode(areaCode);
					th.setUsingYXTable(usingYXTable);
					th.start();
					ths.add(th);
					start = end;
				}
				// Joining every thread before sleeping means the next pass never overlaps the
				// current one.
				for(Thread th:ths){
					th.join();
				}
				log.info("任务生成完成,耗时[{}]s,将在30分钟后重新启动",(System.currentTimeMillis()-startTime)/1000);
				Thread.sleep(1000*60*30);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
	
	/**
	 * Runs forever: it handles the positive table, then the reverse table, in this thread, then
	 * sleeps 30 minutes. An empty table is recorded in the front log and skipped. An exception
	 * skips the sleep and restarts at once.
	 */
	private void purseNew(Date reDate,String areaCode,int usingYXTable){
		while(true){
			try{
				long startTime = System.currentTimeMillis();
				MsgProducer.getInstance().init();
				LocalDate date = DateTimeUtil.Date2LocalDate(reDate);

				Date chgTime = DateTimeUtil.LocalDate2Date(date);

				long rowCntP = 0;
				long rowCntR = 0;

				log.info("开始读取A_P_READ_FAIL_LIST记录数");
				rowCntP = DataPursueDao.getInstance().getAPRReadFailListSize(true, chgTime,areaCode,usingYXTable);
				log.info("结束读取A_P_READ_FAIL_LIST记录数, 记录数:[{}]", rowCntP);
				log.info("开始读取A_R_READ_FAIL_LIST记录数");
				rowCntR = DataPursueDao.getInstance().getAPRReadFailListSize(false, chgTime,areaCode,usingYXTable);
				log.info("结束读取A_R_READ_FAIL_LIST记录数,记录数:[{}]", rowCntR);

				if (rowCntP > 0) {
					this.aReadFailListCall(true, chgTime,areaCode,usingYXTable);
				}else{
					FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "冻结任务--按照A_P_READ_FAIL_LIST召测任务发现记录为空");
					log.error("冻结任务--按照A_P_READ_FAIL_LIST召测任务发现记录为空");
				}

				if (rowCntR > 0) {
					this.aReadFailListCall(false, chgTime,areaCode,usingYXTable);
				}else{
					FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "冻结任务--按照A_R_READ_FAIL_LIST召测任务发现记录为空");
					log.error("冻结任务--按照A_R_READ_FAIL_LIST召测任务发现记录为空");
				}
				
				log.info("任务生成完成,耗时[{}]s,将在30分钟后重新启动",(System.currentTimeMillis()-startTime)/1000);
				Thread.sleep(1000*60*30);
			}catch(Exception e){
				log.error("",e);
			}
		}
	}

	/**
	 * Reads the whole table in one query, with no thread split, and creates a task per entry. The
	 * item codes depend on both the user category and the direction flag. Timing is in whole
	 * seconds, and `daoTime` covers only the list query.
	 */
	private void aReadFailListCall(boolean prFlag, Date time, String areaCode,int usingYXTable) {
		String tableName = "";
		if(prFlag){
			tableName = "A_P_READ_FAIL_LIST";
		}else{
			tableName = "A_R_READ_FAIL_LIST";
		}
		if(usingYXTable == 1){
			tableName = "OCEAN_STAT."+tableName;
		}
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "冻结任务--按照"+tableName+"补招开始");
		log.info("冻结任务--按照[{}]补招开始",tableName);
		long taskStartTime = System.currentTimeMillis() / 1000;
		long daoTime = 0;
		try {
			long startQueryTime = System.currentTimeMillis() / 1000;
			List<String> pureList = getDataPursueList(prFlag, time,areaCode,usingYXTable);
			daoTime = daoTime + (System.currentTimeMillis() / 1000 - startQueryTime);
			// The list comes back ordered with all `05` entries first, then all `00` entries, so
			// the `05` terminals get their tasks first.
			for (String tmp : pureList) {
				try {
					String tmnlAssetNo = tmp.split(";")[0];
					log.debug("终端资产号:[{}]根据打点进行补招测量点列表:[{}]",tmnlAssetNo, tmp);
					String consSort = tmp.split(";")[1];
					String[] pnTmp = tmp.split(";")[2].split(",");

					List<String> tmnlAssetNos = new ArrayList<>();
					tmnlAssetNos.add(tmnlAssetNo);

					List<HisDataItem> hisDataItems = new ArrayList<HisDataItem>();
					ArrayList<Item> codeItems = new ArrayList<Item>();
					// 按用户类别(05与其他)及正反向确定召测数据项
					if (consSort.equals("05")) {
						if (prFlag) {
							Item code = new Item("11365F", "");
							codeItems.add(code);
						} else {
							Item code = new Item("11367F", "");
							codeItems.add(code);
						}
					} else {
						if (prFlag) {
							Item code = new Item("1131FF", "");
							codeItems.add(code);
							code = new Item("1631FF", "");
							codeItems.add(code);

						} else {
							Item code = new Item("1132FF", "");
							codeItems.add(code);
							code = new Item("1632FF", "");
							codeItems.add(code);
						}
					}
					for (String pn : pnTmp) {
						HisDataItem item = new HisDataItem();
						item.setStartTime(time);
						item.setEndTime(time);
						item.setCodes(codeItems);
						item.setPoint(Short.parseShort(pn));
						hisDataItems.add(item);
					}

					List<TaskTermRelations> relations = func.callHisData(tmnlAssetNos, hisDataItems);
					TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
					if (relations != null) {
						for (TaskTermRelations relation : relations) {
							log.info("终端[{}]生成任务,任务ID[{}]", relation.getTmnlAssetNo(), relation.getTaskId());
						}
					} else {
						log.error("终端[{}]生成任务失败!", tmnlAssetNo);
					}
					Thread.sleep(1);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		} catch (Exception e1) {
			log.error("", e1);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("冻结任务--按照"+tableName+"补招完成");
		sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime)
				.append("秒,");
		sb.append("从数据库读取记录共花费").append(daoTime).append("秒,");
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
		log.info(sb.toString());
	}
	/**
	 * Groups the rows of one table and day into entries of the form `asset;sort;pn,...`. It
	 * returns null when there is no connection or when any exception occurs, and the statement and
	 * result set are released in the finally block in both cases. A null `time` means today.
	 */
	public List<String> getDataPursueList(Boolean prFlag,Date time,String areaCode,int usingYXTable)
			throws SQLException {
		Connection conn = FrontDBService.getInstance().getConn();
		if (conn == null) {
			log.error("数据库链接未建立");
			return null;
		}
		String tableName = "";
		if(prFlag){
			tableName = "A_P_READ_FAIL_LIST";
		}else{
			tableName = "A_R_READ_FAIL_LIST";
		}
		if(usingYXTable == 1){
			tableName = "OCEAN_STAT."+tableName;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		List<String> pursueList = new ArrayList<String>();
		StringBuffer sbOther = null;
		List<String> pursueOtherList = new ArrayList<String>();
		long start = System.currentTimeMillis();
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateTime = "";
			if(time != null){
				dateTime = sdf.format(time);
			}else{
				dateTime = sdf.format(new Date());
			}
			StringBuffer sf = new StringBuffer();
			sf.append("SELECT A.TMNL_ASSET_NO, A.STAT_CONS_SORT, A.MP_SN\t\n");
			sf.append("  FROM "+tableName+" A\t\n");
			// The statistics date is written into the SQL text as `yyyyMMdd`. Only the area value
			// is bound as parameter `:1`, and only when it is non-empty, matching the `setString`
			// below.
			sf.append(" WHERE A.STAT_DATE = TO_DATE('"+dateTime+"','yyyymmdd') ");
			if(areaCode != null && !areaCode.equalsIgnoreCase("")){
				// The filter column is `AREA_CODE` only when `usingYXTable` is 0. Any other value
				// filters on `ORG_NO`.
				if(usingYXTable == 0){
					sf.append(" AND A.AREA_CODE = :1");
				}else{
					sf.append(" AND A.ORG_NO = :1");
				}
			}
			sf.append(" ORDER BY A.TMNL_ASSET_NO\t\n");
			stmt = conn.prepareStatement(sf.toString(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(10000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			if(areaCode != null && !areaCode.equalsIgnoreCase("")){
				stmt.setString(1, areaCode);
			}
			rs = stmt.executeQuery();
			String tmnlAssetNo = "";
			String tmpString = "";
			String consSort = "";
			long count = 0;
			// Relies on `ORDER BY TMNL_ASSET_NO`. A terminal's rows must be consecutive, because a
			// new asset number flushes the previous terminal's buffers. Rows with a null or empty
			// asset number are skipped without being counted.
			while (rs.next()) {
				tmpString = rs.getString(1);
				if (tmpString == null || tmpString.equals("")) {
					continue;
				}
				if (!(tmpString.equals(tmnlAssetNo))) {
					tmnlAssetNo = tmpString;

					// A buffer is flushed only if it ends in a comma, meaning it received at least
					// one point. A terminal with only non-`05` rows therefore produces no `05`
					// entry.
					if (sb != null && sb.toString().endsWith(",")) {
						sb.setLength(sb.length() - 1);
						pursueList.add(sb.toString());
					}
					sb = new StringBuffer();
					sb.append(tmnlAssetNo).append(";").append("05;");
					if (sbOther != null && sbOther.toString().endsWith(",")) {
						sbOther.setLength(sbOther.length() - 1);
						pursueOtherList.add(sbOther.toString());
					}
					sbOther = new StringBuffer();
					sbOther.append(tmnlAssetNo).append(";").append("00;");
				}

				consSort = rs.getString(2);
				// A null category counts as non-`05`. JDBC `getShort` returns 0 for an SQL NULL,
				// so a null `MP_SN` is recorded as point 0. For example, the rows `(T1,05,1)`,
				// `(T1,03,2)`, `(T1,03,3)` and `(T2,05,4)` give `T1;05;1`, `T2;05;4` and
				// `T1;00;2,3`.
				if (consSort != null && consSort.equalsIgnoreCase("05")) {
					sb.append(rs.getShort(3)).append(",");
				} else {
					sbOther.append(rs.getShort(3)).append(",");
				}
				count = count + 1;
				// Logs progress every 20,000 counted rows, along with the seconds spent since the
				// previous log.
				if(count % 20000 == 0){
					long end = System.currentTimeMillis();
					log.info(" 读取数据库到第 [{}]个2万条!耗时[{}]秒",count/20000,(end - start)/1000);
					start = System.currentTimeMillis();
				}
			}
			// The final terminal's buffers are never followed by a change of asset number, so they
			// are flushed here after the loop.
			if (sb != null && sb.toString().endsWith(",")) {
				sb.setLength(sb.length() - 1);
				pursueList.add(sb.toString());
			}

			if (sbOther != null && sbOther.toString().endsWith(",")) {
				sbOther.setLength(sbOther.length() - 1);
				pursueOtherList.add(sbOther.toString());
			}
			pursueList.addAll(pursueOtherList);
			
			return pursueList;
		} catch (Exception e) {
			log.error("数据库连接异常", e);
			return null;
		} finally {
			FrontDBService.freeConn(rs);
			FrontDBService.freeConn(conn, stmt);
		}
	}
	/**
	 * Sets up logging and the shared JDBC template, then reads the area code, mode, split flag and
	 * table flag from standard input. An empty area means all areas. A non-numeric mode or split
	 * flag falls back to 1, and a non-numeric table flag falls back to 0.
	 */
	public static void main(String[] args) {
		LogUtil.init();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		DatabaseUtil databaseUtil = new DatabaseUtil();
		databaseUtil.getConnection();
		ShareGlobalObj.jdbcTemplate = databaseUtil.setGlobalJdbcTemplate();
		FrontDBService.jdbcTemplate = ShareGlobalObj.jdbcTemplate;
		FrontDBService.getInstance().initConn();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date reDate = new Date();
		String dateStr = "0";
		String areaCode = "";
		int mod = 1;
		int splitTable = 1;
		int usingYXTable = 0;
		List<Date> execDateList = new ArrayList<Date>();
		boolean isContinue = true;
		log.info("请输入AreaCode(直接回车代表补招所有AreaCode数据):");  
		try {
			areaCode = reader.readLine();
			log.info("请选择任务模式(1:立即执行2:定时任务):");  
			try{
				mod = Integer.parseInt(reader.readLine());
			}catch(Exception e){
				log.error("输入类型不对,默认模式为立即执行");
				mod = 1;
			}
			
			log.info("请选择是否正反向分表(1:老模式不分表2:新架构正反向分表):");
			try{
				splitTable = Integer.parseInt(reader.readLine());
			}catch(Exception e){
				log.error("输入类型不对,默认模式为立即执行");
				splitTable = 1;
			}
			
			log.info("请选择是否使用营销表(0:不使用表1:使用,比如AH QH):");
			try{
				usingYXTable = Integer.parseInt(reader.readLine());
			}catch(Exception e){
				log.error("输入不对,默认模式为不使用表");
				usingYXTable = 0;
			}
			// Mode 2 collects execution times. Any other mode value, including those outside 1 and
			// 2, takes the immediate branch and reads one task date.
			switch(mod){
			case 2:
				log.info("选择模式为定时任务");
				log.info("请输入定时任务执行时间,按照时间先后顺序(yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss):");  
				while(isContinue){
					// Blank lines are re-read. A single unparsable time among the comma-separated
					// values clears the whole list and asks for all of them again.
					while((dateStr = reader.readLine()).equals("")){
						log.debug("输入任务日期 为空,重新输入..");
					}
					String[] dateStrs = dateStr.split(",");
					for(String tmpDateStr:dateStrs){
						try {
							Date tmpDate = sdf.parse(tmpDateStr);
							execDateList.add(tmpDate);
							isContinue = false;
						} catch (ParseException e1) {
							log.error("",e1);
							isContinue = true;
							execDateList.clear();
							log.debug("输入有误,请重新输入定时任务执行时间(yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss):..");
							break;
						}
					}
				}
				break;
			default:
				log.info("选择模式为立即执行");
			    log.info("请输入任务日期 格式(yyyy-MM-dd):");  
				while(isContinue){
					try {
						while((dateStr = reader.readLine()).equals("")){
							log.debug("输入任务日期 为空,重新输入..");
						}
					} catch (IOException e) {
						log.error("",e);
					}
					try {
						reDate = dateFormat.parse(dateStr);	
						isContinue = false;
					} catch (ParseException e) {
						log.error("",e);
						log.debug("输入任务日期 格式错误,重新输入..");
					}
				}
			}
			
			switch(mod){
			case 2:
				if(areaCode != null && !areaCode.equalsIgnoreCase("")){
					log.info("AreaCode=[{}] 任务执行日期[{}]",areaCode,dateStr);  
				}else{
					log.info("补招所有AreaCode数据,任务执行日期[{}]",dateStr);  
				}
				// Times are handled in the order entered. A time already past starts at once.
				for(Date tmpDate:execDateList){
					int c = 0;
					// Polls every 10 seconds. While at least an hour remains, it logs about every
					// 10 minutes (60 polls); after that, about every minute (6 polls).
					while(System.currentTimeMillis() < tmpDate.getTime()){
						Thread.sleep(10000);
						c = c+1;
						if((tmpDate.getTime() - System.currentTimeMillis())/1000/60/60 > 0){
							if(c%60 == 0){
								log.info("距离下次任务执行时间间隔[{}]小时",(tmpDate.getTime() - System.currentTimeMillis())/1000/60/60);
							}
							continue;
						}
						if(c%6 == 0){
							log.info("距离下次任务执行时间间隔[{}]分钟",(tmpDate.getTime() - System.currentTimeMillis())/1000/60);
						}
					}
					
					if(areaCode != null && !areaCode.equalsIgnoreCase("")){
						log.info("AreaCode=[{}] 任务日期[{}]",areaCode,dateStr);   
					}else{
						log.info("补招所有AreaCode数据,任务执行日期[{}]",dateStr);  
					}
					final PursueAReadFailListMain pursue = new PursueAReadFailListMain();
					// Formatting and re-parsing only the date part drops the time of day, so the
					// run targets the calendar day of the execution time.
					final Date pursueDate = dateFormat.parse(sdf.format(tmpDate).split(" ")[0]);
					final String pursueArea = areaCode;
					final int pursueSplit = splitTable;
					final int pursueYX = usingYXTable;
					// Each run gets its own thread, so `main` goes on waiting for the next time
					// while earlier runs continue, and they share the static thread count.
					new Thread(() -> pursue.start(pursueDate,pursueArea,pursueSplit,pursueYX)).start();
				}
				break;
			default:
				if(areaCode != null && !areaCode.equalsIgnoreCase("")){
					log.info("AreaCode=[{}] 任务日期[{}]",areaCode,dateFormat.format(reDate));  
				}else{
					log.info("补招所有AreaCode数据,任务日期[{}]",dateFormat.format(reDate));  
				}
				// The immediate mode runs in the `main` thread itself. It only returns if `start`
				// returns, which the split-table mode never does.
				PursueAReadFailListMain pursue = new PursueAReadFailListMain();
				pursue.start(reDate,areaCode,splitTable,usingYXTable);
				break;
			}
				
		} catch (Exception e2) {
			log.error("",e2);
		}
	}
}
