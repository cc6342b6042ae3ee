/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

/** A window of rows: start index (1-based; 0 also means the first row) and count. */
public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
