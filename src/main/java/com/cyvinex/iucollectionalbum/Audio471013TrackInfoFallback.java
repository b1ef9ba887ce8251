/*
 * Posted for INFO_TIMEOUT_MILLIS after a tap. If it is not removed first, it replaces the progress
 * dialog with dialog 2 showing the item's title and description.
 */
package com.cyvinex.iucollectionalbum;

final class Audio471013TrackInfoFallback implements Runnable {
	Audio471013TrackInfoFallback(final Audio471013 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.removeInfoFallback();
		// Removing dialog 2 makes showDialog(2) rebuild it with the new text.
		this.audio.resetInfoDialog();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoNotes = "";
		this.audio.infoDescription = this.item.description;
		this.audio.prepareInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio471013 audio;
	final AudioItem item;
}
