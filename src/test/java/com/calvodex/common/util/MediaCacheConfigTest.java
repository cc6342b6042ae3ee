/*
 * Checks the cache headers configured per module field in MediaCacheConfig, and how a no-cache
 * CacheControl builds its header and timeout. The module map is read through two lookups, module
 * then field, and the result is cast to CacheControl before its values are read.
 */
package com.calvodex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.common.util.MediaCacheConfig.CacheControl;

import org.junit.jupiter.api.Test;

class MediaCacheConfigTest {

	@Test
	void moduleFieldsCarryTheirHeaders() {
		// The portal logo carries two headers: 18000 s (five hours) for the ordinary response and
		// 604800 s (seven days) for the system one, both public and must-revalidate.
		CacheControl logo = (CacheControl) MediaCacheConfig.MODULE_VS_CONFIG.get("portal").get("logo_url");
		assertEquals("public,max-age=18000,must-revalidate", logo.getCacheControlString());
		assertEquals("public,max-age=604800,must-revalidate", logo.getSystemCacheControlString());
		CacheControl icon = (CacheControl) MediaCacheConfig.MODULE_VS_CONFIG.get("request_template").get("icon");
		assertEquals(18000L, icon.getMaxAge());
	}

	@Test
	void noCacheLeavesOutMaxAge() {
		// With no-cache set, max-age is left out of the header. The second argument is in seconds:
		// 60 gives 60 × 1000 = 60000 ms.
		CacheControl noCache = new CacheControl(true, 60);
		assertEquals("public,no-cache", noCache.getCacheControlString());
		assertEquals(60000L, noCache.getNoCacheTimeinMs());
	}
}
