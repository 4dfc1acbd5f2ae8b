package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, then
 * replies with a SAVED or ERROR broadcast. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Constants.FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                writeFile(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Constants.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes a temporary file and renames it, so a reader never sees half an index. */
    static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        byte[] bytes = cache.toJson().getBytes("UTF-8");
        File target = context.getFileStreamPath(filename);
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            temp.delete();
        }
    }

    /** The silent notification of the saver and the updater, on AudioCacheService's channel. */
    static void goForeground(Service service) {
        service.startForeground(R.id.audio_cache_task_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }
}
