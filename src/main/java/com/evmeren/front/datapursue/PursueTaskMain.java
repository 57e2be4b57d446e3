/*
 * Runs data-recall ("pursue") jobs for terminals from a console prompt: main reads a mode, then
 * runs a task template at once, waits for given times and runs it, or registers Quartz cron jobs
 * built from rule records. For a template, start counts the matching TTmnlTask rows, splits them
 * into up to threadNum contiguous ranges and runs one PursueTemplateTask thread per range. Each
 * thread pages through its range 1000 rows at a time. For each terminal it builds real-time or
 * history call items per measurement point, hands them to the shared func aggregation, and passes
 * the returned task relations to TaskHandle's pursue cache. threadNum is read once from
 * config/fdb.xml when the class loads.
 */
package com.evmeren.front.datapursue;

import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplateDataId;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.ami.front.taskschedule.TaskHandle;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.FuncAggregationImpl;
import com.evmeren.fe.commdefine.task.HisDataItem;
import com.evmeren.fe.commdefine.task.IFuncAggregation;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.RealDataItem;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.database.DatabaseUtil;
import com.evmeren.qmy.logCtrl.LogUtil;
import com.evmeren.qmy.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 补招任务模板
 */
public class PursueTaskMain {

    private static final Logger log = LoggerFactory.getLogger(PursueTaskMain.class);

    /**
     * Single shared aggregation instance used by every worker thread for both real-time and
     * history calls.
     */
    private static IFuncAggregation func = FuncAggregationImpl.getSharedInstance();
    /**
     * Upper bound on the row span of one paged query, e.g. a range 0 to 2500 is fetched as 0-1000,
     * 1000-2000 and 2000-2500.
     */
    private final static long pagerSize = 1000L;
    /**
     * Number of worker threads start may create; stays 4 unless the static block reads a value
     * from fdb.xml.
     */
    private static int threadNum = 4;

    static {
        try {
            // The config path is the parent of the working directory plus config/fdb.xml, e.g.
            // /opt/app/bin becomes /opt/app/config/fdb.xml.
            String path = System.getProperty("user.dir");
            // A trailing separator is dropped first so lastIndexOf finds the parent boundary
            // rather than the final character.
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            int pos = path.lastIndexOf(File.separator);
            path = path.substring(0, pos + 1);
            path += "config";
            path += File.separator;
            path += "fdb.xml";
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities are switched off so parsing the config never fetches resources
            // referenced from inside it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(path);
            Element root = doc.getDocumentElement();
            // Only the first pursuethread element is read; a missing element gives a null item and
            // a non-numeric text fails parseInt, and both land in the catch that restores 4.
            String numStr = root.getElementsByTagName("pursuethread").item(0).getTextContent();
            threadNum = Integer.parseInt(numStr);
        } catch (Exception e) {
            log.error("加载配置错误现场数设置为默认值4(fdb.xml中未配置pursuethread)");
            threadNum = 4;
        }
    }

    /*
    提取起始测量点为list
     */
    public static List<Short> getMpList(String mpno) {

        // Parses a comma list whose entries are either a single point or an inclusive range a-b,
        // e.g. "1,3-5" gives [1, 3, 4, 5]. A null input gives an empty list. Entries must not
        // contain spaces, since parseShort rejects them.
        List<Short> mpList = new ArrayList<Short>();
        if (mpno == null) {
            return mpList;
        }
        String[] mpstrs = mpno.split(",");            //逗号分隔，支持a-b形式的测量点区间
        if (mpstrs == null) {
            log.error("测量点为空:[{}]", mpno);
            return mpList;
        }
        try {
            for (int i = 0; i < mpstrs.length; i++) {
                String[] tmpMpStrs = mpstrs[i].split("-");
                // A plain number splits into one part and is added as is; otherwise the first two
                // parts are the bounds and any further parts are ignored, so "1-2-3" yields 1 and
                // 2, while "5-3" yields nothing because the loop test fails at once.
                if (tmpMpStrs == null || tmpMpStrs.length <= 1) {
                    mpList.add(Short.parseShort(mpstrs[i]));
                } else {
                    for (int start = Short.parseShort(tmpMpStrs[0]); start <= Short.parseShort(tmpMpStrs[1]); start++) {
                        mpList.add((short) start);
                    }
                }
            }
            return mpList;
        } catch (Exception e) {
            log.error("测量点错误:[{}]", mpno);
        }
        return mpList;
    }

