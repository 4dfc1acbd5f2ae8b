package com.zalnodor.ustadyusufmansur;

final class Audio56182$17 implements TrackInfoCallback {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182$17(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		if (audio.destroyed) {
			return;
		}
		// Replace dialog 3 with the track info dialog (2)
		audio.removeDialog(3);
		audio.removeCurrentDialog();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog. Artist, album and year are blanked so an
		// earlier track's values are not left behind.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always blanked here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.getTrackInfoDialogText();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoOverlay();
		audio.showDialog(2);
	}
}
