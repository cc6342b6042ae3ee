/*
 * Stand-in for the persistence framework's cache (com.adventnet.persistence.cache), which no
 * registry serves: cached objects keyed by id, dropped when one of their tables is written.
 */
package com.adventnet.persistence.cache;

import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.List;

public class CacheRepositoryImpl {

	private DataObjectCache dataObjectCache;

	public CacheRepositoryImpl() {
	}

	public void initialize(int maxSize, boolean useSoftReference) {
		dataObjectCache = new DataObjectCache(maxSize);
	}

	/** Whether a DataObject read from the cache is handed out as a copy: always. */
	public boolean getCloningStatus() {
		return true;
	}

	public Object addToCache(Object refId, Object data) {
		return addToCache(refId, data, null);
	}

	public Object addToCache(Object refId, Object data, List tablesList) {
		dataObjectCache.put(refId, data, tablesList);
		return data;
	}

	public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
		DataObjectCache.CachedDOReference reference = dataObjectCache.get(refId);
		if (reference == null) {
			return null;
		}
		Object data = reference.getData();
		if (cloneData && data instanceof WritableDataObject) {
			return ((WritableDataObject) data).clone();
		}
		return data;
	}

	public void removeCachedData(Object refId) {
		dataObjectCache.remove(refId);
	}

	/** Drops every entry that depends on one of the tables; returns the ids dropped. */
	public List removeCachedData(List tablesList) {
		List removed = new ArrayList();
		for (DataObjectCache.CachedDOReference reference : dataObjectCache.getCachedReferences()) {
			for (Object table : tablesList) {
				if (reference.getTablesList().stream().anyMatch(t -> String.valueOf(t).equalsIgnoreCase(String.valueOf(table)))) {
					dataObjectCache.remove(reference.getRefId());
					removed.add(reference.getRefId());
					break;
				}
			}
		}
		return removed;
	}
}
