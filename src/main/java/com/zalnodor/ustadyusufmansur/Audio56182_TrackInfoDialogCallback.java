package com.zalnodor.ustadyusufmansur;

/**
 * Callback that, once track info arrives, closes the getting-info dialog and opens the track-info
 * dialog, filling artist, album and year from the result and title and description from the item.
 */
final class Audio56182_TrackInfoDialogCallback implements TrackInfoCallback {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182_TrackInfoDialogCallback(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Skips every update once the activity is marked destroyed, so no dialog is touched or
		// shown.
		if (audio.destroyed) {
			return;
		}
		// Replace the getting-info dialog with the track info dialog
		audio.removeDialog(Audio56182.DIALOG_GETTING_INFO);
		audio.removeTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.removeGettingInfoDialog();
		audio.showDialog(Audio56182.DIALOG_TRACK_INFO);
	}
}
