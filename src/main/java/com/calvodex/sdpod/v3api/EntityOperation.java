/*
 * Maps an HTTP method to an operation and gives the operation's lower-case name.
 */
package com.calvodex.sdpod.v3api;

/** The operation of an API call, by HTTP method: GET, POST (ADD), PUT (UPDATE), DELETE. */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE;

	public static EntityOperation forMethod(String method) {
		// Any other method, GET included, is treated as GET; a null method throws a
		// NullPointerException.
		switch (method) {
			case "POST":
				return ADD;
			case "PUT":
				return UPDATE;
			case "DELETE":
				return DELETE;
			default:
				return GET;
		}
	}

	/** The name history rows and roles use: get, add, update, delete. */
	public String getName() {
		return name().toLowerCase();
	}
}
