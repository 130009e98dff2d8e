/*
 * Turns a reply to a market data request into a call on its MarketDataProcessor. onMessage checks
 * the ERROR field first and passes its text to onError. Otherwise, when MARKET_DATA is present, it
 * builds a MarketDataRequestMessage, fills it through handleQuotes when the request type is 1 or
 * 2, and hands it to onComplete. Any other reply is only logged.
 */
package app.marketdata;

import messaging.HeartbeatCallback;
import messaging.MessageHandler;
import handlers.Subscriber;

import app.tagging.FieldTags;

import utils.DelimitedVector;
import utils.Logger2;

import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixField;
import messages.FixMessage;

public class MarketDataCommand
        implements HeartbeatCallback, Subscriber, MessageHandler {

    public final MarketDataProcessor processor;

    public MarketDataCommand(MarketDataProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onMessage(FixMessage response) {
        FieldData fd = response.getFields();
        // A reply carrying both ERROR and MARKET_DATA goes to onError only.
        if(FieldTags.ERROR.isPresent(fd)) {
            this.processor.onError(FieldTags.ERROR.readString(fd));
        } else if(FieldTags.MARKET_DATA.isPresent(fd)) {
            MarketDataRequestMessage resp = new MarketDataRequestMessage();
            int reqType = this.processor.getRequestType();
            // For any other request type, onComplete still runs, with nothing added to the
            // message.
            if(reqType == 1 || reqType == 2) {
                handleQuotes(resp, response);
            }

            this.processor.onComplete(resp);
        } else {
            Logger2.warning("can\'t recognize response [" + response + "]");
        }

    }

    /**
     * Splits the body into repeating groups keyed on the MARKET_DATA tag, then walks each group
     * field by field. Fields whose tag FieldTags.forTag knows are parsed by that type and added to
     * resp in reading order. Unknown tags are logged and skipped, so one unknown tag does not stop
     * the rest.
     */
    public static void handleQuotes(MarketDataRequestMessage resp, FixMessage response) {
        DelimitedVector quotes = FieldDataFactory.parseGroups(new int[]{FieldTags.MARKET_DATA.tagId()}, response.getBody(), false);
        int quoteIndex = 0;

        for(int quoteCount = quotes.size(); quoteIndex < quoteCount; ++quoteIndex) {
            DelimitedVector quote = (DelimitedVector)quotes.get(quoteIndex);
            int fieldIndex = 0;

            for(int fieldCount = quote.size(); fieldIndex < fieldCount; ++fieldIndex) {
                FixField f = (FixField)quote.get(fieldIndex);
                FieldTags.FieldTagType ftype = FieldTags.forTag(f.getTag());
                if(ftype != null) {
                    resp.add(ftype.parse(f.getValue()));
                } else {
                    Logger2.log("mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + f);
                }
            }
        }

    }

    public String toString() {
        return "MarketDataCommand[" + this.hashCode() + ", m_processor=" + this.processor + "]";
    }
}
