/*
 * Send-side account settings: SMTPSetting plus userid and mailAccount; MailService chooses the
 * config whose mailAccount equals a queued message's sender.
 */
package com.sytaren.model.base;

import com.sytaren.model.mail.setting.SMTPSetting;

/**
 * 用户邮箱的发信设置
 */
public class SMTPConfig extends SMTPSetting {
	private String userid;
	private String mailAccount;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMailAccount() {
		return mailAccount;
	}

	public void setMailAccount(String mailAccount) {
		this.mailAccount = mailAccount;
	}
}
