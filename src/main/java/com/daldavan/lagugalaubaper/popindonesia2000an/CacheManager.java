package com.daldavan.lagugalaubaper.popindonesia2000an;

public interface CacheManager {

    /**
     * Returns true when the URL is cached or its download is pending or started.
     */
    boolean download(String url);
}
