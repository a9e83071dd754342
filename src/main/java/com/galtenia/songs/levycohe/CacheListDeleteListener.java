/*
 * Holds the service and the path of a cache list file whose background deletion a FileDeleteTask
 * reports.
 */
package com.galtenia.songs.levycohe;

final class CacheListDeleteListener implements FileDeleteTask.DeleteResultListener
{
	final AudioCacheService service;
	final String path;
	
	CacheListDeleteListener(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}

	@Override
	public final void onFinished(boolean deleted) {
	}
}
