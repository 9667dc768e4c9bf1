/*
 * Login name, password, host and port for one mail server, read by MailAgent.login and MailSender.
 * port stays 0 unless a subclass constructor, SettingFactory or a caller sets it.
 */
package com.sytaren.model.mail.setting;

/**
 * 收信服务器设置
 */
public class Setting {
	private String userName;
	private String pwd;
	private String hostAddress;
	private int port;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
