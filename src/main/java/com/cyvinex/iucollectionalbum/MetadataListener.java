/*
 * Callback that receives a track's TrackInfo, or null when the file has none.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Receives a track's metadata, or null when its file has none.
 */
interface MetadataListener {
	void onTrackInfo(TrackInfo trackInfo);
}
