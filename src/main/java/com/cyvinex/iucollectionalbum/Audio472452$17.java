package com.cyvinex.iucollectionalbum;

final class Audio472452$17 implements MetadataListener {
	Audio472452$17(final Audio472452 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio472452.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.infoPrimaryText = trackInfo.artist;
			this.audio.infoSecondaryText = trackInfo.album;
			this.audio.infoDetailText = trackInfo.genre;
		} else {
			this.audio.infoPrimaryText = "";
			this.audio.infoSecondaryText = "";
			this.audio.infoDetailText = "";
		}
		this.audio.infoExtraText = "";
		this.audio.infoDescription = this.item.description;
		Audio472452.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio472452.access$5500(this.audio);
		this.audio.showDialog(2);
	}

	final Audio472452 audio;
	final AudioItem item;
}
