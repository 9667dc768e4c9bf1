/*
 * A MailMessage queued for sending; MailService passes fid to mark that row sent.
 */
package com.sytaren.model.mail.smtp;

import com.sytaren.model.mail.MailMessage;

/**
 * 待发送的邮件; fid 是 mail_send 的主键
 */
public class SendMailMessage extends MailMessage {
	private String fid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}
}
