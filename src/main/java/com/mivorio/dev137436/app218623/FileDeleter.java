/*
 * Runs File.delete on a background thread and passes its boolean result to a DeleteCallback on the
 * main thread through onPostExecute.
 */
package com.mivorio.dev137436.app218623;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result back on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false when the file is absent or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
