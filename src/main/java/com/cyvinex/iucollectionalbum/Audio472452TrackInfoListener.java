/*
 * Fills the owning Audio472452's track-info fields from the item and the metadata result, then
 * closes dialog 3 and shows dialog 2.
 */
package com.cyvinex.iucollectionalbum;

final class Audio472452TrackInfoListener implements MetadataListener {
	Audio472452TrackInfoListener(final Audio472452 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.removeInfoFallback();
		this.audio.infoTitle = this.item.title;
		// A null trackInfo blanks artist, album and genre instead of leaving an earlier track's
		// values in place.
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoNotes = "";
		this.audio.infoDescription = this.item.description;
		this.audio.prepareInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.resetInfoDialog();
		this.audio.showDialog(2);
	}

	final Audio472452 audio;
	final AudioItem item;
}
