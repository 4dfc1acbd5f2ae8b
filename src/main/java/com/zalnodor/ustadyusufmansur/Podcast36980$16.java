package com.zalnodor.ustadyusufmansur;

/**
 * Shows the info dialog once track info arrives.
 */
final class Podcast36980$16 implements TrackInfoCallback {

	final Podcast36980 outer;
	final AudioItem item;
	
	Podcast36980$16(Podcast36980 podcast361, AudioItem audioItem) {
		super();
		outer = podcast361;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.removeCurrentDialog();
		outer.infoTitle = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (result != null){
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// The comment is always cleared.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.trackInfoShown = true;
		outer.removeTrackInfoOverlay();
		outer.showDialog(2);
	}
}
