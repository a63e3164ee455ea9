/*
 * Runs downloads one after another on the IntentService worker, and a shared set carries
 * cancellation across threads. onStartCommand records a CANCEL at once on the main thread. The
 * worker checks that set before a request starts and after each read, so a queued download ends as
 * CANCELLED without connecting and a running one stops mid-stream. Data goes to a ".part" file,
 * which is renamed to TO_PATH only after the whole body arrived.
 */
package com.dralerio.marshmellosong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, sending ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying every extra of the
 * request. The CANCEL action for FROM_URI stops that download, running or queued.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.dralerio.marshmellosong.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final long PROGRESS_STEP = 65536;

	/**
	 * URLs to cancel. onStartCommand adds them at once on the main thread; the worker checks them
	 * while it downloads, and the CANCEL request itself clears its URL when the worker reaches it,
	 * after every download requested before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Marked here, before super queues the intent, so downloads already queued or running
			// see the mark.
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Once the CANCEL reaches the worker its job is over. Removing its mark here keeps a
			// later request for the same URL from being cancelled by a mark no download consumed.
			cancelled.remove(url);
			return;
		}
		// remove returns true only once, so one mark cancels one download that had not started
		// yet.
		if (cancelled.remove(url)) {
			broadcast("CANCELLED", intent);
			return;
		}
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		// Writing beside the target keeps a half-written file from ever appearing at TO_PATH.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		broadcast("DOWNLOADING", intent);
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any 2xx passes. A 404 gives 4 and a 301 gives 3, and both are reported as errors
			// without reading a body.
			if (code / 100 != 2) {
				error(intent, "HTTP " + code + ": " + url);
				return;
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// Only the media type before any parameters counts, lowercased: "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mime)) {
					error(intent, "Unacceptable content type " + mime + ": " + url);
					return;
				}
			}
			// An unknown length is sent as 0.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long nextProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked after a read and before its bytes are written, so a cancel during a
					// slow read takes effect when the next chunk arrives.
					if (cancelled.remove(url)) {
						out.close();
						part.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// The first report follows the first chunk, since nextProgress starts at 0.
					// After that a report comes each time at least 65536 more bytes have arrived.
					// If every read fills the 16384-byte buffer, reports come at 16384, 81920 and
					// 147456 bytes.
					if (done >= nextProgress) {
						nextProgress = done + PROGRESS_STEP;
						progress(intent, done, total);
					}
				}
			} finally {
				// Closes both streams on every path, including the cancel return and a read error.
				out.close();
				in.close();
			}
			// The rename makes the finished file appear at TO_PATH in one step. A failed rename
			// goes the IOException way, which deletes the part file.
			if (!part.renameTo(new File(toPath))) {
				throw new IOException("Unable to write " + toPath);
			}
			// A final report at the end. With an unknown length (total 0) the bytes received stand
			// in as the total, so PROGRESS_BYTES equals TOTAL_BYTES.
			progress(intent, done, total > 0 ? total : done);
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Any I/O failure, a failed connect or rename included, removes the part file and
			// reports ERROR with the exception text.
			part.delete();
			error(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every exit, including the early returns for a bad status or content
				// type.
				connection.disconnect();
			}
		}
	}

	private void progress(Intent request, long done, long total) {
		Intent intent = result("PROGRESS", request);
		intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
		intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void error(Intent request, String message) {
		Intent intent = result("ERROR", request);
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcast(String name, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
	}

	/**
	 * Every result carries all extras of the request, e.g. FROM_URI and TO_PATH, so a receiver can
	 * tell which download it is about.
	 */
	private static Intent result(String name, Intent request) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
