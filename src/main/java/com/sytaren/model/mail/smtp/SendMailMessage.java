package com.sytaren.model.mail.smtp;

import com.sytaren.model.mail.MailMessage;

/**
 * 待发送的邮件; form 是发件人
 */
public class SendMailMessage extends MailMessage {
	private String fid;
	private String form;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}
}
