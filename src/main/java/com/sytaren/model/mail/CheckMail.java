/*
 * Tests mail account details by attempting a live connection over POP3, IMAP or SMTP. Each method
 * fills a settings object with account, password, host and optional port, passes it to a receiving
 * agent or to the sender, and turns any thrown exception into false.
 */
package com.sytaren.model.mail;

import com.sytaren.model.mail.Agent.MailAgent;
import com.sytaren.model.mail.setting.SMTPSetting;
import com.sytaren.model.mail.setting.Setting;
import com.sytaren.model.mail.smtp.MailSender;

/**
 * 验证邮箱设置
 * 
 *
 */
public class CheckMail {
	
	public Boolean checkPOP3(String account, String passwd, String server, String port) {
		Setting set = SettingFactory.getSetting("pop3");
		set.setUserName(account);
		set.setPwd(passwd);
		set.setHostAddress(server);
		// A null port keeps the setting's default; a non-numeric port throws NumberFormatException
		// outside the try, so the caller gets the exception rather than false.
		if( null != port )
			set.setPort(Integer.parseInt(port));
		
		MailAgent agent = MailAgentFactory.getAgent("pop3");
		agent.setReceiverSetting(set);
		try {
			agent.login("inbox");
			agent.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Boolean checkIMAP4(String account, String passwd, String server, String port) {
		Setting set = SettingFactory.getSetting("imap");
		set.setUserName(account);
		set.setPwd(passwd);
		set.setHostAddress(server);
		if( null != port )
			set.setPort(Integer.parseInt(port));
		
		MailAgent agent = MailAgentFactory.getAgent("imap");
		agent.setReceiverSetting(set);
		try {
			// Logging into the fixed mailbox name and closing again is the whole test.
			agent.login("inbox");
			agent.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Boolean checkSMTP(String account, String passwd, String server, String port) {
		SMTPSetting setting = new SMTPSetting();
		setting.setSmtpHost(server);
		setting.setUserName(account);
		setting.setPwd(passwd);
		if( null != port)
			setting.setPort(Integer.parseInt(port));
		try {
			MailSender.checkMail(setting);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
