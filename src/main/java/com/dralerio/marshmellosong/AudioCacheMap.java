/*
 * Holds per-URL cache state (file name, pinned flag, status, progress) in a ConcurrentHashMap.
 * Setters create entries on first write through obtain, while reads fall back to CacheItem.empty.
 * The status listener is told only of real changes. merge folds a newer map in and deletes pinned
 * files it supersedes, and read and write convert the map to and from a JSON object keyed by URL.
 * Full paths join an item's bare file name to the shared external cache folder.
 */
package com.dralerio.marshmellosong;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URL. Their files live in one cache folder, shared by
 * every map; an item's fileName is a bare name in that folder. Stored as JSON by AudioCacheSaver
 * and read back by AudioCacheLoader.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.items = new ConcurrentHashMap<String, CacheItem>(capacity);
		this.deleteListener = deleteListener;
	}

	/**
	 * The app's cache folder on external storage. No Context reaches the map, so the folder is
	 * built from the storage root and the package name.
	 */
	public String getDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
		return dir.getAbsolutePath();
	}

	/**
	 * Unlike getItem, which never stores anything, every setter goes through here and so starts
	 * tracking the key.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public CacheItem getItem(String key) {
		// A null or unknown key yields CacheItem.empty() instead of null, so callers can read its
		// fields directly.
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	public boolean isCached(String key) {
		// Reads the pinned flag, not the status.
		return getItem(key).pinned;
	}

	public CacheItem.Status getItemStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Tells the status listener only when the status really changes.
	 */
	public void setItemStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.setItemStatus(key, status);
			}
		}
	}

	public void setItemProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setItemProgress(key, progress);
		setItemStatus(key, status);
	}

	public void setItemCached(String key, boolean cached) {
		obtain(key).pinned = cached;
	}

	/**
	 * Records the file of the key; only the last path segment is kept.
	 */
	public void setItemPath(String key, String path) {
		// A path such as /x/cache/a.mp3 is stored as a.mp3, and getFilePath joins it back onto the
		// cache folder.
		obtain(key).fileName = new File(path).getName();
	}

	public String getCacheFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The full path of a key's file. A name that is no key is taken as a file name in the folder,
	 * so the screens may pass an item's fileName too.
	 */
	public String getFilePath(String key) {
		String name = isTracked(key) ? items.get(key).fileName : key;
		// An item without a file name, or an empty key, gives an empty string rather than the
		// folder path.
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * A file name for the key: the item's own if it has one, else the URL's hash followed by its
	 * last path segment, so one URL always gets one name.
	 */
	public String newFileName(String key) {
		String name = getCacheFileName(key);
		if (name.length() > 0) {
			return name;
		}
		int end = key.indexOf('?') >= 0 ? key.indexOf('?') : key.length();
		String last = key.substring(key.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
		return String.format("%08x", key.hashCode()) + (last.length() > 0 ? "_" + last : "");
	}

	/**
	 * Takes the items of another map, which are newer: each of them replaces this map's item of
	 * the same key unless only this map's item is cached. When both are cached in different files,
	 * the file that is dropped is deleted and reported to the delete listener.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			// Example: if mine is pinned in a.mp3 and theirs is unpinned, mine stays. If both are
			// pinned and theirs is in b.mp3, theirs replaces mine, a.mp3 is deleted, and onDelete
			// reports its path and the delete result.
			if (mine != null && mine.pinned && !theirs.pinned) {
				continue;
			}
			items.put(key, theirs);
			if (mine != null && mine.pinned && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
				String path = new File(getDirectory(), mine.fileName).getAbsolutePath();
				boolean result = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onDelete(key, path, result);
				}
			}
		}
	}

	static AudioCacheMap read(File file) throws IOException, JSONException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			// The loop stops at the end of the stream, where read returns -1.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Decoded as UTF-8, the charset that write encodes with.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// The loaded map starts with neither a status listener nor a delete listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject object = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.fileName = object.optString("fileName", "");
			item.pinned = object.optBoolean("pinned");
			// A missing status defaults to NONE; a name that is not a Status constant makes
			// valueOf throw.
			item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
			item.progress = object.optInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Writes to a temporary file first, so a failed write leaves the old file whole.
	 */
	void write(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("fileName", item.fileName);
			object.put("pinned", item.pinned);
			object.put("status", item.status.name());
			object.put("progress", item.progress);
			json.put(entry.getKey(), object);
		}
		// The temporary file sits beside the target, with .tmp appended to its name.
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// renameTo reports failure only by returning false, so it is turned into an IOException
		// here.
		if (!tmp.renameTo(file)) {
			throw new IOException("Unable to write " + file);
		}
	}
}
