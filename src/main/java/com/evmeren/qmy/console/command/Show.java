/*
 * Console command "show" that reports the write-database mode held in ShareGlobalObj. Only the
 * subcommand "writedbtype" is recognised. Each mode value maps to a label, and the raw number is
 * printed after it.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import org.springframework.stereotype.Component;

@Component
public class Show extends CommandModel {

    public Show() {
        // 指定命令名称
        setCommandName("show");
        // 指定命令提示信息
        setCommandHelp("展示各种信息.writedbtype");
        // 设定注册命令对象
        register();
    }

    @Override
    public void function(String[] args) {
        //获取当前的状态
        String response = "";
        // args[1] must exist, otherwise an ArrayIndexOutOfBoundsException is thrown. Any
        // subcommand other than "writedbtype" skips the switch and appends the empty response.
        switch (args[1]) {
            case "writedbtype":
                switch (ShareGlobalObj.getInstance().getWriteDbType()){
                    case 0:
                        response = "只写Oracle:" + ShareGlobalObj.getInstance().getWriteDbType() + "\r\n";
                        this.getCommandReturn().append(response);
                        return;
                    case 1:
                        response = "只写Kafka:" + ShareGlobalObj.getInstance().getWriteDbType() + "\r\n";
                        this.getCommandReturn().append(response);
                        return;
                    case 2:
                        response = "同时写Oracle和Kafka:" + ShareGlobalObj.getInstance().getWriteDbType() + "\r\n";
                        this.getCommandReturn().append(response);
                        return;
                    // Values other than 0, 1 and 2 are reported as abnormal with the number
                    // appended, e.g. a mode of 5 prints the abnormal label followed by 5.
                    default:
                        response = "异常状态" + ShareGlobalObj.getInstance().getWriteDbType() + "\r\n";
                        this.getCommandReturn().append(response);
                        return;
                }
        }
        this.getCommandReturn().append(response);
    }
}
