package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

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

    /** True when the device is online through Wi-Fi (an unmetered network), not cellular data. */
    public static boolean isWifiOnly() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    /** True when the app may download over cellular (metered) data: Data Saver does not stop it. */
    public static boolean isCellularAllowed() {
        ConnectivityManager cm = getConnectivityManager();
        return cm != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    private static ConnectivityManager getConnectivityManager() {
        return appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
