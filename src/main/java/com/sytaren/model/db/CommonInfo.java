/*
 * Holds SQL text and one switch for the mail tables. Outgoing mail forms a queue in mail_send:
 * rows with SENDFLAG 0 are pending, and UPDATESENDMAIL sets the flag to 1 for one FID.
 */
package com.sytaren.model.db;

/**
 * MailDao 使用的 SQL 与开关
 */
public class CommonInfo {
	public static final String SMTPLISTSQL = "select * from mail_account";

	public static final String SENDMAILLISTSQL = "select * from mail_send where SENDFLAG = 0";

	public static final String ATTACHSQL = "select * from mail_attach where MAILID = ?";

	public static final String UPDATESENDMAIL = "update mail_send set SENDFLAG = 1 where FID = ?";

	public static final String POP3LISTSQL = "select * from mail_account where RECEIVETYPE = 'pop3'";

	public static final String IMAPLISTSQL = "select * from mail_account where RECEIVETYPE = 'imap'";

	/**
	 * Fifteen columns and fifteen placeholders, bound by position in this column order.
	 */
	public static final String INSERTINBOXMAIL = "insert into mail_inbox (FID, MAILID, MESSAGEID, USERID, MAILACCOUNT,"
			+ " FROMMAIL, TOMAIL, CCMAIL, BCMAIL, MAILTITLE, MAILCONTENT, ATTACHFLAG, ISCC, ISBC, RECEIVEDATE)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Eight columns and eight placeholders, bound by position.
	 */
	public static final String INSERTATTACH = "insert into mail_attach (FID, MAILID, FILEPATH, LOGICNAME, REALNAME,"
			+ " SUFFIX, FILESIZE, DELFLAG) values (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Moves the account's STARTDATE, the cutoff for reading mail, to the database's current time.
	 */
	public static final String UPDATERECEIVEDATE = "update mail_account set STARTDATE = now() where USERID = ? and MAILACCOUNT = ?";

	// 保存收到的附件
	public static final boolean SAVEATTACH = true;
}
