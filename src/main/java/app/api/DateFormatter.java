package app.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A thread-safe date pattern of the API.
 */
public class DateFormatter {

    private final ThreadLocal<SimpleDateFormat> format;

    public DateFormatter(final String pattern) {
        // SimpleDateFormat is not thread-safe, so each thread gets its own; Locale.US keeps month
        // and day names independent of the device language.
        format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, Locale.US));
    }

    public String format(Date date) {
        return format.get().format(date);
    }

    /**
     * Returns null for null, an empty text or a text that does not match the pattern.
     */
    public Date parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return format.get().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
