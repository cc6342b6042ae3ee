/*
 * Stand-in for the messaging and bean framework (com.adventnet.mfw), which no registry serves:
 * in-process topics and named beans.
 */
package com.adventnet.mfw.message;

public interface MessageListener {

	void onMessage(Object message);
}
