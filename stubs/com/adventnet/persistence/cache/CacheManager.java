/*
 * Stand-in for the persistence framework's cache (com.adventnet.persistence.cache), which no
 * registry serves: cached objects keyed by id, dropped when one of their tables is written.
 */
package com.adventnet.persistence.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the program's cache repository: the class named by "cache.repository" in
 * server.dir/conf/persistence.properties (else CacheRepositoryImpl), sized by "cache.maxsize".
 */
public class CacheManager {

	private static CacheRepositoryImpl repository;

	private CacheManager() {
	}

	public static synchronized CacheRepositoryImpl getCacheRepository() {
		if (repository == null) {
			Properties config = new Properties();
			File file = new File(System.getProperty("server.dir", "."), "conf/persistence.properties");
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					config.load(in);
				} catch (Exception e) {
					throw new IllegalStateException("Unable to read " + file, e);
				}
			}
			try {
				CacheRepositoryImpl created = (CacheRepositoryImpl) Class.forName(config.getProperty("cache.repository", CacheRepositoryImpl.class.getName()))
						.getDeclaredConstructor().newInstance();
				created.initialize(Integer.parseInt(config.getProperty("cache.maxsize", "1000")), false);
				repository = created;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to create the cache repository", e);
			}
		}
		return repository;
	}
}
