/*
 * Console command that reports on one Quartz job given by name and group: its stored init data,
 * the next fire time of each trigger, and the state of the trigger sharing the job's name and
 * group with a Chinese label. Each of the three parts has its own catch, so a failure in one
 * leaves the others' output intact.
 */
package com.evmeren.qmy.console.command;

import com.evmeren.global.ShareGlobalObj;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GetQuartz extends CommandModel{
	private static final Logger log = LoggerFactory.getLogger(GetQuartz.class);
	public GetQuartz()
	{
		setCommandName("getquartz");
		setCommandHelp("查看当前定时任务的状态,两参数,1是名称2是组别");
		this.register();
		
	}
	
	
	@Override
	public void function(String args[])
	{
		
		StringBuffer response = new StringBuffer();
        String name = args[1];
        String group =args[2];

        // Kept as the fallback key when no scheduled job matches the name and group ignoring case.
        JobKey  jobKey = new JobKey(name, group);
        try {
            // 控制台指令已转为小写,按忽略大小写找到调度中的任务
            for (JobKey key : ShareGlobalObj.scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
                // If several keys differ only by case, the last one iterated wins.
                if (key.getName().equalsIgnoreCase(name) && key.getGroup().equalsIgnoreCase(group)) jobKey = key;
            }
            try {
                // The job data map is read with the job name as the key; a missing job or entry
                // throws, and the init line is silently left out.
                Object object = ShareGlobalObj.scheduler.getJobDetail(jobKey).getJobDataMap().get(name);
                response.append("初始化信息:"+object.toString()+"\r\n");
            } catch (Exception e) {

            }
            try
            {
                List<? extends Trigger> triggersList = ShareGlobalObj.scheduler.getTriggersOfJob (jobKey);
                // A trigger with no next fire time throws inside the loop, which stops it and
                // drops the lines for the remaining triggers.
                for(int i=0;i<triggersList.size();i++)
                {
                	Date date = triggersList.get(i).getNextFireTime();
                    response.append("下一次着火时间:"+date.toString()+"\r\n");
                }
            }
            catch(Exception e)
            {

            }
            try
            {
            	// The trigger is looked up under the job's own name and group; Quartz reports NONE
            	// when no such trigger exists.
            	TriggerKey triggerKey=TriggerKey.triggerKey(jobKey.getName(), jobKey.getGroup());
            	Trigger.TriggerState  triggerState =  ShareGlobalObj.scheduler.getTriggerState(triggerKey);
            	response.append("当前任务调度状态:"+triggerState.toString()+",中文:"+getTriggerStatesCN(triggerState.toString())+"\r\n");
            }
            catch(Exception e)
            {
            	
            }
        }catch (Exception e)
        {
            log.error("",e);
        }
        getCommandReturn().append(response);
    }


    /**
     * Maps both Quartz state names and numeric strings to Chinese labels; the map is rebuilt on
     * every call, and an unknown key yields null.
     */
    private static String getTriggerStatesCN(String key)
    {
    	Map<String,String> map = new LinkedHashMap<String,String>();
    	map.put("BLOCKED","阻塞");
    	map.put("COMPLETE","完成");
    	map.put("ERROR","出错");
    	map.put("NONE","不存在");
    	map.put("NORMAL","正常");
    	map.put("PAUSED","暂停");
    	map.put("4","阻塞");
    	map.put("2","完成");
    	map.put("3","出错");
    	map.put("-1","不存在");
    	map.put("0","正常");
    	map.put("1","暂停");
    	return  map.get(key);
    }
}
