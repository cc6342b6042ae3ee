package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** Hands the writes of a request's entity to the entity's listeners. */
public class EntityListenerUtil {

	private EntityListenerUtil() {
	}

	public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, DataObject dataObject, EntityMessages messages) {
		return new EntityEvent(request, oldBean, newBean, dataObject, messages);
	}

	public static void beforeDBEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : event.request.entity.getListeners()) {
			listener.beforeDBEvent(event);
		}
	}

	public static void afterDBEventListeners(EntityEvent event) throws Exception {
		for (EntityListener listener : event.request.entity.getListeners()) {
			listener.afterDBEvent(event);
		}
	}
}
