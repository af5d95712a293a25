/*
 * Exposes four static text helpers, each forwarding its arguments unchanged to StringSearch or
 * CharSearch and returning that result.
 */
package app.text;

import java.util.List;

public final class StringUtilsKt extends BaseStringOps {
    public static String trimPrefix(String text, CharSequence prefix) {
        return StringSearch.trimPrefix(text, prefix);
    }

    /**
     * The raw List, limit, mask and marker are passed straight through to StringSearch.splitBy,
     * with no checks or defaults added here.
     */
    public static List splitBy(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringSearch.splitBy(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static boolean isBlankText(CharSequence text) {
        return CharSearch.isBlankText(text);
    }

    public static boolean startsWithOption(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return CharSearch.startsWithOption(text, prefix, ignoreCase, mask, marker);
    }
}
