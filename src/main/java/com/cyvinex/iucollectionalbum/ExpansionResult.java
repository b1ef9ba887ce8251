/*
 * Immutable wrapper around the TrackInfo read for one track; only code in this package can create
 * it.
 */
package com.cyvinex.iucollectionalbum;

/**
 * What an ExpansionTask read for its track.
 */
public class ExpansionResult {
	/** Null when the track's file has no metadata. */
	public final TrackInfo trackInfo;

	ExpansionResult(final TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}
}
