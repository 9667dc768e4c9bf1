package com.sytaren.model.mail;

import com.sytaren.model.mail.Agent.MailAgent;

public class MailAgentFactory {
	// protocol 是 pop3 或 imap
	public static MailAgent getAgent(String protocol) {
		return new MailAgent(protocol);
	}
}
