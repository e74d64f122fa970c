/*
 * Thin wrapper over java.util.logging: plain messages are logged at INFO, and messages with a
 * throwable at WARNING.
 */
package com.aldelix.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small named log.
 */
public class Debug {

	public static final Debug log = new Debug("debug");

	private final Logger _logger;

	public Debug(String name) {
		// Logger.getLogger returns the same logger for a given name, so Debug objects created with
		// one name share it.
		_logger = Logger.getLogger(name);
	}

	public void out(String message) {
		_logger.info(message);
	}

	public void out(String message, Throwable t) {
		_logger.log(Level.WARNING, message, t);
	}
}
