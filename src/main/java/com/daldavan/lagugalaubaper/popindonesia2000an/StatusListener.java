/*
 * Callback reporting a file and the CacheItem status it now has.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

public interface StatusListener {

    void onStatusChanged(String file, CacheItem.Status status);
}
