/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

/** Comparators of a Criteria, with the numbers the callers pass as literals. */
public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int STARTS_WITH = 10;
	int ENDS_WITH = 11;
	int CONTAINS = 12;
	int NOT_CONTAINS = 13;
}
