/*
 * Drives MailService against a MariaDB database named OA at localhost with the schema loaded, and
 * against GreenMail on test ports, then checks table rows, delivered messages and saved files.
 * Each test empties the four mail tables first, and the rule gives each test a fresh mail server
 * with three users.
 */
package com.sytaren.model.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The service's jobs against MariaDB (home/db/schema.sql loaded) and GreenMail.
 */
public class MailServiceTest {
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP_POP3_IMAP);

	private Connection conn;

	@Before
	public void setUp() throws Exception {
		// Files are read from and written under the "home" directory.
		MailService.baseHome = "home";
		conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/OA?useSSL=false", "oa", "oa");
		for (String table : new String[] { "mail_account", "mail_send", "mail_attach", "mail_inbox" })
			execute("delete from " + table);
		greenMail.setUser("a@localhost", "a", "pa");
		greenMail.setUser("b@localhost", "b", "pb");
		greenMail.setUser("c@localhost", "c", "pc");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private void execute(String sql, Object... values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.execute();
	}

	private String value(String sql) throws Exception {
		// Returns the first column of the first row as text.
		ResultSet rs = conn.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}

	private void account(String userid, String mail, String login, String pwd, String type, int port, String startDate)
			throws Exception {
		// Ten values in table column order; every account gets SMTP on localhost:3025, and the
		// password is stored Base64-encoded, as EncodeUtil decodes it.
		execute("insert into mail_account values (?, ?, ?, ?, 'localhost', 3025, ?, 'localhost', ?, ?)", userid, mail,
				login, Base64.getEncoder().encodeToString(pwd.getBytes()), type, port, startDate);
	}

	@Test
	public void sendsQueuedMailThroughSendersAccount() throws Exception {
		account("u1", "a@localhost", "a", "pa", "pop3", 3110, null);
		// Stored password is wrong, so b's SMTP login is refused and m3 must stay queued.
		account("u2", "b@localhost", "b", "wrong", "pop3", 3110, null);
		new File("home/upload").mkdirs();
		// The attachment row below refers to this file as upload/test.txt, relative to home.
		Files.write(new File("home/upload/test.txt").toPath(), "hello".getBytes());
		// m1 goes from a to b with c in CC and one attachment shown as report.txt.
		execute("insert into mail_send (FID, FROMMAIL, TOMAIL, ISCC, CCMAIL, MAILTITLE, MAILCONTENT, ATTACHFLAG)"
				+ " values ('m1', 'a@localhost', 'b@localhost', 1, 'c@localhost', 'Hi', '<b>hi</b>', 1)");
		execute("insert into mail_attach (FID, MAILID, FILEPATH, LOGICNAME, REALNAME)"
				+ " values ('f1', 'm1', 'upload/test.txt', 'report.txt', 'test.txt')");
		// No account has x@localhost, so m2 has no sender account.
		execute("insert into mail_send (FID, FROMMAIL, TOMAIL) values ('m2', 'x@localhost', 'b@localhost')");
		execute("insert into mail_send (FID, FROMMAIL, TOMAIL) values ('m3', 'b@localhost', 'a@localhost')");

		MailService.sendMail();

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail keeps one copy per recipient: m1 reaches b and c, giving 2, while m2 and m3
		// deliver nothing.
		assertEquals(2, received.length);
		assertEquals("c@localhost", received[0].getHeader("Cc")[0]);
		String whole = GreenMailUtil.getWholeMessage(received[0]);
		// The HTML body, the attachment's display name and the file's text must all appear.
		assertTrue(whole.contains("<b>hi</b>") && whole.contains("filename=report.txt") && whole.contains("hello"));
		assertEquals("1", value("select SENDFLAG from mail_send where FID = 'm1'"));
		// no account for the sender, and a refused login: both stay queued
		assertEquals("0", value("select sum(SENDFLAG) from mail_send where FID in ('m2', 'm3')"));
	}

	@Test
	public void fetchesPop3AndImapMailOnce() throws Exception {
		// Wrong password, so u0's login fails; the other mailboxes are still read and u0 gets no
		// inbox rows.
		account("u0", "a@localhost", "a", "wrong", "pop3", 3110, null);
		// Start date 2020-01-01 must filter out the message dated 2000 that is sent below.
		account("u1", "b@localhost", "b", "pb", "pop3", 3110, "2020-01-01");
		account("u2", "c@localhost", "c", "pc", "imap", 3143, null);
		// b and c each receive "Report" with a 4-byte report.pdf containing "data".
		for (String to : new String[] { "b@localhost", "c@localhost" })
			GreenMailUtil.sendAttachmentEmail(to, "a@localhost", "Report", "see attached", "data".getBytes(),
					"application/pdf", "report.pdf", "", ServerSetupTest.SMTP);
		MimeMessage old = GreenMailUtil.createTextEmail("b@localhost", "a@localhost", "Old", "old", ServerSetupTest.SMTP);
		old.setSentDate(new GregorianCalendar(2000, 0, 1).getTime());
		GreenMailUtil.sendMimeMessage(old);

		MailService.receiveMail();
		// A second round reads the same server messages again and must not add rows.
		MailService.receiveMail();

		assertEquals("2", value("select count(*) from mail_inbox where MAILTITLE = 'Report' and ATTACHFLAG = 1"));
		assertEquals("2", value("select count(*) from mail_inbox"));
		assertEquals("u1,u2", value("select group_concat(USERID order by USERID) from mail_inbox"));
		// The stored size of the 4-byte file is expected as "1kb".
		assertEquals("2", value("select count(*) from mail_attach a join mail_inbox i on a.MAILID = i.FID"
				+ " where a.LOGICNAME = 'report.pdf' and a.FILESIZE = '1kb'"));
		String path = value("select FILEPATH from mail_attach limit 1");
		// The saved attachment, resolved under home, holds the original bytes.
		assertEquals("data", new String(Files.readAllBytes(new File("home", path).toPath()), StandardCharsets.UTF_8));
		// A NULL STARTDATE makes <> unknown, so such a row is not counted here.
		assertEquals("0", value("select count(*) from mail_account where STARTDATE <> curdate()"));
	}

	@Test
	public void keepsReceiveDateWhenMailCannotBeStored() throws Exception {
		// 14000 repeats of "word " make a 70000-character subject; storing this mail must fail,
		// leaving no attachment row and the start date unchanged.
		account("u1", "b@localhost", "b", "pb", "pop3", 3110, "2020-01-01");
		// a subject longer than MAILTITLE holds
		GreenMailUtil.sendAttachmentEmail("b@localhost", "a@localhost", StringUtils.repeat("word ", 14000), "long",
				"data".getBytes(), "application/pdf", "report.pdf", "", ServerSetupTest.SMTP);

		MailService.receiveMail();

		assertEquals("0", value("select count(*) from mail_attach"));
		assertEquals("2020-01-01", value("select STARTDATE from mail_account"));
	}

	@Test
	public void roundWithoutDatabaseReturns() {
		// no settings file under this base home, so no connection
		MailService.baseHome = "target";
		// Both jobs must return without throwing when no database can be reached.
		MailService.sendMail();
		MailService.receiveMail();
	}
}
