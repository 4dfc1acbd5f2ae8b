package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded audio is kept: the app's own folder on external storage. The questions take no
 * Context, so AudioCacheService hands over the application context when it is created.
 */
public final class StorageUtils {
    private static Context appContext;

    private StorageUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The app's folder on external storage, or null when there is none. */
    static File getStorageDir() {
        return appContext != null ? appContext.getExternalFilesDir(null) : null;
    }

    /** True when the storage that holds downloads is mounted and writable. */
    public static boolean isStorageAvailable() {
        File dir = getStorageDir();
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
