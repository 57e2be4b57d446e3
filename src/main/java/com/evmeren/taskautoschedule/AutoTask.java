/*
 * Turns the task settings into Quartz cron jobs, all of class AutoTaskJob, on the shared
 * ShareGlobalObj.scheduler, which must be set before this runs. The taskGuidMap entries are first
 * sorted into hour lists by their type value. Jobs are then added in this order: main meter, a
 * daily reset, one per template in the global template map, pursue, and one curve pursue per entry
 * of the "curvepursue" property. Each job's JobDataMap holds its TTaskTemplate under the template
 * id string, and each job and its trigger share the same name and group. When usingCron is true,
 * the main, pursue and curve expressions are read from taskCronMap instead of being built from the
 * hour lists.
 */
package com.evmeren.taskautoschedule;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;
import com.evmeren.qmy.util.StringUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoTask {

	private static final Logger log = LoggerFactory.getLogger(AutoTask.class);

	/**
	 * Parses template reference times such as "08:30:15" into hour, minute and second.
	 */
	private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * 初始化配置文件中的任务调度信息
	 */
	public void initSchedule(Map<Byte, Byte> taskGuidMap, Map<String, String> taskCronMap,boolean usingCron) {
		log.info("配置自动任务调度信息");

		try {
			// Keys are hour nodes and values are task types; keys whose type is not 1 to 4 are
			// ignored.
			List<Integer> listMaster = new ArrayList<>();
			List<Integer> listPursue = new ArrayList<>();
			List<Integer> listAll = new ArrayList<>();
			List<Integer> listCurve = new ArrayList<>();
			
			Iterator<Entry<Byte, Byte>> iter = taskGuidMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<Byte, Byte> entry = iter.next();

				log.debug("分配任务时间节点为[{}]任务类型为[{}]", entry.getKey(), entry.getValue());

				switch (entry.getValue().byteValue()) {
				case 1: { // 主表任务
					listMaster.add(entry.getKey().intValue());
					break;
				}
				case 2: { // 全数据，只取6点以后的时间节点
					// Only keys strictly greater than 6 are kept, so node 6 is dropped and node 7
					// is kept.
					if (entry.getKey().intValue() > 6) {
						listAll.add(entry.getKey().intValue());
					}
					break;
				}
				case 3: { // 补招
					listPursue.add(entry.getKey().intValue());
					break;
				}
				case 4: { // 曲线数据
					listCurve.add(entry.getKey().intValue());
					break;
				}
				default:
					break;
				}
			}

			// 配置采集时间
			try {
				// 主表数据采集时间
				TTaskTemplate taskMaster = new TTaskTemplate();
				// The job name is the id string and the group is the template name, so each
				// built-in task (ids -1, -4, -3) gets a distinct job key.
				taskMaster.setTemplateId(-1L);
				taskMaster.setReportCycle(120);
				taskMaster.setReportCycleUnit("2");
				taskMaster.setTemplateName("MainMeterTask");
				String ruleMaster = "";

				if (usingCron) {
					// Only the emptiness of this result is checked below; an expression that is
					// present is passed to cronSchedule unvalidated.
					ruleMaster = StringUtil.removeNull(taskCronMap.get("MainMeterTask"));
				} else {
					if (!listMaster.isEmpty()) {
						int master;
						StringBuilder hoursMaster = new StringBuilder();
						Collections.sort(listMaster);
						for (Integer integer : listMaster) {
							master = integer;
							hoursMaster.append(String.format("%d,", master));
						}
						// For example, listMaster [12,0,8] sorts to "0,8,12,", the trailing comma
						// is removed, and the rule becomes "0 0 0,8,12 * * ?", firing on the hour
						// at 0, 8 and 12.
						ruleMaster = String.format("0 0 %s * * ?", hoursMaster.deleteCharAt(hoursMaster.length() - 1).toString());
					}
				}
				if (!ruleMaster.isEmpty()) {
					log.info("主表任务时间表达式为[{}]", ruleMaster);

					// Any exception from here to the end of the template loop reaches the catch
					// below, which skips everything left in this section, including the reset job
					// and the template jobs.
					final JobDetail jobDetail = newJob(AutoTaskJob.class).withIdentity(taskMaster.getTemplateId().toString(), taskMaster.getTemplateName()).build();
					// JobDataMap 传Template对象
					jobDetail.getJobDataMap().put(taskMaster.getTemplateId().toString(), taskMaster);

					final Trigger trigger = newTrigger().withIdentity(taskMaster.getTemplateId().toString(), taskMaster.getTemplateName()).withSchedule(cronSchedule(ruleMaster)).build();

					log.info("[{}]([{}]:[{}])", taskMaster.getTemplateName(), taskMaster.getTemplateId().toString(), ruleMaster);
					// The cast holds because the trigger was built with cronSchedule.
					ShareGlobalObj.scheduler.scheduleJob(jobDetail, (CronTrigger) trigger);
				} else {
					log.error("主表任务时间配置为空");
				}

				// 每天23:59执行重置任务
				TTaskTemplate taskReset = new TTaskTemplate();
				taskReset.setTemplateId(-4L);
				taskReset.setReportCycle(120);
				taskReset.setReportCycleUnit("0");
				taskReset.setTemplateName("ResetTask");
				// The reset job runs daily at 23:59:00 and does not depend on usingCron or the
				// hour lists.
				String rulePuruse = "0 59 23 * * ?";

				final JobDetail jobDetailPursue = newJob(AutoTaskJob.class).withIdentity(taskReset.getTemplateId().toString(), taskReset.getTemplateName()).build();
				// JobDataMap 传Template对象
				jobDetailPursue.getJobDataMap().put(taskReset.getTemplateId().toString(), taskReset);

				final Trigger triggerPursue = newTrigger().withIdentity(taskReset.getTemplateId().toString(), taskReset.getTemplateName()).withSchedule(cronSchedule(rulePuruse)).build();

				log.info("[{}]([{}]:[{}])", taskReset.getTemplateName(), taskReset.getTemplateId().toString(), rulePuruse);
				ShareGlobalObj.scheduler.scheduleJob(jobDetailPursue, (CronTrigger) triggerPursue);

				// 根据 TaskTemplate 不同设置的采集周期单位和周期
				TTaskTemplate tmpTemplate = null;
				// Each template's job name is its id and its group is the id plus "Group".
				Iterator<Entry<Long, TTaskTemplate>> taskIterator = ShareGlobalObj.getInstance().getTemplateMap()
						.entrySet().iterator();
				while (taskIterator.hasNext()) {
					Entry<Long, TTaskTemplate> intryTmp = taskIterator.next();
					// A template with a non-numeric unit, an unparsable reference time or an
					// invalid expression is logged and skipped, and the loop goes on to the next
					// template.
					try {
						log.debug("准备调度任务,TemplateID为[{}]", intryTmp.getKey());

						tmpTemplate = intryTmp.getValue();
						// 任务执行周期单位
						// 0 - 分
						// 1 - 小时
						// 2 - 天
						// 3 - 月
						int unitType = Integer.parseInt(tmpTemplate.getReportCycleUnit());
						// 任务执行周期
						int cycle = tmpTemplate.getReportCycle();
						// 任务基准时间
						LocalTime localTime = LocalTime.parse(tmpTemplate.getReferenceTime(), formatter);
						int hour = localTime.getHour();
						int min = localTime.getMinute();
						int sec = localTime.getSecond();

						String rule = "";
						// Unit 0 with reference 08:30:15 and cycle 15 gives "15 30/15 * * * ? ",
						// which fires at second 15 of minutes 30 and 45 every hour. Unit 1 with
						// hour 8 and cycle 4 fires at hours 8, 12, 16 and 20.
						switch (unitType) {
						case 0:
							rule = String.format("%d %d/%d * * * ? ", sec, min, cycle);
							break;
						case 1:
							rule = String.format("%d %d %d/%d * * ? ", sec, min, hour, cycle);
							break;
						case 2:
							// 全数据时间节点按参考时间偏移后追加到执行小时中
							StringBuilder hoursAll = new StringBuilder();
							int all;
							for (Integer integer : listAll) {
								all = integer;
								// Each all-data node is shifted by (reference hour - 3) and
								// wrapped to 24 hours. For example, node 9 with reference hour 8
								// gives (9-3+8)%24 = 14, so with cycle 1 the hours become "8,14"
								// and the day field becomes "1/1".
								hoursAll.append(String.format("%d,", (all - 3 + hour) % 24));
							}
							// The day-of-month field 1/cycle fires on day 1 of the month and then
							// every cycle days.
							if (!listAll.isEmpty()) {
								rule = String.format("%d %d %d,%s 1/%d * ?", sec, min, hour, hoursAll.deleteCharAt(hoursAll.length() - 1).toString(), cycle);
							} else {
								rule = String.format("%d %d %d 1/%d * ?", sec, min, hour, cycle);
							}
							break;
						case 3:
							// 每月一号执行
							rule = String.format("%d %d %d 1 1/%d ?", sec, min, hour, cycle);
							break;
						default:
							// Any other unit value falls back to the same daily form as unit 2,
							// without the all-data hours.
							rule = String.format("%d %d %d 1/%d * ?", sec, min, hour, cycle);
							break;
						}

						final JobDetail jobDetail = newJob(AutoTaskJob.class)
								.withIdentity(tmpTemplate.getTemplateId().toString(), tmpTemplate.getTemplateId().toString() + "Group").build();

						// JobDataMap 传Template对象
						jobDetail.getJobDataMap().put(tmpTemplate.getTemplateId().toString(), tmpTemplate);

						final Trigger trigger = newTrigger().withIdentity(tmpTemplate.getTemplateId().toString(), tmpTemplate.getTemplateId().toString() + "Group")
								.withSchedule(cronSchedule(rule)).build();

						log.info("任务[{}]([{}]:[{}])", tmpTemplate.getTemplateName(), tmpTemplate.getTemplateId().toString(), rule);

						ShareGlobalObj.scheduler.scheduleJob(jobDetail, (CronTrigger) trigger);
					} catch (Exception e) {
						log.error("自动任务策略配置格式错误:", e);
						continue;
					}
				}

			} catch (Exception e) {
				log.error("", e);
			}

			// 配置补招时间
			try {

				// The pursue job has its own try, so a failure in the section above does not stop
				// it from being scheduled.
				TTaskTemplate taskPursue = new TTaskTemplate();	
				taskPursue.setTemplateId(-3L);
				taskPursue.setReportCycle(120);
				taskPursue.setReportCycleUnit("0");
				taskPursue.setTemplateName("PurseTask");
				String rulePuruse = "";
				
				if (usingCron) {
					rulePuruse = StringUtil.removeNull(taskCronMap.get("PurseTask"));
				} else {
					if(!listPursue.isEmpty()) {
						int pursue;
						StringBuilder hoursPursue = new StringBuilder();
						Collections.sort(listPursue);
						for (Integer integer : listPursue) {
							pursue = integer;
							hoursPursue.append(String.format("%d,", pursue));
						}
						// Built the same way as the main rule. For example, pursue hours [3,1]
						// give "0 0 1,3 * * ?".
						rulePuruse = String.format("0 0 %s * * ?", hoursPursue.deleteCharAt(hoursPursue.length() - 1).toString());
					}
				}

				if (!rulePuruse.isEmpty()) {
					log.info("补招ID为[{}]任务时间表达式为[{}]", taskPursue.getTemplateId().toString(), rulePuruse);

					final JobDetail jobDetailPursue = newJob(AutoTaskJob.class).withIdentity(taskPursue.getTemplateId().toString(), taskPursue.getTemplateName()).build();
					// JobDataMap 传Template对象
					jobDetailPursue.getJobDataMap().put(taskPursue.getTemplateId().toString(), taskPursue);

					final Trigger triggerPursue = newTrigger().withIdentity(taskPursue.getTemplateId().toString(), taskPursue.getTemplateName()).withSchedule(cronSchedule(rulePuruse)).build();

					log.info("任务[{}]([{}]:[{}])", taskPursue.getTemplateName(), taskPursue.getTemplateId().toString(), rulePuruse);
					ShareGlobalObj.scheduler.scheduleJob(jobDetailPursue, (CronTrigger) triggerPursue);

				} 
				else
				{
					log.error("补招任务时间配置为空");
				}
			} catch (Exception e) {
				log.error("", e);
			}

			// 配置曲线补招时间

			try {
				// The property holds entries separated by ";", each written as "id:table". For
				// each entry, the id becomes the template id and the table becomes the pursue
				// table.
				String curvePursueInfo = PropertiesUtils.getProperty("curvepursue");
				if(curvePursueInfo != null && !curvePursueInfo.equalsIgnoreCase("")) {
					
					String curvePursuelist[] = curvePursueInfo.split(";");
					for (int i = 0; i < curvePursuelist.length; i++) {
						
						TTaskTemplate taskCurvePursue = new TTaskTemplate();
						// The id is parsed as an int before widening to long. A non-numeric id or
						// an entry without ":" throws, and the catch below then abandons all
						// remaining entries.
						taskCurvePursue.setTemplateId((long) Integer.parseInt(curvePursuelist[i].split(":")[0]));
						taskCurvePursue.setReportCycle(120);
						taskCurvePursue.setReportCycleUnit("0");
						taskCurvePursue.setTemplateName("CurvePurseTask");
						taskCurvePursue.setPursueTable(curvePursuelist[i].split(":")[1]);
						
						String ruleCurve = "";
						if (usingCron) {
							// With usingCron, every curve entry uses the same "CurvePurseTask"
							// expression.
							ruleCurve = StringUtil.removeNull(taskCronMap.get("CurvePurseTask"));
						} else {
							if (!listCurve.isEmpty()) {
								int Curve;
								StringBuilder hoursCurve = new StringBuilder();
								Collections.sort(listCurve);
								for (Integer integer : listCurve) {
									Curve = integer;
									hoursCurve.append(String.format("%d,", Curve));
								}
								// 每个曲线补招任务的执行分钟错开15分钟
								ruleCurve = String.format("0 "+Integer.toString((i*15)%60)+" %s * * ?", hoursCurve.deleteCharAt(hoursCurve.length() - 1).toString());
							}
						}
						if (!ruleCurve.isEmpty()) {
							log.info("曲线补招ID为[{}]任务时间表达式为[{}]", taskCurvePursue.getTemplateId().toString(), ruleCurve);
		
							// All curve jobs share the group "CurvePurseTask" and are named by id,
							// so two entries with the same id give the same job key.
							final JobDetail jobDetailCurve = newJob(AutoTaskJob.class)
									.withIdentity(taskCurvePursue.getTemplateId().toString(), taskCurvePursue.getTemplateName()).build();
							// JobDataMap 传Template对象
							jobDetailCurve.getJobDataMap().put(taskCurvePursue.getTemplateId().toString(), taskCurvePursue);
		
							final Trigger triggerCurve = newTrigger().withIdentity(taskCurvePursue.getTemplateId().toString(), taskCurvePursue.getTemplateName())
									.withSchedule(cronSchedule(ruleCurve)).build();
		
							log.info("任务[{}]([{}]:[{}])", taskCurvePursue.getTemplateName(), taskCurvePursue.getTemplateId().toString(), ruleCurve);
							ShareGlobalObj.scheduler.scheduleJob(jobDetailCurve, (CronTrigger) triggerCurve);
		
						} 
					}
				}
				else {
					// A missing or empty property only logs and schedules nothing.
					log.debug("未配置曲线补招任务信息");
				}
				
			} catch (Exception e) {
				log.error("", e);
			}

		} catch (Exception e) {
			// Catches anything thrown while the hour lists are being built, for example a null key
			// or value in taskGuidMap.
			log.error("", e);
		}

	}
}
