/*
 * Builds a Setting with port 143 for "imap" and 110 for anything else, null included.
 */
package com.sytaren.model.mail;

import com.sytaren.model.mail.setting.Setting;

public class SettingFactory {
	// 按协议给出带默认端口的设置
	public static Setting getSetting(String protocol) {
		Setting setting = new Setting();
		setting.setPort("imap".equals(protocol) ? 143 : 110);
		return setting;
	}
}
