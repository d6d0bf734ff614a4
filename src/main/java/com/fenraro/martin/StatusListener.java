/*
 * A callback contract only; implementers get the item's key and its new CacheItem.Status.
 */
package com.fenraro.martin;

// Told of every change of a cache item's status
//****************************************************************
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
