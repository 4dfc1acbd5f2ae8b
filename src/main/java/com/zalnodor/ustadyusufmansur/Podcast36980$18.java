package com.zalnodor.ustadyusufmansur;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Podcast36980$18 implements Runnable {

	final Podcast36980 outer;

	Podcast36980$18(Podcast36980 podcast361) {
		super();
		outer = podcast361;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Shows a toast in place of the info dialog.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
