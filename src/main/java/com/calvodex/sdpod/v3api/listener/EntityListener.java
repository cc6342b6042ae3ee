package com.calvodex.sdpod.v3api.listener;

/** A listener of an entity's writes, named in the entity's definition ("listeners"). */
public interface EntityListener {

	/** Before a record is written; an exception stops the write of that record. */
	void beforeDBEvent(EntityEvent event) throws Exception;

	/** After a record is written. */
	void afterDBEvent(EntityEvent event) throws Exception;
}
