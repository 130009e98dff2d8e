// Part of the backend stand-in: the option chain of one session ("OC", request.ComboRequest). INITIAL names the
// underlying (comboKey) and gets its expiries (the next Fridays within its timePeriod), rights, strikes and exchanges; the session keeps it,
// since STRIKES and LEG_DETAILS don't name it again. STRIKES gives the strikes of an expiry around the underlying's
// price now (a step that suits the price; "strikes" = how many, "standardDeviation" = within how many deviations);
// LEG_DETAILS the contracts of an expiry and right at the strikes asked for ("100" or "100-110", ';'), priced by
// Black-Scholes at a volatility of 30% a year, or, with no expiry, the underlying's stock leg. COMBO checks the legs of
// a combo key ("conid@exchange;legConid/ratio;...", a sale's ratio negative) against the contracts that LEG_DETAILS
// handed out and describes the combo with its net price. Other kinds: ERROR_TEXT. The impact chain asks for the same
// chain by its own requests, "OCE" (expiries) and "OCS" (an expiry's strikes with their options), answerImpact.
package backendstub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;

class OptionChains {
    private static final double VOLATILITY = 0.3;
    private static final int EXPIRIES = 6;
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    /** The separator of the strike lists that app.combo.ui.OptionChainPage splits (FixUtils.LIST_SEPARATOR). */
    private static final String STRIKES_SEPARATOR = "\u001c";
    /** The separator of the initial reply's rights and strikes (OptionChainSubscriptionLogic.InitialProcessor). */
    private static final String LIST = "\u001e";
    private String comboKey;
    /** The options that LEG_DETAILS handed out, by conid: symbol, expiry, strike, right, last price and underlying. */
    private final Map<Long, String[]> options = new HashMap<>();

