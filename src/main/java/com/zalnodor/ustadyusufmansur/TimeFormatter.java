package com.zalnodor.ustadyusufmansur;

import java.util.Locale;

/**
 * Formats playback times.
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
}
