/*
 * Polls a task table for terminals that still have unread rows, marks each terminal's rows as
 * read, and hands that terminal's filtered meter tasks to a pooled MeterOpsDiffuenceProcess.
 * queryTmnls lists the terminal asset numbers, queryTasks turns one terminal's unread rows into
 * MeterOpsModel objects, and updateTmnlReadFlag sets READ_FLAG to '1' so the next pass skips them.
 * Dispatch pauses while the static counter is above 300. After each pass the thread sleeps 30
 * minutes, then updateFailedUnRead clears READ_FLAG on rows whose STEP is not '100', so those rows
 * are picked up again on the next pass.
 */
package com.evmeren.edasmain;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.FixedThreadPool;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterOpsThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(MeterOpsThread.class);
	private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
	
	/**
	 * Incremented once per dispatched terminal in run, and run waits while it is above 300;
	 * nothing in this class decrements it.
	 */
	public static AtomicInteger count = new AtomicInteger(0);
	/**
	 * Public and static, and concatenated into all four SQL statements here, so changing it
	 * redirects every query and update of this class.
	 */
	public static String table_name = "I_METER_TEST";
	
	public MeterOpsThread(){
		super("MeterOpsThread");
	}
	
	/**
	 * Returns each distinct TMNL_ASSET_NO whose READ_FLAG is null, read forward-only in fetches of
	 * 5000 rows; try-with-resources closes the connection, statement and result set, and no
	 * matching rows gives an empty list.
	 */
	private List<String> queryTmnls() throws Exception{
		List<String> list = new ArrayList<String>();
		String sql = new StringBuilder()
				 .append("SELECT DISTINCT I.TMNL_ASSET_NO FROM ")
		         .append(table_name)
		         .append(" I WHERE I.READ_FLAG IS NULL")
		         .toString();
		try (Connection connection = shareGlobalObj.jdbcTemplate.getDataSource().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
			statement.setFetchSize(5000);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					try {
						// A row whose value throws here is skipped, so one bad row does not abort
						// the whole list.
						String terminalId = StringUtil.removeNull(resultSet.getString("TMNL_ASSET_NO"));
						list.add(terminalId);
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
		return list;
	}
	
	//读取表,查询该终端的所有未执行的任务
	private List<MeterOpsModel> queryTasks(String tmnlAssetNo){
		List<MeterOpsModel> tasks = new ArrayList<MeterOpsModel>();
		String querySql = new StringBuilder()
		        .append("SELECT * FROM ")
		        .append(table_name)
		        .append(" I WHERE I.READ_FLAG IS NULL AND I.TMNL_ASSET_NO = ?")
		        .toString();
		List<Map<String, Object>> detailsList = shareGlobalObj.jdbcTemplate.queryForList(querySql, new Object[] {tmnlAssetNo});
		for(int j= 0; j < detailsList.size(); j++){
			MeterOpsModel model = new MeterOpsModel();
			Map<String,Object> map = detailsList.get(j);
			String tmnlId = StringUtil.removeNull(map.get("TMNL_ASSET_NO"));
			String protocolCode = StringUtil.removeNull(map.get("PROTOCOL_CODE"));//规约编号
			String commAddr = StringUtil.removeNull(map.get("COMM_ADDR"));//表地址
			String port = StringUtil.removeNull(map.get("COLL_PORT"));//端口号
			String baudrate = StringUtil.removeNull(map.get("BAUDRATE"));//波特率
			String factory = StringUtil.removeNull(map.get("METER_FACTORY"));//厂家
			String volt = StringUtil.removeNull(map.get("METER_VOLT"));//电压等级
			String a6 = StringUtil.removeNull(map.get("A6"));//类型
			String meterNo = StringUtil.removeNull(map.get("METER_NO"));//序列号
			// Rows missing a terminal id, meter address or port are dropped; together with the
			// protocol check below, a terminal can yield an empty list, which run still
			// dispatches.
			if(tmnlId.isEmpty() || commAddr.isEmpty() || port.isEmpty()){
				continue;
			}
			if(!(protocolCode.equals("5") || protocolCode.equals("6") || protocolCode.equals("24"))){
				//只处理规约号5、6、24
				continue;
			}
			// The method parameter is stored, not the row's tmnlId; the row value only serves the
			// emptiness check above.
			model.setTmnlAssetNo(tmnlAssetNo);
			model.setProtocolCode(protocolCode);
			model.setCommAddr(commAddr);
			try{
				// A port that does not parse, for example "A1", falls back to port 31 instead of
				// dropping the task.
				model.setPort(Integer.parseInt(port));
			}catch(Exception e){
				model.setPort(31);
			}	
			model.setBaudrate(baudrate);
			model.setMeterFactory(factory);
			model.setMeterVolt(volt);
			model.setA6(a6);
			model.setMeterNo(meterNo);
			tasks.add(model);
		}
		return tasks;
	}
	
	private void updateTmnlReadFlag(String tmnlId){
		String sql = new StringBuilder()
				.append("UPDATE ")
				.append(table_name)
				.append(" I SET I.READ_FLAG = '1' WHERE I.TMNL_ASSET_NO = ?")
				.toString();
		shareGlobalObj.jdbcTemplate.update(sql, new Object[]{tmnlId});
	}
	
	/**
	 * Applies to the whole table, not one terminal: any row whose STEP is null or anything but
	 * '100' becomes unread again.
	 */
	private void updateFailedUnRead(){
		String sql = new StringBuilder()
				.append("UPDATE ")
				.append(table_name)
				.append(" I SET I.READ_FLAG = NULL WHERE I.STEP != '100' OR I.STEP IS NULL")
				.toString();
		shareGlobalObj.jdbcTemplate.update(sql);
	}

	@Override
	public void run() {
		while (true) {
			try {
				log.debug("遍历终端档案");
				List<String> tmnlList = this.queryTmnls();
				log.debug("终端数目为[{}]",tmnlList.size());
				for (int i = 0; i < tmnlList.size(); i++) {
					// Checks every 5 seconds until the counter drops to 300 or below; an
					// interrupted sleep just checks again.
					while (count.get() > 300) {
						try {
							log.info("当前队列共计:[{}] 已经进行到了第[{}]个,目前仍然有超过300个线程在操作运行,暂停5秒检测", tmnlList.size(), i);
							Thread.sleep(5000);
						} catch (Exception e) {
							continue;
						}
					}
					String tmnlAssetNo = tmnlList.get(i);
					log.debug("加载档案[{}]", tmnlAssetNo);
					TerminalObject tmnlObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
					// A terminal missing from the shared cache is loaded before its tasks are
					// read; the outcome of the load is not checked.
					if (tmnlObj == null) {
						GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
					}
					log.debug("查询终端[{}]的任务表", tmnlAssetNo);
					List<MeterOpsModel> tasksList = this.queryTasks(tmnlAssetNo);
					log.debug("终端[{}]的任务表数目为[{}]", tmnlAssetNo,tasksList.size());
					try {
						log.debug("更新终端[{}]的任务为已读", tmnlAssetNo);
						// The rows are marked read before the process is built and submitted, so a
						// failure in the next steps leaves them read until updateFailedUnRead
						// resets the ones whose STEP is not '100'.
						this.updateTmnlReadFlag(tmnlAssetNo);
						MeterOpsDiffuenceProcess process = new MeterOpsDiffuenceProcess(tmnlAssetNo, tasksList);
						count.incrementAndGet();
						FixedThreadPool.startWithoutResult(process);
					} catch (Exception e1) {
						continue;
					}
				}
			} catch (Exception ex) {
				log.error("遍历终端档案异常", ex);
			}
			try {
				log.debug("主线程全部执行完了,休息30分钟");
				// 1800000 ms is 30 minutes; if the sleep throws, continue starts the next pass
				// without running updateFailedUnRead.
				Thread.sleep(1800000);
			} catch (Exception ex) {
				continue;
			}
			log.debug("休息结束,失败的全部取消已读");
			try {
				this.updateFailedUnRead();
			} catch (Exception ex) {
				log.error("失败任务取消已读异常", ex);
			}
		}
	}

}
