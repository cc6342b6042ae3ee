/*
 * Adds no behaviour to Semaphore; with fair set, waiting callers get permits in arrival order.
 */
package com.calvodex.servicedesk.mailutils.graph;

import java.util.concurrent.Semaphore;

/** The permits of one help desk's Graph calls, of jobs or of web requests. */
public class GraphSemaphore extends Semaphore {

	public GraphSemaphore(int permits, boolean fair) {
		super(permits, fair);
	}
}
