package text;

/**
 * Starts a string builder from two strings, so the caller can keep appending to it.
 */
public final class StringAppender {

    public static StringBuilder concat(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
