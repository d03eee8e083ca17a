/*
 * An immutable holder for the path or URL that TrackResolver passes to its listener.
 */
package com.draberen.Pecellele;

/**
 * A track resolved for playing: the uri AudioService plays, a file path or a URL.
 */
public class TrackInfo {

	final String uri;

	TrackInfo(String uri) {
		this.uri = uri;
	}

}
