package app.text;

import kotlin.text.StringsKt;

/**
 * Character tests on text, done by the Kotlin standard library.
 */
public class CharSearch {
    /**
     * True when the text is empty or holds only whitespace.
     */
    public static boolean isBlankText(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /**
     * True when the string starts with the prefix. Bit 2 of mask marks the case flag as left out,
     * so the comparison is then case-sensitive.
     */
    public static boolean startsWithOption(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
