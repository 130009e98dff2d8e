package scanner;

import java.util.List;

/**
 * Hears the results of a scanner run: the contracts it found (ConidExchange, in the scanner's
 * order), or the errors the backend gave.
 */
public interface ScannerQuotesListener {

    void onQuotes(List quoteRowsList);

    void onErrors(String[] errors);
}
