package com.bribetor.androidnma.domain;

import java.io.Serializable;

/**
 * @desc 附件信息领域对象
 */
public class FileInfo implements Serializable {
	/**
	 * Screens hand a FileInfo back through Intent.getSerializableExtra("fileInfo"), so the id is
	 * fixed to keep the class readable across compatible changes.
	 */
	private static final long serialVersionUID = 3468217590412736151L;
	/**
	 * All fields are plain strings as the server sends them; the size is not parsed and an unset
	 * field stays null.
	 */
	private String fileId;// 附件id
	private String fileName;// 附件名称
	private String fileSize;// 附件大小
	private String fileType;// 附件类型(扩展名)
	private String aUrl;// 附件下载地址
	
	// get & set
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getaUrl() {
		return aUrl;
	}
	public void setaUrl(String aUrl) {
		this.aUrl = aUrl;
	}
}
