/*
 * The background step of a metadata loader for a URL: MediaMetadataRetriever reads the tags over
 * the network and is released on every path.
 */
package com.dralerio.marshmellosong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's own tags from its URL. Reports null when the file cannot be read.
 */
public class RemoteMetadataTask extends MetadataLoader<String> {

	public RemoteMetadataTask(ItemLoadDelegate delegate) {
		super(delegate);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read, with an empty header map, so no extra request headers
			// are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
