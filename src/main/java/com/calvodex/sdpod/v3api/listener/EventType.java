/*
 * Kinds of record change reported to entity listeners.
 */
package com.calvodex.sdpod.v3api.listener;

/** What happened to a record. */
public enum EventType {
	ADD, UPDATE, DELETE, MARKED_AS_DELETED
}
