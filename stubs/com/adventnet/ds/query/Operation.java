/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

public class Operation {

	public enum operationType {
		ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

		public final String symbol;

		operationType(String symbol) {
			this.symbol = symbol;
		}
	}
}
