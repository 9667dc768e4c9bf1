/*
 * Decodes Base64 with the MIME decoder, which skips line breaks, into UTF-8 text.
 */
package com.sytaren.model.mail.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncodeUtil {
	// 邮箱密码以 Base64 保存
	public static String decodeBase64(String value) {
		return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
