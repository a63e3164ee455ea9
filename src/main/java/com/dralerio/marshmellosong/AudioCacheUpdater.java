/*
 * Marks one track as downloaded in a cache file that is not the current one, then reports the
 * outcome. onHandleIntent runs on the IntentService worker thread, one request at a time. It picks
 * a map, sets the item's path, cached flag and status, writes the whole map back to the file and
 * only then broadcasts.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one
 * (AUDIO_CACHE_FILENAME) in that file: the item KEY is cached in PATH. The map registered for the
 * file is updated when there is one, else the stored map (or a new one). Broadcasts SAVED or ERROR
 * with every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped, and no broadcast is sent for it.
		if (!"com.dralerio.marshmellosong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.KEY");
		File file = getFileStreamPath(filename);
		String result;
		try {
			// A map that AudioCacheService still holds wins over the file, so changes already in
			// memory are kept. The stored file is read only when no map is held, and a fresh map
			// of the default size is made when the file does not exist yet.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.read(file)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setItemPath(key, intent.getStringExtra("com.dralerio.marshmellosong.extra.PATH"));
			map.setItemCached(key, true);
			// Set directly: the map is not the current one, so its status listener is not told.
			map.getItem(key).status = CacheItem.Status.DOWNLOADED;
			// Written before the broadcast, so a receiver of SAVED finds the updated item on disk.
			map.write(file);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match the result to its request by KEY or
		// PATH.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
