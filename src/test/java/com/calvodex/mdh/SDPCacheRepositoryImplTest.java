/*
 * Checks that the cache repository keys entries by the help desk set in MDHThreadLocal, drops
 * entries when a table they list is written, and returns read-only keys as immutable. Persistence
 * is initialised once from the configuration directory. Each test sets a desk id before touching
 * the cache, and leaveDesk clears it afterwards so no desk carries over to the next test on the
 * same thread.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDPCacheRepositoryImplTest {

	/**
	 * Taken from CacheManager per test instance. The first test asserts that the configured
	 * repository is SDPCacheRepositoryImpl.
	 */
	private final CacheRepositoryImpl repository = CacheManager.getCacheRepository();

	@BeforeAll
	static void startPersistence() throws Exception {
		PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
	}

	@AfterEach
	void leaveDesk() {
		MDHThreadLocal.setHelpdeskId(null);
	}

	@Test
	void deskScopedEntryIsReadOnlyInItsDesk() {
		assertInstanceOf(SDPCacheRepositoryImpl.class, repository);
		DataObject roles = new WritableDataObject();
		MDHThreadLocal.setHelpdeskId(1L);
		// The entry is added while desk 1 is current. The list of table names is the set whose
		// writes invalidate it.
		repository.addToCache("DeskRoles", roles, new ArrayList<>(List.of("SDAuthorizedRole")));
		assertSame(roles, repository.getFromCache("DeskRoles", null, false));
		MDHThreadLocal.setHelpdeskId(2L);
		// The same key read under desk 2 gives null, so entries are held per desk and not shared.
		assertNull(repository.getFromCache("DeskRoles", null, false));
	}

	@Test
	void entryAddedWithoutTablesIsFoundInItsDesk() {
		DataObject roles = new WritableDataObject();
		MDHThreadLocal.setHelpdeskId(1L);
		// The overload without a table list still files the entry under the current desk.
		repository.addToCache("DeskRolesNoTables", roles);
		assertSame(roles, repository.getFromCache("DeskRolesNoTables", null, false));
	}

	@Test
	void entryIsDroppedWhenItsTableIsWritten() throws Exception {
		MDHThreadLocal.setHelpdeskId(1L);
		// Both entries sit under desk 1, but only DESK_ROLES lists SDAuthorizedRole, so only it is
		// dropped by the insert below while HELPDESKS survives.
		CacheUtil.addToCache("DESK_ROLES", new WritableDataObject(), List.of("SDAuthorizedRole"));
		CacheUtil.addToCache("HELPDESKS", new WritableDataObject(), List.of("HelpDesk"));

		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row role = new Row("SDAuthorizedRole");
		role.set("ACCOUNT_ID", 1L);
		role.set("ROLE_ID", 1L);
		role.set("HELPDESKID", 1L);
		dataObject.addRow(role);
		DataAccessUtil.getInstance().add(dataObject);

		assertNull(CacheUtil.getFromCache("DESK_ROLES"));
		assertInstanceOf(DataObject.class, CacheUtil.getFromCache("HELPDESKS"));
	}

	@Test
	void readOnlyKeyIsReturnedImmutable() throws Exception {
		WritableDataObject productTypes = new WritableDataObject();
		// PRODUCTTYPESDO is read with the flag set to true. The same instance comes back, but
		// addRow then throws, so the stored object itself is locked rather than a copy.
		repository.addToCache("PRODUCTTYPESDO", productTypes, new ArrayList<>(List.of("AaaRole")));
		DataObject cached = (DataObject) repository.getFromCache("PRODUCTTYPESDO", null, true);
		assertSame(productTypes, cached);
		assertThrows(UnsupportedOperationException.class, () -> cached.addRow(new Row("AaaRole")));
	}
}
