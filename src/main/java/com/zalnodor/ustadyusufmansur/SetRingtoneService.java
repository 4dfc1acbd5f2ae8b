package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (from the assets, the download cache or its server) to the device's ringtone,
 * notification or alarm folder through the media store, which registers the copy as that kind of
 * sound, and makes it the device's default of that type. It answers with a RINGTONE_SET or ERROR local broadcast and
 * tells the user in a toast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.zalnodor.ustadyusufmansur.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /** The app-wide download cache, where a downloaded track is copied from. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        boolean set = false;
        try
        {
            set = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        }
        catch (IOException | RuntimeException e)
        {
            // Told below
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound,
                item != null ? item.title : "", label);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds a copy of the track to the media store, in the public folder of the sound type and
     * under the name its uri ends with, as a sound of that type, and makes it the default.
     */
    private boolean store(AudioItem item, String folder, int type) throws IOException
    {
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From API 29 the media store places the file; before, it records where the app puts it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
        {
            return (false);
        }
        try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            // No empty sound is left in the device's list
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return (true);
    }

    /**
     * Asset paths are relative to the playlist folder when it is non-empty.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            return (getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri));
        }
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).isFile())
        {
            return (new FileInputStream(cache.getFilePath(item.uri)));
        }
        return (item.hasPublicUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri));
    }
}
