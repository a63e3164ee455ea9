/*
 * Coordinates the app's audio cache as an Android service. It keeps one in-memory AudioCacheMap
 * per playlist file, and starts separate services that load, save, download and update cache data.
 * It hears back from them through local broadcasts, which four inner receivers handle, and
 * re-broadcasts status to the rest of the app. currentCache and currentFileName select the active
 * map, the static registry shares the maps by file name, and savingFileName and loadingFileName
 * stop duplicate save or load requests. Each accepted download raises activeDownloadCount and puts
 * the service in the foreground; each finished, cancelled or failed download lowers it, and at
 * zero the cache is saved if it changed and the notification is removed.
 */
package com.dralerio.marshmellosong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// ============================================================================
// AudioCacheService
// Main coordinator service for all audio caching operations.
//
// Responsibilities:
//   - Manages AudioCacheMap instances for each playlist file
//   - Delegates long-running I/O to background services and tasks:
//       AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater, FileDownloader, FileDeleteTask
//   - Provides PlaylistBinding interface for UI components to query cache state
//   - Shows a foreground notification while downloads are active
//   - ConcurrentHashMap storing all AudioCacheMaps (one per playlist file)
// ============================================================================
public class AudioCacheService extends Service implements PlaylistBinding {

	/**
	 * Active map that every PlaylistBinding query and update goes to; it is null only after
	 * onDestroy.
	 */
	private AudioCacheMap currentCache;
	/**
	 * Registry name of currentCache; empty means no file has been chosen yet, which setCurrentFile
	 * treats specially.
	 */
	private String currentFileName = "";
	/**
	 * Keys of downloads started or reported as downloading; created lazily and reset to null
	 * whenever a receiver empties it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the file whose save is running, so startSaver skips a second save of the same file
	 * until a saver result clears it.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is running, so loadCache does not start the loader twice for it;
	 * cleared when the loader reports back.
	 */
	private String loadingFileName;
	/**
	 * Count of downloads holding the service in the foreground; receivers clamp it at zero.
	 */
	private int activeDownloadCount;
	/**
	 * File to load once the running save ends; the saver receivers start it and loadCache clears
	 * it when it loads that file itself.
	 */
	private String queuedFileName = "";

	// Several downloads can run at the same time, so the number of ongoing downloads is counted
	// and the service stays in foreground mode with a notification while any of them runs.
	// When all of them are done the notification is removed and the cache is saved
	// through AudioCacheSaver if it changed.
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set on every status change and after each load, and compared with lastSaveTime to tell
	 * whether the cache needs saving.
	 */
	private long lastChangeTime;
	/**
	 * Set when the saver confirms the file it was saving.
	 */
	private long lastSaveTime;

	/**
	 * Turns deletions reported by an AudioCacheMap into a DELETED broadcast on success, or an
	 * ERROR broadcast naming the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	// Registry holding a separate AudioCacheMap instance per playlist file.
	// When a user switches between playlists, the previous map stays in memory
	// (keyed by filename) so cached state isn't lost on every switch.
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Static so that maps created outside an instance can use the same size.
	 */
	static int getDefaultCacheSize() {
		// Capacity of a new AudioCacheMap.
		return 1024;
	}

