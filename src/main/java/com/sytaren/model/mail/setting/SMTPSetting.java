/*
 * Setting for an SMTP server with port 25 by default; smtpHost reads and writes hostAddress.
 */
package com.sytaren.model.mail.setting;

/**
 * 发信服务器设置; smtpHost 即 hostAddress
 */
public class SMTPSetting extends Setting {
	public SMTPSetting() {
		setPort(25);
	}

	public String getSmtpHost() {
		return getHostAddress();
	}

	public void setSmtpHost(String smtpHost) {
		setHostAddress(smtpHost);
	}
}
