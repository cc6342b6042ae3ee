/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

/** The pool of connections to the H2 database that PersistenceInitializer opened. */
public class DBConnections {

	private static JdbcConnectionPool pool;
	private static final ThreadLocal<Connection> TRANSACTION_CONNECTION = new ThreadLocal<>();

	private DBConnections() {
	}

	static synchronized void open(String url) {
		if (pool == null) {
			pool = JdbcConnectionPool.create(url, "sa", "");
		}
	}

	public static synchronized boolean isOpen() {
		return pool != null;
	}

	public static synchronized void close() {
		if (pool != null) {
			pool.dispose();
			pool = null;
		}
	}

	/** A connection to close after use; inside a transaction, the transaction's own connection. */
	public static Connection getConnection() throws SQLException {
		Connection transaction = TRANSACTION_CONNECTION.get();
		if (transaction != null) {
			return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
					(proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(transaction, args));
		}
		JdbcConnectionPool current;
		synchronized (DBConnections.class) {
			current = pool;
		}
		if (current == null) {
			throw new SQLException("Persistence is not initialized");
		}
		return current.getConnection();
	}

	static void bindTransaction(Connection connection) {
		if (connection == null) {
			TRANSACTION_CONNECTION.remove();
		} else {
			TRANSACTION_CONNECTION.set(connection);
		}
	}

	static Connection getTransactionConnection() {
		return TRANSACTION_CONNECTION.get();
	}
}
