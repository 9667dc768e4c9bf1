/*
 * A mail read from a mailbox or queued for sending. MailAgent fills id with a name-based UUID
 * built from owner and server uid, messageid with the Message-ID header, and body with the HTML
 * part or else the plain text.
 */
package com.sytaren.model.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 邮件; 没有抄送或密送时 cc、bcc 为 null
 */
public class MailMessage {
	private String id;
	private String messageid;
	private String from;
	/**
	 * Null when the message has no To recipients, as with cc and bcc.
	 */
	private List<String> to;
	private List<String> cc;
	private List<String> bcc;
	private String subject;
	private String body;
	private Date date;
	/**
	 * Starts empty rather than null: readPart appends to it and uses its size as the next index in
	 * saved file names, and MailSender iterates it.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public List<String> getTo() {
		return to;
	}

	public void setTo(List<String> to) {
		this.to = to;
	}

	public List<String> getCc() {
		return cc;
	}

	public void setCc(List<String> cc) {
		this.cc = cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public void setBcc(List<String> bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
}
