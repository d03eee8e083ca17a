/*
 * Holds a playlist's metadata and AudioItem tracks, with two helpers that fill one. PlaylistLoader
 * stores a playlist as Properties: write stores every non-null field, and readHeader then
 * readPlaylist read it back. Those two must be called in that order on one loader, because
 * readPlaylist builds from what readHeader loaded. PlaylistExpander fills its own track list from
 * parallel arrays and copies itself into a plain Playlist with toPlaylist. Both helpers keep a
 * volatile state that another thread may set to cancelled, and setState never moves out of that
 * state.
 */
package com.draberen.Pecellele;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

	String id;
	String title;
	String creator;
	String info;
	String annotation;
	String image;
	int sortOrder;
	int repeatMode;
	int shuffleMode;
	boolean autoPlay;
	/**
	 * The list is final and starts empty, so the loaders and the expander add to it rather than
	 * replacing it.
	 */
	final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from an app file, or writes one to it. The file is in java.util.Properties
	 * form: the time of writing, the metadata, "tracks" (the count) and each track's fields under
	 * "track.N.". A missing value is left out. Another thread cancels by setting state to CANCELLED.
	 */
	static class PlaylistLoader {

		enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set on another thread is seen by the thread that is reading or
		 * writing.
		 */
		volatile LoaderState state = LoaderState.IDLE;
		/**
		 * The time the file was written, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * readHeader fills this and readPlaylist reads it, and write fills it before storing it.
		 */
		private final Properties properties = new Properties();
		/**
		 * Null when made with the no-argument constructor, which is for reading. write
		 * dereferences it, so only a loader made with a playlist can write.
		 */
		private final Playlist playlist;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isReading() {
			return state == LoaderState.READING;
		}

		boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * A cancel is never overwritten.
		 */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		/**
		 * The file is small, so the whole of it is read here and readPlaylist builds the playlist
		 * from what was read. A file without a time of writing fails without an exception.
		 */
		void readHeader(Context context, String fileName) throws IOException {
			setState(LoaderState.READING);
			// When the file is missing, openFileInput throws FileNotFoundException, an
			// IOException, which passes to the caller.
			InputStream in = context.openFileInput(fileName);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			try {
				// Long.parseLong throws NumberFormatException for a null or non-numeric value, so
				// a missing timestamp ends in FAILED rather than an exception.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
			} catch (NumberFormatException e) {
				setState(LoaderState.FAILED);
			}
		}

		Playlist readPlaylist(Context context) {
			Playlist result = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
			result.creator = properties.getProperty("creator");
			result.info = properties.getProperty("info");
			result.annotation = properties.getProperty("annotation");
			result.image = properties.getProperty("image");
			// Integer.parseInt throws on a missing key. write always stores the numeric keys, so a
			// file it wrote has all of them.
			result.sortOrder = Integer.parseInt(properties.getProperty("sortOrder"));
			result.repeatMode = Integer.parseInt(properties.getProperty("repeatMode"));
			result.shuffleMode = Integer.parseInt(properties.getProperty("shuffleMode"));
			result.autoPlay = Boolean.parseBoolean(properties.getProperty("autoPlay"));
			int count = Integer.parseInt(properties.getProperty("tracks"));
			// For example, "tracks"=2 reads the keys track.0.* and track.1.*. A track field that
			// write left out comes back null.
			for (int i = 0; i < count; i++) {
				String prefix = "track." + i + ".";
				result.tracks.add(new AudioItem(properties.getProperty(prefix + "title"),
						properties.getProperty(prefix + "location"),
						properties.getProperty(prefix + "description"),
						properties.getProperty(prefix + "trackType")));
			}
			// The state stays CANCELLED if a cancel arrived during the read.
			setState(LoaderState.DONE);
			return result;
		}

		void write(Context context, String fileName) throws IOException {
			setState(LoaderState.WRITING);
			// The same time is kept in the field and written to the file, so a caller can compare
			// the two later.
			timestamp = System.currentTimeMillis();
			put("timestamp", String.valueOf(timestamp));
			put("id", playlist.id);
			put("title", playlist.title);
			put("creator", playlist.creator);
			put("info", playlist.info);
			put("annotation", playlist.annotation);
			put("image", playlist.image);
			put("sortOrder", String.valueOf(playlist.sortOrder));
			put("repeatMode", String.valueOf(playlist.repeatMode));
			put("shuffleMode", String.valueOf(playlist.shuffleMode));
			put("autoPlay", String.valueOf(playlist.autoPlay));
			put("tracks", String.valueOf(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				AudioItem item = playlist.tracks.get(i);
				String prefix = "track." + i + ".";
				put(prefix + "title", item.title);
				put(prefix + "location", item.location);
				put(prefix + "description", item.description);
				put(prefix + "trackType", item.trackType);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				// Properties.store writes the comment and a date line before the keys, which
				// readHeader's load skips.
				properties.store(out, "Playlist");
			} finally {
				out.close();
			}
			setState(LoaderState.DONE);
		}

		/**
		 * Properties rejects null values, so a null field is left out instead, and getProperty
		 * later returns null for it.
		 */
		private void put(String key, String value) {
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
	}

	/**
	 * Builds a playlist's tracks from four arrays of the same length, one track per entry. The
	 * metadata that the caller copies onto the expander goes into the playlist that toPlaylist
	 * returns.
	 */
	static class PlaylistExpander extends Playlist {

		private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		/**
		 * Volatile, because cancel may be called on another thread while expand is looping.
		 */
		private volatile ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * cancel writes the state directly, so it overrides whatever state was set before.
		 */
		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/**
		 * A cancel is never overwritten.
		 */
		private void setState(ExpanderState next) {
			if (state != ExpanderState.CANCELLED) {
				state = next;
			}
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setState(ExpanderState.RUNNING);
			// The cancel check runs before each entry, so a cancel keeps the tracks already added.
			// For example, with 3 files and a cancel after the second add, 2 tracks remain.
			// files.length bounds the loop, so the other arrays must be at least as long.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist toPlaylist() {
			// addAll copies references, so the result shares the expander's AudioItem objects.
			Playlist result = new Playlist(id, title);
			result.creator = creator;
			result.info = info;
			result.annotation = annotation;
			result.image = image;
			result.sortOrder = sortOrder;
			result.repeatMode = repeatMode;
			result.shuffleMode = shuffleMode;
			result.autoPlay = autoPlay;
			result.tracks.addAll(tracks);
			// FINISHED is not set if the expander was cancelled.
			setState(ExpanderState.FINISHED);
			return result;
		}
	}

}
