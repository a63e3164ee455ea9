/*
 * The base for tasks that read track metadata off the main thread. Subclasses supply
 * doInBackground, and the shared onPostExecute passes the result unchanged to the delegate on the
 * main thread.
 */
package com.dralerio.marshmellosong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that reads a track's metadata and reports it to its ItemLoadDelegate. The
 * screens keep the running one to cancel it; a cancelled task reports nothing.
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, TrackMetadata> {

	private final ItemLoadDelegate delegate;

	protected MetadataLoader(ItemLoadDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		delegate.onMetadataLoaded(metadata);
	}

	/** The title tag of the file the retriever was pointed at, as TrackMetadata. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// Only the title is read: the six numeric fields are 0, and a missing title becomes empty
		// text.
		return new TrackMetadata(0, 0, 0, 0, 0, 0, title != null ? title.trim() : "");
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Wrapped because release declares IOException here; that exception is dropped.
			retriever.release();
		} catch (IOException e) {
			// Nothing left to free.
		}
	}
}
