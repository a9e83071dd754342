package com.galtenia.songs.levycohe;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the modes that decide which track comes
 * next. The id is the playlist's key, which is also the asset folder of its packaged tracks.
 */
public class Playlist {

	public enum Mode { SEQUENTIAL, SHUFFLE }

	public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

	/** Where the items come from: AUTOMATIC playlists are expanded from the app's track arrays. */
	public enum Source { AUTOMATIC }

	/** MANUAL is the user asking for the next track; AUTOMATIC is a track that came to its end. */
	public enum Advance { MANUAL, AUTOMATIC }

	/**
	 * Shared by all playlists; reset replaces it.
	 */
	private static Random random = new Random();

	public String id;
	public String name;
	public String description;
	public String folder;
	public Source source = Source.AUTOMATIC;
	public String ownerClassName;
	public AudioItem.Kind defaultTrackType = AudioItem.Kind.ASSET;
	public String artwork;
	public long timestamp;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder;
	public Mode shuffleMode = Mode.SEQUENTIAL;
	public Repeat repeatMode = Repeat.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
		// The folder starts as the key.
		this.folder = id;
	}

	/** The playlist that a FileTask has read from its file. */
	Playlist(FileTask task, Context context) throws IOException {
		try {
			final JSONObject json = task.json;
			id = json.getString("id");
			name = json.optString("name", id);
			description = json.optString("description", "");
			folder = json.optString("folder", id);
			// A name that is not a constant throws IllegalArgumentException, which is reported
			// below as IOException.
			source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
			// Stays null when the file has none.
			ownerClassName = json.optString("ownerClassName", null);
			defaultTrackType = AudioItem.Kind.valueOf(json.optString("defaultTrackType", AudioItem.Kind.ASSET.name()));
			artwork = json.optString("artwork", "");
			// Taken from the task, which read it from the same JSON.
			timestamp = task.timestamp;
			shuffleMode = Mode.valueOf(json.optString("shuffleMode", Mode.SEQUENTIAL.name()));
			repeatMode = Repeat.valueOf(json.optString("repeatMode", Repeat.OFF.name()));
			final JSONArray itemArray = json.getJSONArray("items");
			for (int i = 0; i < itemArray.length(); i++) {
				final JSONObject itemJson = itemArray.getJSONObject(i);
				final AudioItem.Builder builder = new AudioItem.Builder();
				builder.url = itemJson.optString("url");
				builder.title = itemJson.optString("title");
				builder.description = itemJson.optString("description");
				builder.album = itemJson.optString("album");
				builder.artist = itemJson.optString("artist");
				builder.year = itemJson.optString("year");
				// An item without a kind takes the playlist's default, so defaultTrackType has to
				// be read before the items.
				builder.kind = AudioItem.Kind.valueOf(itemJson.optString("kind", defaultTrackType.name()));
				items.add(builder.build());
			}
			// Kept only when saved; a missing order, or one of another length, is rebuilt by
			// usesShuffleOrder.
			final JSONArray orderArray = json.optJSONArray("shuffleOrder");
			if (orderArray != null) {
				shuffleOrder = new ArrayList<Integer>();
				for (int i = 0; i < orderArray.length(); i++) {
					shuffleOrder.add(orderArray.getInt(i));
				}
			}
			// Not checked against the items; the accessors treat an index out of range as no item.
			currentIndex = json.optInt("currentIndex", 0);
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a playlist: " + e.getMessage(), e);
		}
	}

	/** Starts a new random sequence for the shuffle orders made from now on. */
	static void reset() {
		random = new Random();
	}

	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean hasItem(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return hasItem(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		// "" for an index with no item.
		return hasItem(index) ? items.get(index).url : "";
	}

	public boolean isPlayable(int index) {
		// A track with an empty URL is listed but cannot be played.
		return hasItem(index) && items.get(index).url.length() > 0;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Two copies of one playlist have the same key, whatever their items. */
	public boolean isSamePlaylist(Playlist other) {
		// Items are not compared; two playlists with a null key are the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/** A new random order of all the items that starts with the current one. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		// The current track goes first, so turning shuffle on keeps playing it; e.g. [2, 0, 3, 1]
		// with current 3 becomes [3, 2, 0, 1]. With no current item the order stays fully random.
		if (hasItem(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track. A track's end repeats it under ONE_TRACK; past the last track the list
	 * starts again under ALL_TRACKS or when the user asked, and otherwise there is no next track.
	 * Returns whether there is one.
	 */
	public boolean advance(Advance advance) {
		if (size() == 0) {
			return false;
		}
		// Repeating one track leaves the index as it is.
		if (advance == Advance.AUTOMATIC && repeatMode == Repeat.ONE_TRACK && hasItem(currentIndex)) {
			return true;
		}
		// An index missing from the shuffle order gives position -1, so the walk starts again at
		// position 0.
		int position = orderPosition() + 1;
		if (position >= size()) {
			// Only a track's end stops after the last position; a user's next always wraps.
			if (advance == Advance.AUTOMATIC && repeatMode != Repeat.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = orderIndex(position);
		return true;
	}

	/** Moves to the track before the current one, from the first to the last. */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		// Always wraps, whatever the repeat mode.
		int position = orderPosition() - 1;
		if (position < 0) {
			position = size() - 1;
		}
		currentIndex = orderIndex(position);
		return true;
	}

	private boolean usesShuffleOrder() {
		if (shuffleMode != Mode.SHUFFLE) {
			return false;
		}
		// A missing order, or one made for another item count, is rebuilt, which also moves the
		// current track to the front.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	private int orderPosition() {
		// The current track's place in play order; -1 when the shuffle order does not hold it.
		return usesShuffleOrder() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}

	private int orderIndex(int position) {
		return usesShuffleOrder() ? shuffleOrder.get(position) : position;
	}

	/**
	 * Builds the playlist that a screen shows before the manager has expanded or loaded one.
	 */
	public static class PlaylistExpander {
		public enum State { STARTED, CANCELLED, FINISHED }

		public String key;
		public Source source;
		public Mode shuffleMode;
		public Repeat repeatMode;
		public String ownerClassName;
		public volatile State state;
		public List<AudioItem> items;
		public long timestamp;

		public PlaylistExpander(Context context) {
		}

		public Playlist build() {
			final Playlist playlist = new Playlist(key, key);
			playlist.source = source;
			// Unset modes take the playlist defaults.
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : Mode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : Repeat.OFF;
			playlist.ownerClassName = ownerClassName;
			playlist.timestamp = timestamp;
			if (items != null) {
				playlist.items.addAll(items);
			}
			return playlist;
		}
	}

	/**
	 * Expands a playlist from the four track arrays, one track per index; it can be cancelled from
	 * another thread while it runs.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		private final String id;
		private final String name;
		public Source source;
		public String description;
		public AudioItem.Kind defaultTrackType;
		public String artwork;
		public volatile State state = State.PENDING;
		private List<AudioItem> items;
		private long timestamp;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Arrays that are missing or differ in length give no items. An empty type takes the default. */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the start leaves the state CANCELLED and the items as they were.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// Cleared first, so a run that is cancelled or gets mismatched arrays never leaves an
			// earlier run's items.
			items = null;
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == trackTypes.length) {
				final List<AudioItem> expanded = new ArrayList<AudioItem>(files.length);
				for (int index = 0; index < files.length; index++) {
					// Checked per track, so a cancel from another thread stops the run within one
					// item.
					if (isCancelled()) {
						return this;
					}
					final AudioItem.Builder builder = new AudioItem.Builder();
					builder.url = files[index];
					builder.title = titles[index];
					builder.description = descriptions[index];
					// A non-empty type must be a Kind name, or valueOf throws
					// IllegalArgumentException; an empty type with no default throws too, since ""
					// is no name.
					builder.kind = trackTypes[index].length() > 0 || defaultTrackType == null
							? AudioItem.Kind.valueOf(trackTypes[index]) : defaultTrackType;
					expanded.add(builder.build());
				}
				items = expanded;
				timestamp = System.currentTimeMillis();
			}
			// A cancel that comes during the run keeps CANCELLED rather than being overwritten.
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion was cancelled or gave no items. */
		public Playlist toPlaylist() {
			if (isCancelled() || items == null) {
				return null;
			}
			final Playlist playlist = new Playlist(id, name);
			playlist.source = source;
			playlist.description = description;
			if (defaultTrackType != null) {
				playlist.defaultTrackType = defaultTrackType;
			}
			playlist.artwork = artwork;
			playlist.timestamp = timestamp;
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Writes a playlist to, or reads one from, a JSON file in the app's private storage, with the time
	 * it was made.
	 */
	public static class FileTask {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public long timestamp;
		private final Playlist playlist;
		JSONObject json;

		public FileTask() {
			this(null);
		}

		public FileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				final JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("folder", playlist.folder);
				// JSONObject.put drops a key whose value is null, so a null source is read back as
				// AUTOMATIC, and a null description or artwork as "".
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("defaultTrackType", playlist.defaultTrackType.name());
				json.put("artwork", playlist.artwork);
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				final JSONArray itemArray = new JSONArray();
				for (AudioItem item : playlist.items) {
					itemArray.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("kind", item.kind.name()));
				}
				json.put("items", itemArray);
				// Raw UTF-8 bytes rather than writeUTF, so load can read the whole file as one
				// JSON text.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Throws FileNotFoundException when there is no saved file. */
		public void load(Context context, String filename) throws IOException {
			// Set before reading, so a cancel that comes in during the read is seen by the loop.
			state = State.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					if (isCancelled()) {
						// Returns before parsing, leaving json as it was and the state CANCELLED.
						return;
					}
					bytes.write(buffer, 0, length);
				}
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without timestamp fails as not a playlist.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// A cancel during parsing keeps CANCELLED.
			if (!isCancelled()) {
				state = State.FINISHED;
			}
		}
	}
}
