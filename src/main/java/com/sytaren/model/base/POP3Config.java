/*
 * Receive-side account settings: Setting's server and login fields plus the owning userid, the
 * mailbox address, and startDate, which MailService passes to MailAgent.getMessages so that
 * messages dated before it are skipped.
 */
package com.sytaren.model.base;

import com.sytaren.model.mail.setting.Setting;

import java.util.Date;

/**
 * 用户邮箱的收信设置; startDate 起的邮件才收取
 */
public class POP3Config extends Setting {
	private String userid;
	private String mailAccount;
	private Date startDate;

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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