    /**
     * 召测实时数据
     */
    public static void callRealData(TTmnlTask tTmnlTask, List<TTaskTemplateDataId> tDataList, Date date) {

        // Builds one real-time item per measurement point for a single terminal and requests them
        // in one func call; the date argument is not read here. Failures are logged and swallowed,
        // so the caller's terminal loop keeps going.
        try {
            // 获取需要召测的终端
            String tmnlAssetNo = tTmnlTask.getId().getTmnlAssetNo();
            // A null asset number returns before any call is made.
            if (tmnlAssetNo == null)
                return;
            // 获取指标项中的测量点
            List<Short> pnList = getMpList(tTmnlTask.getMpSn());
            // 终端地址
            List<String> tmnlAssetNos = new ArrayList<String>();
            tmnlAssetNos.add(tmnlAssetNo);
            // 测量点列表
            List<RealDataItem> realDataItems = new ArrayList<RealDataItem>();

            // 补招实时数据的informationItems
            ArrayList<Item> codeItems = new ArrayList<Item>();
            for (TTaskTemplateDataId tmpdata : tDataList) {
                // One Item per template data row, with the protocol number as code and an empty
                // second argument.
                Item code = new Item(tmpdata.getProtocolNo(), "");
                codeItems.add(code);
            }
            // If the point list is empty, e.g. because mpSn is null, an empty item list is still
            // passed to func.
            for (Short pn : pnList) {
                RealDataItem item = new RealDataItem();
                // Every point's item shares the same codeItems list instance.
                item.setCodes(codeItems);	//设置实时数据召测内容
                item.setPoint(pn);		    //设置测量点
                realDataItems.add(item);
            }
            //召测
            List<TaskTermRelations> relations = func.callRealData(tmnlAssetNos, realDataItems);
            //存入缓存
            TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
            if (relations != null) {
                for (TaskTermRelations relation : relations) {
                    log.info("终端[{}]生成任务,任务ID[{}]", relation.getTmnlAssetNo(), relation.getTaskId());
                }
            } else {
                log.error("终端[{}]生成任务失败!", tmnlAssetNo);
            }
            //休眠
            Thread.sleep(1);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * 召测历史数据
     */
    public static void callHisData(TTmnlTask tTmnlTask, List<TTaskTemplateDataId> tDataList, Date date) {

        // Requests history data for one terminal over a window that starts at date and ends one
        // day later. The end is capped at the current time, so for a date at midnight today the
        // window ends now. Protocol numbers containing 5002 or 5003 are not requested as codes;
        // they only set the function code written onto the returned tasks.
        try {
            // 获取需要召测的终端
            String tmnlAssetNo = tTmnlTask.getId().getTmnlAssetNo();
            if (tmnlAssetNo == null)
                return;
            // 获取指标项中的测量点
            List<Short> pnList = getMpList(tTmnlTask.getMpSn());
            // 终端地址
            List<String> tmnlAssetNos = new ArrayList<String>();
            tmnlAssetNos.add(tmnlAssetNo);
            // 测量点列表
            List<HisDataItem> hisDataItems = new ArrayList<HisDataItem>();
            // 召测数据项
            ArrayList<Item> codeItems = new ArrayList<Item>();
            boolean isMin = false;
            boolean isHou = false;
            // The test is a substring match, so any protocol number containing these digits
            // anywhere is diverted to a flag.
            for (TTaskTemplateDataId tmpdata : tDataList) {
                // 5002/5003数据项不加入召测内容，只记录标志
                if (tmpdata.getProtocolNo().contains("5002")) {
                    isMin = true;
                    continue;
                } else if (tmpdata.getProtocolNo().contains("5003")) {
                    isHou = true;
                    continue;
                }
                Item code = new Item(tmpdata.getProtocolNo(), "");
                codeItems.add(code);
            }
            LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(date);
            dateTime = dateTime.plusDays(1);
            // Keeps the end time from lying in the future when the requested day is the current
            // one.
            if (dateTime.isAfter(java.time.LocalDateTime.now())) {
                dateTime = java.time.LocalDateTime.now();
            }
            // All points share the same window and the same code list instance.
            for (Short pn : pnList) {
                HisDataItem item = new HisDataItem();
                item.setStartTime(date);
                item.setEndTime(DateTimeUtil.LocalDateTime2Date(dateTime));
                item.setCodes(codeItems);
                item.setPoint(pn);
                hisDataItems.add(item);
            }
            //召测
            List<TaskTermRelations> relations = func.callHisData(tmnlAssetNos, hisDataItems);
            if (relations != null) {
                // 召测5002或5003时修改任务功能码
                for (int i = 0; i < relations.size(); i++) {
                    if (isMin)
                        relations.get(i).getTmpTermTaskInfo().setFuncCode((short) 0x5002);
                    if (isHou)
                        relations.get(i).getTmpTermTaskInfo().setFuncCode((short) 0x5003);
                }
            }
            //存入缓存
            TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
            if (relations != null) {
                for (TaskTermRelations relation : relations) {
                    log.info("终端[{}]生成任务,任务ID[{}]", relation.getTmnlAssetNo(), relation.getTaskId());
                }
            } else {
                log.error("终端[{}]生成任务失败!", tmnlAssetNo);
            }
            //休眠
            Thread.sleep(1);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Same history request as the three-argument version, but every protocol number becomes a
     * code, and only datatype 12 rewrites the returned tasks' function code, to 0x5002.
     */
    public static void callHisData(TTmnlTask tTmnlTask, List<TTaskTemplateDataId> tDataList, Date date, int datatype) {

        try {
            // 获取需要召测的终端
            String tmnlAssetNo = tTmnlTask.getId().getTmnlAssetNo();
            if (tmnlAssetNo == null)
                return;
            // 获取指标项中的测量点
            List<Short> pnList = getMpList(tTmnlTask.getMpSn());
            // 终端地址
            List<String> tmnlAssetNos = new ArrayList<String>();
            tmnlAssetNos.add(tmnlAssetNo);
            // 测量点列表
            List<HisDataItem> hisDataItems = new ArrayList<HisDataItem>();
            // 召测数据项
            ArrayList<Item> codeItems = new ArrayList<Item>();
            for (TTaskTemplateDataId tmpdata : tDataList) {
                Item code = new Item(tmpdata.getProtocolNo(), "");
                codeItems.add(code);
            }

            LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(date);
            dateTime = dateTime.plusDays(1);
            if (dateTime.isAfter(java.time.LocalDateTime.now())) {
                dateTime = java.time.LocalDateTime.now();
            }

            for (Short pn : pnList) {
                HisDataItem item = new HisDataItem();
                item.setStartTime(date);
                item.setEndTime(DateTimeUtil.LocalDateTime2Date(dateTime));
                item.setCodes(codeItems);
                item.setPoint(pn);
                hisDataItems.add(item);
            }

            //召测
            List<TaskTermRelations> relations = func.callHisData(tmnlAssetNos, hisDataItems);
            if (relations != null) {
                // 数据类型为12时修改任务功能码为5002
                for (int i = 0; i < relations.size(); i++) {
                    if (datatype == 12)
                        relations.get(i).getTmpTermTaskInfo().setFuncCode((short) 0x5002);
                }
            }
            //存入缓存
            TaskHandle.getSharedInstance("").putPursueTaskIntoCache(relations);
            if (relations != null) {
                for (TaskTermRelations relation : relations) {
                    log.info("终端[{}]生成任务,任务ID[{}]", relation.getTmnlAssetNo(), relation.getTaskId());
                }
            } else {
                log.error("终端[{}]生成任务失败!", tmnlAssetNo);
            }
            //休眠
            Thread.sleep(1);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Worker thread for one row range [start, end) of a template's TTmnlTask rows. It is a
     * non-static inner class, so it is created from the instance method start. All setters must be
     * called before start(), because the boxed start, end and flag are unboxed in templateReCall
     * and would throw if left null.
     */
    private class PursueTemplateTask extends Thread {
        private Date reDate;
        private List<TTaskTemplateDataId> tDataList;
        private Long start;
        private Long end;
        private Long templateId;
        private TTaskTemplate template;
        private List<String> terminalAddrs;
        /**
         * True means every terminal in the range is recalled; false means only terminals whose
         * run-record address is in terminalAddrs.
         */
        private Boolean flag;
        private String areaCode;
        /**
         * Table-structure selector passed through to every DAO query; main's prompt names 0 as the
         * collection layout and 1 as the marketing layout.
         */
        private int usingYXTable;

        public void templateReCall() {
            long tmpStart = start;
            long tmpEnd = start;
            while (tmpStart < end) {
                // The page end is min(tmpStart + 1000, end), so the last page of a range may be
                // shorter.
                tmpEnd = (tmpStart + PursueTaskMain.pagerSize <= end) ? tmpStart + PursueTaskMain.pagerSize : end;
                try {
                    // The same filters as the count query in start are passed, so page offsets
                    // index the same row set.
                    List<TTmnlTask> result = DataPursueDao.getInstance().getTTmnlTaskPager(tmpStart, tmpEnd, templateId, areaCode, flag,
                            terminalAddrs, usingYXTable);

                    for (TTmnlTask vo : result) {
                        try {
                            // The run record supplies the terminal address; without it, or with a
                            // null address, the terminal is logged and skipped.
                            RTmnlRun rt = DataPursueDao.getInstance().getRTmnlRun(
                                    vo.getId().getTmnlAssetNo(), usingYXTable);
                            if (rt == null || rt.getTerminalAddr() == null) {
                                log.error("rtmnlrun档案错误,终端资产号[{}]", vo.getId().getTmnlAssetNo());
                                continue;
                            }

                            // flag为true时补招全部终端，否则只补招地址集合中的终端
                            if (flag) {

                                // Data type 1 requests real-time data; every other type uses the
                                // three-argument history call, where the 5002/5003 flags apply.
                                switch (template.getDataType()) {
                                    case 1:
                                        callRealData(vo, tDataList, reDate);
                                        break;
                                    default:
                                        callHisData(vo, tDataList, reDate);
                                        break;
                                }

                            } else {
                                // List.contains compares with equals, so an address typed with
                                // surrounding spaces will not match.
                                if (!terminalAddrs.contains(rt.getTerminalAddr())) {
                                    continue;
                                }
                                switch (template.getDataType()) {
                                    case 1:
                                        callRealData(vo, tDataList, reDate);
                                        break;

                                    default:
                                        callHisData(vo, tDataList, reDate);
                                        break;
                                }
                            }
                            // The 10 ms pause follows each recalled terminal; skipped terminals
                            // continue without pausing, and a failing terminal is logged without
                            // stopping the page.
                            Thread.sleep(10);
                        } catch (Exception e) {
                            PursueTaskMain.log.error("", e);
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
                // The range advances even when fetching the page failed, so a bad page is skipped
                // rather than retried.
                tmpStart = tmpEnd;
            }
        }

        /**
         * Logs anything that escapes templateReCall, such as a null from an unset field, instead
         * of letting the thread die silently.
         */
        public void run() {
            try {
                templateReCall();
            } catch (Exception e) {
                log.error("", e);
            }
        }

        public void setReDate(Date reDate) {
            this.reDate = reDate;
        }

        public void settDataList(List<TTaskTemplateDataId> tDataList) {
            this.tDataList = tDataList;
        }

        public void setStart(Long start) {
            this.start = start;
        }

        public void setEnd(Long end) {
            this.end = end;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public void setTemplate(TTaskTemplate template) {
            this.template = template;
        }

        public void setTerminalAddrs(List<String> terminalAddrs) {
            this.terminalAddrs = terminalAddrs;
        }

        public void setFlag(Boolean flag) {
            this.flag = flag;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public void setUsingYXTable(int usingYXTable) {
            this.usingYXTable = usingYXTable;
        }

    }

    /**
     * Loads the template and its data rows, splits the matching rows across threads and blocks
     * until all threads finish. A template ID of -1 is handed off to PursueAReadFailListMain
     * instead. A missing template, no data rows or a zero row count logs and returns without
     * starting any thread.
     */
    public void start(Long templateId, Date reDate, List<String> terminalAddrs, Boolean flag, String areaCode, int usingYXTable) {
        try {
            if (templateId == -1) {
                PursueAReadFailListMain pursue = new PursueAReadFailListMain();
                pursue.start(reDate, areaCode, 1, usingYXTable);
                return;
            }
            TTaskTemplate template = DataPursueDao.getInstance().getTTaskTemplate(templateId);
            if (template == null) {
                log.error("任务模板ID号没有找到对应的任务模板,退出..");
                return;
            }
            List<TTaskTemplateDataId> tDataList = DataPursueDao.getInstance().getTTaskTemplateData(templateId);
            if (tDataList == null || tDataList.isEmpty()) {
                log.error("在TTaskTemplateData中查询无此记录,模板ID[{}]", templateId);
                return;
            }

            // 获取需要补抄的数据表的size
            long rowCount = DataPursueDao.getInstance().getTTmnlTaskSize(templateId, areaCode, flag, terminalAddrs, usingYXTable);
            log.info("TTmnlTask记录总数" + rowCount);
            if (rowCount < 1) {
                log.error("在TTmnlTask中查询无此记录,模板ID[{}]", templateId);
                return;
            }

            long start = 0l;
            long end = 0l;
            // num is the share per thread; rowCount 10 with 4 threads gives num 2 and ranges
            // [0,2), [2,4), [4,6), [6,10). When rowCount is below threadNum, num is 0 and is
            // replaced by rowCount, so one thread takes everything.
            long num = rowCount / threadNum;
            if (0 == num) {
                num = rowCount;
            }
            // 分类线程表
            List<Thread> ths = new ArrayList<Thread>();
            // 总耗时统计
            long startTime = System.currentTimeMillis();
            // The end < rowCount test stops the loop once all rows are assigned, e.g. rowCount 3
            // with 4 threads starts only one thread.
            for (int i = 0; i < threadNum && end < rowCount; i++) {
                end = start + num;
                // 最后一段包含余下的全部记录
                if (i == threadNum - 1 || end > rowCount - num) {
                    end = rowCount;
                }
                log.info("补招记录[{}]-[{}]", start, end);
                // Every thread receives the same template, data list and address list instances;
                // the shown thread code only reads them.
                PursueTemplateTask th = new PursueTemplateTask();
                th.setTemplateId(templateId);
                th.setTemplate(template);
                th.setReDate(reDate);
                th.setTerminalAddrs(terminalAddrs);
                th.setFlag(flag);
                th.settDataList(tDataList);
                th.setAreaCode(areaCode);
                th.setUsingYXTable(usingYXTable);
                th.setStart(start);
                th.setEnd(end);
                th.start();
                ths.add(th);
                start = end;
            }
            // Joining every thread makes the logged duration cover all of them and means start
            // returns only after all tasks are generated; an interrupt here goes to the outer
            // catch.
            for (Thread th : ths) {
                th.join();
            }

            log.info("任务生成完成,耗时[{}]s,关闭程序..", (System.currentTimeMillis() - startTime) / 1000);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Registers one Quartz cron job per recall rule, using the rule ID as name and the rule name
     * as group for both job and trigger. The job data map holds the rule under its ID string and
     * the table selector under "tableArch". A rule with a bad cron expression or a duplicate
     * identity throws inside the loop and is logged and skipped, so the other rules are still
     * scheduled.
     */
    private void initSchedule(int usingYXTable) throws SchedulerException, SQLException {
        log.info("任务模板补招启动");
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        LoadDataPursueRule loadRule = new LoadDataPursueRule();
        List<BDataPursueRule> ruleList = loadRule.loadRule(usingYXTable);
        for (BDataPursueRule rule : ruleList) {
            //添加任务
            try {
                JobDetail jobDetail = JobBuilder.newJob(PursueTaskTemplateJob.class)
                        .withIdentity(rule.getRuleId().toString(), rule.getRuleName())
                        .build();
                jobDetail.getJobDataMap().put(rule.getRuleId().toString(), rule);
                jobDetail.getJobDataMap().put("tableArch", usingYXTable);
                CronTrigger cronTrigger = TriggerBuilder
                        .newTrigger()
                        .withIdentity(rule.getRuleId().toString(), rule.getRuleName())
                        .withSchedule(
                                CronScheduleBuilder.cronSchedule(rule
                                        .getRecallPolicy())).build();
                log.info("[{}]:[{}]", rule.getRuleName(), rule.getRecallPolicy());
                scheduler.scheduleJob(jobDetail, cronTrigger);
            } catch (Exception e) {
                log.error("BDATAPURSUERULE补招策略配置格式错误:", e);
            }
        }
        // The scheduler is started only after all rules are added; main returns right after this,
        // and the jobs then run on the scheduler's threads.
        scheduler.start();
    }

    /**
     * Sets up logging and the database, then asks for a mode, table layout, template, area code,
     * dates and terminal addresses on standard input. The JDBC template is shared with
     * FrontDBService before its initConn is called.
     */
    public static void main(String[] args) {
        LogUtil.init();
        DatabaseUtil databaseUtil = new DatabaseUtil();
        databaseUtil.getConnection();

        ShareGlobalObj.jdbcTemplate = databaseUtil.setGlobalJdbcTemplate();
        FrontDBService.jdbcTemplate = ShareGlobalObj.jdbcTemplate;
        FrontDBService.getInstance().initConn();

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String templateId = "";
        Date reDate = new Date();
        String areaCode = "";
        int mod = 1;
        int usingYXTable = 0;
        String dateStr = "0";
        List<Date> execDateList = new ArrayList<Date>();
        try {
            boolean isContinue = true;

            log.debug("请选择任务模式(1:立即执行2:定时任务3:按照表B_DATAPURSUE_RULE配置进行补招):");
            try {
                // Non-numeric input falls back to mode 1, and any number other than 2 or 3 also
                // takes the immediate branch through default.
                mod = Integer.parseInt(reader.readLine());
            } catch (Exception e) {
                log.error("输入类型不对,默认模式为立即执行");
                mod = 1;
            }

            log.debug("请选择表结构(0:采集表结构  1:营销表结构):");
            try {
                // Non-numeric input falls back to 0; any other integer is passed on unchecked.
                usingYXTable = Integer.parseInt(reader.readLine());
            } catch (Exception e) {
                log.error("输入类型不对,默认模式为立即执行");
                usingYXTable = 0;
            }

            switch (mod) {
                case 2:
                    log.info("选择模式为定时任务");
                    log.debug("请输入任务模板ID号:");
                    // Blank lines repeat the prompt; at end of input readLine returns null, and
                    // the resulting exception ends main through the outer catch.
                    while ((templateId = reader.readLine()).equals("")) {
                        log.debug("输入任务模板ID号为空,重新输入..");
                    }
                    log.debug("请输入AreaCode(直接回车代表补招所有AreaCode数据):");
                    areaCode = reader.readLine();
                    log.debug("请输入定时任务执行时间,按照时间先后顺序(yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss):");
                    // Times are given comma-separated in one line; one bad entry clears every time
                    // already parsed and asks for the whole line again, e.g. a valid first time
                    // followed by a bad second one leaves nothing.
                    while (isContinue) {
                        while ((dateStr = reader.readLine()).equals("")) {
                            log.debug("输入任务日期 为空,重新输入..");
                        }
                        String[] dateStrs = dateStr.split(",");
                        for (String tmpDateStr : dateStrs) {
                            try {
                                Date tmpDate = sdf.parse(tmpDateStr);
                                execDateList.add(tmpDate);
                                isContinue = false;
                            } catch (ParseException e) {
                                log.error("", e);
                                execDateList.clear();
                                isContinue = true;
                                log.debug("输入有误,请重新输入定时任务执行时间(yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss):..");
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    log.info("根据表B_DATAPURSUE_RULE配置进行补招");
                    PursueTaskMain pursue = new PursueTaskMain();
                    pursue.initSchedule(usingYXTable);
                    return;
                default:
                    log.info("选择模式为立即执行");
                    log.debug("请输入任务模板ID号:");
                    while ((templateId = reader.readLine()).equals("")) {
                        log.debug("输入任务模板ID号为空,重新输入..");
                    }
                    log.debug("请输入AreaCode(直接回车代表补招所有AreaCode数据):");
                    areaCode = reader.readLine();
                    log.debug("请输入任务日期 格式(yyyy-MM-dd):");
                    while (isContinue) {
                        dateStr = "0";
                        while ((dateStr = reader.readLine()).equals("")) {
                            log.debug("输入任务日期 为空,重新输入..");
                        }
                        try {
                            // The parsed day becomes reDate, used as the history window start; the
                            // loop repeats until a line parses.
                            reDate = dateFormat.parse(dateStr);
                            isContinue = false;
                        } catch (ParseException e) {
                            log.error("", e);
                            log.debug("输入任务日期 格式错误,重新输入..");

                        }
                    }
                    break;
            }

            log.debug("请输入补招终端地址(两个终端之间用','隔开) 全部补招直接回车:");
            List<String> terminalAddrs = new ArrayList<String>();
            boolean flag = false;
            String addrString;
            // A blank line sets flag so all terminals are recalled; otherwise each comma part is
            // kept untrimmed as an address.
            if (!(addrString = reader.readLine()).trim().equals("")) {
                String[] temp = addrString.split(",");
                for (int i = 0; i < temp.length; i++) {
                    terminalAddrs.add(temp[i]);
                    log.debug("addr: " + temp[i]);
                }
            } else {
                flag = true;
            }

            switch (mod) {
                case 2:
                    if (areaCode == null || areaCode.equalsIgnoreCase("")) {
                        log.info("补招所有areaCode数据,模板ID[{}]定时执行日期任务日期[{}]终端地址[{}]", new Object[]{templateId, dateStr, addrString});
                    } else {
                        log.info("AreaCode[{}] 模板ID[{}] 定时执行日期任务日期[{}] 终端地址[{}]", new Object[]{areaCode, templateId, dateStr, addrString});
                    }
                    //到时间执行
                    for (Date tmpDate : execDateList) {
                        int c = 0;
                        // Waits in 10-second steps; c counts steps, so with over an hour left it
                        // logs about every 10 minutes (60 steps), otherwise about every minute (6
                        // steps). A time already past runs at once.
                        while (System.currentTimeMillis() < tmpDate.getTime()) {
                            Thread.sleep(10000);//每隔10s醒来一次
                            c++;
                            //间隔在一小时以上时每10分钟按小时打印，否则每分钟按分钟打印
                            if (((tmpDate.getTime() - System.currentTimeMillis()) / 1000 / 60 / 60) > 0) {
                                if (c % 60 == 0) {
                                    log.info("距离下次任务执行时间间隔[{}]h", (tmpDate.getTime() - System.currentTimeMillis()) / 1000 / 60 / 60);
                                }
                            } else {
                                if (c % 6 == 0) {
                                    log.info("距离下次任务执行时间间隔[{}]min", (tmpDate.getTime() - System.currentTimeMillis()) / 1000 / 60);
                                }
                            }
                        }
                        PursueTaskMain pursue = new PursueTaskMain();
                        // The recall date is the calendar day of the execution time: formatting,
                        // keeping the date part and parsing it again gives midnight of that day.
                        // Runs are sequential because start blocks, and a non-numeric template ID
                        // fails only here, after the wait.
                        pursue.start(Long.valueOf(templateId), dateFormat.parse(sdf.format(tmpDate).split(" ")[0]), terminalAddrs, flag, areaCode, usingYXTable);
                    }
                    break;
                default:
                    if (areaCode == null || areaCode.equalsIgnoreCase("")) {
                        log.info("补招所有AreaCode数据,模板ID[{}]任务日期[{}]终端地址[{}]", new Object[]{templateId, dateFormat.format(reDate), addrString});
                    } else {
                        log.info("AreaCode=[{}] 模板ID=[{}] 任务日期:[{}] 终端地址[{}]", new Object[]{areaCode, templateId, dateFormat.format(reDate), addrString});
                    }
                    PursueTaskMain pursue = new PursueTaskMain();
                    // Immediate mode runs once with the entered day and returns when all worker
                    // threads have finished.
                    pursue.start(Long.valueOf(templateId), reDate, terminalAddrs, flag, areaCode, usingYXTable);
                    break;

            }
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
