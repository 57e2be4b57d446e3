/*
 * Mutable holder for one task section: a start time, a point count and interval, a resend counter
 * starting at zero, and a two-level map from short keys to lists of Item. It has only getters and
 * setters. The map is handed out and replaced by reference, so callers share and mutate the same
 * instance.
 */
package com.evmeren.global;

import com.evmeren.fe.commdefine.task.Item;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskInfoSection {

    private Date startTime;

    private short pointNum;

    private short inteval;

    private int resendCount = 0;

    private Map<Short, Map<Short, List<Item>>> pointMap = new HashMap<Short, Map<Short, List<Item>>>();

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public short getPointNum() {
        return pointNum;
    }

    public void setPointNum(short pointNum) {
        this.pointNum = pointNum;
    }

    public short getInteval() {
        return inteval;
    }

    public void setInteval(short inteval) {
        this.inteval = inteval;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public Map<Short, Map<Short, List<Item>>> getPointMap() {
        return pointMap;
    }

    public void setPointMap(Map<Short, Map<Short, List<Item>>> pointMap) {
        this.pointMap = pointMap;
    }
}
