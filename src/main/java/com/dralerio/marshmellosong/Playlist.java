/*
 * Keeps a list of tracks with a current index and moves through it in sequential or shuffled play
 * order under repeat rules. advance and moveToPrevious turn the current index into a play-order
 * position with position(), step that position, and turn it back into an index with indexAt().
 * PlaylistExpander builds a Playlist from parallel string arrays, and PlaylistLoader writes one to
 * a private app file as JSON and reads it back. Both builders go from PENDING to RUNNING and end
 * FINISHED, FAILED or CANCELLED. Each does its last cancel check and publishes its result inside a
 * lock on Playlist.class, the same lock resetLoadState takes on the main thread.
 */
package com.dralerio.marshmellosong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and the play modes.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a user's "next"; COMPLETED is the end of a track. Only COMPLETED honours
	 * ONE_TRACK and stops at the end with OFF.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	public String id;
	public String title;
	/**
	 * Kept by fromJson when the file has no folder key.
	 */
	public String folder = "audio";
	public String metadata;
	public String settings;
	public String options;
	public String dataSource;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Not written by toJson, so a playlist read back from a file starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * The constructor's list is kept as given, not copied.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 when there is no current track; setCurrentIndex only accepts -1 or an index within items.
	 */
	private int currentIndex;
	/** Item indices in shuffled play order; null until shuffled. */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// An empty list starts with no current track; otherwise the first track is current.
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when any track of the arrays is fetched over the network, so the list is built by the
	 * playlist manager rather than at once.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			// types may be shorter than files: for a file without a type, only its URL decides.
			if (AudioItem.isRemoteUrl(files[i]) || (i < types.length && AudioItem.StreamType.of(types[i]).isLive())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called on the main thread before a list from the playlist manager is compared with the
	 * service's one: loaders and expanders finish under this class's lock on the manager's
	 * thread, so entering it here makes all they wrote visible. They keep no other state between
	 * loads.
	 */
	public static synchronized void resetLoadState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int currentIndex() {
		return currentIndex;
	}

	/**
	 * Takes a valid index or -1 (no current track); anything else is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// Both checks are needed: with no current track, currentIndex is -1, which equals an index
		// of -1 but is not a valid row.
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so when a track appears twice the lowest index is returned.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url matches nothing, not even an item whose url is null.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same playlist (same id), possibly another copy of it.
	 */
	public boolean matches(Playlist other) {
		// Two playlists without an id match only when they are the same instance.
		return this == other || (other != null && id != null && id.equals(other.id));
	}

	/**
	 * The very same instance, so nothing needs carrying across.
	 */
	public boolean isEqualTo(Playlist other) {
		return this == other;
	}

	/**
	 * True when every track of other is also in this list.
	 */
	public boolean containsAll(Playlist other) {
		if (other == null) {
			return false;
		}
		// An empty other is contained in any list, and a track that appears twice in other needs
		// only one match here.
		for (AudioItem item : other.items) {
			if (indexOf(item) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new random play order that starts with the current track.
	 */
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		Random random = new Random();
		for (int i = 0; i < newOrder.length; i++) {
			// Inside-out Fisher-Yates: j is drawn from 0..i, the value at j moves to i and i goes
			// to j. After n steps newOrder is a uniform permutation of 0..n-1.
			int j = random.nextInt(i + 1);
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		// The loop starts at 1, so nothing moves when the current track is already first, or when
		// it is -1 and never found. Example: order [1,2,0] with current 2 becomes [2,1,0].
		for (int i = 1; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
				break;
			}
		}
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order (the shuffle order when shuffling). On COMPLETED,
	 * ONE_TRACK keeps the current track and OFF stops at the last one; ALL_TRACKS and a user's
	 * MANUAL "next" wrap to the first.
	 *
	 * @return false when there is no next track (empty list, or the end with repeat OFF)
	 */
	public boolean advance(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no valid current track this rule is skipped, and the list advances as usual.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Example, sequential with 3 tracks and current 2: position 3 reaches the end. COMPLETED
		// with OFF returns false and keeps 2; any other case wraps to 0. With no current track
		// position() is -1, so the first step lands on position 0.
		int position = position() + 1;
		if (position >= count) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		// In SHUFFLE mode, position() has just made sure that order exists and fits the list,
		// which indexAt relies on.
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void moveToPrevious() {
		int count = items.size();
		if (count > 0) {
			// From the first position, or from none (-1 minus 1 gives -2), it wraps to the last
			// position, count - 1.
			int position = position() - 1;
			currentIndex = indexAt(position < 0 ? count - 1 : position);
		}
	}

	/** The current track's place in play order, -1 for none. */
	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// A missing order, or one drawn for a different track count, is redrawn with the current
		// track first.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		// Only reached in SHUFFLE mode when currentIndex is -1 or outside the list, because order
		// holds every index exactly once.
		return -1;
	}

	private int indexAt(int position) {
		// Precondition: in SHUFFLE mode position() ran first, so order is not null and matches the
		// list size.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, types). The
	 * screens make it from a Context, the managers from the id and title of the list they expand.
	 */
	public static class PlaylistExpander {
		public String name;
		public String title;
		public String ownerName;
		public String metadata;
		public String settings;
		public String options;
		public String dataSource;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * volatile, so a cancel() from another thread is seen between tracks in build().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Empty until setTracks runs, so calling build() before it gives a playlist with no
		 * tracks.
		 */
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];

		/**
		 * The playlist's title is the screen's title.
		 */
		public PlaylistExpander(Context context) {
			// Any other Context leaves title null.
			if (context instanceof Activity) {
				title = String.valueOf(((Activity) context).getTitle());
			}
		}

		public PlaylistExpander(String name, String title) {
			this.name = name;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept by reference. titles, descriptions and types may be shorter than
			// files.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * @return the playlist, or null when cancelled
		 */
		public Playlist build() {
			// A cancel before building returns at once and leaves state CANCELLED.
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			// The cancel check runs before each track. A cancel in mid-loop stops adding tracks,
			// and the check under the lock below then returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// entry() covers shorter arrays: with 3 files and 2 titles, the third track gets
				// an empty title.
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.StreamType.of(entry(types, i))));
			}
			Playlist playlist = new Playlist(name, title, items);
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.options = options;
			playlist.dataSource = dataSource;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The order is drawn now; since a non-empty list starts at index 0, track 0 comes
			// first.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			synchronized (Playlist.class) {
				// A cancel that lands during the build still wins here. Once FINISHED is set, a
				// later cancel() changes only the state, not the playlist already returned.
				if (isCancelled()) {
					return null;
				}
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return playlist;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files and loads it back. A missing file
	 * throws FileNotFoundException, a damaged one IOException.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Written by the loading thread and read by others, hence volatile.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The loaded file's modification time in ms. */
		public long lastModified;

		/**
		 * The playlist to save, or the one loadFile read. On a loader built with no playlist it
		 * stays null until a load finishes.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void loadFile(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts reads nothing and stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			Playlist loaded;
			try {
				// Taken before the file is opened. For a missing file File.lastModified gives 0,
				// and openFileInput then throws FileNotFoundException, which passes through
				// unwrapped.
				lastModified = context.getFileStreamPath(fileName).lastModified();
				loaded = fromJson(new JSONObject(read(context.openFileInput(fileName))));
			} catch (IOException | JSONException | RuntimeException e) {
				state = LoaderState.FAILED;
				// Parse errors, missing keys and unknown enum names become one IOException that
				// names the file. The state is set to FAILED before the throw.
				throw e instanceof IOException ? (IOException) e : new IOException("damaged playlist file " + fileName, e);
			}
			synchronized (Playlist.class) {
				// A cancel during parsing discards the result: playlist keeps its old value and
				// the state stays CANCELLED.
				if (!isCancelled()) {
					playlist = loaded;
					state = LoaderState.FINISHED;
				}
			}
		}

		/**
		 * @return the playlist that loadFile read
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void saveFile(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
				// MODE_PRIVATE without append replaces any earlier content of the file.
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Reached only after the bytes are written and the stream is closed.
			state = LoaderState.FINISHED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static String read(FileInputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads to the end of the stream in 8 KB chunks and decodes the bytes as UTF-8,
				// the encoding saveFile writes. The finally block closes the stream even when
				// reading fails.
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are absent from the
			// file, and fromJson's optString defaults bring them back as null.
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("metadata", playlist.metadata);
			json.put("settings", playlist.settings);
			json.put("options", playlist.options);
			json.put("dataSource", playlist.dataSource);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// Only the index is saved, not the shuffle order, so a loaded SHUFFLE list draws a new
			// order on its first move.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("url", item.url);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("genre", item.genre);
				entry.put("year", item.year);
				entry.put("stream", item.stream.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// getJSONArray, getString and getInt throw JSONException when a key is missing. items,
			// each track's url and stream, repeatMode, shuffleMode and currentIndex are therefore
			// required.
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				// valueOf throws IllegalArgumentException for an unknown stream name, and loadFile
				// catches it as a RuntimeException.
				AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
						entry.optString("description", null), AudioItem.StreamType.valueOf(entry.getString("stream")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.genre = entry.optString("genre", null);
				item.year = entry.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
			playlist.folder = json.optString("folder", playlist.folder);
			playlist.metadata = json.optString("metadata", null);
			playlist.settings = json.optString("settings", null);
			playlist.options = json.optString("options", null);
			playlist.dataSource = json.optString("dataSource", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// An index outside the loaded tracks is ignored, leaving the constructor's 0, or -1
			// when there are no tracks.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}
