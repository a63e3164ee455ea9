/*
 * Adds progress, pinning, download, deletion and lookup calls to the per-item status callback. The
 * screens reach cached tracks only through these calls.
 */
package com.dralerio.marshmellosong;

import android.app.PendingIntent;

/**
 * What the screens ask of the cache: the state of each track (keyed by URL) and its file.
 */
public interface PlaylistBinding extends StatusListener {
	void setItemProgress(String key, int progress);

	void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

	void setItemPinned(String key, boolean pinned);

	boolean download(String url, boolean forceOverwrite, boolean autoplay, PendingIntent intentAutoplay);

	boolean deleteCache(String key);

	void cancelDownload(String key);

	String getFilePath(String key);

	String getCacheFileName(String key);

	String getCacheDirectory();

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);
}
