/*
 * Bridges the Graph SDK's logger and OkHttp's HTTP logging to one java.util.logging logger.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

/** Writes the Graph client's messages and the lines of its HTTP logging to java.util.logging. */
public class GraphAPILogger implements ILogger, HttpLoggingInterceptor.Logger {

	private static final Logger LOGGER = Logger.getLogger(GraphAPILogger.class.getName());

	/**
	 * Starts at ERROR, so logDebug writes nothing until setLoggingLevel(DEBUG) is called.
	 */
	private LoggerLevel loggingLevel = LoggerLevel.ERROR;

	@Override
	public void setLoggingLevel(LoggerLevel level) {
		loggingLevel = level;
	}

	@Override
	public LoggerLevel getLoggingLevel() {
		return loggingLevel;
	}

	/** Written only at the DEBUG logging level. */
	@Override
	public void logDebug(String message) {
		if (loggingLevel == LoggerLevel.DEBUG) {
			// Debug text is written at INFO so it shows under the default java.util.logging
			// threshold.
			LOGGER.log(Level.INFO, message);
		}
	}

	@Override
	public void logError(String message, Throwable throwable) {
		LOGGER.log(Level.SEVERE, message, throwable);
	}

	@Override
	public void log(String message) {
		// OkHttp's lines always go out at INFO, whatever loggingLevel holds.
		LOGGER.log(Level.INFO, message);
	}
}
