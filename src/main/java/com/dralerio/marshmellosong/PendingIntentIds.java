/*
 * Hands out increasing request codes from one shared counter.
 */
package com.dralerio.marshmellosong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent matching ignores extras, so each PendingIntent
 * that must stay distinct takes its own code from here.
 */
public final class PendingIntentIds {
	private static final AtomicInteger lastId = new AtomicInteger();

	private PendingIntentIds() {
	}

	/**
	 * Returns a new request code on every call.
	 */
	public static int nextId() {
		// incrementAndGet is atomic, so concurrent callers get different codes. The first code is
		// 1.
		return lastId.incrementAndGet();
	}
}
