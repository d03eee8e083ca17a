/*
 * Names the stages of loading, expanding and saving, each with its success, failure or cancel
 * outcome, and UNKNOWN when nothing is recorded.
 */
package com.draberen.Pecellele;

/**
 * The status a PlaylistManager stores and broadcasts, by name, for its last request.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
