/*
 * Fills a small holder from MediaMetadataRetriever. read makes a new retriever on every call and
 * releases it in a finally block, whether setDataSource or the extraction returns or throws.
 */
package com.draberen.Pecellele;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and genre, as the metadata of its file gives them; each is null when the
 * file has none.
 */
public class TrackDetails {

	String artist;
	String album;
	String genre;

	/**
	 * Reads the details of a file path or a URL. A URL is read over the network, so this runs off
	 * the main thread. A source that can't be read throws a RuntimeException, such as
	 * IllegalArgumentException.
	 */
	static TrackDetails read(String source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(source);
			TrackDetails details = new TrackDetails();
			details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return details;
		} finally {
			try {
				// An IOException from release is printed, not passed on, so it never replaces the
				// result or an exception thrown inside the try.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
