package com.zalnodor.ustadyusufmansur;

/**
 * Forwards results to the outer activity.
 */
final class Podcast36980$15 implements PlaylistRequest.PlaylistResultListener {

	final Podcast36980 outer;
	final AudioItem item;

	Podcast36980$15(Podcast36980 podcast361, AudioItem audioItem) {
		super();
		outer = podcast361;
		item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		outer.getTrackInfoForAudioItem(item, result);
	}

	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			outer.lastErrorMessage = msg;
		}
	}
}
