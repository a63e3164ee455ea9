/*
 * Holds one track's cache record as plain mutable fields, whose defaults are an empty file name,
 * not pinned, status NONE and progress 0.
 */
package com.dralerio.marshmellosong;

/**
 * The cache record of one track: its file in the cache folder, whether that file is kept
 * (pinned), the status shown in the list and the playback progress.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public boolean pinned;
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
