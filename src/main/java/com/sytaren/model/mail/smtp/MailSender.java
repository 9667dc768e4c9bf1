/*
 * Sends mail and checks accounts over SMTP. Both entry points build a fresh session from the
 * setting's host and port with authentication on, then log in with the setting's user name and
 * password. send builds a multipart message: one HTML body part followed by one part per
 * attachment, read from its file path.
 */
package com.sytaren.model.mail.smtp;

import com.sytaren.model.mail.Attachment;
import com.sytaren.model.mail.setting.SMTPSetting;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

/**
 * 通过 SMTP 账号验证和发送邮件
 */
public class MailSender {
	private static Session getSession(SMTPSetting setting) {
		Properties props = new Properties();
		props.put("mail.smtp.host", setting.getSmtpHost());
		props.put("mail.smtp.port", String.valueOf(setting.getPort()));
		// Makes the transport log in with the account's user name and password.
		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props);
	}

	// 连接并验证 SMTP 账号, 不成功时抛出异常
	public static void checkMail(SMTPSetting setting) throws MessagingException {
		Transport transport = getSession(setting).getTransport("smtp");
		// Throws MessagingException when the connection or login fails, so close runs only on
		// success.
		transport.connect(setting.getUserName(), setting.getPwd());
		transport.close();
	}

	// 以 UTF-8 HTML 正文发送, 附件以显示名附上
	public static void send(SMTPSetting setting, SendMailMessage message) throws Exception {
		MimeMessage mail = new MimeMessage(getSession(setting));
		mail.setFrom(new InternetAddress(message.getFrom()));
		mail.setRecipients(Message.RecipientType.TO, addresses(message.getTo()));
		mail.setRecipients(Message.RecipientType.CC, addresses(message.getCc()));
		mail.setRecipients(Message.RecipientType.BCC, addresses(message.getBcc()));
		mail.setSubject(message.getSubject(), "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		// A null body is sent as an empty string.
		body.setContent(StringUtils.defaultString(message.getBody()), "text/html;charset=UTF-8");
		multipart.addBodyPart(body);
		for (Attachment attach : message.getAttachments()) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(attach.getFilePath());
			// Replaces the name taken from the file, so recipients see the display name, not the
			// stored file's name.
			part.setFileName(attach.getFileName());
			multipart.addBodyPart(part);
		}
		mail.setContent(multipart);
		Transport.send(mail, setting.getUserName(), setting.getPwd());
	}

	private static InternetAddress[] addresses(List<String> list) throws MessagingException {
		// The list is joined with commas and parsed again, so ["a@x", "b@y"] yields two addresses,
		// and an entry that holds several comma-separated addresses is split too.
		return list == null ? null : InternetAddress.parse(StringUtils.join(list, ","));
	}
}
