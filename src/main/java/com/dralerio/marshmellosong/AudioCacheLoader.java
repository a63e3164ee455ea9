/*
 * Runs on an IntentService worker thread. Each intent names a file in the app's private files
 * directory, whose JSON AudioCacheMap.read parses before the map is handed to AudioCacheService.
 * The outcome word completes the broadcast action, and MERGE_AND_DELETE is copied from the request
 * so the receiver can decide what to do with the loaded map.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map stored in the app's files under FILENAME, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		// A missing file is reported as FILE_NOT_FOUND without being read, and any read or parse
		// failure becomes ERROR with nothing registered.
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putCache(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.dralerio.marshmellosong.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
		broadcast.putExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
