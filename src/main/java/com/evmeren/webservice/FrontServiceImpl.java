/*
 * Implements the web service operations using the process-wide ShareGlobalObj and GlobalResource
 * singletons. The status call returns a JSON snapshot of load counters together with the root log
 * level. The terminal query builds a line-per-step report in a StringBuffer. It first turns the
 * address into a hex form, then uses consistent hashing over the alive front nodes to decide
 * whether this node owns the terminal before it reads the terminal's archive and online state. The
 * reload call reads the terminal's run record, rebuilds the terminal object and then runs the
 * measurement-point load on the calling thread.
 */
package com.evmeren.webservice;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSON;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.front.download.EDataMpLoad;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;
import com.evmeren.model.FrontTmpInfo;
import com.evmeren.tmnlonlinecurve.TmnlOnlineCurveTask;

import java.util.List;

import org.slf4j.LoggerFactory;

@javax.jws.WebService
public class FrontServiceImpl implements FrontService {
    @Override
    public String getLoginTmnlNum() {
        // Each counter is read from shared state by a separate call, so the snapshot can mix
        // values taken at slightly different moments.
        FrontTmpInfo fti = new FrontTmpInfo();
        fti.setLoadTmnl(ShareGlobalObj.getInstance().getTerminalMap().size());
        fti.setLoadMeter(TmnlOnlineCurveTask.empSize);
        fti.setTaskAllNum(ShareGlobalObj.getInstance().totalFrontTaskSize());
        fti.setTaskExeNum(ShareGlobalObj.getInstance().getTmnlExecStatus().mappingCount());
        fti.setTaskQueueNum(ShareGlobalObj.getInstance().getFrontTaskQueueSize());

        // The online count stays 0 if filtering the real-time map throws, so the rest of the
        // snapshot is still returned.
        long loginTmnl = 0;
        try {
            loginTmnl = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().values().stream().filter(e -> e.getIsOnline()).count();
        } catch (Exception e) {

        }
        fti.setLoginTmnlNum(loginTmnl);
        /**获取日志的级别*/
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // This is the same root logger that chgIogLevel changes, so the reported level shows the
        // last change made through this service.
        Logger logger = loggerContext.getLogger("root");
        Level level = logger.getLevel();
        fti.setLogLevel(level.toString());
        String result = JSON.toJSONString(fti);
        return result;
    }

    @Override
    public boolean chgIogLevel(String level) {
        /**设置日志的级别,无法识别的级别按关闭处理*/
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logger = loggerContext.getLogger("root");
        // Lower-casing makes the match case-insensitive, so "DEBUG" selects Level.DEBUG; names not
        // listed here, such as warn or trace, reach the default branch.
        switch (level.toLowerCase()) {
            case "error":
                logger.setLevel(Level.ERROR);
                return true;
            case "info":
                logger.setLevel(Level.INFO);
                return true;
            case "debug":
                logger.setLevel(Level.DEBUG);
                return true;
            case "off":
                logger.setLevel(Level.OFF);
                return true;
            default:
                logger.setLevel(Level.OFF);
                return true;
        }
    }

    /**
     * 查询终端信息
     *
     * @param tmnlAddr 终端地址
     * @return 查询结果,终端不归本机管理时返回null
     */
    @Override
    public String getTmnlInfo(String tmnlAddr) {
        StringBuffer sf = new StringBuffer();
        String hexAddr = "";
        String name = tmnlAddr;
        // An address of exactly 12 characters is used as the hex address as it is. Any other
        // length is first looked up in the database. If that lookup fails, the address is
        // converted from decimal, and the fallback is recorded in the report.
        if (name.length() != 12) {
            hexAddr = GlobalResource.getInstance().transTmnlAddrbyDb(name);
            if (hexAddr == null) {
                sf.append("地址转换失败,强制转换16进制地址进行HASH \r\n");
                hexAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(name);
                sf.append("转换后地址:" + hexAddr + "\r\n");
            }
        } else {
            hexAddr = name;
        }
        List<Byte> frontNodes = ShareGlobalObj.getInstance().getAliveFrontList();
        // A new ring is built on every call from the current alive list, so the chosen owner
        // follows the latest node membership.
        KetamaNodeLocator<Byte> locator = new KetamaNodeLocator<Byte>(frontNodes);
        Byte b = locator.getPrimary(hexAddr);
        // Masking gives the unsigned value, so node bytes above 127 compare correctly; for
        // example, byte -56 becomes 200, which matches the master number masked the same way.
        int bint = b.byteValue() & 0xFF;
        sf.append("使用终端地址" + hexAddr + "查询,如果终端存在,应分配在(ipaddr):" + bint + "\r\n");
        if ((ShareGlobalObj.getInstance().getMasterNo() & 0xFF) == bint) {
            //说明这台机器是该条记录的管理机,进行档案查询,并返回响应
            TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(hexAddr);
            if (to != null) {
                sf.append("通过终端地址在本机查询档案成功,获取到终端资产号" + to.getTmnlAssetNo() + "\r\n");
                ATmnlRealTime art = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(to.getTmnlAssetNo());
                if (art != null) {
                    // The report shows the address as the caller gave it, not the converted hex
                    // form.
                    sf.append("终端地址:" + name + ",在线:" + art.getIsOnline() + "\r\n");
                    sf.append("详细信息:" + art.toString() + "\r\n");
                } else {
                    sf.append("终端地址:" + name + "没有在线记录" + "\r\n");
                }
            } else {
                sf.append("终端地址:" + name + "没有在线记录" + "\r\n");
            }
            return sf.toString();
        } else {
            return null;
        }

    }


    @Override
    public String reloadTmnl(String tmnlAddr) {
        StringBuffer sf = new StringBuffer();
        // Reloading has three steps: read the run record by address, rebuild the terminal object,
        // then reload its measurement points.
        RTmnlRun run = GlobalResource.getInstance().loadRTmnlRunFromAddr(tmnlAddr);
        if (run == null) {
            sf.append("根据终端地址" + tmnlAddr + "查不到R_TMNL_RUN" + "\r\n");
        } else {
            StringBuffer sb = new StringBuffer();
            // On success, loadTerminalObjGroup writes into sb the key under which the rebuilt
            // terminal object is stored, and getTerminalPara then uses that key.
            boolean result = GlobalResource.getInstance().loadTerminalObjGroup(run, sb);
            if (result) {
                TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(sb.toString());
                EDataMpLoad load = new EDataMpLoad(to);
                // run is called directly rather than on a new thread, so the point load finishes
                // before the report is returned.
                load.run();
            } else {
                sf.append("终端地址:" + tmnlAddr + "加载TERMINALOBJECT失败" + "\r\n");
            }
            sf.append("终端地址:" + tmnlAddr + "档案更新完毕" + "\r\n");
        }
        return sf.toString();
    }
}
