/*
 * Immutable: every field is final and set once in the constructor, so one instance can be handed
 * between the task thread and the screens.
 */
package com.dralerio.marshmellosong;

/**
 * What a track info task found: a SHOUTcast status page's numbers and song title, or a file's
 * own title tag (the numbers then stay 0). empty() is the one shared "nothing found" instance,
 * which the screens compare by identity.
 */
public class TrackMetadata {

	/**
	 * Because screens compare by identity, only empty() counts as "nothing found". A new instance
	 * with the same zeros and an empty title is not treated as empty.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: 0 offline, anything else online. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String title;

	public TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** The song title, never null; empty when unknown. */
	public String getTitle() {
		return title;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}
}
