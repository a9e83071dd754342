package com.galtenia.songs.levycohe;

/**
 * What the playlist manager last did with the saved playlist; stored by name in its preferences.
 */
enum PlaylistStatus {
	/**
	 * Renaming or removing a constant makes a status saved under the old name unreadable.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
