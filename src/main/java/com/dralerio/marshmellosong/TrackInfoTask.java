/*
 * The background step of a metadata loader for an asset: it reads tags from a slice of a file
 * descriptor, then releases the retriever and closes the descriptor on every path.
 */
package com.dralerio.marshmellosong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own tags from the AssetFileDescriptor the screen opened, and closes it.
 * Reports null when the file cannot be read.
 */
public class TrackInfoTask extends MetadataLoader<AssetFileDescriptor> {

	public TrackInfoTask(ItemLoadDelegate delegate) {
		super(delegate);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because the asset is a slice of a larger file, not a
			// whole file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
