package com.zalnodor.ustadyusufmansur;

/**
 * Shows the info dialog using only the item's title and description.
 */
final class Podcast36980$17 implements Runnable {

	final Podcast36980 outer;
	final AudioItem item;

	Podcast36980$17(Podcast36980 podcast361, AudioItem audioItem) {
		super();
		outer = podcast361;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeCurrentDialog();
		outer.removeTrackInfoOverlay();
		outer.infoTitle = item.title;
		// Artist, album, year and comment are always blank here.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
