package com.galtenia.songs.levycohe;

/**
 * Told when a Shoutcast status fetch ends; info is ShoutcastInfo.empty() when the page could not be read.
 */
interface ShoutcastInfoListener {
	/**
	 * id is the TASK_ID of the task that finished.
	 */
	void onTaskComplete(int id, ShoutcastInfo info);
}
