/*
 * A mutable record per track. New items start READY and not downloaded, with an empty path and
 * with size and priority 0.
 */
package com.draberen.Pecellele;

/**
 * The state of one audio track in an AudioCacheMap, keyed there by its uri.
 */
public class CacheItem {

	/**
	 * READY is an item at rest: not downloading, whether or not its file is on disk.
	 */
	public enum Status {
		/**
		 * The order matters, because the players index their cache_status strings by ordinal.
		 */
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public boolean downloaded;
	/**
	 * Empty rather than null, so write gives an empty field and the map's eviction check needs no
	 * null test.
	 */
	public String filePath = "";
	public int size;
	/**
	 * A full AudioCacheMap drops the items of lowest priority first.
	 */
	public int priority;

	/**
	 * The item answered for a key the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
