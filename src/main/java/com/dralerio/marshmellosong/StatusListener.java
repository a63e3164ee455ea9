/*
 * A single callback that a cache calls with an item's key and its new status.
 */
package com.dralerio.marshmellosong;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void setItemStatus(String key, CacheItem.Status status);
}
