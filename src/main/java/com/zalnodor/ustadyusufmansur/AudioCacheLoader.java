/*
 * Loads a saved cache index on an IntentService worker thread, one request at a time:
 * onHandleIntent reads the file named by the FILENAME extra through readFile, registers the parsed
 * map with AudioCacheService and broadcasts the outcome locally. AudioCacheUpdater also calls
 * readFile directly.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME (AudioCacheSaver's format), registers the map under that
 * name and replies with LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Constants.FILENAME);
        String result;
        try {
            AudioCacheMap cache = readFile(this, filename);
            if (cache != null) {
                // Registered before the reply is sent, so a receiver of LOADED can already find
                // the map under the same filename.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is the action's last segment, e.g.
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND" when no index file exists yet.
        Intent reply = new Intent("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Constants.FILENAME, filename);
        reply.putExtra(AudioCacheService.Constants.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.Constants.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map stored in the app-private file, or null when there is no such file. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
    }
}
