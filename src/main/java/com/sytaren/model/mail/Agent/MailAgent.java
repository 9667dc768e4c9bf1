/*
 * Reads one mailbox folder over POP3 or IMAP with JavaMail. Calls go in order: setReceiverSetting,
 * then login to open the store and folder, then getMessages, then close; store and folder are
 * shared between these and stay null until login. getMessages filters by date, builds a stable id
 * per message, and walks each MIME tree with readPart, which picks the body and writes attachments
 * to disk under MailService.baseHome.
 */
package com.sytaren.model.mail.Agent;

import com.sytaren.model.mail.Attachment;
import com.sytaren.model.mail.MailMessage;
import com.sytaren.model.mail.setting.Setting;
import com.sytaren.model.thread.MailService;
import com.sun.mail.pop3.POP3Folder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * 通过 JavaMail 收取 POP3 或 IMAP 邮箱
 */
public class MailAgent {
	// 收到的附件保存在 baseHome 下的这个目录
	private static final String ATTACHDIR = "upload" + File.separator + "mail";

	/**
	 * Store name passed to Session.getStore, such as "pop3" or "imap".
	 */
	private String protocol;
	private Setting setting;
	private Store store;
	private Folder folder;

	public MailAgent(String protocol) {
		this.protocol = protocol;
	}

	public void setReceiverSetting(Setting setting) {
		this.setting = setting;
	}

	// 连接邮箱并只读打开文件夹
	public void login(String folderName) throws MessagingException {
		// Empty session properties, so host, port, user and password come only from setting
		// through connect.
		store = Session.getInstance(new Properties()).getStore(protocol);
		store.connect(setting.getHostAddress(), setting.getPort(), setting.getUserName(), setting.getPwd());
		folder = store.getFolder(folderName);
		folder.open(Folder.READ_ONLY);
	}

	public void close() throws MessagingException {
		// false: nothing is expunged, matching the read-only open.
		folder.close(false);
		store.close();
	}

	/**
	 * Reads the messages dated on or after startDate (all when it is null). A message's id comes
	 * from owner and its server uid (with IMAP's uid validity), so it is the same on each read.
	 */
	public List<MailMessage> getMessages(Date startDate, String owner) throws Exception {
		List<MailMessage> messages = new ArrayList<MailMessage>();
		for (Message m : folder.getMessages()) {
			// Falls back to the received date when there is no sent date; if both are null the
			// message passes the filter below.
			Date date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
			// A message dated exactly at startDate is kept, since only dates strictly before it
			// are skipped.
			if (startDate != null && date != null && date.before(startDate))
				continue;
			// IMAP uids are prefixed with the folder's uid validity; a POP3 folder gives its own
			// uid string.
			String uid = folder instanceof UIDFolder
					? ((UIDFolder) folder).getUIDValidity() + "." + ((UIDFolder) folder).getUID(m)
					: ((POP3Folder) folder).getUID(m);
			MailMessage message = new MailMessage();
			// Name-based UUID, so the same mailbox message always gets the same id; for example
			// owner "u1/b@localhost" with validity 7 and uid 3 hashes the text
			// "u1/b@localhost/7.3".
			message.setId(UUID.nameUUIDFromBytes((owner + "/" + uid).getBytes("UTF-8")).toString());
			message.setMessageid(((MimeMessage) m).getMessageID());
			message.setFrom(InternetAddress.toUnicodeString(m.getFrom()));
			message.setTo(addresses(m.getRecipients(Message.RecipientType.TO)));
			message.setCc(addresses(m.getRecipients(Message.RecipientType.CC)));
			message.setBcc(addresses(m.getRecipients(Message.RecipientType.BCC)));
			message.setSubject(m.getSubject());
			message.setDate(date);
			readPart(m, message);
			messages.add(message);
		}
		return messages;
	}

	private static List<String> addresses(Address[] addrs) {
		if (addrs == null)
			return null;
		List<String> list = new ArrayList<String>();
		for (Address a : addrs)
			list.add(((InternetAddress) a).toUnicodeString());
		return list;
	}

	// 正文取 HTML, 没有时取纯文本; 附件写入 baseHome 下
	private void readPart(Part part, MailMessage message) throws Exception {
		// Parts of a multipart are visited in order, recursing into nested multiparts.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
				readPart(multipart.getBodyPart(i), message);
		} else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
			String name = part.getFileName() == null ? "attachment" : MimeUtility.decodeText(part.getFileName());
			int dot = name.lastIndexOf('.');
			// Index is the count before adding, so names are unique within a message; for id X,
			// "report.pdf" then a name with no dot give "X_0.pdf" and "X_1".
			String saveName = message.getId() + "_" + message.getAttachments().size() + (dot < 0 ? "" : name.substring(dot));
			File file = new File(MailService.baseHome, ATTACHDIR + File.separator + saveName);
			file.getParentFile().mkdirs();
			try (InputStream in = part.getInputStream()) {
				// Ids repeat across reads, so a re-read message overwrites its own file instead of
				// failing.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Attachment attach = new Attachment();
			attach.setFileName(name);
			attach.setSaveFileName(saveName);
			attach.setFilePath(ATTACHDIR + File.separator + saveName);
			attach.setFileSize(file.length());
			message.getAttachments().add(attach);
		} else if (part.isMimeType("text/html") || part.isMimeType("text/plain") && message.getBody() == null) {
			message.setBody(String.valueOf(part.getContent()));
		}
	}
}
