/*
 * Dispatches entity events to the listener classes named by the request entity's definition.
 * Listener instances are created by reflection through their public no-argument constructor and
 * cached by class name for the life of the process. One instance therefore serves every request.
 * Per-record hooks go to every listener, while bulk hooks go only where the method's
 * ListenerEvents annotation admits the event type.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tells the listeners of the request's entity of its writes. */
public class EntityListenerUtil {

	/**
	 * Keyed by fully qualified class name; entries are never removed.
	 */
	private static final Map<String, EntityListener> LISTENERS = new ConcurrentHashMap<>();

	private EntityListenerUtil() {
	}

	/** The event of the request's write; without a type, the one of the request's operation. */
	public static EntityEvent getEntityEvent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean, EventType type,
			EntityMessages messages) {
		// Without an explicit type, the operation's enum name must match an EventType constant,
		// e.g. ADD maps to ADD. A name with no matching constant throws IllegalArgumentException
		// from valueOf.
		return new EntityEvent(apiRequest, oldBean, newBean, type != null ? type : EventType.valueOf(apiRequest.operation.name()), messages);
	}

	public static void beforeDBEventListeners(EntityEvent event) throws Exception {
		// Listeners run in definition order, and an exception from one skips the rest and
		// propagates to the caller.
		for (EntityListener listener : listeners(event)) {
			listener.beforeDBEvent(event);
		}
	}

	public static void afterDBEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : listeners(event)) {
			listener.afterDBEvent(event);
		}
	}

	/** Tells the listeners that hear of the operation (ListenerEvents) that the records of a bulk call are about to be written. */
	public static void bulkInitiationEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : listeners(event)) {
			if (hearsOf(listener, "bulkInitiationEvent", event.getType())) {
				listener.bulkInitiationEvent(event);
			}
		}
	}

	/** Tells the listeners that hear of the operation (ListenerEvents) that the records of a bulk call are written. */
	public static void bulkCompletionEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : listeners(event)) {
			if (hearsOf(listener, "bulkCompletionEvent", event.getType())) {
				listener.bulkCompletionEvent(event);
			}
		}
	}

	private static boolean hearsOf(EntityListener listener, String method, EventType type) throws NoSuchMethodException {
		// getMethod resolves the public method on the runtime class, so an annotation on the
		// listener's own override is seen. A listener that does not annotate the method hears of
		// every type.
		EntityListener.ListenerEvents events = listener.getClass().getMethod(method, EntityEvent.class).getAnnotation(EntityListener.ListenerEvents.class);
		if (events == null) {
			return true;
		}
		for (EntityListener.ListenerEvent listenerEvent : events.value()) {
			if (listenerEvent.eventType() == type) {
				return true;
			}
		}
		return false;
	}

	/** The listeners the entity's definition names, each made once. */
	private static List<EntityListener> listeners(EntityEvent event) throws ReflectiveOperationException {
		List<EntityListener> listeners = new ArrayList<>();
		for (String className : event.request.entity.getListenerClassNames()) {
			EntityListener listener = LISTENERS.get(className);
			if (listener == null) {
				listener = (EntityListener) Class.forName(className).getConstructor().newInstance();
				LISTENERS.put(className, listener);
			}
			listeners.add(listener);
		}
		return listeners;
	}
}
