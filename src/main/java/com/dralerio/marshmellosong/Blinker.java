/*
 * Repeats a callback on the main thread at a half-second pace. tick runs the callback and reposts
 * itself only while running is true. stop clears the flag and removes the queued tick, so no run
 * happens after it.
 */
package com.dralerio.marshmellosong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class Blinker {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public Blinker(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Starts the ticks; a second start while running changes nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			// The first run is immediate; later runs follow every INTERVAL_MS.
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
