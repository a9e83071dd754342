package com.galtenia.songs.levycohe;

/**
 * What a Shoutcast v1 server's status page (/7.html) says of its stream. Its body is
 * "current,status,peak,max,unique,bitrate,song", where the song may hold commas itself.
 */
final class ShoutcastInfo {
	/**
	 * Every unreadable page gives this one instance, so it can be compared by identity.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String song;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String song) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.song = song;
	}

	/** The shared marker for "no stream info". */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title of the song the stream is playing, or "". */
	String getSummary() {
		return song;
	}

	/** Parses a status page; a page that is not one gives empty(). */
	static ShoutcastInfo parse(String page) {
		if (page == null) {
			return EMPTY;
		}
		// Tags are stripped, e.g. "<body>3,1,5,100,2,128,Song</body>" leaves
		// "3,1,5,100,2,128,Song".
		final String body = page.replaceAll("(?is)<[^>]*>", "").trim();
		// Limit 7 keeps commas in the title: "1,1,2,50,1,128,A, B" gives the title "A, B".
		final String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		// One non-numeric field gives EMPTY, never a partial result.
		try {
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
