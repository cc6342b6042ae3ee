/*
 * Stand-in for the messaging and bean framework (com.adventnet.mfw), which no registry serves:
 * in-process topics and named beans.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-process topics: a published message reaches each subscriber of the topic at once. */
public class Messenger {

	private static final Map<String, List<MessageListener>> SUBSCRIBERS = new ConcurrentHashMap<>();

	private Messenger() {
	}

	/** The flag and the filter are accepted for the callers' sake; every message is delivered. */
	public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
		List<MessageListener> listeners = SUBSCRIBERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void publish(String topic, Object message) {
		for (MessageListener listener : SUBSCRIBERS.getOrDefault(topic, List.of())) {
			listener.onMessage(message);
		}
	}
}
