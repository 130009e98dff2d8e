/*
 * Holds a compliance annotation's FAQ reference and its table and timeline rows. These are filled
 * either by parse from the reply's JSON or by CREATOR from a parcel. writeToParcel and
 * createFromParcel must keep one field order: FAQ id, FAQ title, table count and its
 * title/subtitle pairs, then timeline count and its title/value pairs. The getters return the
 * lists themselves, not copies.
 */
package atws.shared.structuredproperty;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The compliance annotation of a structured property, the reply to the 'sp' request (text.structured.StructuredPropertyNode):
 * its JSON_PAYLOAD {"faqId", "faqTitle", "table": [{"title", "subtitle"}], "timeline": [{"title", "value"}]}.
 * Parcelable, so the annotation sheet keeps it in its saved state; an empty one has no FAQ and no rows.
 */
public class StructuredPropertyResponse implements Parcelable {
    private String m_faqId;
    private String m_faqTitle;
    private final List<ComplianceAnnotationTableRow> m_tableRows = new ArrayList<>();
    private final List<ComplianceAnnotationTimelineRow> m_timelineRows = new ArrayList<>();

    public StructuredPropertyResponse() {
    }

    /**
     * Throws JSONException when json is not an object, or when an entry of "table" or "timeline"
     * is not an object. A key that is absent or holds no array leaves its list empty.
     */
    public static StructuredPropertyResponse parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        StructuredPropertyResponse response = new StructuredPropertyResponse();
        response.m_faqId = optText(object, "faqId");
        response.m_faqTitle = optText(object, "faqTitle");
        JSONArray table = object.optJSONArray("table");
        // The null check in the loop condition skips the loop when the array is missing:
        // {"faqId":"F1"} gives an FAQ id and no rows.
        for (int i = 0; table != null && i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            response.m_tableRows.add(new ComplianceAnnotationTableRow(optText(row, "title"), optText(row, "subtitle")));
        }
        JSONArray timeline = object.optJSONArray("timeline");
        for (int i = 0; timeline != null && i < timeline.length(); i++) {
            JSONObject row = timeline.getJSONObject(i);
            response.m_timelineRows.add(new ComplianceAnnotationTimelineRow(optText(row, "title"), optText(row, "value")));
        }
        return response;
    }

    private static String optText(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null instead of
        // optString's text "null". Other values become text, so {"faqId": 12} gives "12".
        return object.isNull(key) ? null : object.optString(key, null);
    }

    /** The FAQ that explains the annotation; null when none. */
    public String getFaqId() {
        return m_faqId;
    }

    public String getFaqTitle() {
        return m_faqTitle;
    }

    public List<ComplianceAnnotationTableRow> getTableRows() {
        return m_tableRows;
    }

    public List<ComplianceAnnotationTimelineRow> getTimelineRows() {
        return m_timelineRows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_faqId);
        dest.writeString(m_faqTitle);
        // Each list is written as its size followed by two strings per row, and createFromParcel
        // must read them back in exactly this order.
        dest.writeInt(m_tableRows.size());
        for (ComplianceAnnotationTableRow row : m_tableRows) {
            dest.writeString(row.getTitle());
            dest.writeString(row.getSubtitle());
        }
        dest.writeInt(m_timelineRows.size());
        for (ComplianceAnnotationTimelineRow row : m_timelineRows) {
            dest.writeString(row.getTitle());
            dest.writeString(row.getValue());
        }
    }

    public static final Creator<StructuredPropertyResponse> CREATOR = new Creator<StructuredPropertyResponse>() {
        @Override
        public StructuredPropertyResponse createFromParcel(Parcel in) {
            StructuredPropertyResponse response = new StructuredPropertyResponse();
            response.m_faqId = in.readString();
            response.m_faqTitle = in.readString();
            // Counts down from the written size, so a count of 0 adds no rows. Java evaluates
            // arguments left to right, so the title is read before the second string, matching the
            // write order.
            for (int i = in.readInt(); i > 0; i--) {
                response.m_tableRows.add(new ComplianceAnnotationTableRow(in.readString(), in.readString()));
            }
            for (int i = in.readInt(); i > 0; i--) {
                response.m_timelineRows.add(new ComplianceAnnotationTimelineRow(in.readString(), in.readString()));
            }
            return response;
        }

        @Override
        public StructuredPropertyResponse[] newArray(int size) {
            return new StructuredPropertyResponse[size];
        }
    };
}
