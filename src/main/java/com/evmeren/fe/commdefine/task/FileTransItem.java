/*
 * Mutable description of one file transfer: name, length, modification time, identity, instruction
 * and property codes, a send-type flag and the FileTransSection pieces that carry the bytes;
 * getters and setters only, with no validation.
 */
package com.evmeren.fe.commdefine.task;

import java.util.Date;
import java.util.List;

public class FileTransItem {
	private String fileName;
	/**
	 * An int, so the length cannot exceed Integer.MAX_VALUE, while each section's offset is a
	 * long.
	 */
	private int file_Len;	// 文件长度
	private Date fileModiTime;
	private int fileIdentiy;	// 文件标识
	private int fileOrder;	// 文件指令
	private int fileProperty;	// 文件属性
	private boolean sendType;
	/**
	 * Held by reference as set; nothing ties the sections' offsets and lengths to file_Len.
	 */
	private List<FileTransSection> sections;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public int getFile_Len() { return file_Len; }
	public void setFile_Len(int file_Len) { this.file_Len = file_Len; }
	public Date getFileModiTime() { return fileModiTime; }
	public void setFileModiTime(Date fileModiTime) { this.fileModiTime = fileModiTime; }
	public int getFileIdentiy() { return fileIdentiy; }
	public void setFileIdentiy(int fileIdentiy) { this.fileIdentiy = fileIdentiy; }
	public int getFileOrder() { return fileOrder; }
	public void setFileOrder(int fileOrder) { this.fileOrder = fileOrder; }
	public int getFileProperty() { return fileProperty; }
	public void setFileProperty(int fileProperty) { this.fileProperty = fileProperty; }
	public boolean isSendType() { return sendType; }
	public void setSendType(boolean sendType) { this.sendType = sendType; }
	public List<FileTransSection> getSections() { return sections; }
	public void setSections(List<FileTransSection> sections) { this.sections = sections; }
}
