package com.galtenia.songs.levycohe;

/**
 * How remote tracks are played: streamed from their address, or downloaded into the cache first.
 */
enum StreamType {
	STREAM,
	DOWNLOAD
}
