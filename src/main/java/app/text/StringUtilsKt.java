package app.text;

import java.util.List;

/**
 * Static entry points forwarding each argument unchanged to StringSearch or CharSearch, so results
 * and null handling come from those classes.
 */
public final class StringUtilsKt extends BaseStringOps {
    public static String trimPrefix(String $this$trimPrefix, CharSequence prefix) {
        return StringSearch.trimPrefix($this$trimPrefix, prefix);
    }

    /**
     * mask and marker pass through untouched; StringSearch alone decides what they mean.
     */
    public static List splitBy$default(CharSequence text, String[] delimiters, boolean ignoreEmpty, int limit, int mask, Object marker) {
        return StringSearch.splitBy(text, delimiters, ignoreEmpty, limit, mask, marker);
    }

    public static boolean isBlankText(CharSequence $this$isBlankText) {
        return CharSearch.isBlankText($this$isBlankText);
    }

    public static boolean startsWithOption(String $this$startsWithOption, String prefix, boolean exclude, int startIndex, Object marker) {
        return CharSearch.startsWithOption($this$startsWithOption, prefix, exclude, startIndex, marker);
    }
}
