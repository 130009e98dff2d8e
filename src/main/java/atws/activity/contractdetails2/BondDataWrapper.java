package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import control.Record;

import text.StringUtils;

/**
 * Shows the given bond fields of a record as label/value rows in a container. A new
 * wrapper on the same container replaces the rows of the one before. Value fields show their text;
 * boolean fields (the bond features) show only their label, and only while the feature is set.
 */
public class BondDataWrapper {

    public enum DataType {
        VALUE_TYPE,
        BOOLEAN_TYPE
    }

    private static final Object ROW_TAG = BondDataWrapper.class;

    private final List<BondDataField> m_fields = new ArrayList<>();
    private final List<View> m_rows = new ArrayList<>();
    private final DataType m_type;

    @SuppressWarnings("unchecked")
    public BondDataWrapper(Activity activity, View root, List fields, DataType type) {
        m_type = type;
        if (fields != null) {
            m_fields.addAll(fields);
        }
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) root;
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getTag() == ROW_TAG) {
                container.removeViewAt(i);
            }
        }
        LayoutInflater inflater = LayoutInflater.from(activity != null ? activity : root.getContext());
        // The rows go above a show-more button when the container has one, else at its end.
        View showMore = container.findViewById(R.id.show_more_btn);
        int index = showMore != null && showMore.getParent() == container ? container.indexOfChild(showMore) : container.getChildCount();
        for (BondDataField field : m_fields) {
            View row = inflater.inflate(R.layout.contract_details_4_bond_horizontal_field, container, false);
            row.setTag(ROW_TAG);
            TextView label = row.findViewById(R.id.bond_field_label);
            label.setText(field.labelResourceId());
            if (type == DataType.BOOLEAN_TYPE) {
                row.setVisibility(View.GONE);
            }
            container.addView(row, index++);
            m_rows.add(row);
        }
    }

    /** A set feature reads "Y", "true" or "1". */
    private static boolean isSet(String value) {
        return "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** True when the record holds a value of any field (for boolean fields: any set feature). */
    public boolean hasData(Record record) {
        if (record == null) {
            return false;
        }
        for (BondDataField field : m_fields) {
            String value = field.value(record);
            if (m_type == DataType.BOOLEAN_TYPE ? isSet(value) : StringUtils.isNotEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public void update(Record record) {
        if (record == null) {
            return;
        }
        for (int i = 0; i < m_rows.size(); i++) {
            BondDataField field = m_fields.get(i);
            View row = m_rows.get(i);
            TextView valueView = row.findViewById(R.id.bond_field_value);
            if (m_type == DataType.BOOLEAN_TYPE) {
                row.setVisibility(isSet(field.value(record)) ? View.VISIBLE : View.GONE);
                valueView.setText("");
            } else {
                valueView.setText(field.displayString(record));
            }
        }
    }

    public void setRecord(Record record) {
        update(record);
    }
}
