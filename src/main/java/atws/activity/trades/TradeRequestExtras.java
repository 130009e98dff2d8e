/*
 * Adds extra JSON fields to a trade data request: the exchange under "CEX" when it is non-empty,
 * and a nested "PRSTS" object holding "OPIM" true when requested.
 */
package atws.activity.trades;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import melneno.CustomDataFiller;

public class TradeRequestExtras extends CustomDataFiller {

    public final String exchange;
    public final boolean opimRequested;

    public TradeRequestExtras(
            String secType,
            String exchange,
            boolean opimRequested) {
        super(secType, null);
        this.exchange = exchange;
        this.opimRequested = opimRequested;
    }

    @Override
    public void fillCustomData(JSONObject root) throws JSONException {
        if (StringUtils.isNotEmpty(exchange)) {
            root.put("CEX", exchange);
        }

        if (opimRequested) {
            // For example, exchange "X" with opimRequested true adds
            // {"CEX":"X","PRSTS":{"OPIM":true}}; with an empty exchange and false, root is left
            // unchanged.
            JSONObject prsts = new JSONObject();
            prsts.put("OPIM", true);
            root.put("PRSTS", prsts);
        }
    }
}
