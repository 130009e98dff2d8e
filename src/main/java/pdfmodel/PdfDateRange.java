/*
 * Holds the expiries of one contract, read from a JSON reply by parse, which TaskRunner.queryDates
 * uses; the list keeps the reply's order and cannot be changed afterwards.
 */
package pdfmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The expiries of a contract for which a probability distribution can be built, in the order of
 * the reply.
 */
public class PdfDateRange {
    private final String m_contractId;
    private final List<String> m_expiries;

    public PdfDateRange(String contractId, List<String> expiries) {
        m_contractId = contractId;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach this range; a null list throws NullPointerException.
        m_expiries = Collections.unmodifiableList(new ArrayList<>(expiries));
    }

    /** Reads {"expiries": ["20250117", ...]}. */
    public static PdfDateRange parse(String contractId, String json) throws JSONException {
        final JSONArray array = new JSONObject(json).optJSONArray("expiries");
        final List<String> expiries = new ArrayList<>();
        // If there is no "expiries" array, array is null and the loop adds nothing, giving an
        // empty range (isEmpty true) rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            expiries.add(array.getString(i));
        }
        return new PdfDateRange(contractId, expiries);
    }

    public String getContractId() {
        return m_contractId;
    }

    public List<String> getExpiries() {
        return m_expiries;
    }

    public boolean isEmpty() {
        return m_expiries.isEmpty();
    }
}
