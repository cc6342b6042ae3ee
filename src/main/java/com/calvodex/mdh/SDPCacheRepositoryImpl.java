/*
 * Wraps the inherited object cache so that entries tied to helpdesk-specific tables are stored
 * under the key plus a hyphen and the current helpdesk id. That id comes from a thread-local, or
 * from a helpdesk that is being created. Keys stored this way are recorded in mdhCacheKeys, and
 * lookups add the suffix only for recorded keys. Two key sets, read from the server's conf
 * directory, mark entries as read-only: these are made immutable when stored and are returned
 * without cloning. Removal by key drops both the plain and the suffixed entry, while removal by
 * table walks the superclass's cached references, which initialize reaches by reflection.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.cache.DataObjectCache;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {

	private static Logger out = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());
	/**
	 * Holds the superclass's private cache once initialize has run; removeCachedData(List)
	 * iterates its references through this field.
	 */
	private DataObjectCache dataObjectCache = null;
	/**
	 * Exact keys whose entries are read-only, loaded one per line from ReadOnlyStaticKeys.txt.
	 */
	private HashSet<String> readOnlyStaticKeys;
	/**
	 * Read-only keys compared after digits and hyphens are stripped, so a stored key 'abc-12'
	 * matches the entry 'abc'.
	 */
	private HashSet<String> readOnlyDynamicKeys;
	/**
	 * Base keys, without a suffix, that have helpdesk-specific variants; a concurrent set, since
	 * it is shared by every thread using the cache.
	 */
	private Set<Object> mdhCacheKeys = ConcurrentHashMap.newKeySet();
	private Field doField = null;
	private static final String HYPHEN = "-";
	/**
	 * Matches keys that start with word characters and end in a hyphen and digits, such as
	 * 'Status-7' but not 'Status', to spot keys that already carry a helpdesk suffix.
	 */
	private static final String IS_ENDSWITH_HELPDESKID_REGEX = "(?iu)^(\\w+).*(-\\d+)$";

	public SDPCacheRepositoryImpl() {
		try {
			// If the field lookup or a file read throws, the exception is printed and the later
			// steps in this block are skipped.
			doField = SDPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
			doField.setAccessible(true);
			// Files are read from <server.dir>/conf/, and a missing file yields an empty set.
			StringBuffer filePath = new StringBuffer(System.getProperty("server.dir"));
			filePath.append(File.separator);
			filePath.append("conf");
			filePath.append(File.separator);
			String fpath = filePath.toString();
			this.readOnlyStaticKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyStaticKeys.txt"));
			this.readOnlyDynamicKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyDynamicKeys.txt"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(int maxSize, boolean useSoftReference) {
		super.initialize(maxSize, useSoftReference);
		// The field is read after super.initialize returns, and only while it is still null.
		if (dataObjectCache == null) {
			try {
				this.dataObjectCache = (DataObjectCache) doField.get(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Stores the common data without a helpdesk-specific key.
	 */
	public Object addToCommonCache(Object refId, Object cachedData, List<String> tablesList) {
		// Skips helpdesk suffixing and the read-only handling.
		return super.addToCache(refId, cachedData, tablesList);
	}

	
	@Override
	public Object addToCache(Object refId, Object cachedData) {
		// Unlike the table-list variant, this suffixes whenever a helpdesk id is present, whatever
		// the tables: key 'X' with helpdesk 3 is stored as 'X-3', and 'X' is recorded.
		try {
			Long helpdeskId = getPortalId();
			if (helpdeskId != null) {
				mdhCacheKeys.add(refId);
				refId = refId + HYPHEN + helpdeskId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.addToCache(refId, cachedData);
	}
	
	/**
	 * Lets the caller pass a helpdesk id instead of the thread-local one.
	 */
	protected Object addToCacheForPortalTechnicians(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		return addToCache(refId, cachedData, tablesList, helpdeskId);
	}

	@Override
	public Object addToCache(Object refId, Object cachedData, List tablesList) {
		return addToCache(refId, cachedData, tablesList, null);
	}


	private Object addToCache(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		try {
			// Only entries involving tables flagged by MDHSettings get a helpdesk suffix; others
			// are stored under the plain key.
			if (MDHSettings.getInstance().isMDHTableInvolvedInMickeyCache(tablesList)) {
				if (!mdhCacheKeys.contains(refId)) {
					mdhCacheKeys.add(refId);
				}
				if (helpdeskId == null) {
					helpdeskId = getPortalId();
				}
				if (helpdeskId == null) {
					out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from addToCache method ::::: refId -> " + refId
							+ "; tableList -> " + tablesList);
				}
				if (helpdeskId != null) {
					refId = refId + HYPHEN + helpdeskId;
					// For a non-default helpdesk, each table whose name plus '_' plus the id
					// equals MDHSettings' dynamic name replaces the original in the caller's list.
					// For example, 'Status' with helpdesk 5 becomes 'Status_5', so invalidating
					// 'Status_5' finds this entry.
					if (!MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)) {
						String dynamicTableName = null;
						// iterate over a copy since the list is modified inside the loop
						for (Object tableName : new ArrayList<Object>(tablesList)) {
							if (tableName != null) {
								dynamicTableName = tableName + "_" + helpdeskId;
								if (dynamicTableName.equals(MDHSettings.getInstance().getDynamicTableName(tableName.toString()))) {
									tablesList.remove(tableName);
									tablesList.add(dynamicTableName);
								}
							}
						}
					}
				}
			} else {
				out.log(Level.FINE, "SEEMS COMMON TABLE SO WE ALLOWED TO STORE THE DATA IN MICKEY CACHE. : " + tablesList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on the final, possibly suffixed key; the dynamic set still matches because the
		// check strips digits and hyphens.
		if (isReadOnlyKey(refId) && cachedData instanceof WritableDataObject) {
			((WritableDataObject) cachedData).makeImmutable();
		}
		return super.addToCache(refId, cachedData, tablesList);
	}

	public Object getFromCache(Object refId) {
		// The superclass decides whether to clone; read-only entries are immutable, so they are
		// returned uncloned.
		boolean cloneData = getCloningStatus();
		if (cloneData && isReadOnlyKey(refId)) {
			cloneData = false;
		}
		return getFromCache(refId, null, cloneData);
	}
	
	
	protected Object getFromCacheForPortalTechnicians(Object refId, List tablesList, boolean cloneData,  Long helpdeskId) {
		return getFromCache(refId, tablesList, cloneData, helpdeskId);
	}
	
	
	@Override
	public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
		return getFromCache(refId, tablesList, cloneData, null);
	}
	
	public String[] getReadOnlyStaticKeys() {
		return readOnlyStaticKeys.toArray(new String[0]);
	}
	
	public String[] getReadOnlyDynamicKeys() {
		return readOnlyDynamicKeys.toArray(new String[0]);
	}
	
	
	private Object getFromCache(Object refId, List tablesList, boolean cloneData, Long helpdeskId) {
		try {
			// An explicit helpdesk id wins over the thread-local one.
			if (helpdeskId == null) {
				helpdeskId = getPortalId();
			}
			if (helpdeskId != null) {
				// Only keys recorded by addToCache get the suffix; all other keys are looked up
				// as given.
				if (mdhCacheKeys.contains(refId)) {
					refId = refId + HYPHEN + helpdeskId;
				}
			} else {
				out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL getFromCache from method ::::: refId -> " + refId
						+ "; tableList -> " + tablesList);
			}
		} catch (Exception e) {
			out.log(Level.FINE, "CACHE WARNING : " + e.getMessage());
		}
		if (cloneData && isReadOnlyKey(refId)) {
			cloneData = false;
		}
		return super.getFromCache(refId, tablesList, cloneData);
	}

	public Object getFromCommonCache(Object refId, List<String> tablesList, boolean cloneData) {
		return super.getFromCache(refId, tablesList, cloneData);
	}

	public boolean addReadOnlyStaticKey(String key) {
		boolean isAdded = this.readOnlyStaticKeys.add(key);
		// Freezes any entry already cached under this key; dynamic keys affect only later adds.
		makeImmutable(key);
		return isAdded;
	}

	public boolean addReadOnlyDynamicKey(String key) {
		return this.readOnlyDynamicKeys.add(key);
	}

	private void makeImmutable(String refId) {
		// Goes through getFromCache, so a recorded key resolves to the current helpdesk's entry.
		Object cachedData = getFromCache(refId);
		if (cachedData instanceof WritableDataObject) {
			((WritableDataObject) cachedData).makeImmutable();
		}
	}

	private boolean isReadOnlyKey(Object refId) {
		String key = refId.toString();
		if (this.readOnlyStaticKeys.contains(key)) {
			return true;
		}
		// Removes digits anywhere in the key: 'Priority-12' becomes 'Priority', and 'Level2'
		// becomes 'Level'.
		key = key.replaceAll("(\\d|-)", "");
		return this.readOnlyDynamicKeys.contains(key);
	}

	protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
		HashSet<String> keys = new HashSet<String>();
		// Every line is added verbatim, blank lines included.
		if (file.exists()) {
			BufferedReader bufReader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				keys.add(line);
			}
			bufReader.close();
		}
		return keys;
	}

	@Override
	public void removeCachedData(Object refId) {
		// Removes the plain key, then the suffix for the current helpdesk only; other helpdesks'
		// variants stay.
		super.removeCachedData(refId);
		Long helpdeskId = getPortalId();
		if (helpdeskId != null) {
			refId = refId + HYPHEN + helpdeskId;
			super.removeCachedData(refId);
		}
	}

	@Override
	public List removeCachedData(List tablesList) {
		// Tracks removed keys so that a reference listed under several tables is removed once.
		Set removedObjectIds = new HashSet();
		Long helpdeskId = getPortalId();
		if (tablesList != null && helpdeskId != null) {
			Object refId = null;
			for (Object tableName : tablesList) {
				if (tableName != null) {
					for (DataObjectCache.CachedDOReference doRef : this.dataObjectCache.getCachedReferences()) {
						if (doRef.getTablesList().contains(tableName)) {
							refId = doRef.getRefId();
							try {
								// For referred-nullable tables, or any MDH table when isMSPOrSCP
								// holds, a trailing '-<digits>' is stripped: 'Req-4' becomes
								// 'Req'. Then 'Req' and 'Req-<id>' are removed for each helpdesk
								// id from getHelpdeskStatusNameDetails.
								if ((MDHSettings.getInstance().isReferredNullableMDHTable(tableName.toString())) || (ServiceDeskUtil.isMSPOrSCP() && MDHSettings.getInstance().isMDHTable(tableName.toString()))) {
									if (refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX)) {
										refId = refId.toString().substring(0, refId.toString().lastIndexOf(HYPHEN));
									}
									if (!removedObjectIds.contains(refId)) {
										removedObjectIds.add(refId);
										super.removeCachedData(refId);
									}
									for (Long helpdeskID : MDHSettings.getInstance().getHelpdeskStatusNameDetails().keySet()) {
										if (!removedObjectIds.contains(refId + HYPHEN + helpdeskID)) {
											removedObjectIds.add(refId + HYPHEN + helpdeskID);
											super.removeCachedData(refId + HYPHEN + helpdeskID);
										}
									}
								} else {
									if (!removedObjectIds.contains(refId)) {
										// Otherwise only unsuffixed keys, or keys ending in the
										// current helpdesk's suffix, are removed: with helpdesk 3,
										// 'Req' and 'Req-3' go but 'Req-4' stays.
										if ((refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX) && refId.toString().endsWith(HYPHEN + helpdeskId)) || !refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX)) {
											removedObjectIds.add(refId);
											super.removeCachedData(refId);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		if (helpdeskId == null) {
			out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from removeCachedData method ::::: tableList -> "
					+ tablesList);
		}
		// When nothing was removed here, including when no helpdesk id is set, the superclass's
		// table-based removal runs instead.
		if (removedObjectIds.size() == 0) {
			return super.removeCachedData(tablesList);
		}
		return new ArrayList(removedObjectIds);
	}

	private Long getPortalId() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// A helpdesk being created overrides the thread-local id.
		if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
			helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
		}
		// Negative ids mean no helpdesk, so with -1 keys stay unsuffixed.
		if (helpdeskId != null && helpdeskId < 0L) {
			return null;
		}
		return helpdeskId;
	}
}
