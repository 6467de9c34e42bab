/*
 * Holds one local file entry as plain mutable state filled in through setters. Nothing here checks
 * or converts values, so realSize stays exactly the string the caller supplied and unset fields
 * stay null. The two flags are kept per item, so each row's checkbox can be shown or checked on
 * its own.
 */
package com.bribetor.androidnma.domain;

/**
 * 下载中心的一个本地文件: 名称、扩展名 (文件夹为 "folder")、大小 (字节数), 以及多选删除时
 * 复选框是否显示、是否选中
 */
public class AttachManagerInfo {
	private String name;
	private String extension;
	private String realSize;
	private boolean ifShow;
	private boolean ifChecked;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getRealSize() {
		return realSize;
	}
	public void setRealSize(String realSize) {
		this.realSize = realSize;
	}
	public boolean getIfShow() {
		return ifShow;
	}
	public void setIfShow(boolean ifShow) {
		this.ifShow = ifShow;
	}
	public boolean getIfChecked() {
		return ifChecked;
	}
	public void setIfChecked(boolean ifChecked) {
		this.ifChecked = ifChecked;
	}
}
