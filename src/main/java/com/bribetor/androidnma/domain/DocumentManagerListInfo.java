/*
 * Extends the local file item with server-side fields. The inherited state, including the checkbox
 * flags, is read and written through AttachManagerInfo's accessors.
 */
package com.bribetor.androidnma.domain;

/**
 * 我的文档列表的一项: 下载中心的文件项加上服务器上的 id、上级文件夹 id 和创建人
 */
public class DocumentManagerListInfo extends AttachManagerInfo {
	private String id;
	private String pid;
	private String userName;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/** 文件类型: 即扩展名 */
	public String getType() {
		// Type is not a separate field but reads the inherited extension, so
		// setExtension("folder") makes getType() return "folder".
		return getExtension();
	}
}
