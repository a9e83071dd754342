package com.galtenia.songs.levycohe;

/**
 * What a track's file says about it; a value it does not say is "".
 */
final class Metadata {
	private final String title;
	private final String album;
	private final String artist;
	private final String year;

	/**
	 * Nulls become "" here, so no getter ever returns null.
	 */
	Metadata(String title, String album, String artist, String year) {
		this.title = title != null ? title : "";
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
	}

	String getTitle() {
		return title;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}
}
