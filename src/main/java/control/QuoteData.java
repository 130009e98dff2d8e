package control;

/**
 * The prices of a contract's quote that order entry estimates a limit price from; a contract's
 * record gives them.
 */
public interface QuoteData {
    String getLast();

    String getAsk();

    String close();

    String getPrevClose();
}
