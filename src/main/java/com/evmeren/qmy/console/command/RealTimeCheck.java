/*
 * Console command that marks one terminal as online on this front-end machine. It first checks
 * whether the terminal belongs to this front. It uses the Redis FRONT_NO field for that, or
 * computes a front number from the address when the field is absent, and stops with a redirect
 * message if the terminal belongs elsewhere. It then reports the terminal's local archive and
 * real-time status entries and rewrites the status from the Redis LOGIN_INFO record. It can also
 * flag the cached status row as changed. Messages collect in one buffer that is appended to the
 * command return at the end of each path.
 */
package com.evmeren.qmy.console.command;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.DateTimeUtil;

import org.springframework.stereotype.Component;

@Component
public class RealTimeCheck extends CommandModel {

    public RealTimeCheck() {
        // 指定命令名称
        setCommandName("realtimecheck");
        // 指定命令提示信息
        setCommandHelp("修正某个终端的在线状态,需要三个入参,终端资产号,终端地址,规约");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        //保存刷新信息
        StringBuffer sf = new StringBuffer();
        //入参至少三个
        if (args.length >= 4) {
            //获取入参
            String tmnlAssetNo = args[1];
            // args[0] is not read. The asset number, address and protocol come from indices 1 to
            // 3, which is why at least four elements are required.
            String tmnlAddr = args[2].toUpperCase();
            String protocolCode = args[3];
            //24协议不转换,其他的进行转换
            if (!protocolCode.equals("24")) {
                // Every protocol other than "24" treats the address as decimal and converts it to
                // hex, so the Redis key below is always built from an upper-case address.
                tmnlAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(tmnlAddr).toUpperCase();
            }
            //拼接REDIS键名
            String keyName = new StringBuilder().append("TmnlInfo+").append(tmnlAddr.toUpperCase()).toString();
            //获取本终端的主前置机号
            String frontNo = RedisClient.getInfoFromMap(keyName,"FRONT_NO");
            // An absent or empty FRONT_NO falls back to computing the owning front from the
            // address. A present value that is not numeric makes parseInt throw, and this method
            // does not catch it.
            if(frontNo == null || frontNo.isEmpty()){
                //通过地址计算得出主前置机并且进行判断
                Byte tmpFrontNo = ShareGlobalObj.getInstance().calcTmnlInFrontNo(tmnlAddr);
                if(!ShareGlobalObj.getInstance().isLocalTmnl(tmpFrontNo)){
                    // The byte is masked with 0xFF so a front number above 127 prints unsigned,
                    // e.g. a byte of -56 shows as 200.
                    sf.append("经过计算得出不是本前置机终端,请移步前置机"+(tmpFrontNo&0xFF)+"\r\n");
                    this.getCommandReturn().append(sf.toString());
                    return;
                }else{
                    sf.append("经过计算得出是本前置机终端\r\n");
                }
            }else if (Integer.parseInt(frontNo) != (ShareGlobalObj.getInstance().getMasterNo()&0xFF)) {
                // The master number is masked with 0xFF before the comparison, so a Redis value of
                // "200" matches a master byte of -56.
                sf.append("检查REDIS得出不是本前置机终端,请移步前置机"+frontNo+"\r\n");
                this.getCommandReturn().append(sf.toString());
                return;
            } else {
                sf.append("经过检查REDIS得出是本前置机终端\r\n");
            }
            //检查前置机的档案
            try {
                // Each lookup has its own try block, so a failure only adds an error line and the
                // remaining checks still run.
                TerminalObject to = ShareGlobalObj.getInstance().getAssetNoParamMap().get(tmnlAssetNo);
                if(to == null){
                    sf.append("当前前置的终端档案为空\r\n");
                }else{
                    sf.append("当前前置的有该终端档案\r\n");
                }
            } catch (Exception e) {
                sf.append("当前前置查询终端出错\r\n");
            }
            //检查前置机的表
            ATmnlRealTime tstatus = null;
            try {
                // tstatus keeps the entry found here. It is reused below when the optional fifth
                // argument asks to mark it changed.
                tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
                if(tstatus == null){
                    sf.append("当前前置的终端在线状态为空\r\n");
                }else{
                    sf.append("当前前置的终端在线状态为"+tstatus.toString()+"\r\n");
                }
            } catch (Exception e) {
                sf.append("当前前置的终端在线状态查询出错\r\n");
            }
            //尝试更新本机的表
            try {
                // Any exception while reading LOGIN_INFO, parsing it into HeartBeatModel or
                // updating the status, such as a null model, is caught and reported, and the
                // command continues. The update marks the terminal online with the gate IP and
                // port, terminal IP and message time from the record.
                HeartBeatModel model = null;
                //从REDIS中获取登录信息
                String loginInfo = RedisClient.getInfoFromMap(keyName,"LOGIN_INFO");
                //转换JSON格式
                model = JSONObject.parseObject(loginInfo,HeartBeatModel.class);
                //修改终端状态信息
                ShareGlobalObj.getInstance().updateTmnlStatus(tmnlAssetNo,model.getGateIp(),(short)model.getGatePort(),true,model.getTmnlIp(),"EE",DateTimeUtil.LocalDateTime2Date(model.getMsgTime()));
                sf.append("手工变更成功,等待入库\r\n");
            } catch (Exception e) {
                sf.append("手工变更出错了\r\n");
            }
            //通过穿透表
            if(args.length >= 5){
                // Boolean.parseBoolean gives true only for "true" in any letter case. The row is
                // flagged and put back only when an entry was found earlier; otherwise nothing is
                // written or reported.
                boolean transDb = Boolean.parseBoolean(args[4]);
                if(transDb && tstatus != null){
                    tstatus.setChged(true);
                    ShareGlobalObj.getInstance().getAtmnlrealtimeMap().put(tmnlAssetNo,tstatus);
                    sf.append("穿透数据库表成功,等待入库\r\n");
                }
            }
            this.getCommandReturn().append(sf.toString());
        } else {
            this.getCommandReturn().append("设置失败,请输入正确的指令#0\r\n");
        }
    }
}
