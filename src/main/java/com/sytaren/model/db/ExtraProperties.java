/*
 * Loads extra.properties from MailService.baseHome once, on the first getInstance call, into one
 * shared instance, so baseHome must be set before then and later changes to it are not seen.
 */
package com.sytaren.model.db;

import com.sytaren.model.thread.MailService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 <baseHome>/extra.properties
 */
public class ExtraProperties {
	private static ExtraProperties instance;

	private Properties props = new Properties();

	private ExtraProperties() {
		try (InputStream in = new FileInputStream(new File(MailService.baseHome, "extra.properties"))) {
			props.load(in);
		} catch (IOException e) {
			// A missing or unreadable file only prints the trace and leaves props empty, so get
			// returns null for every key.
			e.printStackTrace();
		}
	}

	public static synchronized ExtraProperties getInstance() {
		if (instance == null)
			instance = new ExtraProperties();
		return instance;
	}

	public String get(String key) {
		return props.getProperty(key);
	}
}