    /** Fills the reply to the option chain request. */
    void answer(Backend.Message request, Backend.Message reply, long tick) throws JSONException {
        JSONObject p = new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD)));
        String kind = String.valueOf(request.get(FieldTags.REQUEST_TYPE));
        if ("INITIAL".equals(kind)) {
            comboKey = p.optString("comboKey", null);
        }
        if (comboKey == null || !(kind.equals("INITIAL") || kind.equals("STRIKES") || kind.equals("LEG_DETAILS")
                || kind.equals("COMBO"))) {
            reply.add(FieldTags.ERROR_TEXT, comboKey == null ? "no option chain asked for" : "not served: OC " + kind);
            return;
        }
        double price = Backend.price(Backend.conidOf(comboKey), tick);
        JSONObject answer = new JSONObject().put("comboKey", comboKey);
        switch (kind) {
            case "INITIAL":
                List<String> expiries = expiries(p.optString("timePeriod", null));
                answer.put("expiries", String.join(";", expiries)).put("rights", "C" + LIST + "P")
                        .put("strikeList", String.join(LIST, strikes(price, expiries.get(0), null, null)))
                        .put("regularExpiry", expiries.get(0)).put("exchangeChoices", "SMART")
                        .put("underlyings", comboKey);
                break;
            case "STRIKES":
                String expiry = p.optString("expiry");
                List<String> strikes = strikes(price, expiry, p.optString("strikes", null), p.optString("standardDeviation", null));
                answer.put("expiries", expiry).put("rights", "C" + LIST + "P")
                        .put("callStrikes", String.join(STRIKES_SEPARATOR, strikes))
                        .put("putStrikes", String.join(STRIKES_SEPARATOR, strikes))
                        .put("atmStrike", Backend.Session.fmt(nearest(price)))
                        .put("desc1", Contracts.symbolOf(Backend.conidOf(comboKey))).put("desc2", expiry);
                break;
            case "COMBO":
                combo(p.optString("comboKey"), price, reply);
                return;
            default:
                legDetails(p, price, answer, reply);
                return;
        }
        reply.add(FieldTags.JSON_PAYLOAD, answer);
    }

    /**
     * The combo of the key's legs: its key again as the combo's conid@exchange, the legs spelled out (description3),
     * the net price of a unit (description4: the legs' last prices by their ratios) and the multiplier. A leg that this
     * chain didn't hand out: ERROR_TEXT.
     */
    private void combo(String key, double price, Backend.Message reply) throws JSONException {
        String[] parts = key.split(";");
        if (parts.length < 2 || Backend.conidOf(parts[0]) != Backend.conidOf(comboKey)) {
            reply.add(FieldTags.ERROR_TEXT, "no legs of this chain in " + key);
            return;
        }
        String symbol = Contracts.symbolOf(Backend.conidOf(comboKey));
        List<String> legs = new ArrayList<>();
        double net = 0;
        boolean stock = false;
        for (int i = 1; i < parts.length; i++) {
            String[] leg = parts[i].split("/");
            long conid = Long.parseLong(leg[0]);
            int ratio = leg.length > 1 ? Integer.parseInt(leg[1]) : 1;
            String[] option = options.get(conid);
            String sign = ratio > 0 ? "+" : "";
            if (option != null) {
                legs.add(sign + ratio + " " + option[1] + " " + option[2] + " " + option[3]);
                net += ratio * Double.parseDouble(option[4]);
            } else if (conid == Backend.conidOf(comboKey)) {
                stock = true;
                legs.add(sign + ratio + " " + symbol);
                net += ratio * price;
            } else {
                reply.add(FieldTags.ERROR_TEXT, "unknown leg " + conid);
                return;
            }
        }
        reply.add(FieldTags.JSON_PAYLOAD, new JSONObject().put("conidEx", key).put("description", symbol)
                .put("description3", String.join(", ", legs)).put("description4", Backend.Session.fmt(Math.round(net * 100) / 100.0))
                .put("extraInfo", stock ? "STK" : "OPT").put("comboMultiplier", "100"));
    }

    /** The contracts of the leg details request, each a group from CONIDEX after the payload. */
    private void legDetails(JSONObject p, double price, JSONObject answer, Backend.Message reply) throws JSONException {
        String expiry = p.optString("expiry", null);
        String right = p.optString("right", null);
        reply.add(FieldTags.JSON_PAYLOAD, answer.putOpt("expiry", expiry).putOpt("right", right)
                .putOpt("strike", p.optString("strikeIds", null)));
        if (expiry == null) {
            reply.add(FieldTags.CONIDEX, comboKey).add(FieldTags.LAST_PRICE, price)
                    .add(FieldTags.BID_PRICE, Backend.Session.fmt(price - 0.01))
                    .add(FieldTags.ASK_PRICE, Backend.Session.fmt(price + 0.01)).add(FieldTags.DELTA, 1);
        } else {
            boolean call = !"P".equals(right);
            double step = step(price);
            for (String range : p.optString("strikeIds", "").split(";")) {
                String[] ends = range.split("-");
                if (ends[0].isEmpty()) {
                    continue;
                }
                double from = Double.parseDouble(ends[0]);
                double to = Double.parseDouble(ends[ends.length - 1]);
                for (double k = Math.ceil(Math.min(from, to) / step) * step; k <= Math.max(from, to) + 1e-9; k += step) {
                    option(reply, price, expiry, Backend.Session.fmt(k), call);
                }
            }
        }
    }

    /**
     * The impact chain's requests (optionchain.OptionChainDataModel, OptionChainPage), which name the underlying by
     * CONIDEX or SYMBOL (a symbol, or its conid@exchange): "OCE" its expiries {exchange, expirations [{id, date}]},
     * "OCS" the strikes of an EXPIRY around the price now {currency, strikes [{strike, call, put}]}, ascending, each
     * side's option as LEG_DETAILS hands it out. The underlying becomes the session's chain.
     */
    void answerImpact(String type, Backend.Message request, Backend.Message reply, long tick) throws JSONException {
        String named = request.get(FieldTags.CONIDEX) != null ? request.get(FieldTags.CONIDEX) : String.valueOf(request.get(FieldTags.SYMBOL));
        long underlying = Character.isDigit(named.charAt(0)) ? Backend.conidOf(named) : Contracts.conidOf(named);
        comboKey = underlying + "@SMART";
        double price = Backend.price(underlying, tick);
        JSONObject answer = new JSONObject();
        if ("OCE".equals(type)) {
            org.json.JSONArray expirations = new org.json.JSONArray();
            for (String expiry : expiries(null)) {
                expirations.put(new JSONObject().put("id", expiry).put("date", expiry));
            }
            answer.put("exchange", "SMART").put("expirations", expirations);
        } else {
            String expiry = String.valueOf(request.get(FieldTags.EXPIRY));
            org.json.JSONArray strikes = new org.json.JSONArray();
            for (String strike : strikes(price, expiry, null, null)) {
                strikes.put(new JSONObject().put("strike", strike).put("call", option(new Backend.Message(), price, expiry, strike, true))
                        .put("put", option(new Backend.Message(), price, expiry, strike, false)));
            }
            answer.put("currency", "USD").put("strikes", strikes);
        }
        reply.add(FieldTags.JSON_PAYLOAD, answer);
    }

    /** An option's fields: its id derived from the underlying, expiry, strike and right; its quotes by Black-Scholes. */
    private String option(Backend.Message reply, double s, String expiry, String strike, boolean call) {
        double k = Double.parseDouble(strike);
        double t = years(expiry);
        double sd = VOLATILITY * Math.sqrt(t);
        double d1 = (Math.log(s / k) + sd * sd / 2) / sd;
        double value = call ? s * cdf(d1) - k * cdf(d1 - sd) : k * cdf(sd - d1) - s * cdf(-d1);
        double delta = call ? cdf(d1) : cdf(d1) - 1;
        long conid = 1_000_000_000L + Math.floorMod(Objects.hash(comboKey, expiry, strike, call), 1_000_000_000);
        double last = Math.max(0.01, Math.round(value * 100) / 100.0);
        options.put(conid, new String[]{Contracts.symbolOf(Backend.conidOf(comboKey)), expiry, strike, call ? "C" : "P",
                Backend.Session.fmt(last), comboKey});
        reply.add(FieldTags.CONIDEX, conid + "@SMART").add(FieldTags.STRIKE, strike)
                .add(FieldTags.RIGHT, call ? "C" : "P").add(FieldTags.EXPIRY, expiry)
                .add(FieldTags.LAST_PRICE, Backend.Session.fmt(last))
                .add(FieldTags.BID_PRICE, Backend.Session.fmt(Math.max(0.01, last - 0.05)))
                .add(FieldTags.ASK_PRICE, Backend.Session.fmt(last + 0.05))
                .add(FieldTags.DELTA, Backend.Session.fmt(delta))
                .add(FieldTags.VOLUME, Math.round(1000 * Math.exp(-10 * Math.abs(k - s) / s)));
        return conid + "@SMART";
    }

    /**
     * The option fields of a position in an option that this chain handed out (portfolio.PositionRecord: SEC_TYPE OPT,
     * UNDERLYING, EXPIRY, STRIKE, RIGHT, MULTIPLIER); another contract is a stock (SEC_TYPE STK).
     */
    void optionFields(Backend.Message m, long conid) {
        String[] option = options.get(conid);
        if (option == null) {
            m.add(FieldTags.SEC_TYPE, "STK");
        } else {
            m.add(FieldTags.SEC_TYPE, "OPT").add(FieldTags.UNDERLYING, option[0]).add(FieldTags.EXPIRY, option[1])
                    .add(FieldTags.STRIKE, option[2]).add(FieldTags.RIGHT, option[3]).add(FieldTags.MULTIPLIER, 100);
        }
    }

    /** The option that this chain handed out (symbol, expiry, strike, right, last price, underlying), or null. */
    String[] option(long conid) {
        return options.get(conid);
    }

    /**
     * Whether a portfolio request's flags (FLAG, ';'-separated, atws.activity.exercise.OptionExerciseRequestParams) list
     * the position: the option exercise list's (OE=...) holds options alone, those expiring within DAYS days for
     * OE=EXP_DAYS; other portfolios hold every position.
     */
    boolean exercisable(String flags, long conid) {
        List<String> list = flags == null ? List.of() : List.of(flags.split(";"));
        if (list.stream().noneMatch(f -> f.startsWith("OE="))) {
            return true;
        }
        String[] option = options.get(conid);
        if (option == null || !list.contains("OE=EXP_DAYS")) {
            return option != null;
        }
        long days = list.stream().filter(f -> f.startsWith("DAYS=")).mapToLong(f -> Long.parseLong(f.substring(5))).findFirst().orElse(0);
        return ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(option[1], DAY)) <= days;
    }

    /** The next Fridays, those within the time period (the chain settings' "1M", "3M", "6M", "1Y", "2Y") where one is given. */
    private static List<String> expiries(String timePeriod) {
        List<String> expiries = new ArrayList<>();
        LocalDate friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY));
        LocalDate last = timePeriod != null && timePeriod.matches("\\d+[MY]")
                ? LocalDate.now().plus(java.time.Period.parse("P" + timePeriod)) : LocalDate.MAX;
        for (int i = 0; i < EXPIRIES && !friday.plusWeeks(i).isAfter(last); i++) {
            expiries.add(friday.plusWeeks(i).format(DAY));
        }
        return expiries;
    }

    /** Years to the expiry (a day at least). */
    private static double years(String expiry) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, DAY));
        return Math.max(1, days) / 365.0;
    }

    /** The strike step that suits the price. */
    private static double step(double price) {
        return price < 25 ? 1 : price < 50 ? 2.5 : price < 200 ? 5 : 10;
    }

    private static double nearest(double price) {
        return Math.round(price / step(price)) * step(price);
    }

    /**
     * The strikes of the expiry, ascending: as many as asked for (20 by default), half below the strike at the money and
     * half above, or those within the given number of standard deviations of the price at the expiry.
     */
    private static List<String> strikes(double price, String expiry, String count, String deviations) {
        double step = step(price);
        double atm = nearest(price);
        double low;
        double high;
        if (deviations != null && deviations.matches("[0-9.]+")) {
            double sd = VOLATILITY * Math.sqrt(years(expiry)) * Double.parseDouble(deviations);
            low = price * Math.exp(-sd);
            high = price * Math.exp(sd);
        } else {
            int n = count != null && count.matches("[0-9]+") ? Integer.parseInt(count) : 20;
            low = atm - step * (n / 2);
            high = atm + step * (n - 1 - n / 2);
        }
        List<String> strikes = new ArrayList<>();
        for (double k = Math.ceil(Math.max(step, low) / step) * step; k <= high + 1e-9; k += step) {
            strikes.add(Backend.Session.fmt(k));
        }
        return strikes;
    }

    /** The standard normal distribution function (Abramowitz and Stegun 26.2.17). */
    private static double cdf(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double d = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
        double q = d * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? 1 - q : q;
    }
}
