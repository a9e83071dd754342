package com.galtenia.songs.levycohe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener on the main thread whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultListener {
		void onFinished(boolean deleted);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false also when the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread.
		listener.onFinished(deleted);
	}
}
