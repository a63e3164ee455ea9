/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome twice: as a status string written to private shared preferences and as
 * a local broadcast. Loading reads a file through a PlaylistLoader and rejects it as stale when it
 * is older than the intent's max age; a loaded or expanded playlist becomes the static current
 * playlist. Expanding builds a new playlist from four string-array resources plus the current
 * playlist's metadata, then may save it, and saving writes the current playlist through a loader.
 * Cancel intents are acted on in onStartCommand on the main thread, which sets a volatile flag and
 * cancels whichever loader or expander the worker is using. Static readers let other components
 * check the stored status without binding.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and/or saves a playlist.
 */
public class Audio586611_PlaylistManager extends IntentService {
	/**
	 * Creates an intent with action {@link #ACTION_LOAD} for the given file name. The max age
	 * of resource files is set to zero, which means that files are never considered stale.
	 *
	 * @param context the context of the package with the service class
	 * @param fileName the playlist XML file name
	 * @return the intent with action, file name and max age extras
	 */

	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component makes the intent reach this service class only, whatever other
		// services handle the same action.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio586611_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the staleness check, because loadPlaylist tests age only when the max age
		// is above zero; an intent without this extra gets a one-day default in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //by default, resource files never expire.
		return loadIntent;
	}

	/**
	 * Keeps the loader in a field so onStartCommand and onDestroy can cancel it mid-load. Returns
	 * null for a cancelled, failed, stale, missing or unreadable file; a cancelled or failed load
	 * leaves the status at LOADING, and the other cases set their own status.
	 */
	private Playlist loadPlaylist(String fileName, long maxResourceAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the request starts, not from when reading ends.
				long timeNow = System.currentTimeMillis();
				loader.loadFile(this, fileName);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					long resourceAge = timeNow - loader.lastModified;

					// With a one-day max (86,400,000 ms) and a file modified two days earlier, age
					// is 172,800,000 and the file is STALE; a modification time in the future
					// gives a negative age and is also stale.
					if (maxResourceAge > 0L && (resourceAge < 0L || resourceAge > maxResourceAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	/**
	 * Reads and returns the playlist manager's current status.
	 *
	 * @param context the context of the playlist manager's package
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			if (playlistManagerPrefs.contains(KEY_STATUS)) {
				// Stored values come from writeStatus, which saves enum names; any other string
				// would make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(playlistManagerPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts true so a null playlist or a null or empty file name falls through to the error
		// branch without any attempt to save.
		boolean encounteredError = true;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.saveFile(this, fileName);
					encounteredError = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ioe) {
					encounteredError = true;
					ioe.printStackTrace();
				}
			}
		}

		if (encounteredError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, which is ERROR_SAVING at this point.
			broadcastError(fileName, null);
		}
	}
	/**
	 * Sets the manager's status.
	 *
	 * @param status the status
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts from this instance; the persisted copy is what readStatus and
		// the is... checks see.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_SAVED_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// broadcaster is set in onCreate, so every broadcast helper needs onCreate to have run
		// first.
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set an error or cancelled status before calling, so this extra names the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the currently loaded playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns <code>true</code> if the given context's playlist manager is expanding a playlist
	 * and <code>false</code> otherwise.
	 *
	 * @param context the context of the playlist manager's package
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if the given context's playlist manager is loading or expanding a
	 * playlist and <code>false</code> otherwise.
	 *
	 * @param context the context of the playlist manager's package
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns <code>true</code> if the given context's playlist manager is saving or expanding a
	 * playlist and <code>false</code> otherwise.
	 *
	 * @param context the context of the playlist manager's package
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast helper sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; one that is pending or running a load is
		// marked cancelled. The expander below is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			//if the loader is in the middle of saving a playlist to file, let it finish.
			if (!(loader == null || (!loader.isPending()) && !loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (!(expander == null || (!expander.isPending()) && !expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the single worker thread, in the order they were
		// queued.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit; createLoadIntent always supplies zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked after loading returns, so a cancel that arrived during the load is
				// reported as CANCELLED_LOADING rather than as not loaded.
				if (cancelled
						|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_LOADED_PLAYLIST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;

					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException; callers need
					// to send all four ids.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Held in the field so a cancel or onDestroy on the main thread can
							// stop it while build runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);

								// The expanded playlist keeps the current playlist's metadata,
								// settings, options and data source; only the tracks come from the
								// resources.
								expander.metadata = playlist.metadata;
								expander.settings = playlist.settings;
								expander.options = playlist.options;
								expander.dataSource = playlist.dataSource;

								expandedPlaylist = expander.setTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// only a cancelled expander counts here; a cancel flag was already reported above
					boolean wasInterrupted
							= expander != null && expander.isCancelled();

					// True when onStartCommand or onDestroy cancelled the expander during
					// setTracks or build.
					if (wasInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_EXPANDED_PLAYLIST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, the current playlist is replaced before the
								// broadcast is sent.
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Saves the expanded playlist directly, after it has been made
								// current.
								this.savePlaylist(expandedPlaylist, fileName);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				} else {
					// Expanding needs an earlier successful load, since it starts from the current
					// playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
				// playlist.
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before super queues it, so a cancel
		// reaches the loader or expander while the worker is still busy.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio586611_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio586611_PlaylistManager");
	}

	/**
	 * Broadcast actions are this prefix plus one of the BROADCAST_ suffixes below, so receivers
	 * must register for the combined string.
	 */
	static final String ACTION_PREFIX = "com.dralerio.marshmellosong.Audio586611.PlaylistManager.";
	static final String PREFS_NAME = "com.dralerio.marshmellosong.Audio586611.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_SAVED_PLAYLIST = "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "broadcast.ERROR";
	static final String BROADCAST_LOADED_PLAYLIST = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED_PLAYLIST = "broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = "com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.marshmellosong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dralerio.marshmellosong.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dralerio.marshmellosong.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dralerio.marshmellosong.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dralerio.marshmellosong.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.marshmellosong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.marshmellosong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.marshmellosong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and the static getters can read it
	 * without one.
	 */
	private static Playlist currentPlaylist;


}
