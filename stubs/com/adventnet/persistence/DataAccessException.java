/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
