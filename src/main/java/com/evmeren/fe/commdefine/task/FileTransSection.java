/*
 * One piece of a file transfer: a long offset, an int length and the raw bytes; len is stored on
 * its own and is not derived from bytes.length.
 */
package com.evmeren.fe.commdefine.task;

public class FileTransSection {
	private long offset;	// 段偏移
	private int len;	// 段长度
	private byte[] bytes;	// 段内容

	public long getOffset() { return offset; }
	public void setOffset(long offset) { this.offset = offset; }
	public int getLen() { return len; }
	public void setLen(int len) { this.len = len; }
	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }
}
