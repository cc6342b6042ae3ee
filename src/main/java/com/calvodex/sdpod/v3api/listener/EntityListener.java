package com.calvodex.sdpod.v3api.listener;

/** Hears of the writes of the records of the entities whose definition names it ("listeners"). */
public interface EntityListener {

	/** Before the record is written; an exception stops the write. */
	void beforeDBEvent(EntityEvent event) throws Exception;

	/** After the record is written. */
	void afterDBEvent(EntityEvent event) throws Exception;
}
