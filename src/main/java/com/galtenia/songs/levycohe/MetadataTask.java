package com.galtenia.songs.levycohe;

import android.os.AsyncTask;

/**
 * A track-info fetch in the background. Its result reaches onResult on the main thread unless the task
 * was cancelled first.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	static final int TASK_ID = 1;

	/**
	 * Final, so subclasses see results only through onResult, after the cancel check.
	 */
	@Override
	protected final void onPostExecute(Result result) {
		if (!isCancelled()) {
			onResult(result);
		}
	}

	abstract void onResult(Result result);
}
