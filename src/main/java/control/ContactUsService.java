package control;

/**
 * The prices a contract's quote keeps (last, close, mark, mid), as order entry reads them for its
 * limit estimate: the last price, else the mid price in place of the ask, else the close.
 */
public interface ContactUsService extends QuoteData {
    String lastPrice();

    String close();

    String markPrice();

    String midPrice();

    @Override
    default String getLast() {
        return lastPrice();
    }

    @Override
    default String getAsk() {
        return midPrice();
    }

    @Override
    default String getPrevClose() {
        return close();
    }
}
