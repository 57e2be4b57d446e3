/*
 * Processes a shared map of per-terminal archive updates, keyed by terminal address. Each entry is
 * passed with its Archives value to GlobalResource.loadActiveParam and then removed through the
 * iterator. When the map is empty, the thread sleeps 60 milliseconds and checks again.
 */
package com.evmeren.front.download;

import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.global.ShareGlobalObj;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 单个终端档案实时加载
 */
public class ArchivesUpdate extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ArchivesUpdate.class);

    @Override
    public void run() {
        while(true){
            try{
                if(ShareGlobalObj.getInstance().getArchivesUpdateMap().isEmpty()){
                    sleep(60);
                    continue;
                }

                Iterator<Map.Entry<String, Archives>> iter = ShareGlobalObj.getInstance().getArchivesUpdateMap().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Archives> entry = iter.next();
					String terminalAddr = entry.getKey();
                    try {
						GlobalResource.getInstance().loadActiveParam(terminalAddr, entry.getValue());
                    } catch (Exception ex) {
						// The operation type is read from the map before the entry is removed
						// below, so it is still present here.
						log.error("接口/页面/后台即装即采档案更新[{}]异常,操作类型[{}]", terminalAddr, ShareGlobalObj.getInstance().getArchivesUpdateMap().get(terminalAddr), ex);
                    }
					// Removal runs whether or not the load threw, so a failed update is dropped
					// rather than retried.
					iter.remove();
                }

                sleep(0);
            }catch(Exception e){
                log.error("", e);
            }
        }
    }
}
