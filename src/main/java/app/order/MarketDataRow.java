/*
 * Holds one row of market data: symbol, exchange, currency, name and ISIN as text, price and
 * volume as Double, the last time as text, open and close times as Long, and a count. The
 * constructor sets every field once, and each is public, final and boxed, so any of them may be
 * null. The getters return the fields unchanged.
 */
package app.order;

public final class MarketDataRow {
    public final Integer count;
    public final String symbol;
    public final String exchange;
    public final String currency;
    public final Double price;
    public final String lastTime;
    public final String name;
    public final String isin;
    public final Double volume;
    public final Long openTime;
    public final Long closeTime;

    /**
     * Arguments are stored in field order with no checks. Several neighbours share a type, such as
     * symbol, exchange and currency, so the compiler cannot catch swapped arguments.
     */
    public MarketDataRow(Integer count, String symbol, String exchange, String currency, Double price, String lastTime,
            String name, String isin, Double volume, Long openTime, Long closeTime) {
        this.count = count;

        this.symbol = symbol;
        this.exchange = exchange;
        this.currency = currency;
        this.price = price;
        this.lastTime = lastTime;
        this.name = name;

        this.isin = isin;
        this.volume = volume;
        this.openTime = openTime;
        this.closeTime = closeTime;
    }

    public final Integer getCount() {
        return count;
    }

    public final Double getVolume() {
        return volume;
    }

    public final String getIsin() {
        return isin;
    }

    public final Long getCloseTime() {
        return closeTime;
    }

    public final Long getOpenTime() {
        return openTime;
    }

    public final String getCurrency() {
        return currency;
    }

    public final String getExchange() {
        return exchange;
    }

    public final Double getPrice() {
        return price;
    }

    public final String getLastTime() {
        return lastTime;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final String getName() {
        return name;
    }
}
