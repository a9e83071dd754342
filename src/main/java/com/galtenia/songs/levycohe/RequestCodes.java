package com.galtenia.songs.levycohe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so PendingIntents made for different requests do not replace
 * each other.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/**
	 * Atomic, so concurrent callers get distinct codes; the first is 1001.
	 */
	static int next() {
		return last.incrementAndGet();
	}
}
