/*
 * Holds the four strings of one track. The players show title in the list and use location as the
 * track's cache key.
 */
package com.draberen.Pecellele;

/**
 * A track of a playlist.
 */
public class AudioItem {

	String title;
	/**
	 * Where the track is fetched from, a URL.
	 */
	String location;
	String description;
	/**
	 * The track's mime type, such as "audio/ogg".
	 */
	String trackType;

	AudioItem(String title, String location, String description, String trackType) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.trackType = trackType;
	}

}
