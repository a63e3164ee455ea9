/*
 * A callback through which a metadata task hands its result to whoever started it.
 */
package com.dralerio.marshmellosong;

/**
 * Told on the main thread what a MetadataLoader found. The result may be TrackMetadata.empty()
 * (a live stream's status page failed) or null (a file's tags could not be read).
 */
public interface ItemLoadDelegate {
	void onMetadataLoaded(TrackMetadata metadata);
}
