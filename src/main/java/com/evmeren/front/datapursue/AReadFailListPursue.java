/*
 * Runs a background thread that, about once an hour, reads the read-fail list size from
 * GlobalResource and pulls the list in chunks. For each entry whose terminal ShareGlobalObj knows,
 * it builds one history-data request per measurement point, dated today. It sends the requests
 * through the shared IFuncAggregation and puts the returned task relations into TaskHandle's
 * pursue cache. Each entry is read as asset number, consSort code and comma-separated point
 * numbers, joined by semicolons.
 */
package com.evmeren.front.datapursue;

import com.evmeren.ami.front.taskschedule.TaskHandle;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.FuncAggregationImpl;
import com.evmeren.fe.commdefine.task.HisDataItem;
import com.evmeren.fe.commdefine.task.IFuncAggregation;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据打点失败列表对终端测量点进行补招
 *
 */
public class AReadFailListPursue {
	private static final Logger log = LoggerFactory
			.getLogger(AReadFailListPursue.class);

	private static int maxTaskSize = 2000;

	public static int getMaxTaskSize() {
		return maxTaskSize;
	}

	public static void setMaxTaskSize(int maxTaskSize) {
		AReadFailListPursue.maxTaskSize = maxTaskSize;
	}
	
	private IFuncAggregation func = FuncAggregationImpl.getSharedInstance();

	int maxSize = 30;

	private class HisTask extends Thread {

		public void aReadFailListCall(long count) {
			// Chunk size, with the list read backwards from count. With count 1,000,000 the first
			// read covers 200,000 to 1,000,000 and count drops to 200,000. The second read covers
			// 0 to 200,000, then count goes negative and the loop ends.
			int perSize = 800000;
			LocalDate now = LocalDate.now();
			// Computed once per call, so every chunk and terminal uses the same day, even past
			// midnight.
			Date callTime = DateTimeUtil.LocalDate2Date(now);
			while (count > 0) {
				try {
					long start = count - perSize > 0 ? count - perSize : 0;
					List<String> pureList = GlobalResource.getInstance()
							.getDataPursueList(start, count);
					count = count - perSize;
					for (String tmp : pureList) {
						// A malformed entry, an unparsable point or a failed call is logged here,
						// and only that terminal is skipped.
						try {
							String tmnlAssetNo = tmp.split(";")[0];
							if(ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo) == null){
								continue;
							}
							log.info("终端资产号:[{}]根据打点进行补招测量点列表:[{}]", tmnlAssetNo, tmp); 
							String consSort = tmp.split(";")[1];
							String[] pnTmp = tmp.split(";")[2].split(",");

							List<String> tmnlAssetNos = new ArrayList<String>();
							tmnlAssetNos.add(tmnlAssetNo);

							List<HisDataItem> hisDataItems = new ArrayList<HisDataItem>();
							ArrayList<Item> codeItems = new ArrayList<Item>();
							// Code 05 requests one data item and any other code requests four. All
							// points of the terminal share the same list.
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

							for (String pn : pnTmp) {
								HisDataItem item = new HisDataItem();
								// 起止时间设置为当天
								item.setStartTime(callTime);
								item.setEndTime(callTime);
								item.setCodes(codeItems);
								// Throws on a non-numeric or out-of-range point, which abandons
								// the whole entry before any request is sent.
								item.setPoint(Short.parseShort(pn));
								hisDataItems.add(item);
							}
							List<TaskTermRelations> relations = func.callHisData(
									tmnlAssetNos, hisDataItems);
							
							TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
							Thread.sleep(1);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		@Override
		public void run() {
			long rowCnt = 0;
			while (true) {
				try {

					rowCnt = GlobalResource.getInstance().getAReadFailListSize();
					if (rowCnt > 0) {
						aReadFailListCall(rowCnt);
					}
					int delay = 0;
					// Sleeps 60 one-minute steps between passes, logging the minutes left from 59
					// down to 0.
					while (delay++ < 60) {
						Thread.sleep(60 * 1000);
						log.info("----------------等待[{}]分钟后执行冻结采集任务------------------",60-delay);
					}
					
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

	}

	public void start() {
		AReadFailListPursue.HisTask ht = new AReadFailListPursue.HisTask();
		ht.start();
	}

	public static void main(String args[]) {
		AReadFailListPursue pursue = new AReadFailListPursue();
		pursue.start();
	}
}
