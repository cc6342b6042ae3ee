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

	private static final Map<String, EntityListener> LISTENERS = new ConcurrentHashMap<>();

	private EntityListenerUtil() {
	}

	/** The event of the request's write; without a type, the one of the request's operation. */
	public static EntityEvent getEntityEvent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean, EventType type,
			EntityMessages messages) {
		return new EntityEvent(apiRequest, oldBean, newBean, type != null ? type : EventType.valueOf(apiRequest.operation.name()), messages);
	}

	public static void beforeDBEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : listeners(event)) {
			listener.beforeDBEvent(event);
		}
	}

	public static void afterDBEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : listeners(event)) {
			listener.afterDBEvent(event);
		}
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
