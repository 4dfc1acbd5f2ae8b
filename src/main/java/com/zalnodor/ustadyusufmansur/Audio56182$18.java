package com.zalnodor.ustadyusufmansur;

/**
 * Shows the dialog for the captured item with no TrackInfo consulted. Artist, album, year and
 * shoutcast are always blanked.
 */
final class Audio56182$18 implements Runnable {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182$18(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Replace dialog 3 with the track info dialog (2), showing only the item's own info
		audio.removeDialog(3);
		audio.removeCurrentDialog();
		audio.removeTrackInfoOverlay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.getTrackInfoDialogText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
