package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache index that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the one in that file. The entry KEY becomes DOWNLOADED at PATH,
 * the index is saved, and SAVED or ERROR is broadcast with the request's extras.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.zalnodor.ustadyusufmansur.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.Constants.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Constants.KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.readFile(this, filename);
            }
            if (cache == null) {
                cache = new AudioCacheMap(null);
            }
            cache.setDownloaded(key, true);
            cache.setFilePath(key, intent.getStringExtra(AudioCacheService.Constants.PATH));
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, cache);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
