package ui;

/**
 * String helper for the search views.
 */
public final class SearchBox {

    /** Returns a followed by b. */
    public static String concat(String a, String b) {
        return a + b;
    }
}
