/*
 * Holds fixed HTTP Cache-Control settings keyed by module name and then by field name, filled once
 * in a static block. Each setting is a CacheControl, which builds header strings from its flags
 * and ages, both in seconds.
 */
package com.calvodex.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *
 * This class defines the config for the file attributes here.
 *
 */
public class MediaCacheConfig {

    //  HashMap is static here. Hence MODULE_VS_CONFIG::MODULE_NAME should always be unique
    public static final Map<String, Map> MODULE_VS_CONFIG = new HashMap<String, Map>();

    static {
        // 300 minutes converts to 18000 seconds, so both the portal logo_url and the
        // request_template icon get max-age 18000 with must-revalidate.
        Map<String, CacheControl> portalFieldVsCacheControl = new HashMap<>();
        portalFieldVsCacheControl.put("logo_url", new CacheControl(TimeUnit.SECONDS.convert(300, TimeUnit.MINUTES)));
        Map<String, CacheControl> serviceTempIcon = new HashMap<>();
        serviceTempIcon.put("icon", new CacheControl(TimeUnit.SECONDS.convert(300, TimeUnit.MINUTES)));
        MODULE_VS_CONFIG.put("portal", portalFieldVsCacheControl);
        MODULE_VS_CONFIG.put("request_template", serviceTempIcon);
    }

    /**
     * Ages are in seconds, and the policy is always public because no setter or constructor
     * changes it.
     */
    public static class CacheControl {
        private boolean noCache = false;
        private boolean mustRevalidate = false;
        private long noCacheTime = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
        private Long maxAge = 0l;
        private String policy = "public";

        // max-age used for system images, separate from maxAge
        private Long systemImageMaxAge = TimeUnit.SECONDS.convert(7,TimeUnit.DAYS);

        /**
         * Leaves noCache false, so the header carries max-age and must-revalidate but no no-cache.
         */
        CacheControl(Long maxAge) {
            this.maxAge = maxAge;
            this.mustRevalidate = true;
        }

        /**
         * maxAge stays 0 and mustRevalidate stays false, so the header from getCacheControlString
         * shows only the policy and no-cache.
         */
        CacheControl(boolean noCache, long noCacheTime) {
            this.noCache = noCache;
            this.noCacheTime = noCacheTime;
        }

        public boolean isNoCache() {
            return noCache;
        }

        public Long getSystemImageMaxAge() {
            return systemImageMaxAge;
        }

        public boolean isMustRevalidate() {
            return mustRevalidate;
        }

        public Long getNoCacheTime() {
            return noCacheTime;
        }

        /**
         * Converts seconds to milliseconds, so the one-day default of 86400 gives 86400000.
         */
        public Long getNoCacheTimeinMs() {
            return noCacheTime * 1000;
        }

        public Long getMaxAge() {
            return maxAge;
        }

        public String getPolicy() {
            return policy;
        }

        /**
         * For the 18000-second entries this yields "public,max-age=18000,must-revalidate". A
         * max-age of 0 is omitted.
         */
        public String getCacheControlString() {
            String cacheControl = getPolicy();
            if(isNoCache()) {cacheControl += ",no-cache";}
            if(getMaxAge() > 0) { cacheControl += ",max-age="+getMaxAge().toString(); }
            if (isMustRevalidate()) { cacheControl += ",must-revalidate"; }
            return cacheControl;
        }

        /**
         * Ignores noCache and maxAge. The seven-day default of 604800 gives
         * "public,max-age=604800,must-revalidate", and must-revalidate is always appended.
         */
        public String getSystemCacheControlString() {
            String cacheControl = getPolicy();
            if(getSystemImageMaxAge() > 0) { cacheControl += ",max-age="+getSystemImageMaxAge().toString(); }
            cacheControl += ",must-revalidate";
            return cacheControl;
        }
    }
}
