/*
 * Holds three shared Persistence handles that differ only in the two flags passed to
 * PersistenceImpl.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

/** Persistence handles that work across all help desks. */
public class SDPersistenceBeanUtil {

	/** Writes are published to the listeners of "PersistenceTopic". */
	public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = new PersistenceImpl(true, false);

	/** Writes reach no listener; the cache still drops what depends on the written tables. */
	public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new PersistenceImpl(false, false);

	/** Reads only; a write fails. */
	public static final Persistence ALL_PORTAL_READONLY_PERSISTENCE = new PersistenceImpl(false, true);

	/**
	 * Private, so the class has no instances and only its static handles are used.
	 */
	private SDPersistenceBeanUtil() {
	}
}
