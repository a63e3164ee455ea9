/*
 * Deletes files off the main thread and hands one combined result to the callback on the main
 * thread.
 */
package com.dralerio.marshmellosong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports to the callback whether all of them were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure. With no
			// paths the result is true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
