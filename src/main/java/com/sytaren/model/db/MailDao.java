/*
 * Reads mail-account settings and queued outgoing mail from a database, and stores received mail
 * and its attachments there. Every public method opens its own connection through getConnection,
 * runs one statement named in CommonInfo, maps the rows onto model objects and closes the
 * connection in finally. SQL errors are logged, not thrown, so callers get an empty or partly
 * filled list, or nothing happens. getSendMail calls getAttach for each row with attachments, and
 * addReceiveMail calls addAttach and then updatereceivedate. Each of those calls opens a second
 * connection while the first is still open.
 */
package com.sytaren.model.db;

import com.sytaren.model.base.IMAPConfig;
import com.sytaren.model.base.POP3Config;
import com.sytaren.model.base.SMTPConfig;
import com.sytaren.model.mail.Attachment;
import com.sytaren.model.mail.MailMessage;
import com.sytaren.model.mail.smtp.SendMailMessage;
import com.sytaren.model.mail.util.EncodeUtil;
import com.sytaren.model.thread.MailService;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no instance state; the only mutable field is the static dialect, so instances are
 * interchangeable.
 */
public class MailDao implements Serializable {
	private static final long serialVersionUID = 7630149687409548411L;

	private static Logger logger = Logger.getLogger(MailDao.class);

	private static final String mysqlClass = "com.mysql.jdbc.Driver";

	/**
	 * Chooses the branch in getConnection; only "firebird", "mssql" and "mysql" are matched,
	 * ignoring case.
	 */
	private static String dialect = "mysql";

	static {
		if (dialect == null)
			dialect = "mysql";
		try {
			// A missing driver is only printed here, so the failure shows up later as an
			// SQLException from DriverManager when a connection is requested.
			Class.forName(mysqlClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 初始化FireBird
	private static Connection getFbConn() throws SQLException {
		String base = MailService.baseHome;
		// The database file is expected under MailService.baseHome in a db folder, and is opened
		// through a local address.
		String dbPath = base + File.separator + "db" + File.separator + "E3.FDB";
		String url = "jdbc:firebirdsql:127.0.0.1:" + dbPath;
		String user = "SYSDBA";
		String pwd = "masterkey";
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, pwd);
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
			// Rethrown after logging so the calling data method reaches its own catch and skips
			// its query.
			throw e;
		}
		return conn;
	}

	// 初始化Mysql
	private static Connection getMySqlConn() throws SQLException {

		String base = MailService.baseHome;
		try {
			Class.forName(mysqlClass);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		// These defaults are replaced below by the values read from the config file; a key missing
		// from that file leaves null in its place.
		String url = "jdbc:mysql://127.0.0.1:3386/OA?useUnicode=true&amp;characterEncoding=UTF-8";
		String user = "root";
		String pwd = "root";
		Map<String, String> map = initDB("e3mysqldb.config.xml");
		url = map.get("url");
		user = map.get("user");
		pwd = map.get("pwd");
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, pwd);
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
			throw e;
		}
		return conn;
	}

