// Part of the backend stand-in: the web app descriptor files that the backend hands to the app's web-driven
// "clm" request (melneno.ColumnsDescriptor, one entry per file of melneno.WebAppDescriptorsMetaData). columns.json: each
// column's id, label, legacy key (the key of the app's own column that it replaces), market data tag, and the default
// column ids of the app's table layouts, in the form that column.WebAppColumnsDescriptorWrapper reads; webapps.json: the
// web apps whose address the backend gives (the homepage, a page of the web pages stand-in); the quote info permission
// rows, crypto badge colours and quote details sections: none. A file's version is its content's hash: the reply
// carries a file only when the app holds another version.
package backendstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;

class Columns {
    /** id, label, legacy key, market data tag (null = none). */
    private static final Object[][] COLUMNS = {
            {"1", "Last", "q.lst", FieldTags.LAST_PRICE},
            {"2", "Change", "q.ch", FieldTags.CHANGE},
            {"3", "Change %", "q.ch.pct", FieldTags.CHANGE_PERCENT},
            {"4", "Volume", "q.volume", FieldTags.VOLUME},
            {"5", "Position", "p.pos", FieldTags.POSITION},
            {"6", "Last", "p.lst", FieldTags.LAST_PRICE},
            {"7", "Market Value", "p.mkt.val", FieldTags.MARKET_VALUE},
            {"8", "Avg Price", "p.avg.price", FieldTags.AVG_PRICE},
            {"9", "Unrealized P&L", "p.unr.pnl", FieldTags.UNREALIZED_PNL},
            {"10", "Daily P&L", "p.daily.pnl", FieldTags.DAILY_PNL},
            {"11", "Action", "o.ac", FieldTags.SIDE},
            {"12", "Type", "o.ty", FieldTags.ORDER_TYPE},
            {"13", "Fill Qty", "o.qt", FieldTags.CUM_FILL},
            {"14", "Fill Price", "o.fp", FieldTags.AVG_PRICE},
            {"15", "Action", "t.ac", FieldTags.SIDE},
            {"16", "Quantity", "t.qt", FieldTags.SIZE},
            {"17", "Price", "t.ap", FieldTags.PRICE},
            {"18", "Time", "t.tm", FieldTags.ORDER_TIME},
            {"19", "Exchange", "t.ex", FieldTags.EXCHANGE},
            {"20", "Bid", "oc.b", FieldTags.BID_PRICE},
            {"21", "Ask", "oc.a", FieldTags.ASK_PRICE},
            {"22", "Last", "oc.l", FieldTags.LAST_PRICE},
            {"40", "Instrument", "p.sy", FieldTags.DISPLAY_NAME},
    };

    /** The default column ids of each layout type (app.layouts.LayoutTypes keys). */
    private static final String[][] DEFAULTS = {
            {"WATCHLIST", "1", "2", "3", "4"},
            {"PORTFOLIO", "40", "5", "6", "7", "8", "9", "10"},
            {"ORDERS", "11", "12", "13", "14"},
            {"TRADES", "15", "16", "17", "18", "19"},
            {"TRADES_NEW", "15", "16", "17", "18", "19"},
    };

    /**
     * The reply to a "clm" request whose payload is {"files":[{"name","version"}...]}: {"files":[{"name","version",
     * "data"}...]} for each file that the stand-in has, "data" only where the app named another version.
     */
    static JSONObject reply(JSONObject request, String web) throws JSONException {
        JSONArray files = new JSONArray();
        JSONArray asked = request.optJSONArray("files");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String name = asked.getJSONObject(i).optString("name");
            JSONObject data = "columns.json".equals(name) ? file()
                    : "webapps.json".equals(name) ? new JSONObject().put("homepage", new JSONObject().put("url", "http://" + web + "/page/homepage"))
                    : "quote_info.json".equals(name) ? new JSONObject().put("row_types", new JSONArray())
                    : "crypto.json".equals(name) ? new JSONObject().put("themes", new JSONArray())
                    : "qd_sections.json".equals(name) ? new JSONObject() : null;
            if (data != null) {
                String version = Integer.toHexString(data.toString().hashCode());
                JSONObject file = new JSONObject().put("name", name).put("version", version);
                files.put(version.equals(asked.getJSONObject(i).optString("version", null)) ? file : file.put("data", data));
            }
        }
        return new JSONObject().put("files", files);
    }

    static JSONObject file() throws JSONException {
        JSONArray columns = new JSONArray();
        for (Object[] c : COLUMNS) {
            columns.put(new JSONObject().put("id", c[0]).put("label", c[1]).put("legacy", c[2])
                    .put("tag", ((FieldTags.FieldTagType) c[3]).getTag()));
        }
        JSONObject defaults = new JSONObject();
        for (String[] d : DEFAULTS) {
            JSONArray ids = new JSONArray();
            for (int i = 1; i < d.length; i++) {
                ids.put(d[i]);
            }
            defaults.put(d[0], ids);
        }
        return new JSONObject().put("columns", columns).put("defaults", defaults)
                .put("secTypes", new JSONArray().put("STK"));
    }
}
