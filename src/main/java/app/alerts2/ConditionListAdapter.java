/*
 * Shows an alert's conditions as a vertical list of inflated row views and keeps that list in step
 * with edits. ConditionListAdapter is the order-form field: populate builds a ConditionRowManager
 * over the primary view. applyValue, addCondition, replaceCondition and removeCondition route into
 * the manager, and the last three then notify the field's value listener with a change code. The
 * manager keeps two parallel structures, its rows list and the container's children, and they must
 * stay index-aligned. The adapter's conditions list tracks the indexes of replaced rows:
 * refreshRows passes it so those rows survive a sync, and onReset italicizes them.
 */
package app.alerts2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.alerts.Alert;
import app.alerts.PnlType;
import app.navigation.NavigationHub;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import control.ConnectionController;
import resources.LayoutIds;
import resources.ViewIds;
import utils.DelimitedVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConditionListAdapter extends OrderFieldBase {
    /**
     * Assigned in populate, which builds the manager over the list container.
     */
    public ConditionRowManager rowManager;
    /**
     * Holds the Integer indexes of rows replaced through replaceCondition. It is shifted on
     * removals and cleared when the field is hidden.
     */
    public List conditions = new ArrayList();

    public ConditionListAdapter(Activity activity, ArrayList items, View view, int primaryViewId, OrderFieldBase.ValueListener callbacks, OrderFormPanel listener) {
        super(new FieldViewsBuilder().setActivity(activity).setItems(items).setView(view).setPrimaryViewId(primaryViewId).setLabelViewId(2147483647).setCallbacks(callbacks));
        this.rowManager.setListener(listener);
    }

    /**
     * Owns the row views inside container and the rows list of ParcelableEntry tags. Position i in
     * rows matches child i of container, and add, set, remove and clear each keep that pairing.
     */
    public static class ConditionRowManager {
        public Activity activity;
        public ViewGroup container;
        public boolean editable;
        public boolean editMode;
        public LayoutInflater inflater;
        public OrderFormPanel listener;
        public List rows;
        public final int rowLayoutId;
        public View.OnClickListener rowClickListener;

        public ConditionRowManager(ViewGroup container, Activity activity, boolean editable, int rowLayoutId) {
            this.rowClickListener = new View.OnClickListener() {
                // Clicks arriving within this interval of the previous one are ignored.
                public final long debounceMillis = TimeUnit.SECONDS.toMillis((long) 2);
                public long lastClickTime = 0L;

                @Override
                public void onClick(View view) {
                    // Clicks are dropped in edit mode or inside the debounce window. For example,
                    // a click 1.5 s after the last accepted one is ignored, while one at 2.1 s
                    // opens the editor.
                    if(!ConditionRowManager.this.editMode && (System.currentTimeMillis() - this.lastClickTime > this.debounceMillis)) {
                        this.lastClickTime = System.currentTimeMillis();
                        // The row's tag is its ParcelableEntry, so indexOf finds its current
                        // position even after earlier rows were removed.
                        ParcelableEntry tag = (ParcelableEntry) view.getTag();
                        ConditionRowManager.this.openConditionEditor(tag, ConditionRowManager.this.rows.indexOf(tag));
                    }
                }
            };
            this.container = container;
            this.inflater = LayoutInflater.from(activity);
            this.activity = activity;
            this.rows = new ArrayList();
            this.editable = editable;
            this.rowLayoutId = rowLayoutId;
        }

        /**
         * With tracked indexes, each existing row is rebound from items except the tracked ones,
         * which keep their local replacement. For example, tracked [1] with three rows rebinds
         * rows 0 and 2. With null or empty indexes, every row is rebuilt from items, and null
         * items leaves the list empty.
         */
        public final void syncRows(List items, List changedIndexes) {
            if(changedIndexes != null && !changedIndexes.isEmpty()) {
                for(int index = 0; index < this.rows.size(); ++index) {
                    if(!changedIndexes.contains(Integer.valueOf(index))) {
                        this.setRow(index, (ParcelableEntry) items.get(index));
                    }
                }
            }
            else {
                this.clearRows();
                if(items != null) {
                    Iterator iterator = items.iterator();
                    while(iterator.hasNext()) {
                        // A null suffix leaves the previous row's logic bind untouched.
                        this.addRow(((ParcelableEntry) iterator.next()), null);
                    }
                }
            }
        }

        /**
         * The handler looks up the condition's index at click time instead of capturing it, so the
         * index stays right after other rows shift.
         */
        public final ImageButton bindRemoveButton(final ParcelableEntry condition, View view) {
            ImageButton button = (ImageButton) view.findViewById(ViewIds.remove_condition);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = rows.indexOf(condition);
                    // Selects the row in the listener first, then asks the listener to refresh its
                    // conditions.
                    listener.selectIndex(index);
                    listener.refreshConditions();
                }
            });
            return button;
        }

        /**
         * Puts the condition, its index and the editable flag into the intent as extras. The
         * editor opens only when the condition is non-null and its PnlType resolves and is
         * enabled; otherwise nothing happens. The result returns to the activity under
         * RequestCodes.EDIT_CONDITION.
         */
        public final void openConditionEditor(ParcelableEntry condition, int index) {
            Intent intent = new Intent(this.activity, NavigationHub.getLaunchIntents().getConditionActivity());
            intent.putExtra("CONDITION_PARCELABLE", condition);
            intent.putExtra("CONDITION_INDEX", index);
            intent.putExtra("EDIT_MODE", this.editable);
            PnlType pnlType = condition != null ? PnlType.fromId(condition.getEntry().getType()) : null;
            if(pnlType != null && pnlType.isPnlEnabled()) {
                this.activity.startActivityForResult(intent, RequestCodes.EDIT_CONDITION);
            }
        }

        public final void addRow(ParcelableEntry condition, String suffix) {
            View rowView = this.inflater.inflate(this.rowLayoutId, null);
            this.bindRowText(rowView, condition);
            rowView.setTag(condition);
            rowView.setOnClickListener(this.rowClickListener);
            int rowCount = this.rows.size();
            // When a suffix is given, it becomes the previous last row's logic bind, and that
            // row's text is rebound so it shows the new value.
            if(rowCount > 0) {
                if(suffix != null) {
                    ParcelableEntry previousRow = (ParcelableEntry) this.rows.get(rowCount - 1);
                    View previousRowView = this.container.getChildAt(rowCount - 1);
                    previousRow.getEntry().setLogicBind(suffix);
                    this.bindRowText(previousRowView, previousRow);
                }
            }
            else {
                // The first row hides its divider (8 is View.GONE).
                rowView.findViewById(ViewIds.condition_divider).setVisibility(8);
            }

            this.rows.add(condition);
            this.container.addView(rowView);
            // Remove-button visibility follows the inverse of editable, fixed when the row is
            // added.
            BaseUIUtil.setVisibleOrGone(this.bindRemoveButton(condition, rowView), !this.editable);
        }

        public final void setListener(OrderFormPanel listener) {
            this.listener = listener;
        }

        /**
         * Returns true for an empty list. It returns false as soon as any row's logic bind is "a",
         * or its type is neither DAY nor REALIZED-while-realized-PnL-is-enabled. For example, a
         * REALIZED row passes only while the subscription manager reports realized PnL enabled.
         */
        public final boolean allRowsMatch() {
            boolean realizedEnabled = ConnectionController.getInstance().getSubscriptionManager().isRealizedPnlEnabled();

            for (ParcelableEntry entry : (List<ParcelableEntry>) rows) {
                if ("a".equals(entry.getEntry().getLogicBind())) {
                    return false;
                }

                int pnlTypeId = entry.getEntry().getType();
                if (pnlTypeId != PnlType.DAY.getId() && (!realizedEnabled || pnlTypeId != PnlType.REALIZED.getId())) {
                    return false;
                }
            }

            return true;
        }

        public final void bindRowText(View root, ParcelableEntry row) {
            ((TextView)root.findViewById(ViewIds.condition_text)).setText(rowText(row));
        }

        /**
         * A null row removes that position instead. Otherwise the list entry, view tag, text and
         * remove handler are all replaced in place, so later clicks see the new entry.
         */
        public final void setRow(int index, ParcelableEntry newRow) {
            if (newRow == null) {
                removeRow(index);
            } else {
                rows.set(index, newRow);
                View root = container.getChildAt(index);
                root.setTag(newRow);
                bindRowText(root, newRow);
                bindRemoveButton(newRow, root);
            }
        }

        /**
         * Each child is unregistered from the activity's context menu before the views are
         * dropped, so no registration outlives its view.
         */
        public final void clearRows() {
            rows.clear();
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                this.activity.unregisterForContextMenu(this.container.getChildAt(i));
            }
            container.removeAllViews();
        }

        public final List getRows() {
            return this.rows;
        }

        public final void setEditable(boolean editable) {
            this.editable = editable;
        }

        public final String rowText(ParcelableEntry row) {
            return Alert.describeCondition(row.getEntry());
        }

        /**
         * Keeps each row's current typeface and switches only its style. Rows whose index is in
         * conditionIndexes become italic when highlight is true, and every other row becomes
         * normal. For example, indexes [0,2] on three rows italicize rows 0 and 2.
         */
        public final void highlightRows(List conditionIndexes, boolean highlight) {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View root = container.getChildAt(i);
                TextView conditionText = root.findViewById(ViewIds.condition_text);
                Typeface conditionTypeface = conditionText.getTypeface();
                boolean italicTypeface = conditionIndexes.contains(i) && highlight;
                conditionText.setTypeface(conditionTypeface, italicTypeface ? Typeface.ITALIC : Typeface.NORMAL);
            }
        }

        public final void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        /**
         * Removes the entry and the view at the same index. It then sets the new last row's logic
         * bind to "n" and redraws that row; removing the only row leaves nothing to update.
         */
        public final void removeRow(int index) {
            View root = container.getChildAt(index);
            rows.remove(index);
            container.removeViewAt(index);
            int rowCount = rows.size();
            if (rowCount > 0) {
                ParcelableEntry lastRow = (ParcelableEntry) rows.get(rowCount - 1);
                View lastRowView = container.getChildAt(rowCount - 1);
                lastRow.getEntry().setLogicBind("n");
                bindRowText(lastRowView, lastRow);
            }
        }
    }

    /**
     * Wraps each AlertCondition of the vector in a ParcelableEntry, keeping the order; a null
     * vector gives an empty list. getConditionData does the reverse.
     */
    public static ArrayList toConditionList(DelimitedVector rows) {
        ArrayList list = new ArrayList();
        if (rows != null) {
            for (Object row : rows) {
                list.add(new ParcelableEntry((Alert.AlertCondition) row));
            }
        }

        return list;
    }

    @Override
    public void applyValue(Object alert) {
        refreshRows(toConditionList(((Alert) alert).getConditions()));
    }

    /**
     * Appends through the manager, then reports change code 1. Replace reports 2 and remove
     * reports 3.
     */
    public void addCondition(ParcelableEntry entry, String operatorSuffix) {
        rowManager.addRow(entry, operatorSuffix);
        getRows().onChange(this, 1);
    }

    /**
     * Needs at least one row as well, because allRowsMatch alone is true for an empty list.
     */
    public boolean hasConditions() {
        return (rowManager.getRows().size() > 0)
                && rowManager.allRowsMatch();
    }

    public void replaceCondition(int index, ParcelableEntry condition) {
        rowManager.setRow(index, condition);
        // Each index is recorded only once, so removeCondition's shift touches each tracked index
        // a single time.
        if (!conditions.contains(index)) {
            conditions.add(index);
        }

        getRows().onChange(this, 2);
    }

    public List getConditions() {
        return conditions;
    }

    public void setConditions(List conditions) {
        this.conditions = conditions;
    }

    public int getRowLayoutId() {
        return LayoutIds.condition_row;
    }

    /**
     * Unwraps the rows in display order back into the alert's condition entries.
     */
    public DelimitedVector getConditionData() {
        DelimitedVector vector = new DelimitedVector();
        for (ParcelableEntry entry : (List<ParcelableEntry>)rowManager.getRows()) {
            vector.add(entry.getEntry());
        }

        return vector;
    }

    public int getConditionCount() {
        return rowManager.getRows().size();
    }

    @Override
    public String formatValue(Object v) {
        ParcelableEntry entry = (ParcelableEntry)v;
        return formatCondition(entry);
    }

    public final ViewGroup getListContainer() {
        return (ViewGroup)getPrimaryView();
    }

    @Override
    public ParcelableEntry parseValue(String condition) {
        return null;
    }

    public String formatCondition(ParcelableEntry condition) {
        return Alert.describeCondition(condition.getEntry());
    }

    @Override
    public ParcelableEntry getCurrentValue() {
        return null;
    }

    /**
     * After the removal, tracked indexes above the removed one shift down by one to stay aligned
     * with the rows. For example, conditions [1,4] with removeCondition(1) drops 1 and leaves [3].
     */
    public void removeCondition(int index) {
        rowManager.removeRow(index);
        // Boxing matters here: remove(int) would drop by position instead of by value.
        conditions.remove(Integer.valueOf(index));
        for (int i = 0; i < conditions.size(); i++) {
            int tracked = (Integer) conditions.get(i);
            if (tracked > index) {
                conditions.set(i, tracked - 1);
            }
        }
        getRows().onChange(this, 3);
    }

    @Override
    public void setValid(boolean valid) {
        super.setValid(valid);
        // The valid state doubles as the manager's editable flag. That flag decides remove-button
        // visibility for rows added later and fills the editor's EDIT_MODE extra.
        this.rowManager.setEditable(valid);
    }

    public void refreshRows(List rows) {
        // Passes the tracked indexes so rows the user replaced are not overwritten by the incoming
        // list.
        rowManager.syncRows(rows, conditions);
    }

    public void onConditionSelected(ParcelableEntry condition) { }

    @Override
    public void populate(Activity activity, List items) {
        super.populate(activity, items);
        // The manager starts with editable set from isValid and inflates rows from getRowLayoutId.
        rowManager = new ConditionRowManager(getListContainer(), activity, isValid(), getRowLayoutId());
        refreshRows(items);
    }

    @Override
    public void onReset() {
        // Tracked rows are italic only while the field is valid; when it is invalid, every row is
        // drawn normal.
        rowManager.highlightRows(conditions, isValid());
        super.onReset();
    }

    @Override
    public void applyState() {
        // While this is true, row clicks no longer open the editor.
        this.rowManager.setEditMode(this.isEditable());
    }

    @Override
    public void showValue(Object v) {
        onConditionSelected((ParcelableEntry) v);
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding forgets which rows were replaced, so the next sync rebuilds all of them from the
        // data.
        if (!visible) {
            conditions.clear();
        }

        super.setVisible(visible);
    }
}
