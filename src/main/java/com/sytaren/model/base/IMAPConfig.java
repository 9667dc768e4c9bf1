package com.sytaren.model.base;

/**
 * IMAP 邮箱的收信设置, 与 POP3Config 相同
 */
public class IMAPConfig extends POP3Config {
}
