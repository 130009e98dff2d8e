/*
 * Lets the user reorder and delete the scanners stored in DefaultScannerManager, then writes the
 * result back to it. On first creation, onCreateGuarded encodes each stored scanner as its type
 * code and type name joined by FIELD_SEPARATOR and puts those lines in a Bundle before calling the
 * base onCreateGuarded. fillAdapter turns the lines it receives into ScannerRow objects held by
 * one ScannerAdapter. When rows are checked, the toolbar shows a selection count and a delete
 * tool, and deleting drops the checked rows. onSaveAndExit rebuilds the manager's list in adapter
 * order, saves it and finishes with RESULT_OK.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceStrings;
import app.scanner.DefaultScannerManager;
import app.table.KeyedTableRow;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.BaseQuoteEditAdapter;
import atws.activity.quotes.edit.ItemMoveCallback;
import atws.app.R;
import atws.shared.ui.table.ToggleState;

import model2.ScannerRowBase;

import text.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scannerdata.ScannerEntry;
import scannerdata.ScannerItem;
import scannerdata.ScannerLookup;
import scannerdata.ScannerRepository;
import scannerdata.ScannerTypeEntry;

public class ScannerListEditActivity extends BasePageEditActivity2<ScannerListEditActivity.ScannerRow> {
    /**
     * Joins a type code and a type name into one row key, and getScannerPos splits keys on it
     * again.
     */
    public static String FIELD_SEPARATOR = "\ufffc";

    /**
     * Set once a delete has removed at least one row. Restored from saved state, and read by
     * isChanged together with isOrderChanged.
     */
    private boolean m_dataEdited;
    private ScannerAdapter m_adapter;
    /**
     * Looked up from the toolbar in onCreateGuarded and shown or hidden by notifyActivity
     * according to the selection count.
     */
    private View m_deleteTool;

    /**
     * The key is the encoded code-plus-name line. The display name is resolved once, when the row
     * is built.
     */
    public static class ScannerRow extends ScannerRowBase implements KeyedTableRow {
        public final String key;
        public final String displayName;
        public boolean checked;

        public ScannerRow(String key, boolean checked) {
            super();
            this.checked = checked;
            this.key = key;
            // If the key no longer matches any scanner in the manager, the position is negative
            // and the display name is left as an empty string.
            int pos = getScannerPos(key);
            displayName = pos >= 0 ? scanners().get(pos).getName() : "";
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean selected) {
            checked = selected;
        }
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public String loggerName() {
        return "ScannerListEditActivity";
    }

    @Override
    public int titleResId() {
        return R.string.MANAGE_SCANNERS;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The lines are built from the manager only on first creation. On recreation, the saved
        // Bundle is passed on unchanged.
        if (savedInstanceState == null) {
            final int size = scanners().size();
            final String[] lines = new String[size];

            for (int scannerIdx = 0; scannerIdx < size; scannerIdx++) {
                // The cast requires every item in the manager's list to be a ScannerEntry.
                ScannerEntry se = (ScannerEntry) scanners().get(scannerIdx);
                final ScannerTypeEntry te = se.getTypeEntry();
                // For example, type code "A" and type name "B" give the key "A", then the
                // separator character, then "B".
                lines[scannerIdx] = te.getCode() + FIELD_SEPARATOR + te.getName();
            }
            // Swapping the null Bundle for a fresh one also makes the edited-flag read further
            // down default to false on a first start.
            savedInstanceState = new Bundle();
            savedInstanceState.putStringArray("atws.form.quotes.quotesPageContent", lines);
        }

        super.onCreateGuarded(savedInstanceState);

        View tb = getTwsToolbar();
        if (tb != null) {
            m_deleteTool = tb.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDeleteClick();
                    }
                });
            }
        }

        // Read after super so that it comes from the same Bundle, whether that Bundle was saved or
        // newly built.
        m_dataEdited = savedInstanceState.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, String currentPage, String[] pageLines, boolean[] checked) {
        ArrayList<ScannerRow> scannerRows = new ArrayList<>();
        if (pageLines != null) {
            for (int i = 0; i < pageLines.length; i++) {
                String line = pageLines[i];
                if (line != null) {
                    boolean isChecked = checked == null ? false : checked[i];
                    ScannerRow row = new ScannerRow(line, isChecked);
                    scannerRows.add(row);
                }
            }
        }
        // The activity itself is the adapter's listener. The adapter built here is the one that
        // itemMoveCallback and adapter() return.
        m_adapter = new ScannerAdapter(scannerRows, this);
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(m_adapter);
    }

    @Override
    public BaseQuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Refreshes the title and the delete tool from whatever rows are checked when the screen
        // comes back.
        notifyActivity();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores isChanged rather than m_dataEdited. After recreation, a reorder alone therefore
        // comes back as m_dataEdited being true.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    /**
     * Does nothing when no row is checked. Otherwise it keeps only the unchecked rows; for
     * example, rows A (checked), B and C (checked) leave [B] and set m_dataEdited.
     */
    private void handleDeleteClick() {
        int count = getSelectedRowCount();
        if (count > 0) {
            ArrayList<ScannerRow> rows = m_adapter.getRows();
            ArrayList<ScannerRow> newRows = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                ScannerRow row = rows.get(i);
                if (row.isChecked()) {
                    m_dataEdited = true;
                }
                else {
                    newRows.add(row);
                }
            }
            notifyWithRows(newRows);
        }
    }

    private void notifyWithRows(ArrayList<ScannerRow> rows) {
        // The list returned by getRows is cleared and refilled in place, so the same adapter
        // instance is kept. The separate list passed in is not emptied by the clear.
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll(rows);
        m_adapter.notifyDataSetChanged();

        notifyActivity();
    }

    private int getSelectedRowCount() {
        int count = 0;
        ArrayList<ScannerRow> rows = m_adapter.getRows();
        for (int i = 0; i < rows.size(); i++) {
            ScannerRow row = rows.get(i);
            if (row.isChecked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final void notifyActivity() {
        // With 2 rows checked, the title reads "2 " followed by the SELECTED string; with none
        // checked, it falls back to the screen title.
        int count = getSelectedRowCount();
        String s = count > 0 ? count + " " + ResourceStrings.getString(R.string.SELECTED) : ResourceStrings.getString(titleResId());
        getTwsToolbar().setTitleText(s);
        m_deleteTool.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection(count > 0);
    }

    @Override
    public void onSaveAndExit(Intent data) {
        // Every row is unchecked first, so the isChecked test below passes for each row and every
        // remaining row is kept.
        int cnt = adapter().getItemCount();
        
        for (int idx = 0; idx < cnt; idx++) {
            getRow(idx).setChecked(false);
        }

        List<ScannerItem> items = new CopyOnWriteArrayList<>();
        for (int idx = 0; idx < cnt; idx++) {
            KeyedTableRow row = getRow(idx);
            if (!row.isChecked()) {
                String key = row.getKey();
                // Rows whose key matches no scanner in the manager are dropped. Items are
                // collected before clear() so that these lookups run while the manager still holds
                // its list.
                int scannerPos = getScannerPos(key);
                if (scannerPos >= 0) {
                    items.add(scanners().get(scannerPos));
                }
            }
        }
        mgr().clear();
        for (int i = 0; i < items.size(); i++) {
            // Each entry is added at its loop index, so the manager ends up in the same order as
            // the adapter rows.
            mgr().add((ScannerEntry) items.get(i), i);
        }
        mgr().save();

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private static ScannerRepository mgr() {
        return DefaultScannerManager.getInstance();
    }

    private static List<ScannerItem> scanners() {
        return mgr().getItems();
    }

    /**
     * Takes the first two tokens of the key as the code and the name. ScannerLookup gives their
     * position in the manager's list, and callers treat a negative result as not found.
     */
    private static int getScannerPos(String key) {
        DelimitedTokenizer pair = new DelimitedTokenizer(key, FIELD_SEPARATOR);
        String code = pair.nextToken();
        String name = pair.nextToken();
        return ScannerLookup.indexOf(scanners(), code, name);
    }

    /**
     * Row adapter for the edit list. Each row is shown with a caption and a checkbox by
     * ScannerViewHolder.
     */
    public static class ScannerAdapter extends BaseQuoteEditAdapter {
        public ScannerAdapter(ArrayList rows,
                BaseQuoteEditAdapter.AdapterListener l) {
            super(rows, l);
        }

        public class ScannerViewHolder extends BaseQuoteEditAdapter.RowHolder {
            public TextView caption;
            public CheckBox checkBox;

            public ScannerViewHolder(View view,
                    BaseQuoteEditAdapter.AdapterListener l) {
                super(view, l);
                caption = (TextView) view.findViewById(R.id.caption);
                checkBox = (CheckBox) view.findViewById(R.id.check_id);
            }

            @Override
            public void bind(ToggleState row) {
                bindRow((ScannerRow) row);
            }

            /**
             * Runs the base bind first, then sets the caption and the checkbox from the row.
             */
            public void bindRow(ScannerRow row) {
                super.bind(row);
                caption.setText(row.getDisplayName());
                checkBox.setChecked(row.isChecked());
            }

            @Override
            public void toggle(ToggleState row) {
                toggleRow((ScannerRow) row);
            }

            /**
             * After the base toggle, the checkbox view is flipped as well, so that it keeps
             * showing the row's checked state.
             */
            public void toggleRow(ScannerRow row) {
                super.toggle(row);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }

        public void bindHolder(BaseQuoteEditAdapter.RowHolder h,
                int pos) {
            h.bind(getRow(pos));
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            // The parent is passed with attachToRoot set to false, because RecyclerView attaches
            // the row view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scanner_edit_row_layout, parent, false);
            RowHolder vh = new ScannerViewHolder(v, getListener());
            return vh;
        }

        public void onRowHolderBound(int position,
                RowHolder h) {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh,
                int position) {
            // Every holder is created by onCreateViewHolder as a RowHolder, so the cast holds, and
            // binding goes through bindHolder with the row at that position.
            bindHolder((RowHolder) vh, position);
        }
    }
}
