/*
 * One callback method, called with the details once a read completes.
 */
package com.draberen.Pecellele;

/**
 * Told a track's details once they are read.
 */
interface DetailsListener {

	void onDetails(TrackDetails details);

}
