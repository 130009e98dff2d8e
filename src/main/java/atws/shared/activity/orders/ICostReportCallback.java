package atws.shared.activity.orders;

import org.json.JSONObject;

/**
 * Receives the outcome of preparing a cost report (OrderEntryUtils): on success the report, its
 * encoded form (null when the report goes out as it is) and the URL of the service that takes it;
 * otherwise the reason of the failure.
 */
public interface ICostReportCallback {

    /** GET fetches a report, SAVE stores the one of an order. */
    enum CostReportType {
        GET, SAVE
    }

    void onSuccess(JSONObject costReport, String encoded, String url);

    void onFailure(String error);
}
