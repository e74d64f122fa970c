/*
 * Singleton that reads its setting from a JVM system property on each call, so a changed property
 * takes effect on the next read.
 */
package com.aldelix.trainer.model;

public class SystemProperties {

	private static final SystemProperties INSTANCE = new SystemProperties();

	public static SystemProperties getInstance() {
		return INSTANCE;
	}

	/**
	 * The helpdesk's base URL, the setting support.host.
	 */
	public String getSupportRequestFormHOST() {
		return System.getProperty("support.host", "http://127.0.0.1:8774");
	}
}
