/*
 * Stand-in for the persistence framework's cache (com.adventnet.persistence.cache), which no
 * registry serves: cached objects keyed by id, dropped when one of their tables is written.
 */
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cached entries, least recently used first, at most maxSize of them. */
public class DataObjectCache {

	/** One entry: its id, its data and the tables it was read from. */
	public static class CachedDOReference {
		private final Object refId;
		private final Object data;
		private final List tablesList;

		CachedDOReference(Object refId, Object data, List tablesList) {
			this.refId = refId;
			this.data = data;
			this.tablesList = tablesList == null ? new ArrayList() : new ArrayList(tablesList);
		}

		public Object getRefId() {
			return refId;
		}

		public Object getData() {
			return data;
		}

		public List getTablesList() {
			return tablesList;
		}
	}

	private final Map<Object, CachedDOReference> entries;

	public DataObjectCache(int maxSize) {
		this.entries = new LinkedHashMap<Object, CachedDOReference>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, CachedDOReference> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(Object refId, Object data, List tablesList) {
		entries.put(refId, new CachedDOReference(refId, data, tablesList));
	}

	public synchronized CachedDOReference get(Object refId) {
		return entries.get(refId);
	}

	public synchronized CachedDOReference remove(Object refId) {
		return entries.remove(refId);
	}

	/** A copy of the entries, so the caller may remove while it iterates. */
	public synchronized List<CachedDOReference> getCachedReferences() {
		return new ArrayList<>(entries.values());
	}
}
