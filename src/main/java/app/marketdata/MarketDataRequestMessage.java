/*
 * Builds market data request messages. The tag is "I" for an active request and "i" for an
 * inactive one, which is also the default. Each carries a SYMBOL field, and its appendTo writes
 * the requested list q through MarketRequest.appendAll.
 */
package app.marketdata;

import java.util.List;

import app.tagging.FieldTags;

import mktdata.MarketRequest;

import messages.BaseRequest;

public class MarketDataRequestMessage extends BaseRequest {
    public MarketDataRequestMessage() {
        this("i");
    }

    public MarketDataRequestMessage(String tag) {
        super(tag);
    }

    public static MarketDataRequestMessage createActive(String symbol, List q) {
        return createRequest(symbol, q, true);
    }

    public static MarketDataRequestMessage createInactive(String symbol, List q) {
        return createRequest(symbol, q, false);
    }

    public static MarketDataRequestMessage createRequest(final String symbol, final List q, boolean active) {
        String tag = active ? "I" : "i";
        // Subclassed so that appendTo appends the q list through MarketRequest.appendAll.
        MarketDataRequestMessage request = new MarketDataRequestMessage(tag) {
            @Override
            public void appendTo(StringBuffer sb) {
                // q is read when appendTo runs, not when the request is built, so later changes to
                // the list show up in the output.
                MarketRequest.appendAll(q, sb);
            }
        };
        request.initialize();
        request.add(FieldTags.SYMBOL.create(symbol));
        return request;
    }

    /**
     * Always builds an active request. With foption false it is the same as createActive; with
     * foption true it also adds OPTION_MODE "P" and the option symbol.
     */
    public static MarketDataRequestMessage createWithOptions(String symbol, List q, boolean foption, String optsymbol) {
        MarketDataRequestMessage request = createRequest(symbol, q, true);
        if (foption) {
            request.add(FieldTags.OPTION_MODE.create("P"));
            request.add(FieldTags.OPTION_SYMBOL.create(optsymbol));
        }
        return request;
    }
}