	private StatusListener listener;
	// Broadcasts every status change of the current cache and forwards it to the listener.
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void setItemStatus(String key, CacheItem.Status status) {
			// Any status change marks the cache dirty. For example, a change at t=1300 after a
			// save confirmed at t=1200 makes hasUnsavedChanges true.
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.dralerio.marshmellosong.extra.STATUS", status.name());
			statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILE", key);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (listener != null) {
				listener.setItemStatus(key, status);
			}
		}
	};

	/**
	 * Assigned in onCreate; the broadcast helpers and receivers use it without a null check, so
	 * they must not run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * The map made here gets only the delete listener; onCreate adds the status listener once the
	 * service is set up.
	 */
	public AudioCacheService() {
		currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	}

	/**
	 * The map is published in the static registry under the name first, and only the name goes
	 * into the saver intent. Null or empty names, a null map, or a file already being saved start
	 * nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cacheMap);
			saverIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME",filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Lazily creates the shared ConcurrentHashMap. A null map removes the entry for the name, and
	 * an empty or null name does nothing.
	 */
	public static void putCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(filename, cacheMap);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				cacheMap = cacheRegistry.get(filename);
			}
		}
		return cacheMap;
	}
	/**
	 * The flag lives in private SharedPreferences named AudioCacheService under "notfound_" plus
	 * the file name, so "old.list" is read from "notfound_old.list"; it is false when unset.
	 */
	private static boolean isNotFound(Context context,String filename) {
		boolean notfound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean("notfound_"+filename,false);
			}
		}
		return notfound;
	}
	/**
	 * apply() writes the flag asynchronously; loadAndMerge skips the file for as long as the flag
	 * is set.
	 */
	private static void markNotFound(Context context,String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_"+filename,true);
					prefsEditor.apply();
				}
			}
		}
	}
	/**
	 * Re-registers the active map under its name before saving, so the saver finds the map that is
	 * current now.
	 */
	private void saveCurrentCache() {
		putCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}
	/**
	 * A file with no registered map gets a fresh map, which becomes current at once while the
	 * loader fills it in the background. A known map gets this service's listeners again. With
	 * loadFromDisk, merge is called on it with the previously current map when the two differ, so
	 * earlier in-memory items are combined.
	 */
	private void switchCache(String filename,boolean loadFromDisk) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			newCache.statusListener = cacheStatusListener;
			putCache(filename, newCache);
			currentCache = newCache;
			// Load the stored state of the new file in the background
			loadCache(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
			if (loadFromDisk && currentCache != null && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		currentFileName = filename;
	}

	/**
	 * This method setup a file key in internal storage which this cache will save items to and restore when it will  starting up.
	 *
	 * @param filename File key where all cache items will be loaded and saved, doesn't matter it's
	 * doesn't exists will be created automatically.
	 */
	public final void setCurrentFile(String filename) {
		// filename must be non-null because length() is called on it; an empty name is ignored.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					// no reason to change file reference
					return;
				}
				// The unnamed map from the constructor is not saved; it is merged into the chosen
				// file's map if the registry already holds one.
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// The old file is saved before switching, because switchCache replaces
				// currentCache and the old map is then reachable only through the registry.
				saveCurrentCache();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Asks the loader to read another file with MERGE_AND_DELETE set, so its LOADED result ends in
	 * mergeAndDelete. Files flagged not found and the current file are skipped, and filename must
	 * be non-null.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			if (!isNotFound(this, filename)) {
				if (!filename.equals(currentFileName)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
					loaderIntent.putExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}

	/**
	 * Runs after the loader reports a merge-and-delete load. It returns false for the current file
	 * or when the registry holds no map for the name; otherwise the merge happens and it returns
	 * true.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(currentFileName)) {
				// the current file is never merged into itself
				return false;
			}
			AudioCacheMap delCache = getCache(filename);
			if (delCache != null) {
				if (delCache != null) {
					delCache.deleteListener = deleteListener;
					delCache.statusListener = cacheStatusListener;
					// merge is called on the loaded map with the current map as argument, and the
					// loaded map then becomes current under the current file name. For example,
					// with current "main" and loaded "old", the result is registered as "main".
					if (delCache != currentCache && currentCache != null) {
						delCache.merge(currentCache);
					}
					currentCache = delCache;
					putCache(currentFileName, currentCache);
				}
				// getFileStreamPath resolves the name inside the app's private files directory,
				// and the stored file is removed in the background with its result ignored.
				File file = getFileStreamPath(filename);
				String fullPath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(
							new FileDeleteTask.Callback() {
								@Override
								public void onResult(boolean result) {
								}
							}
					).execute(fullPath);
				}
				// Flagging the file and dropping its registry entry keeps a later loadAndMerge
				// from merging the same data twice.
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0) {
					if (cacheRegistry != null) {
						cacheRegistry.remove(filename);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the loader with a plain service start. A repeat request for the file already loading
	 * is dropped until loadingFileName is cleared.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(loaderIntent);
				if (filename.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Called when the last download ends and on destroy, so a quiet cache is not written again.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * ArraySet keeps one entry per key, so a key reported twice is still removed by a single
	 * remove.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * The broadcast helpers below all send local broadcasts with CATEGORY_DEFAULT, using FROM_URI
	 * and TO_PATH to identify the item and its file.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.DOWNLOADED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", key);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.ALREADY_IN_CACHE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", key);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.DELETED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", key);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.ERROR_MESSAGE", errorMessage);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILE", key);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when the failure has no single
	 * item.
	 */
	final void broadcastError() {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILE", "");
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.CANCELLED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.LOADED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Compares wall-clock times: a change at 1000 with a confirmed save at 1200 gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates change the same builder that download resets. It
	 * posts to the "audio_cache" channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call counts one more active download; startForeground uses the same id as the progress
	 * updates, so those replace this notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount = (activeDownloadCount + 1);
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. This one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Make sure a usable cache map is in place
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered only if it does not already exist, and the saving and
		// loading guards are reset so no stale request blocks new ones.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dralerio.marshmellosong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dralerio.marshmellosong.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dralerio.marshmellosong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dralerio.marshmellosong.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent must be non-null, since its action is read directly.
		final String action = intent.getAction();
		// START does nothing more; starting the service is enough to run onCreate and register the
		// receivers.
		if (action.equals("com.dralerio.marshmellosong.AudioCache.action.START")) {
		} else if (action.equals("com.dralerio.marshmellosong.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
			// confirmed save. Without it, the save always runs.
			if (!(intent.getBooleanExtra("com.dralerio.marshmellosong.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.dralerio.marshmellosong.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.dralerio.marshmellosong.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.dralerio.marshmellosong.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dralerio.marshmellosong.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", false);
			PendingIntent intentAutoplay = intent.getParcelableExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, intentAutoplay);
		} else if (action.equals("com.dralerio.marshmellosong.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
			deleteCache(key);
		}
		// START_NOT_STICKY means the system does not restart the service by itself after killing
		// it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no further results change the state
		// being torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static registry after this service is gone, so its listeners are
		// detached to stop callbacks into a destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true will tell Android to call onRebind() when new clients start
		// communicating with the service.
		return true;
	}

	/**
	 * The PlaylistBinding setters below forward to the active map and do nothing when there is
	 * none.
	 */
	@Override
	public final void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setItemProgress(key, progress);
		}
	}

	@Override
	public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemProgressAndStatus(key, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}

	/**
	 * Pinning is stored as the map's cached flag.
	 */
	@Override
	public final void setItemPinned(String key, boolean pinned) {
		if (currentCache != null) {
			currentCache.setItemCached(key, pinned);
		}
	}

	/**
	 * Starts downloading the file at the URL into the cache through the FileDownloader service.
	 * Status changes are broadcast with the according actions.
	 * <p>
	 * If the file is already in cache and no overwrite is requested, no new request is enqueued.
	 *
	 * @param url    - URL of the file to be downloaded.
	 * @return true if the download is already pending, the file is already in cache or the request was started
	 */
	@Override
	public final boolean download(String url,boolean forceOverwrite,boolean autoplay,PendingIntent intentAutoplay) {
		// isPending is null-safe, so this check may come before the url checks.
		if (isPending(url)) {
			return true; // Already pending
		}
		// The content text is reset so a new download does not show the file name left over from
		// the last progress update.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (currentCache == null || url == null || url.length() == 0) {
			return false;
		}
		if (!forceOverwrite && currentCache.isCached(url)) {
			final String filePath = currentCache.getFilePath(url);
			// A cached item whose file has gone does not return here; it is downloaded again.
			if (new File(filePath).exists()) {
				currentCache.setItemStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, filePath);
				return true;
			}
		}

		// Without a network nothing has changed yet: no notification, no counter increase, no
		// queued status.
		if (!NetworkState.isAvailable()) {
			return  false;
		}
		// From now on this service will stick around until all pending download requests are finished
		showForegroundNotification(notification);

		// From here the download counts as accepted; each path out through the receivers must
		// lower activeDownloadCount exactly once.
		currentCache.setItemStatus(url, CacheItem.Status.QUEUED);

		// Make sure the target directory exists
		new File(currentCache.getDirectory()).mkdirs();

		// Pick the local file name for the key
		final String filePath = currentCache.newFileName(url);
		// Register the file in the cache right away
		currentCache.setItemPath(url, filePath);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", url);
		// TO_PATH is read back from the map after setItemPath, so the downloader writes to the
		// path the cache now records.
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.TO_PATH", currentCache.getFilePath(url));
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", autoplay);
		// The receivers compare this name with currentFileName to tell results for the current
		// file from results for another one.
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.TIMESTAMP", System.currentTimeMillis());
		if (intentAutoplay != null) {
			downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT", intentAutoplay);
		}
		downloaderIntent.putExtra("com.dralerio.marshmellosong.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// Avoid saving HTML pages
		unacceptableMimeTypes.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.dralerio.marshmellosong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloaderIntent);
		// The key joins the pending set only after the downloader is started, so an early
		// isPending check on the same key returns false until then.
		addPending(url);
		return true; // Requested, but status will be set later.
	}

	/**
	 * Deletes the cached file of the key in a separate AsyncTask.
	 * If the file doesn't exist, only the cache item is reset.
	 *
	 * @param key - key of the cached item
	 * @return true if the key is cached and its deletion was handled
	 */
	@Override
	public final boolean deleteCache(String key) {
		if (currentCache == null || key == null || key.length() == 0) {
			return false;
		}

		// true is returned for any cached key, even when its stored path is empty and nothing is
		// deleted.
		if (currentCache.isCached(key)) {
			final String filePath = currentCache.getFilePath(key);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// The callback runs after the background delete finishes and updates the map
					// that was current when the delete was asked for.
					final AudioCacheMap cache = currentCache;
					new FileDeleteTask(
							new FileDeleteTask.Callback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										cache.setItemCached(key, false);
										cache.setItemStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, filePath);
									} else {
										broadcastErrorMessage(key,
												getString(R.string.unable_to_delete_file, filePath));
									}
								}
							}
					).execute(filePath);
				} else {
					// A missing file needs no background work, so the item is reset at once.
					currentCache.setItemCached(key, false);
					currentCache.setItemStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Cancels the download of the key if it is queued or downloading.
	 *
	 * @param key - key of the cached item
	 */
	@Override
	public final void cancelDownload(String key) {
		// Nothing is sent unless the item is QUEUED or DOWNLOADING. The outcome comes back as a
		// downloader CANCELLED broadcast, which updates the counter.
		if (currentCache == null || key == null || key.length() == 0) {
			return;
		}
		CacheItem.Status status = currentCache.getItemStatus(key);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			Intent intent = new Intent("com.dralerio.marshmellosong.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
			intent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", key);
			intent.putExtra("com.dralerio.marshmellosong.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.dralerio.marshmellosong.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Downloads the file from the URL without overwriting and without autoplay.
	 *
	 * @param url - URL of the file to be downloaded.
	 * @return true if the request to download file created successfully
	 */
	public final boolean downloadFile(String url) {
		return download(url, false, false, null);
	}

	/**
	 * These getters read the active map and return empty values, an empty CacheItem or false once
	 * currentCache is null.
	 */
	@Override
	public final String getFilePath(String key) {
		if (currentCache != null) {
			return currentCache.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getCacheFileName(String key) {
		if (currentCache != null) {
			return currentCache.getCacheFileName(key);
		}
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isTracked(String key) {
		if (currentCache != null) {
			return currentCache.isTracked(key);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		} else {
			return false;
		}
	}

	/**
	 * This class is responsible to give feedback from saver service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A result counts only if it names the file this service is saving, and every outcome
			// clears the guard and starts a queued load.
			if ("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Records the save time so hasUnsavedChanges turns false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent statusIntent = new Intent();
					statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.dralerio.marshmellosong.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(statusIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			} else if ("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			} else if ("com.dralerio.marshmellosong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}

	}

	/**
	 * This class is responsible to give feedback from loader service.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Plain loads apply only if the file is still current, which ignores a load that
			// finishes after the user has switched files.
			if ("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							// Marks the merged result as changed so the next saveIfChanged writes
							// it under the current file name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFileName)) {
							// The loaded map is made current and merged with in-memory items that
							// existed while loading.
							switchCache(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
				return;
			} else if ("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			} else if ("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported, since that load ran in the
				// background for another file.
				if (!intent.getBooleanExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.dralerio.marshmellosong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.FILENAME");
				// A missing merge source is flagged so loadAndMerge does not ask for it again.
				if (intent.getBooleanExtra("com.dralerio.marshmellosong.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this,filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}

	}

	/**
	 * This class handles the results of the AudioCacheUpdater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles the updater's results for downloads that finished for another cache file.
			if ("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.KEY");
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.dralerio.marshmellosong.extra.PATH");
					// Autoplay is triggered here for those downloads; a cancelled PendingIntent is
					// ignored.
					if (intent.getBooleanExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", false)) {
						PendingIntent intentAutoplay = intent.getParcelableExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT");
						if (intentAutoplay != null) {
							try {
								intentAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only keys still pending lower the download counter; others just announce the
					// finished file.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						activeDownloadCount = (activeDownloadCount - 1);
						// The last active download triggers the save before the foreground
						// notification is removed, so the service still runs in the foreground
						// while the saver starts.
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							// Finished, save cache.
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
				return;
			}
			if ("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount = (activeDownloadCount - 1);
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							// Finished, save cache.
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.dralerio.marshmellosong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount = (activeDownloadCount - 1);
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							// Finished, save cache.
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}

	}

	/**
	 * This class handles the broadcasts of the FileDownloader service.
	 * Downloads that belong to another cache file are handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every result carries the cache file name that download sent, so downloads started
			// for another file can still be told apart.
			String filename = intent.getStringExtra("com.dralerio.marshmellosong.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
			if ("com.dralerio.marshmellosong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// An item is handled if it belongs to the current file or the current map
					// tracks its key, even when it was started for another file.
					if (isCurrentFile || currentCache.isTracked(key)) {
						String filePath = intent.getStringExtra("com.dralerio.marshmellosong.extra.TO_PATH");
						currentCache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
						// Adding the key again is harmless because the set ignores duplicates.
						addPending(key);
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.DOWNLOADING");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", key);
						statusIntent.putExtra("com.dralerio.marshmellosong.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
			}

			if ("com.dralerio.marshmellosong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(key)) {
						String filePath = intent.getStringExtra("com.dralerio.marshmellosong.extra.TO_PATH");
						currentCache.setItemCached(key, true);
						currentCache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", false)) {
							PendingIntent intentAutoplay = intent.getParcelableExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT");
							if (intentAutoplay != null) {
								try {
									intentAutoplay.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						boolean isPending = false;
						// Results for the current file always lower the counter, whether or not
						// the key is still in the pending set.
						if (isCurrentFile || isPending(key)) {
							isPending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						if (isPending) {
							activeDownloadCount = (activeDownloadCount - 1);
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								// Finished, save cache.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another file, all original extras plus KEY and PATH go to the updater. A
					// key also tracked here is therefore updated in the current map and the
					// updater is started too.
					if (!isCurrentFile) {
						String filePath = intent.getStringExtra("com.dralerio.marshmellosong.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && (key != null && key.length() > 0) &&
								(filePath != null && filePath.length() > 0)) {
							Intent intentUpdater = new Intent(
									"com.dralerio.marshmellosong.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								intentUpdater.putExtras(intent.getExtras());
							}
							intentUpdater.putExtra("com.dralerio.marshmellosong.extra.AUDIO_CACHE_FILENAME", filename);
							intentUpdater.putExtra("com.dralerio.marshmellosong.extra.KEY", key);
							intentUpdater.putExtra("com.dralerio.marshmellosong.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
						}
					}

				}
				return;
			}

			if ("com.dralerio.marshmellosong.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(key)) {
						long progressBytes = intent.getLongExtra("com.dralerio.marshmellosong.extra.PROGRESS_BYTES",0);
						long totalBytes = intent.getLongExtra("com.dralerio.marshmellosong.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.dralerio.marshmellosong.extra.TO_PATH");
						String shortFilePath = "";
						if (filePath != null) {
							// Keeps the last path segment for the notification; "/cache/a1.mp3"
							// becomes "a1.mp3", backslashes are tried when there is no slash, and
							// a name with neither is used whole.
							int i = filePath.lastIndexOf('/');
							if (i < 0) {
								i = filePath.lastIndexOf('\\');
							}
							if (i >= 0) {
								shortFilePath = filePath.substring(i+1);
							} else {
								shortFilePath = filePath;
							}
						}
						// The sizes are passed to setProgress as ints, and each update replaces
						// the foreground notification because it uses the same id.
						Notification notification = getNotificationBuilder()
								.setContentText(shortFilePath)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ("com.dralerio.marshmellosong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(key)) {
						// A cancel follows the same counting rule as a finished download, but
						// sends no broadcast of its own beyond the status change.
						currentCache.setItemStatus(key, CacheItem.Status.CANCELLED);
						boolean isPending = false;
						if (isCurrentFile || isPending(key)) {
							isPending = true;
						}
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount = (activeDownloadCount - 1);
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								// Finished, save cache.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.dralerio.marshmellosong.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dralerio.marshmellosong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(key)) {
						currentCache.setItemStatus(key, CacheItem.Status.ERROR);
						// A non-empty downloader message is sent in the ERROR_MESSAGE extra;
						// otherwise the generic error broadcast goes out.
						String errorMessage = intent.getStringExtra("com.dralerio.marshmellosong.extra.ERROR_MESSAGE");
						// This message broadcast has no FILE extra, unlike broadcastErrorMessage.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.dralerio.marshmellosong.AudioCache.broadcast.ERROR");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra("com.dralerio.marshmellosong.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(statusIntent);
						} else {
							broadcastError();
						}
						boolean isPending = false;
						if (isCurrentFile || isPending(key)) {
							isPending = true;
						}
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount = (activeDownloadCount - 1);
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								// Finished, save cache.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
