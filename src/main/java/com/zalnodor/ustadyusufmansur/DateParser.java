package com.zalnodor.ustadyusufmansur;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RSS pubDate text in RFC 822 form, such as
 * "Tue, 10 Jun 2003 04:00:00 GMT" or "10 Jun 03 04:00 +0200".
 */
public final class DateParser {

    /** Tried in order; the day name, the seconds and two year digits are optional in RFC 822. */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "EEE, d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss Z",
    };

    private DateParser() {
    }

    /**
     * The date that the text names, or null when it is empty or not in a form read here. The
     * whole text must match, so "10 Jun 2003 04:00:00 GMT and later" is unreadable.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
