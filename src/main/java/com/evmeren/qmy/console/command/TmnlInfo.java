/*
 * Console command that shows a terminal's login and ESAM records held in Redis. The argument is
 * first normalised to an address. Input of 12 characters is used as is; anything else is
 * translated through GlobalResource, with a forced decimal-to-hex conversion when that lookup
 * returns null. The upper-cased address forms the key TmnlInfo+ADDR, whose LOGIN_INFO and
 * ESAM_INFO fields are parsed as JSON and printed.
 */
package com.evmeren.qmy.console.command;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.qmy.esam.TmnlESAM;
import com.evmeren.qmy.redis.RedisClient;

import org.springframework.stereotype.Component;

@Component
public class TmnlInfo extends CommandModel {

    public TmnlInfo() {
        // 指定命令名称
        setCommandName("tmnlinfo");
        // 指定命令提示信息
        setCommandHelp("终端信息,有参数.终端地址");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        StringBuffer sf = new StringBuffer();
        try {
            String hexAddr = "";
            String name = args[1];
            if (name.length() != 12) {
                hexAddr = GlobalResource.getInstance().transTmnlAddrbyDb(name);
                if (hexAddr == null) {
                    sf.append("地址转换失败,强制转换16进制地址进行HASH\n");
                    hexAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(name);
                    sf.append("转换后地址:"+hexAddr+"\r\n");
                } else if (hexAddr.equals("K")) {
                    // A lookup result of "K" means the input is kept unchanged as the address.
                    hexAddr = name;
                }
            } else {
                hexAddr = name;
            }
            //拼接REDIS键名
            String keyName = new StringBuilder().append("TmnlInfo+").append(hexAddr.toUpperCase()).toString();
            //获取本终端的在线信息
            String loginInfo = RedisClient.getInfoFromMap(keyName,"LOGIN_INFO");
            // A missing or empty field is reported as none instead of being parsed; the ESAM field
            // below is handled the same way.
            if(loginInfo == null || loginInfo.isEmpty()){
                sf.append("终端在线情况(REDIS模式):无   \r\n");
            }else{
                HeartBeatModel model = JSONObject.parseObject(loginInfo,HeartBeatModel.class);
                sf.append("终端在线情况(REDIS模式):"+model.toString()+"\r\n");
            }
            //获取本终端的ESAM信息
            String esamInfo = RedisClient.getInfoFromMap(keyName,"ESAM_INFO");
            if(esamInfo == null || esamInfo.isEmpty()){
                sf.append("终端ESAM信息(REDIS模式):无    \r\n");
            }else{
                TmnlESAM tEsam = JSONObject.parseObject(esamInfo,TmnlESAM.class);
                sf.append("终端ESAM信息(REDIS模式):"+tEsam.toString()+"\r\n");
            }
        } catch (Exception e) {
            // Lines already added to sf before the failure are kept, because sf is appended after
            // the catch; the error line follows them.
            sf.append("不能识别命令\n");
        }
        this.getCommandReturn().append(sf.toString());
    }

}
