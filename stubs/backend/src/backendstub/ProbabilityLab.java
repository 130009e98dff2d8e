// Part of the backend stand-in: the probability lab of one session (pdf2.TaskRunner): the expiries of a
// contract ("PU"), the market's distribution of its price at an expiry and the user's changed one ("PC", "PM_PC"), the
// strategies that suit the user's view ("PS") and a strategy's chart ("PP"). The market's distribution is lognormal
// around the contract's price now with a volatility of 30% a year; the user's moves its volatility (vol:x, a factor),
// its centre (shift:x, in price) or one price's probability (bar:price#probability). The stand-in trades stocks only, so
// the strategies are buying or selling 100 shares.
package backendstub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProbabilityLab {
    private static final int POINTS = 41;
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private long conid;
    private String expiry;
    private String changes;

    /** The reply payload of a lab request of the type. */
    JSONObject answer(String type, JSONObject request, long tick) throws JSONException {
        switch (type) {
            case "PU":
                conid = Backend.conidOf(request.optString("conid", "0"));
                JSONArray expiries = new JSONArray();
                LocalDate friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY));
                for (int i = 0; i < 4; i++) {
                    expiries.put(friday.plusWeeks(i).format(DAY));
                }
                return new JSONObject().put("expiries", expiries);
            case "PC":
            case "PM_PC":
                expiry = request.optString("expiry", expiry);
                changes = "PC".equals(type) ? null : "reset".equals(request.optString("changes")) ? null : request.optString("changes");
                double[] prices = prices(tick);
                return new JSONObject().put("expiry", expiry).put("prices", new JSONArray(prices))
                        .put("market", new JSONArray(distribution(prices, tick, null)))
                        .put("user", new JSONArray(distribution(prices, tick, changes))).putOpt("changes", changes);
            case "PS":
                JSONArray strategies = new JSONArray();
                for (int side = 1; side >= -1 && request.optBoolean("includeStockLeg", true); side -= 2) {
                    double[] pnl = pnl(side, tick);
                    double[] p = distribution(prices(tick), tick, changes);
                    double mean = 0;
                    double var = 0;
                    for (int i = 0; i < POINTS; i++) {
                        mean += p[i] * pnl[i];
                    }
                    for (int i = 0; i < POINTS; i++) {
                        var += p[i] * (pnl[i] - mean) * (pnl[i] - mean);
                    }
                    String name = (side > 0 ? "Buy" : "Sell") + " 100 " + Contracts.symbolOf(conid);
                    strategies.put(new JSONObject().put("key", side > 0 ? "BUY" : "SELL").put("name", name).put("strategy", name)
                            .put("category", "Stock").put("type", "STK").put("price", Backend.Session.fmt(Backend.price(conid, tick)))
                            .put("min", Backend.Session.fmt(Math.min(pnl[0], pnl[POINTS - 1])))
                            .put("max", Backend.Session.fmt(Math.max(pnl[0], pnl[POINTS - 1])))
                            .put("expectedProfit", Backend.Session.fmt(mean))
                            .put("sharpeRatio", Backend.Session.fmt(var == 0 ? 0 : mean / Math.sqrt(var))));
                }
                return new JSONObject().put("strategies", strategies);
            case "PP":
                String key = request.optString("key");
                return new JSONObject().put("key", key).put("prices", new JSONArray(prices(tick)))
                        .put("pnl", new JSONArray(pnl("SELL".equals(key) ? -1 : 1, tick)))
                        .put("probabilities", new JSONArray(distribution(prices(tick), tick, changes)));
            default:
                return null;
        }
    }

    /** The width of the market's distribution (one standard deviation of the log price) at the expiry. */
    private double sigma() {
        long days = expiry == null ? 7 : Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, DAY)));
        return 0.3 * Math.sqrt(days / 365.0);
    }

    /** The price grid: the price now, four standard deviations either way. */
    private double[] prices(long tick) {
        double now = Backend.price(conid, tick);
        double[] prices = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            prices[i] = Math.round(now * Math.exp(sigma() * 4 * (2.0 * i / (POINTS - 1) - 1)) * 100) / 100.0;
        }
        return prices;
    }

    /** The probability of each grid price (they add up to 1), as the market sees it or with the user's changes. */
    private double[] distribution(double[] prices, long tick, String changes) {
        double vol = 1;
        double shift = 0;
        double barPrice = Double.NaN;
        double barValue = 0;
        for (String change : changes == null ? new String[0] : changes.split("\\|")) {
            String[] kv = change.split(":", 2);
            String[] values = kv.length < 2 ? new String[0] : kv[1].split("#");
            if (values.length == 0 || !values[0].matches("-?[\\d.]+(E-?\\d+)?")) {
                continue;
            }
            if ("vol".equals(kv[0])) {
                vol = Double.parseDouble(values[0]);
            } else if ("shift".equals(kv[0])) {
                shift = Double.parseDouble(values[0]);
            } else if ("bar".equals(kv[0]) && values.length > 1 && values[1].matches("[\\d.]+(E-?\\d+)?")) {
                barPrice = Double.parseDouble(values[0]);
                barValue = Double.parseDouble(values[1]);
            }
        }
        double centre = Math.log(Backend.price(conid, tick) + shift);
        double s = sigma() * Math.max(0.05, vol);
        double[] p = new double[POINTS];
        double sum = 0;
        int bar = -1;
        for (int i = 0; i < POINTS; i++) {
            double z = (Math.log(Math.max(0.01, prices[i])) - centre) / s;
            p[i] = Math.exp(-z * z / 2);
            sum += p[i];
            if (!Double.isNaN(barPrice) && (bar < 0 || Math.abs(prices[i] - barPrice) < Math.abs(prices[bar] - barPrice))) {
                bar = i;
            }
        }
        for (int i = 0; i < POINTS; i++) {
            p[i] = sum == 0 ? 0 : p[i] / sum;
        }
        if (bar >= 0 && barValue < 1) {
            double rest = 1 - p[bar];
            for (int i = 0; i < POINTS; i++) {
                p[i] = i == bar ? barValue : rest == 0 ? 0 : p[i] * (1 - barValue) / rest;
            }
        }
        for (int i = 0; i < POINTS; i++) {
            p[i] = Math.round(p[i] * 1e6) / 1e6;
        }
        return p;
    }

    /** The profit of 100 shares bought (side 1) or sold (-1) at the price now, at each grid price. */
    private double[] pnl(int side, long tick) {
        double now = Backend.price(conid, tick);
        double[] prices = prices(tick);
        double[] pnl = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            pnl[i] = Math.round(side * 100 * (prices[i] - now) * 100) / 100.0;
        }
        return pnl;
    }
}
