/*
 * One attachment. For received mail MailAgent sets fileName to the decoded original name,
 * saveFileName to the name on disk, filePath to that file relative to MailService.baseHome, and
 * fileSize to its length in bytes.
 */
package com.sytaren.model.mail;

/**
 * 邮件附件: fileName 是显示名, saveFileName 是保存名, filePath 是文件路径
 */
public class Attachment {
	private String fileName;
	private String saveFileName;
	private String filePath;
	private long fileSize;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
