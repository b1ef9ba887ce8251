/*
 * Runnable that replaces dialog 3 with dialog 2 on the given Audio472452, filling its info fields
 * from the item's title and description only.
 */
package com.cyvinex.iucollectionalbum;

final class Audio472452TrackInfoFallback implements Runnable {
	Audio472452TrackInfoFallback(final Audio472452 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.removeInfoFallback();
		// The dialog is reset and artist, album, genre and notes are blanked before new values go
		// in, so nothing from an earlier track shows. prepareInfoDialog runs after all fields are
		// set.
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

	final Audio472452 audio;
	final AudioItem item;
}
