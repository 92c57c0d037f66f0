package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringOps {
    private StringOps() {}

    public static boolean isBlank(String value) {
        return StringsKt.isBlank(value);
    }

    public static String substringAfterLast(String value, char delimiter, String missing) {
        return StringsKt.substringAfterLast(value, delimiter, missing);
    }

    /** Splits at the delimiter into at most limit parts; the last part keeps any further delimiters. */
    public static List<String> split(String value, String delimiter, int limit) {
        return StringsKt.split(value, new String[] {delimiter}, false, limit);
    }
}
