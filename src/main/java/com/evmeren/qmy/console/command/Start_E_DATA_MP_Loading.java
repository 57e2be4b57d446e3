/*
 * Console command that asks this front to reload its dynamic archive. It only sets the
 * front-changed flag to 1 in ShareGlobalObj and reports; it performs no loading itself.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class Start_E_DATA_MP_Loading extends CommandModel {

    // 在构造函数中初始化
    public Start_E_DATA_MP_Loading() {
        // 指定命令名称
        setCommandName("start_edatamp_loading");
        // 指定命令提示信息
        setCommandHelp("重新加载档案,无参数");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        //获取当前的状态
        String response = "";
        // Only front type 2 accepts the request. Any other type leaves the flag untouched and gets
        // a refusal message.
        if (ShareGlobalObj.getInstance().getFrontType() == 2) {
            ShareGlobalObj.getInstance().setFrontChged((byte) 1);
            response = "重新加载本机的动态档案\r\n";
        } else {
            response = "该命令只在普通前置机生效\r\n";
        }
        this.getCommandReturn().append(response);
    }
}
