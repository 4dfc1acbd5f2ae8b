/*
 * Runnable that swaps the getting-info dialog for the track-info dialog, filling the activity's
 * track-info fields from the item alone: title and description come from the item, while artist,
 * album, year and shoutcast are blanked before the dialog is shown.
 */
package com.zalnodor.ustadyusufmansur;

final class Audio56182_ItemInfoDialogRunnable implements Runnable {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182_ItemInfoDialogRunnable(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Replace the getting-info dialog with the track info dialog, showing only the item's own info
		audio.removeDialog(Audio56182.DIALOG_GETTING_INFO);
		audio.removeTrackInfoDialog();
		audio.removeGettingInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio56182.DIALOG_TRACK_INFO);
	}
}
