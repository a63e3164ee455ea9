/*
 * Keeps one MediaPlayer for the current playlist track and drives it from start commands.
 * onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREV into play, skip or stop. startTrack builds
 * a player and prepares it asynchronously, and onPrepared, onCompletion and onError carry playback
 * on from there. Every change goes through setState, which mirrors it into the playlist, runs the
 * position broadcast only while Playing and broadcasts the change. A PLAY for a playlist not yet
 * held waits in pendingPlaylistId until handOver delivers that list on the main thread.
 */
package com.dralerio.marshmellosong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it to read its state and start
 * it with the actions below; it tells them what happens through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String PREFIX = "com.dralerio.marshmellosong.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** The cache file both screens make current in AudioCacheService; it knows the downloads. */
	static final String SHARED_CACHE_FILE = "audio_cache.dat";
	/** Tries to play a track again after a failure before ERROR is broadcast. */
	static final int MAX_RETRIES = 2;
	/**
	 * The gap between POSITION_CHANGED broadcasts while a track plays.
	 */
	static final long POSITION_INTERVAL_MS = 1000L;

	/** The running service, which the playlist managers' callbacks reach. */
	private static AudioService instance;

	/** Failed tries to play the current track; every user command resets it. */
	public int retryCount;

	/**
	 * Uses the main looper, so position ticks run on the same thread as onStartCommand and the
	 * player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem item;
	private String title = "";
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer. position, duration and seekTo touch
	 * the player only while it holds.
	 */
	private boolean prepared;
	private boolean streaming;
	/** Started by an intent alone (no screen), the service ends with its playback. */
	private boolean autoStop = true;
	private PlayerType playerType = PlayerType.STREAM;
	/** A PLAY request waiting for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * The track index of the waiting PLAY, handed to play once its playlist arrives.
	 */
	private int pendingIndex = -1;

	/**
	 * Reschedules itself only while Playing, so a pause or stop ends the chain. setState removes
	 * any queued run before posting, so at most one chain is ever queued.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, position());
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	public String playAction() {
		return ACTION_PLAY;
	}

	public String pauseAction() {
		return ACTION_PAUSE;
	}

	public String stopAction() {
		return ACTION_STOP;
	}

	public String prevAction() {
		return ACTION_PREV;
	}

	public String nextAction() {
		return ACTION_NEXT;
	}

	/**
	 * The list that PLAY indexes, NEXT and PREV move through and a finished track advances. A
	 * track already playing goes on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist currentPlaylist() {
		return playlist;
	}

	/**
	 * The track last played, or null before the first.
	 */
	public AudioItem currentItem() {
		return item;
	}

	public String getCurrentTitle() {
		return title;
	}

	/**
	 * Milliseconds into the track, -1 without a prepared track.
	 */
	public int position() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in milliseconds, -1 without a prepared track.
	 */
	public int duration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * True while a track is prepared: playing or paused.
	 */
	public boolean hasTrack() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the track comes over the network rather than from an asset or a downloaded file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the defaults are reported, and setRepeatMode below does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * When true the service stops itself once playback stops.
	 */
	public void setAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}

	/**
	 * Called by a playlist manager (on its worker thread) with a playlist it loaded.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called by a playlist manager (on its worker thread) with a playlist it expanded.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Gives the list to a PLAY request that waits for a playlist with its id.
	 */
	private static void handOver(final Playlist playlist) {
		// Managers call from worker threads, so the id match and play are posted to the main
		// looper, where the service's other fields are touched.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				// A list is ignored when its id differs from the waiting request, when no PLAY
				// waits or when the service is gone. Clearing the id first makes a second delivery
				// of the same list do nothing.
				if (service != null && playlist != null && playlist.id != null &&
						playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy clears this only while it still points to the same service, so only the
		// instance that set it clears it.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Releasing the player and removing the queued tick stop both the audio and the position
		// broadcasts.
		releasePlayer();
		handler.removeCallbacks(positionUpdater);

		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);

		// START only brings the service up; any other command drops a PLAY still waiting for
		// its playlist.
		if (!ACTION_START.equals(action)) {
			pendingPlaylistId = null;
		}

		if (ACTION_PLAY.equals(action)) {
			// The extra is an ordinal into PlayerType.values(); without it the previous type
			// stays. For example, 0 selects the first constant.
			playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];

			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

			// A request that names the playlist already held, or names none, plays from the
			// current list at once. Only a different id waits for loading.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause outside Playing, e.g. while Preparing, is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
			skip(ACTION_NEXT.equals(action));
		}

		// START_NOT_STICKY: after killing the service, the system does not restart it to redeliver
		// a command.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist this service does not hold waits for it: its load intent asks
	 * the playlist manager, which hands the list back through onPlaylistLoaded.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		// A newer request replaces an older one that is still waiting.
		pendingPlaylistId = playlistId;
		pendingIndex = index;

		String pendingTitle = intent.getStringExtra(EXTRA_TITLE);

		if (pendingTitle != null) {
			setTitle(pendingTitle);
		}

		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		if (loadIntent != null) {
			// Sending the intent asks for the list. If it was cancelled nothing will arrive, so
			// the wait is dropped. Without a load intent the request keeps waiting until a
			// matching list arrives or another command clears it.
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
		}
	}

	/**
	 * Plays the playlist's track at index; the track already loaded is resumed or left playing.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		// The cursor moves even when the same track keeps playing.
		playlist.setCurrentIndex(index);

		AudioItem next = playlist.itemAt(index);

		// Take an index whose item matches the current one: if Paused, the player resumes from its
		// position, and if Playing or Preparing nothing changes. When Stopped, or when another
		// track is chosen, a fresh player is built.
		if (state != PlaybackState.Stopped && AudioItem.sameItem(next, item)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			startTrack(next);
		}
	}

	/**
	 * NEXT and PREV move the cursor; while a track is loaded the new one plays at once.
	 */
	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}

		if (forward) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.moveToPrevious();
		}

		if (state == PlaybackState.Stopped) {
			// Nothing plays: the state is told again so the rows redraw with the new cursor.
			setState(PlaybackState.Stopped);
		} else {
			// This also covers Preparing: the track being prepared is dropped for the one at the
			// new cursor.
			startTrack(playlist.currentItem());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);

		// autoStop stays true unless setAutoStop turned it off.
		if (autoStop) {
			stopSelf();
		}
	}

	/**
	 * Prepares a new MediaPlayer for the track: an asset from its file descriptor, a downloaded
	 * copy from its file, anything else streamed from its URL.
	 */
	private void startTrack(AudioItem track) {
		// Releasing first clears prepared, so position and duration return -1 until onPrepared.
		releasePlayer();
		item = track;
		title = track.title;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			String cachedPath = cachedPath(track.url);

			streaming = false;

			// Sources are tried in this order: an asset relative to the playlist's folder, then a
			// finished download from the shared cache, then the URL itself. For example, url
			// "intro.mp3" in folder "songs" opens asset "songs/intro.mp3".
			if (track.isLocal()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + track.url);

				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = true;
				player.setDataSource(track.url);
			}

			// Listeners hear Preparing, the new title and TRACK_CHANGED before prepareAsync, whose
			// onPrepared later starts playback.
			setState(PlaybackState.Preparing);
			setTitle(title);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A setup failure takes the same path as a player error, so it also counts toward
			// MAX_RETRIES.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The file a finished download of url was saved to, or null when it is not downloaded.
	 */
	private static String cachedPath(String url) {
		// Only the cache registered under SHARED_CACHE_FILE is consulted. If AudioCacheService
		// holds none, the track streams.
		AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);

		return (cache != null && cache.isCached(url)) ? cache.getFilePath(url) : null;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared becomes true only here, after the asynchronous prepare finished and before
		// start.
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A finished track advances by the playlist's repeat and shuffle modes; past the end of the
	 * list with repeat off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track clears the retry count, so the next track gets its full retries.
		retryCount = 0;

		// advance reports whether there is a next track; false ends playback through stop.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.currentItem());
		} else {
			stop();
		}
	}

	/**
	 * The track is tried again MAX_RETRIES times, then playback stops and ERROR tells why.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// With MAX_RETRIES at 2, a track gets three tries: the first plus two retries, with
		// retryCount going 0, 1, 2. The third failure stops playback and broadcasts.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack(item);
		} else {
			stop();

			Intent intent = new Intent(BROADCAST_ERROR);
			intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
			broadcast(intent);
		}

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			// Mirrored into the held playlist. A playlist set later receives the state only at the
			// next change.
			playlist.playerState = newState;
		}

		handler.removeCallbacks(positionUpdater);

		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
		}

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type goes with every state change as its ordinal, the same form PLAY reads it
		// in.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
		broadcast(intent);
	}

	private void setTitle(String newTitle) {
		title = newTitle;

		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, newTitle);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, so receivers whose filters name that category
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
