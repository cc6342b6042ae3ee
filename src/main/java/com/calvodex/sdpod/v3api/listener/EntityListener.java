/*
 * Contract for classes named in an entity definition that are called around record writes. Each
 * record gets a call before and after the database write, and a bulk call can also get one call at
 * its start and one at its end. The nested annotations let a bulk method limit itself to certain
 * event types. The listener utility reads them by reflection at runtime, hence RUNTIME retention.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Hears of the writes of the records of the entities whose definition names it ("listeners"). */
public interface EntityListener {

	/** The operations a bulk event method hears of; a method without it hears of all. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface ListenerEvents {
		ListenerEvent[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface ListenerEvent {
		EventType eventType();

		PolicyType policyType();
	}

	/** Which requests of the operation: all of them. */
	enum PolicyType {
		ALL
	}

	/** Before the record is written; an exception stops the write. */
	void beforeDBEvent(EntityEvent event) throws Exception;

	/** After the record is written. */
	void afterDBEvent(EntityEvent event) throws Exception;

	/** Before the records of a bulk call are written. */
	default void bulkInitiationEvent(EntityEvent event) throws Exception {
	}

	/** After the records of a bulk call are written. */
	default void bulkCompletionEvent(EntityEvent event) throws Exception {
	}
}
