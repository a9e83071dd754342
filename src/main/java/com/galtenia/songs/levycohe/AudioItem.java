package com.galtenia.songs.levycohe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream.
 */
public final class AudioItem implements Parcelable {

	public enum Kind {
		/** A file packaged with the app, under the playlist's folder. */
		ASSET,
		/** A remote file; it can be cached, and its address is shown when it is shared. */
		URL,
		/** A Shoutcast live stream. */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Built with no fields, so every string is empty and the kind is ASSET.
	 */
	private static final AudioItem EMPTY = new Builder().build();

	public final String url;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Kind kind;

	private AudioItem(Builder builder) {
		// Nulls become empty strings, so equals and hashCode need no null checks.
		url = builder.url != null ? builder.url : "";
		title = builder.title != null ? builder.title : "";
		description = builder.description != null ? builder.description : "";
		album = builder.album != null ? builder.album : "";
		artist = builder.artist != null ? builder.artist : "";
		year = builder.year != null ? builder.year : "";
		// A missing kind defaults to ASSET.
		kind = builder.kind != null ? builder.kind : Kind.ASSET;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	public boolean isCacheable() {
		return kind == Kind.URL;
	}

	public boolean shouldShowUrl() {
		return kind == Kind.URL;
	}

	/** Trims the address and drops trailing slashes, so two spellings of one address compare equal. */
	public static String normalizeUrl(String url) {
		// Example: " a/b.mp3// " becomes "a/b.mp3", and null becomes "".
		String normalized = url != null ? url.trim() : "";
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** True when both are the same kind of track at the same address, whatever their titles say. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Case is ignored and the kind must match. Either argument being null gives false.
		return a != null && b != null && a.kind == b.kind
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		final AudioItem item = (AudioItem)other;
		// Unlike isSameItem, every field must match exactly.
		return kind == item.kind && url.equals(item.url) && title.equals(item.title)
				&& description.equals(item.description) && album.equals(item.album)
				&& artist.equals(item.artist) && year.equals(item.year);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals compares, so equal items always hash alike.
		return (kind.hashCode() * 31 + url.hashCode()) * 31 + title.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order must match createFromParcel.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(kind.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final Builder builder = new Builder();
			builder.url = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.album = in.readString();
			builder.artist = in.readString();
			builder.year = in.readString();
			// An unknown kind name throws IllegalArgumentException.
			builder.kind = Kind.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static final class Builder {
		public String url;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String year;
		public Kind kind;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
