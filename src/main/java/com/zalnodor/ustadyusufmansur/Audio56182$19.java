package com.zalnodor.ustadyusufmansur;

import android.widget.Toast;

final class Audio56182$19 implements Runnable {
	
	final Audio56182 audio;
	
	Audio56182$19(final Audio56182 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Drops dialog 3 and reports the failure with a long toast instead.
		audio.removeDialog(3);
		final Toast t = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
