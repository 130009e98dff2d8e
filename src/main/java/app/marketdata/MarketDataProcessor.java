/*
 * Consumer of market data replies: it supplies the request type and receives either an error text
 * or the filled message.
 */
package app.marketdata;

public interface MarketDataProcessor {

    int getRequestType();

    void onError(String message);

    void onComplete(MarketDataRequestMessage request);
}
