package com.zalnodor.ustadyusufmansur;

import android.widget.Toast;

final class Audio56182_TrackInfoFailureRunnable implements Runnable {
	
	final Audio56182 audio;
	
	Audio56182_TrackInfoFailureRunnable(final Audio56182 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Drops the getting-info dialog and reports the failure with a long toast instead.
		audio.removeDialog(Audio56182.DIALOG_GETTING_INFO);
		final Toast t = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