	/**
	 * Returns the keys url, user and pwd, read from the property elements of the root's
	 * session-factory child. It returns an empty map when that child is missing or any step fails.
	 */
	private static Map<String, String> initDB(String dbconfig) {
		Map<String, String> map = new HashMap<String, String>();
		Document doc = null;
		String mysqlconf = MailService.baseHome + File.separator + "tomcat"
				+ File.separator + "webapps" + File.separator + "ROOT"
				+ File.separator + "WEB-INF" + File.separator + "config"
				+ File.separator + dbconfig;
		// 实例化一个配置文件的对象
		File f = new File(mysqlconf);
		try {
			// Parses without validation; the resolver below answers every external entity with
			// empty input, so a DTD reference in the file is not fetched.
			SAXBuilder bSAX = new SAXBuilder(false);
			bSAX.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			try {
				// If parsing fails, doc stays null, and getRootElement then throws
				// NullPointerException into the outer catch, which returns the empty map.
				doc = bSAX.build(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 获取xml文档的根元素
			Element serverE = doc.getRootElement();
			Element extraE = serverE.getChild("session-factory");
			if (extraE != null) {
				List<Element> propEs = extraE.getChildren("property");
				for (Element propE : propEs) {
					String key = propE.getAttributeValue("name");
					// StringUtils.equals is null-safe, so a property without a name attribute is
					// skipped; a repeated name overwrites the earlier value.
					if (StringUtils.equals(key, "connection.url")) {
						map.put("url", propE.getText());
					} else if (StringUtils
							.equals(key, "connection.username")) {
						map.put("user", propE.getText());
					} else if (StringUtils
							.equals(key, "connection.password")) {
						map.put("pwd", propE.getText());
					}
				}
				return map;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	// 初始化Mssql
	private static Connection getMssqlConn() throws SQLException {
		StringBuffer url = new StringBuffer("jdbc:jtds:sqlserver://");
		String server = ExtraProperties.getInstance().get("dbserver");
		String dbName = ExtraProperties.getInstance().get("dbname");
		String user = ExtraProperties.getInstance().get("dbuser");
		String password = ExtraProperties.getInstance().get("dbpass");
		url.append(server).append(";");
		url.append("DatabaseName=").append(dbName);

		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url.toString(), user, password);
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

		return conn;
	}

	/**
	 * Returns null for an unknown dialect. Callers then fail on prepareStatement with a
	 * NullPointerException. getSMTPList catches Exception and so absorbs it; the other methods
	 * catch only SQLException, so it reaches their callers. A connection that can't be opened
	 * throws SQLException, which each caller catches.
	 */
	private static Connection getConnection() throws SQLException {
		if ("firebird".equalsIgnoreCase(dialect)) {
			return getFbConn();
		} else if ("mssql".equalsIgnoreCase(dialect)) {
			return getMssqlConn();
		} else if ("mysql".equalsIgnoreCase(dialect)) {
			return getMySqlConn();
		}
		return null;
	}

	/**
	 * Maps each row to an SMTPConfig. Unlike the other readers it catches Exception, so a bad port
	 * or a failing decode ends the loop and returns the rows read so far.
	 */
	public List<SMTPConfig> getSMTPList() {
		List<SMTPConfig> smtpConfigs = new ArrayList<SMTPConfig>();
		Connection conn = null;
		String sql = CommonInfo.SMTPLISTSQL;
		ResultSet rs = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				SMTPConfig config = new SMTPConfig();
				config.setUserid(rs.getString("USERID"));
				config.setMailAccount(rs.getString("MAILACCOUNT"));
				config.setSmtpHost(rs.getString("SMTPSERVER"));
				// SMTPPORT is read as text and parsed; a non-numeric value throws
				// NumberFormatException.
				config.setPort(Integer.parseInt(rs.getString("SMTPPORT")));
				config.setUserName(rs.getString("ACCOUNT"));
				String pwd = rs.getString("PASSWD");
				// The stored password is Base64 text and is decoded before it goes into the
				// config.
				pwd = EncodeUtil.decodeBase64(pwd);
				config.setPwd(pwd);
				smtpConfigs.add(config);
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return smtpConfigs;
	}

	/**
	 * TOMAIL must not be null, and CCMAIL or BCMAIL must not be null when their flag is 1. A null
	 * value there throws NullPointerException, which the SQLException catch does not handle.
	 */
	public List<SendMailMessage> getSendMail() {
		List<SendMailMessage> Messages = new ArrayList<SendMailMessage>();
		Connection conn = null;
		String sql = CommonInfo.SENDMAILLISTSQL;
		ResultSet rs = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				SendMailMessage message = new SendMailMessage();
				message.setFid(rs.getString("fid"));
				message.setFrom(rs.getString("FROMMAIL"));
				String tomail = rs.getString("TOMAIL");
				// Addresses are separated by ';'. "a@x;b@y" and "a@x;b@y;" both split into [a@x,
				// b@y], and an empty value becomes ";", which splits into an empty list.
				if (!tomail.endsWith(";")) {
					tomail = tomail + ";";
				}
				message.setTo(Arrays.asList(tomail.split(";")));
				// CC is read only when ISCC is 1; otherwise the message's cc stays unset. BCC
				// works the same way below.
				if (rs.getInt("ISCC") == 1) {
					String CCmail = rs.getString("CCMAIL");
					if (!CCmail.endsWith(";")) {
						CCmail = CCmail + ";";
					}
					message.setCc(Arrays.asList(CCmail.split(";")));
				}
				if (rs.getInt("ISBC") == 1) {
					String BCmail = rs.getString("BCMAIL");
					if (!BCmail.endsWith(";")) {
						BCmail = BCmail + ";";
					}
					message.setBcc(Arrays.asList(BCmail.split(";")));
				}
				message.setSubject(rs.getString("MAILTITLE"));
				message.setBody(rs.getString("MAILCONTENT"));

				if (rs.getInt("ATTACHFLAG") == 1) {
					String fid = rs.getString("FID");
					// Runs a second query on a new connection while this result set is still open.
					message.setAttachments(getAttach(fid));
				}
				Messages.add(message);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return Messages;

	}

	/**
	 * Any error is logged and the attachments gathered so far are returned, so an empty list can
	 * mean either no rows or a failed query.
	 */
	public List<Attachment> getAttach(String fid) {
		List<Attachment> Attachments = new ArrayList<Attachment>();
		String sql = CommonInfo.ATTACHSQL;
		PreparedStatement pstm = null;

		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstm = conn.prepareStatement(sql);
			pstm.setString(1, fid);
			rs = pstm.executeQuery();
			while (rs.next()) {
				Attachment attach = new Attachment();
				attach.setFileName(rs.getString("LOGICNAME"));
				// FILEPATH is stored relative to MailService.baseHome. For example, upload/a.doc
				// becomes baseHome + separator + upload/a.doc.
				String filePath = MailService.baseHome + File.separator
						+ rs.getString("FILEPATH");
				attach.setFilePath(filePath);
				attach.setSaveFileName(rs.getString("REALNAME"));
				Attachments.add(attach);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Attachments;
	}

	/**
	 * Runs UPDATESENDMAIL with fid as its only parameter. A failure is only logged, so the caller
	 * cannot tell whether the row changed.
	 */
	public static void updateSendMail(String fid) {
		String sql = CommonInfo.UPDATESENDMAIL;
		PreparedStatement pstm = null;

		Connection conn = null;
		try {
			conn = getConnection();
			pstm = conn.prepareStatement(sql);
			pstm.setString(1, fid);
			pstm.execute();

		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Has the same shape as getIMAPList but reads POP3Config. Only SQLException is caught, so a
	 * non-numeric RECEIVEPORT makes NumberFormatException leave the method.
	 */
	public List<POP3Config> getPOP3List() {
		List<POP3Config> POP3Configs = new ArrayList<POP3Config>();
		Connection conn = null;
		String sql = CommonInfo.POP3LISTSQL;
		ResultSet rs = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				POP3Config config = new POP3Config();
				config.setUserid(rs.getString("USERID"));
				config.setMailAccount(rs.getString("MAILACCOUNT"));
				config.setHostAddress(rs.getString("RECEIVESERVER"));
				config.setPort(Integer.parseInt(rs.getString("RECEIVEPORT")));
				// STARTDATE is read as a date; a SQL NULL gives null.
				config.setStartDate(rs.getDate("STARTDATE"));
				config.setUserName(rs.getString("ACCOUNT"));
				String pwd = rs.getString("PASSWD");
				pwd = EncodeUtil.decodeBase64(pwd);
				config.setPwd(pwd);
				POP3Configs.add(config);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return POP3Configs;
	}

	/**
	 * Matches getPOP3List column for column and differs only in the config type it builds.
	 */
	public List<IMAPConfig> getIMAPList() {
		List<IMAPConfig> IMAPConfigs = new ArrayList<IMAPConfig>();
		Connection conn = null;
		String sql = CommonInfo.IMAPLISTSQL;
		ResultSet rs = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				IMAPConfig config = new IMAPConfig();
				config.setUserid(rs.getString("USERID"));
				config.setMailAccount(rs.getString("MAILACCOUNT"));
				config.setHostAddress(rs.getString("RECEIVESERVER"));
				config.setPort(Integer.parseInt(rs.getString("RECEIVEPORT")));
				config.setStartDate(rs.getDate("STARTDATE"));
				config.setUserName(rs.getString("ACCOUNT"));
				String pwd = rs.getString("PASSWD");
				pwd = EncodeUtil.decodeBase64(pwd);
				config.setPwd(pwd);
				IMAPConfigs.add(config);
			}
			rs.close();
			rs = null;
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return IMAPConfigs;
	}

	/**
	 * Stores fetched messages for one account. The receive date is updated last, on its own
	 * connection, even when the list is empty, unless a mail row could not be written.
	 */
	public static void addReceiveMail(List<MailMessage> messages,
			String userid, String mailAccount) {
		Connection conn = null;
		String sql = CommonInfo.INSERTINBOXMAIL;
		// Becomes false only when an insert fails with something other than a duplicate-key
		// violation.
		boolean stored = true;
		try {
			conn = getConnection();
			for (int i = 0; i < messages.size(); i++) {
				int isbc = 0;
				int iscc = 0;
				int attachflag = 0;
				MailMessage message = messages.get(i);
				// The message id serves both as the row key and as the value of the second
				// parameter, which is why a repeated message raises the integrity violation caught
				// below.
				String fid = message.getId();
				PreparedStatement pstm = conn.prepareStatement(sql);
				pstm.setString(1, fid);
				pstm.setString(2, message.getId());
				pstm.setString(3, message.getMessageid());
				pstm.setString(4, userid);
				pstm.setString(5, mailAccount);
				pstm.setString(6, message.getFrom());
				String Sto = "";
				try {
					// The list's bracketed text is kept with its ", " separators. For example,
					// [x@a, y@b] is stored as "x@a, y@b", unlike the ';' form that getSendMail
					// splits. A null To list raises an exception and falls back to mailAccount.
					Sto = message.getTo().toString();
				} catch (Exception e) {
					Sto = mailAccount;
				}
				Sto = Sto.replace("[", "");
				Sto = Sto.replace("]", "");
				// An empty To list gives "[]", which becomes "" after the brackets are stripped
				// and is then replaced by mailAccount.
				if (Sto.isEmpty()) {
					Sto = mailAccount;
				}
				pstm.setString(7, Sto);
				String Scc = "";
				if (message.getCc() != null) {
					Scc = message.getCc().toString();
					// iscc is set whenever the CC list is non-null, even if it is empty; isbc
					// follows the same rule below.
					iscc = 1;
				}
				Scc = Scc.replace("[", "");
				Scc = Scc.replace("]", "");
				pstm.setString(8, Scc);
				String Sbc = "";
				if (message.getBcc() != null) {
					Sbc = message.getBcc().toString();
					isbc = 1;
				}
				Sbc = Sbc.replace("[", "");
				Sbc = Sbc.replace("]", "");
				pstm.setString(9, Sbc);
				pstm.setString(10, message.getSubject());
				pstm.setString(11, message.getBody());
				// Attachment rows are written after the mail row, under the same fid. attachflag
				// is 1 only when they are passed to addAttach.
				if (CommonInfo.SAVEATTACH) {
					List<Attachment> attachs = message.getAttachments();
					if (attachs.size() > 0) {
						attachflag = 1;
					}
				}
				pstm.setInt(12, attachflag);
				pstm.setInt(13, iscc);
				pstm.setInt(14, isbc);
				Date rDate = null;
				try {
					// A message without a date gets the current time.
					rDate = new Date(message.getDate().getTime());
				} catch (Exception e) {
					rDate = new Date(new java.util.Date().getTime());
				}
				pstm.setDate(15, rDate);
				// A mail already stored (same fid) is skipped. Another failed insert is logged and
				// keeps the receive date, and the remaining messages are still written.
				try {
					pstm.execute();
					// Attachments are inserted only after the mail row succeeds, on a separate
					// connection; a failure inside addAttach is logged there and does not clear
					// stored.
					if (attachflag == 1)
						addAttach(message.getAttachments(), fid);
				} catch (SQLIntegrityConstraintViolationException e) {
				} catch (SQLException e) {
					logger.error(e);
					stored = false;
				}
			}
			if (stored)
				updatereceivedate(userid, mailAccount);
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts one row per attachment, each with a fresh random UUID as its key and mailid as the
	 * link to the mail row. The first failure stops the loop, and the remaining attachments are
	 * skipped.
	 */
	public static void addAttach(List<Attachment> attachs, String mailid) {
		Connection conn = null;
		String sql = CommonInfo.INSERTATTACH;

		try {
			conn = getConnection();
			for (int i = 0; i < attachs.size(); i++) {
				logger.error(i);
				Attachment attach = attachs.get(i);
				String fid = UUID.randomUUID().toString();
				PreparedStatement pstm = conn.prepareStatement(sql);
				pstm.setString(1, fid);
				pstm.setString(2, mailid);
				pstm.setString(3, attach.getFilePath());
				pstm.setString(4, attach.getFileName());
				String realName = attach.getSaveFileName();
				pstm.setString(5, realName);
				String suffix = "";
				if (realName != null) {
					try {
						// The suffix keeps the dot: report.pdf gives ".pdf". A name without a dot
						// makes lastIndexOf return -1, substring(-1) throws, and the suffix stays
						// "".
						suffix = realName.substring(realName.lastIndexOf("."));
					} catch (Exception e) {
						suffix = "";
					}
				}
				pstm.setString(6, suffix);
				String filesize = "0kb";
				// Sizes are stored as whole kilobytes rounded down, except that anything from 1 to
				// 1023 bytes shows as "1kb". For example, 0 gives "0kb", 500 gives "1kb" and 3000
				// gives "2kb".
				if (attach.getFileSize() == 0) {
					filesize = "0kb";
				} else if (attach.getFileSize() / 1024 == 0) {
					filesize = "1kb";
				} else {
					filesize = (attach.getFileSize() / 1024 + "kb");
				}
				pstm.setString(7, filesize);
				pstm.setInt(8, 0);
				pstm.execute();
			}
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Binds userid and then mailAccount to UPDATERECEIVEDATE. A failure is only logged, so the
	 * caller cannot detect it.
	 */
	public static void updatereceivedate(String userid, String mailAccount) {
		Connection conn = null;
		String sql = CommonInfo.UPDATERECEIVEDATE;
		try {
			conn = getConnection();
			PreparedStatement pstm = conn.prepareStatement(sql);
			pstm.setString(1, userid);
			pstm.setString(2, mailAccount);
			pstm.execute();

		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
