/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/** Transactions of the current thread: the writes between begin and commit share one connection. */
public class DataAccess {

	private static final TransactionManager TRANSACTION_MANAGER = new ThreadTransactionManager();

	private DataAccess() {
	}

	public static TransactionManager getTransactionManager() {
		return TRANSACTION_MANAGER;
	}

	private static final class ThreadTransactionManager implements TransactionManager {

		public void begin() throws NotSupportedException, SystemException {
			if (DBConnections.getTransactionConnection() != null) {
				throw new NotSupportedException("A transaction is already active on this thread");
			}
			try {
				Connection connection = DBConnections.getConnection();
				connection.setAutoCommit(false);
				DBConnections.bindTransaction(connection);
			} catch (SQLException e) {
				throw new SystemException(e.getMessage());
			}
		}

		private void end(boolean commit) throws SystemException {
			Connection connection = DBConnections.getTransactionConnection();
			if (connection == null) {
				throw new IllegalStateException("No transaction is active on this thread");
			}
			DBConnections.bindTransaction(null);
			try (connection) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				throw new SystemException(e.getMessage());
			}
		}

		public void commit() throws RollbackException, SystemException {
			end(true);
		}

		public void rollback() throws SystemException {
			end(false);
		}

		public int getStatus() {
			return DBConnections.getTransactionConnection() != null ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
		}

		/**
		 * Gives null even while a transaction is active, unlike the JTA TransactionManager, which
		 * returns the Transaction object of the calling thread.
		 */
		public Transaction getTransaction() {
			return null;
		}

		public void resume(Transaction transaction) {
			throw new UnsupportedOperationException("Suspending transactions is not supported");
		}

		public Transaction suspend() {
			throw new UnsupportedOperationException("Suspending transactions is not supported");
		}

		/**
		 * Throws in this stub, whereas under JTA setRollbackOnly marks the thread's transaction so
		 * that rolling back is its only possible outcome.
		 */
		public void setRollbackOnly() {
			throw new UnsupportedOperationException("setRollbackOnly is not supported");
		}

		public void setTransactionTimeout(int seconds) {
			throw new UnsupportedOperationException("Transaction timeouts are not supported");
		}
	}
}
