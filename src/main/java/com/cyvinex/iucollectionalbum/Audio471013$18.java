package com.cyvinex.iucollectionalbum;

final class Audio471013$18 implements Runnable {
	Audio471013$18(final Audio471013 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio471013.access$5300(this.audio);
		Audio471013.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoPrimaryText = "";
		this.audio.infoSecondaryText = "";
		this.audio.infoDetailText = "";
		this.audio.infoExtraText = "";
		this.audio.infoDescription = this.item.description;
		Audio471013.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio471013 audio;
	final AudioItem item;
}
