/*
 * Immutable carrier handed to entity listeners for one write: the request, the record before and
 * after, the event type and the response messages. Its constructor is package-private, so events
 * are built through the listener utility, which also chooses the type.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** A write of a record that the entity's listeners hear of: the request, the record before and after, and the messages. */
public class EntityEvent {

	public final APIRequest request;
	public final EntityBeanObject old_beanobj;
	/** The record as it is written; for a delete, the deleted record. */
	public final EntityBeanObject new_beanobj;
	public final EntityMessages messages;
	private final EventType type;

	EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, EventType type, EntityMessages messages) {
		this.request = request;
		this.old_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.type = type;
		this.messages = messages;
	}

	public EventType getType() {
		return type;
	}
}
