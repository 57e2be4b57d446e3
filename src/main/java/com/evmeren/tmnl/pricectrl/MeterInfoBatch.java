/*
 * Holds the state of one meter during a batch price download to a terminal: its addresses, task
 * ID, report text, security data, an error flag and a step counter. Changing the step fires a
 * property change. If the error flag is already set, the listener removes this meter's entry from
 * the terminal's current meter down list, so setError(true) has to come before the step change.
 */
package com.evmeren.tmnl.pricectrl;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.global.ShareGlobalObj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterInfoBatch {

	private static final Logger log = LoggerFactory.getLogger(MeterInfoBatch.class);
	private String meterAddress;	// 表地址，作为Map的key
	private String tmnlAddresss;	// 终端地址号
	private MeterInfo meterInfo;
	private SMOOPData meterData = new SMOOPData();	//smData，包含安全三要素和编解码加密返回值
	private String meterReport;		// 终端上报的内容
	private boolean isError = false;
	private int step = 0;	// 下发步骤，变化时若isError为TRUE，则从终端的下发列表中移除该电表
	private long taskId;	// 下发该电表的任务ID，终端上报的电表结果按此返回
	
	public MeterInfoBatch() {
		// Field initializers run before this constructor body, so changes is already built here
		// even though it is declared further down.
		changes.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				log.debug("批量电价下发,当前终端[{}]的电表[{}]的步骤:[{}]->[{}]", 
						tmnlAddresss, meterAddress, evt.getOldValue(), evt.getNewValue());
				
				// Any exception from the lookup or the removal is caught and dropped, so setStep
				// never passes it on.
				try {
					if (isError) {
						TerminalObject tmpTermObj = ShareGlobalObj.getInstance()
								.getTerminalPara(tmnlAddresss);
						tmpTermObj.getCurrentMeterDownList().remove(meterAddress);
						log.debug("批量电价下发,终端[{}]的电表[{}]由于异常而移除", tmnlAddresss, meterAddress);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	/**
	 * PropertyChangeSupport fires nothing when the old and new values are equal, so setting the
	 * same step again does not run the removal check.
	 */
	public void setStep(int step) {
		int oldValue = this.step;
		this.step = step;
		changes.firePropertyChange("step", oldValue, step);
	}

	public String getMeterAddress() {
		return meterAddress;
	}
	public void setMeterAddress(String meterAddress) {
		this.meterAddress = meterAddress;
	}
	public String getTmnlAddresss() {
		return tmnlAddresss;
	}
	public void setTmnlAddresss(String tmnlAddresss) {
		this.tmnlAddresss = tmnlAddresss;
	}
	public MeterInfo getMeterInfo() {
		return meterInfo;
	}
	public void setMeterInfo(MeterInfo meterInfo) {
		this.meterInfo = meterInfo;
	}
	public SMOOPData getMeterData() {
		return meterData;
	}
	public String getMeterReport() {
		return meterReport;
	}
	public void setMeterReport(String meterReport) {
		this.meterReport = meterReport;
	}
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public int getStep () {
		return this.step;
	}
	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

}
