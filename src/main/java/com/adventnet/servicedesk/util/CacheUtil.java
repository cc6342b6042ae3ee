/*
 * Wraps the persistence cache repository with plain keys, per-id keys and whole-table caching. The
 * LRU helpers build a composite key and reuse the plain calls. getTableCache loads a table on a
 * miss and ties the entry to that table.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's cache, kept in the persistence cache repository: an entry is dropped when one of
 * the tables it names is written. LRU entries are kept per id under their key; the repository
 * drops the least recently used entries once it is full.
 */
public class CacheUtil {

	private CacheUtil() {
	}

	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(key, null, false);
	}

	public static void addToCache(String key, Object value, List<String> tableNames) {
		// The table list is copied, so later changes to the caller's list do not change the
		// entry's tables.
		CacheManager.getCacheRepository().addToCache(key, value, tableNames == null ? null : new ArrayList<>(tableNames));
	}

	public static void removeFromCache(String key) {
		CacheManager.getCacheRepository().removeCachedData(key);
	}

	public static Object getFromLRUCache(String key, Object id) {
		return getFromCache(lruKey(key, id));
	}

	public static void addToLRUCache(String key, Object id, Object value, List<String> tableNames) {
		addToCache(lruKey(key, id), value, tableNames);
	}

	/** The table's rows, kept in the cache under the key until the table is written. */
	public static DataObject getTableCache(String key, String tableName) throws DataAccessException {
		DataObject rows = (DataObject) getFromCache(key);
		if (rows == null) {
			// On a miss the whole table is read and stored, with that table as the only table that
			// invalidates it.
			rows = DataAccessUtil.getInstance().get(tableName, null);
			addToCache(key, rows, List.of(tableName));
		}
		return rows;
	}

	private static String lruKey(String key, Object id) {
		// For example ("REQ", 5) gives "REQ_LRU_5", and a null id gives "REQ_LRU_null".
		return key + "_LRU_" + id;
	}
}
