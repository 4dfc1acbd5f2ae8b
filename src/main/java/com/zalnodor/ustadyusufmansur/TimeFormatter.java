package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * A position or duration in milliseconds as m:ss, or h:mm:ss from one hour on. Negative
     * values read 0:00.
     */
    public static String formatPosition(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds));
    }

    /**
     * A duration in seconds, as formatPosition writes it.
     */
    public static String formatDuration(int seconds)
    {
        return (formatPosition(seconds * 1000));
    }

    /**
     * The format, such as "Downloading %1$s of %2$s", filled with the two sizes in readable units.
     */
    public static String formatProgressText(Context context, long progressBytes, long totalBytes, String format)
    {
        return (String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes)));
    }

    /**
     * The format, such as "Downloading %1$s", filled with the size in readable units.
     */
    public static String formatBytesText(Context context, long bytes, String format)
    {
        return (String.format(format, Formatter.formatShortFileSize(context, bytes)));
    }

    /**
     * A byte count in KiB, so that any file's size fits a ProgressBar's int; the order of counts
     * is kept.
     */
    public static int scaleBytes(long bytes)
    {
        return ((int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE));
    }
}
