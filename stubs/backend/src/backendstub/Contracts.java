// Part of the backend stand-in: the contracts it knows. A stock's contract id is its symbol read as a number
// (letters A-Z as the digits 1-26 of base 27, at most six letters), so a symbol and its id give each other without a
// table: the contract search ("CS") answers the symbol typed, and the market data ("v") of any id carry its symbol.
// Other ids (not made of such digits) are named "C<id>". Popular companies ("et") are the contracts asked for most.
package backendstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;

class Contracts {
    static final String EXCHANGE = "SMART";

    /** How often each contract (conid@exchange) was subscribed, searched or traded, across all sessions. */
    private final Map<String, Integer> asked = new ConcurrentHashMap<>();

    /** The id of a symbol (its letters, at most six, as base-27 digits); 0 when it holds no letter. */
    static long conidOf(String symbol) {
        long id = 0;
        int letters = 0;
        for (char c : symbol.toUpperCase(Locale.US).toCharArray()) {
            if (c >= 'A' && c <= 'Z' && letters++ < 6) {
                id = id * 27 + (c - 'A' + 1);
            }
        }
        return id;
    }

    /** The symbol of an id: its base-27 digits as letters, or "C<id>" when a digit is 0. */
    static String symbolOf(long conid) {
        StringBuilder symbol = new StringBuilder();
        for (long id = conid; id > 0; id /= 27) {
            if (id % 27 == 0) {
                return "C" + conid;
            }
            symbol.insert(0, (char) ('A' + id % 27 - 1));
        }
        return symbol.length() == 0 ? "C" + conid : symbol.toString();
    }

    static String description(long conid) {
        return symbolOf(conid) + " Common Stock";
    }

    static String conidEx(long conid) {
        return conid + "@" + EXCHANGE;
    }

    /** The contracts asked for, most often first. */
    List<String> known() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(asked.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        List<String> known = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            known.add(e.getKey());
        }
        return known;
    }

    void asked(String conidEx) {
        asked.merge(conidEx, 1, Integer::sum);
    }

    /**
     * "CS": the stocks that match the QUERY: the symbol typed, then the known contracts whose symbol starts with it.
     * One section per stock from COMPANY_NAME (app.contracts.ChainResponse): SYMBOL, DESCRIPTION, CONID, ROUNDING (the
     * conid again: the impact search loads a stock's logo by it, OptionChain.getRoundingTag), EXCHANGE, then
     * its one contract from SEC_TYPE, whose CURRENCY is the sec type code (contract.ContractData), GROUPS the contract id
     * and EXCHANGE the record key (conid@exchange) that the selection takes.
     */
    void search(Backend.Message request, Backend.Message reply) {
        String query = String.valueOf(request.get(FieldTags.QUERY)).trim();
        long typed = conidOf(query.split("[\\s:]")[0]);
        List<Long> matches = new ArrayList<>();
        if (typed > 0) {
            matches.add(typed);
        }
        String prefix = symbolOf(typed);
        for (String conidEx : asked.keySet()) {
            long conid = Backend.conidOf(conidEx);
            if (typed > 0 && !matches.contains(conid) && symbolOf(conid).startsWith(prefix)) {
                matches.add(conid);
            }
        }
        for (long conid : matches) {
            reply.add(FieldTags.COMPANY_NAME, description(conid)).add(FieldTags.SYMBOL, symbolOf(conid))
                    .add(FieldTags.DESCRIPTION, description(conid)).add(FieldTags.CONID, conid).add(FieldTags.ROUNDING, conid)
                    .add(FieldTags.EXCHANGE, EXCHANGE).add(FieldTags.SEC_TYPE, "STK").add(FieldTags.CURRENCY, "STK").add(FieldTags.GROUPS, conid)
                    .add(FieldTags.EXCHANGE, conidEx(conid));
        }
    }

    /** The contract fields of a record's market data: its name (DISPLAY_NAME, UNDERLYING, DESCRIPTION1: the label of a stock's row), sec type code (SYMBOL), description. */
    static Backend.Message describe(Backend.Message m, long conid) {
        return m.add(FieldTags.DISPLAY_NAME, symbolOf(conid)).add(FieldTags.UNDERLYING, symbolOf(conid)).add(FieldTags.SYMBOL, "STK")
                .add(FieldTags.DESCRIPTION1, symbolOf(conid))
                .add(FieldTags.DESCRIPTION, description(conid)).add(FieldTags.COMPANY_NAME, description(conid))
                .add(FieldTags.EXCHANGE, EXCHANGE).add(FieldTags.CURRENCY, "USD");
    }

    /** "et": the contracts asked for most, at most ten: JSON_PAYLOAD {"contracts": [{conidEx, symbol, description, secType}]}. */
    JSONObject popular() throws JSONException {
        JSONArray contracts = new JSONArray();
        List<String> known = known();
        for (String conidEx : known.subList(0, Math.min(10, known.size()))) {
            contracts.put(item(conidEx));
        }
        return new JSONObject().put("contracts", contracts);
    }

    /** A contract as the JSON lists name it (the swap holdings, popular companies). */
    static JSONObject item(String conidEx) {
        long conid = Backend.conidOf(conidEx);
        try {
            return new JSONObject().put("conidEx", conidEx).put("symbol", symbolOf(conid)).put("description", description(conid))
                    .put("secType", "STK");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
