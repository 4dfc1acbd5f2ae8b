package com.zalnodor.ustadyusufmansur;

/**
 * Passes a playlist result for the captured item to getTrackInfoForAudioItem. Errors only record
 * the failed URL and show nothing.
 */
final class Audio56182_TrackInfoRequestListener implements PlaylistRequest.PlaylistResultListener {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182_TrackInfoRequestListener(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(final PlaylistResult result) {
		audio.getTrackInfoForAudioItem(item, result);
	}
	
	@Override
	public void onError(final String text, final int error) {
		switch (error) {
			// For these error codes the text is the requested URL, which is kept
			case PlaylistRequest.ERROR_HTTP:
			case PlaylistRequest.ERROR_NOT_A_PLAYLIST:
				audio.lastBadUrl = text;
				break;
			// Any other error code leaves lastBadUrl unchanged.
			default:
				break;
		}
	}
}
