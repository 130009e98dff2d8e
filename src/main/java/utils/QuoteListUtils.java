package utils;

/**
 * Checks on quote lists.
 */
public class QuoteListUtils {

    /** A list that is there and holds quotes. */
    public static boolean isQuoteListValid(QuoteList list) {
        return list != null && !list.isEmpty();
    }
}
