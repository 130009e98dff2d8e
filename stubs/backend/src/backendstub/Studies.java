// Part of the backend stand-in: the chart studies that the backend computes. The login hands a user allowed
// STUDY_CONFIG the chart settings that name them (app.study.ChartSettings "studies"), "SC" offers them with their
// parameters (app.study.StudyRegistry.loadStudies), and a chart request ("TS") that names studies ("ID|param=value|...",
// app.study.StudySettings.getKeyWithValues) gets each computed over the closes of the bars it sends (history.HistoryData).
package backendstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Studies {
    /** The chart settings of the login: the studies may be drawn over any contract's chart. */
    static final String SETTINGS = "{\"studies\":{\"*\":[\"SMA\",\"EMA\"]}}";

    /** "SC": the studies offered, in one group, each with its period. */
    static JSONObject config() throws JSONException {
        JSONArray studies = new JSONArray();
        for (String[] s : new String[][]{{"SMA", "Simple Moving Average"}, {"EMA", "Exponential Moving Average"}}) {
            studies.put(new JSONObject().put("id", s[0]).put("name", s[1]).put("group", "MA").put("version", 1)
                    .put("params", new JSONArray().put(new JSONObject().put("id", "period").put("name", "Period")
                            .put("type", "int").put("values", new JSONObject().put("*", "20")).put("min", 1).put("max", 200))));
        }
        return new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("id", "MA").put("title", "Moving Averages")))
                .put("studies", studies);
    }

    /**
     * Adds to the bars' reply the studies that the request names, each a line of one value a bar, computed over the closes
     * of the contract's bars before the first one sent as well, as the bars' prices are (Backend.price at each bar).
     */
    static void compute(JSONArray requested, JSONObject reply, long conid) throws JSONException {
        JSONArray bars = reply.getJSONArray("bars");
        long length = reply.getLong("barLength");
        JSONArray result = new JSONArray();
        for (int i = 0; requested != null && i < requested.length() && bars.length() > 0; i++) {
            String[] parts = requested.getString(i).split("\\|");
            int period = 20;
            for (int p = 1; p < parts.length; p++) {
                if (parts[p].startsWith("period=")) {
                    period = Integer.parseInt(parts[p].substring("period=".length()));
                }
            }
            // the closes of the period's bars before the first one sent, then of those sent
            long first = bars.getJSONObject(0).getLong("t") / length;
            double[] closes = new double[period - 1 + bars.length()];
            for (int b = 0; b < closes.length; b++) {
                closes[b] = b < period - 1 ? Math.round(Backend.price(conid, first - (period - 1) + b) * 100)
                        : bars.getJSONObject(b - (period - 1)).getDouble("c");
            }
            JSONArray values = new JSONArray();
            double sum = 0;
            double ema = closes[0];
            for (int b = 0; b < closes.length; b++) {
                sum += closes[b] - (b >= period ? closes[b - period] : 0);
                ema += 2.0 / (period + 1) * (closes[b] - ema);
                if (b >= period - 1) {
                    values.put(Math.round("EMA".equals(parts[0]) ? ema : sum / period));
                }
            }
            result.put(new JSONObject().put("name", parts[0] + " " + period).put("lines", new JSONArray().put(new JSONObject()
                    .put("name", parts[0]).put("color", "EMA".equals(parts[0]) ? "#FF9900" : "#3366FF").put("width", 1)
                    .put("format", "LINE").put("placement", "MAIN_CHART").put("factor", reply.getInt("factor")).put("values", values))));
        }
        reply.put("studies", result);
    }
}
