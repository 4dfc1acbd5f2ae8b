package com.zalnodor.ustadyusufmansur;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue. Ad services are not rebuilt here: it loads nothing and leaves
 * the ad container empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into the container; the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Would release the activity's ad; there is none. */
    public static void onStop(Activity activity) {
    }

    /** Would forget the ads loaded so far; there are none. */
    public static void reset() {
    }
}
