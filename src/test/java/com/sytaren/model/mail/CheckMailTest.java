/*
 * Runs GreenMail SMTP, POP3 and IMAP on the test ports 3025, 3110 and 3143, and expects
 * CheckMail's three checks to accept the right password, refuse a wrong one, and refuse a port
 * where no server is listening.
 */
package com.sytaren.model.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class CheckMailTest {
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP_POP3_IMAP);

	@Test
	public void checksAccountOnEachProtocol() {
		// The second argument is the login, so checks sign in as "a", not as the address.
		greenMail.setUser("a@localhost", "a", "secret");
		CheckMail check = new CheckMail();
		assertTrue(check.checkPOP3("a", "secret", "localhost", "3110"));
		assertTrue(check.checkIMAP4("a", "secret", "localhost", "3143"));
		assertTrue(check.checkSMTP("a", "secret", "localhost", "3025"));
		assertFalse(check.checkPOP3("a", "wrong", "localhost", "3110"));
		assertFalse(check.checkIMAP4("a", "wrong", "localhost", "3143"));
		assertFalse(check.checkSMTP("a", "wrong", "localhost", "3025"));
		// nothing listens there
		assertFalse(check.checkIMAP4("a", "secret", "localhost", "3999"));
	}
}
