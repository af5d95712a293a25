package app.text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * String searches, done by the Kotlin standard library.
 */
public class StringSearch {
    /**
     * The text without the prefix when it starts with it, else the text unchanged.
     */
    public static String trimPrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /**
     * Splits the text at any of the delimiters. Each bit of mask marks an argument left out, which
     * then takes its default: 2 for the case flag (false), 4 for limit (0, no limit).
     */
    public static List splitBy(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        if ((mask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }
}
