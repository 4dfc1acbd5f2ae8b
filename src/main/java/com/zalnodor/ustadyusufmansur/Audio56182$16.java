package com.zalnodor.ustadyusufmansur;

/**
 * Passes a playlist result for the captured item to getTrackInfoForAudioItem. Errors only record
 * html and show nothing.
 */
final class Audio56182$16 implements PlaylistRequest.PlaylistResultListener {
	
	final Audio56182 audio;
	final AudioItem item;
	
	Audio56182$16(final Audio56182 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(final PlaylistResult result) {
		audio.getTrackInfoForAudioItem(item, result);
	}
	
	@Override
	public void onError(final String html, final int error) {
		switch (error) {
			// For these error codes the html is kept
			case -3: // drop
			case -1: // drop
				audio.lastBadHtml = html;
				break;
			// Any other error code leaves lastBadHtml unchanged.
			default:
				break;
		}
	}
}
