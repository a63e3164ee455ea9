/*
 * Runs on an IntentService worker thread and enters the foreground in onCreate, as
 * startForegroundService requires. Each intent names a map registered in AudioCacheService.
 * AudioCacheMap.write writes that map through a temporary file, and the outcome word completes the
 * broadcast action.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds under FILENAME to the app's file of that
 * name and broadcasts SAVED, CANCELLED (no map is registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * The id of the short foreground notification of the saver and the updater.
	 */
	private static final int NOTIFICATION_ID = 0x586;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * AudioCacheService starts the saver and the updater with startForegroundService, which from
	 * Android O requires them to enter the foreground; the service made the "audio_cache" channel.
	 */
	static void enterForeground(Service service) {
		// Below Android O no foreground start is needed, so no notification is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build();
			service.startForeground(NOTIFICATION_ID, notification);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result;
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				// getFileStreamPath resolves the name in the app's private files directory, the
				// same place AudioCacheLoader reads from.
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.dralerio.marshmellosong.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
