/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the asset folder and the RingtoneManager type, and setSound copies the audio, registers it and
 * sets it as the default. A false return, an IOException or a RuntimeException all lead to the
 * ERROR broadcast, so a listener gets exactly one of the two broadcasts per intent.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it (an
 * asset, or a remote file downloaded) into the public Ringtones, Notifications or Alarms folder,
 * adds it to MediaStore as that kind of sound and points the system setting at it. Broadcasts
 * RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.dralerio.marshmellosong.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** A RingtoneManager TYPE_ value. */
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	private static final int TIMEOUT_MILLIS = 10000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the intent gives no type, the ringtone type is used.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The result starts as failure, and only a complete setSound success changes it.
		String result = BROADCAST_ERROR;

		try {
			if (item != null && setSound(item, folder, type)) {
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm writes to the Ringtones folder.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The file is named after the URL's last path segment: "audio/bell.mp3" gives "bell.mp3".
		// Two tracks with the same last segment share one copy.
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

		if (item.isLocal()) {
			String assetName = item.url;
			// Assets are opened under the folder when one is given: folder "audio" and url
			// "bell.mp3" open "audio/bell.mp3".
			if (folder != null && folder.length() > 0) {
				assetName = folder + "/" + assetName;
			}
			copy(getAssets().open(assetName), file);
		} else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Any status other than 200 fails before the file is written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				copy(connection.getInputStream(), file);
			} finally {
				connection.disconnect();
			}
		}

		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag that matches type is true, and IS_MUSIC is always false, so the file is
		// listed as that kind of sound alone.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// A file set before is listed once: its old row goes.
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
		Uri uri = resolver.insert(table, values);
		// A null URI means MediaStore refused the row, so the system setting is left unchanged.
		if (uri == null) {
			return false;
		}
		// Points the system default for this type at the new MediaStore row.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
