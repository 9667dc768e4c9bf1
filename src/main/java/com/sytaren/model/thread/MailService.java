/*
 * Runs the mail rounds: each round sends the queued mail through the sender's SMTP account, then
 * reads every POP3 and then every IMAP mailbox and stores what it finds. Failures are logged per
 * message or per mailbox and the round goes on. baseHome is shared static state that other classes
 * use to resolve files.
 */
package com.sytaren.model.thread;

import com.sytaren.model.base.POP3Config;
import com.sytaren.model.base.SMTPConfig;
import com.sytaren.model.db.MailDao;
import com.sytaren.model.mail.MailAgentFactory;
import com.sytaren.model.mail.Agent.MailAgent;
import com.sytaren.model.mail.MailMessage;
import com.sytaren.model.mail.smtp.MailSender;
import com.sytaren.model.mail.smtp.SendMailMessage;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 邮件服务: 每轮发送队列中的邮件, 再收取 POP3 和 IMAP 邮箱
 */
public class MailService {
	public static String baseHome;

	// 每轮的间隔(毫秒)
	private static final long INTERVAL = 60 * 1000;

	private static Logger logger = Logger.getLogger(MailService.class);

	// 参数: baseHome
	public static void main(String[] args) throws InterruptedException {
		// Set before the first round, so files are resolved from the start.
		baseHome = args[0];
		while (true) {
			sendMail();
			receiveMail();
			Thread.sleep(INTERVAL);
		}
	}

	// 失败或没有发件账号的邮件留在队列中, 下一轮再发
	public static void sendMail() {
		MailDao dao = new MailDao();
		// Accounts are loaded once per round and reused for every queued message.
		List<SMTPConfig> accounts = dao.getSMTPList();
		for (SendMailMessage message : dao.getSendMail()) {
			SMTPConfig account = null;
			// No break, so if two configs share a mailAccount the last one wins.
			for (SMTPConfig config : accounts) {
				if (config.getMailAccount().equals(message.getFrom()))
					account = config;
			}
			if (account == null) {
				logger.error("no SMTP account for " + message.getFrom() + ", mail " + message.getFid());
				continue;
			}
			try {
				MailSender.send(account, message);
				// Marked sent only after send returns; a thrown send skips this line and the row
				// stays queued.
				MailDao.updateSendMail(message.getFid());
			} catch (Exception e) {
				logger.error("sending mail " + message.getFid() + " failed", e);
			}
		}
	}

	public static void receiveMail() {
		MailDao dao = new MailDao();
		receiveMail(dao.getPOP3List(), "pop3");
		receiveMail(dao.getIMAPList(), "imap");
	}

	// 一个邮箱失败不影响其他邮箱
	private static void receiveMail(List<? extends POP3Config> accounts, String protocol) {
		for (POP3Config account : accounts) {
			MailAgent agent = MailAgentFactory.getAgent(protocol);
			agent.setReceiverSetting(account);
			try {
				agent.login("inbox");
				// The owner "userid/mailAccount" goes into each message id, so ids differ between
				// accounts even for equal server uids.
				List<MailMessage> messages = agent.getMessages(account.getStartDate(),
						account.getUserid() + "/" + account.getMailAccount());
				// Closed before storing, so the server connection is not held during database
				// writes.
				agent.close();
				MailDao.addReceiveMail(messages, account.getUserid(), account.getMailAccount());
			} catch (Exception e) {
				logger.error("receiving " + protocol + " mail of " + account.getMailAccount() + " failed", e);
			}
		}
	}
}
