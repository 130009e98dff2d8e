/*
 * Lets the user drag the contract details sections into a new order and tick which of them show,
 * then writes the result back as the user's section mapping. fillAdapter builds the rows in one of
 * two ways: from the stored mapping (or the default order) on a fresh start, or from the row keys
 * and ticks handed back on a restore. onSaveInstanceStateGuarded stores one tick per row under
 * PAGE_SELECTED, and fillAdapter pairs that array with rowKeys by index. SectionAdapter draws each
 * SectionRow and flips its flag on a tap. onSaveAndExit copies the adapter's rows, in their
 * current order, into the storage's cdSections mapping.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.table.KeyedTableRow;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.BaseQuoteEditAdapter;
import atws.activity.quotes.edit.ItemMoveCallback;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import text.StringUtils;

/**
 * The editor of the contract details sections: their order (dragged) and which of them show
 * (ticked). Saving stores them as the user's section mapping, from which the contract details
 * screen builds its sections.
 */
public class CdSectionEditorActivity extends BasePageEditActivity2<CdSectionEditorActivity.SectionRow> {

    /**
     * Created only in fillAdapter and null before it, so adapter(), itemMoveCallback(), state
     * saving and onSaveAndExit all rely on fillAdapter having run first.
     */
    private SectionAdapter m_adapter;

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public BaseQuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public boolean isChanged() {
        // Reports a change unconditionally, so nothing here compares the rows against the original
        // order or ticks.
        return true;
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        // Drag moves are applied to m_adapter, so the adapter must already exist when this
        // callback is built.
        return new ItemMoveCallback(m_adapter);
    }

    /** The user's sections, in their order with their shown flags; the default order without any. */
    private static Map<AppSettings, Boolean> currentSections() {
        // A null storage and a stored mapping that is empty both end in
        // AppSettings.defaultOrder().
        PersistentStorage store = UserPersistentStorage.getInstance();
        Map<AppSettings, Boolean> sections = store != null ? store.cdSectionsMapping() : null;
        return StringUtils.isEmpty(sections) ? AppSettings.defaultOrder() : sections;
    }

    /** Restored rows keep their order and their shown flags. */
    @Override
    public void fillAdapter(Bundle bundle, String pageCode, String[] rowKeys, boolean[] selected) {
        // Read on a restore too, because it supplies the shown flag for any row key whose tick is
        // missing.
        Map<AppSettings, Boolean> sections = currentSections();
        ArrayList<SectionRow> rows = new ArrayList<>();
        // No row keys means a fresh start: rows follow the map's iteration order, and a null flag
        // counts as hidden because Boolean.TRUE.equals(null) is false.
        if (rowKeys == null) {
            List<String> order = new ArrayList<>();
            for (Map.Entry<AppSettings, Boolean> section : sections.entrySet()) {
                rows.add(new SectionRow(section.getKey(), Boolean.TRUE.equals(section.getValue())));
                order.add(section.getKey().getId());
            }
            // The section ids, in that same order, are passed as the starting order.
            originalOrder(order.toArray(new String[0]));
        } else {
            for (int i = 0; i < rowKeys.length; i++) {
                // Keys that map to no section are dropped, so rows can be shorter than rowKeys;
                // each tick is still looked up by the key's index i.
                AppSettings section = AppSettings.fromId(rowKeys[i]);
                if (section != null) {
                    // Example: with 3 keys and a 2-entry selected array, keys 0 and 1 keep their
                    // saved ticks, and key 2 falls back to the stored map, where it is hidden if
                    // the map lacks it.
                    boolean shown = (selected != null && i < selected.length) ? selected[i] : Boolean.TRUE.equals(sections.get(section));
                    rows.add(new SectionRow(section, shown));
                }
            }
        }
        m_adapter = new SectionAdapter(rows, this);
    }

    /** The shown flags are kept beside the row order, so a restore gets the user's ticks. */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // fillAdapter reads tick i for row key i, so this array must follow the adapter's current
        // row order exactly.
        List<SectionRow> rows = m_adapter.getRows();
        boolean[] shown = new boolean[rows.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = rows.get(i).isSelected();
        }
        outState.putBooleanArray(PAGE_SELECTED, shown);
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        PersistentStorage store = UserPersistentStorage.getInstance();
        // Only a UserPersistentStorage exposes cdSections; any other storage, or null, skips the
        // save, but the editor still exits through super.
        if (store instanceof UserPersistentStorage) {
            // A LinkedHashMap keeps the dragged order in its iteration order, which a plain
            // HashMap would lose.
            Map<AppSettings, Boolean> sections = new LinkedHashMap<>();
            for (SectionRow row : m_adapter.getRows()) {
                sections.put(row.m_section, row.isSelected());
            }
            ((UserPersistentStorage) store).cdSections.setMapping(sections);
            // The mapping is set in memory first and only then persisted.
            store.saveCdSections();
        }
        super.onSaveAndExit(intent);
    }

    @Override
    public String loggerName() {
        return "CdSectionEditorActivity";
    }

    /** One section: ticked while it shows. */
    public static class SectionRow implements KeyedTableRow {
        private final AppSettings m_section;
        private boolean m_shown;

        SectionRow(AppSettings section, boolean shown) {
            m_section = section;
            m_shown = shown;
        }

        @Override
        public String getKey() {
            return m_section.getId();
        }

        @Override
        public boolean isSelected() {
            return m_shown;
        }

        @Override
        public void setSelected(boolean selected) {
            m_shown = selected;
        }
    }

    /** The rows as title and tick box (column_editor_row); a tap ticks or unticks. */
    public static class SectionAdapter extends BaseQuoteEditAdapter<SectionRow> {

        SectionAdapter(ArrayList<SectionRow> rows, AdapterListener listener) {
            super(rows, listener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the column editor's row layout, which supplies the row_text title and the
            // check_id box.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_editor_row, parent, false);
            return new SectionHolder(view, getListener());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SectionHolder) holder).bind(getRow(position));
        }

        class SectionHolder extends RowHolder {
            private final TextView m_title;
            private final CheckBox m_checkBox;

            SectionHolder(View view, AdapterListener listener) {
                super(view, listener);
                m_title = view.findViewById(R.id.row_text);
                m_checkBox = view.findViewById(R.id.check_id);
            }

            @Override
            public void bind(SectionRow row) {
                super.bind(row);
                m_title.setText(row.m_section.getTitle());
                // Holders are recycled between rows, so the box is set from the row on every bind.
                m_checkBox.setChecked(row.isSelected());
            }

            @Override
            public void toggle(SectionRow row) {
                super.toggle(row);
                // After the base toggle, the box is set from the row's flag, so the view shows
                // whatever the row now holds.
                m_checkBox.setChecked(row.isSelected());
            }
        }
    }
}
