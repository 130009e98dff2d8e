package model2;

import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.util.ResultCallback;

import control.AllowedFeatures;

import common.ExpandableItem;

import java.util.Collections;
import java.util.List;

/**
 * Base column model whose accessors return null or false until a subclass overrides them.
 */
public abstract class ColumnModelBase {

    public ResultCallback listener;

    public boolean selected = false;
    public boolean hidden = false;
    public boolean expanded = false;
    public ExpandableItem expander;
    public String label;

    public boolean isSelected() {
        return selected;
    }

    public Object getCachedContract() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public String getText() {
        return null;
    }

    public boolean hasMultipleValues() {
        return false;
    }

    public List getValues() {
        return null;
    }

    public String getName() {
        return label;
    }

    /** The row's symbol text; null for a row without one. */
    public String getSymbol() {
        return null;
    }

    /** Whether the row carries the user's flag mark. */
    public boolean isFlagged() {
        return false;
    }

    /** The title the row gives its column; null for none. */
    public String getColumnTitle() {
        return null;
    }

    public boolean isRowEnabled() {
        // Rows are disabled in impact builds and for special exchanges.
        return !AllowedFeatures.isImpactBuild() && !isSpecialExchange();
    }

    public boolean isSpecialExchange() {
        return false;
    }

    /** Whether this is a special row (an extra or aux row without regular record data). */
    public boolean getSize() {
        return false;
    }

    /** The name contract columns call getSize() by. */
    public boolean size() {
        return getSize();
    }

    /** Same as getSize(): a special row. */
    public boolean isSpecial() {
        return getSize();
    }

    public boolean isSpecialRow() {
        return false;
    }

    public boolean isEmptyRow() {
        return false;
    }

    /** Whether a click on this column expands the row rather than opening details. */
    public boolean isExpandable() {
        return false;
    }

    public boolean isDetailsColumn() {
        return false;
    }

    public boolean isSeparator() {
        return false;
    }

    /** The row's id, by which an expanded row is found again. */
    public String selectNext() {
        return null;
    }

    /** The row's key: its id (selectNext). */
    public String getKey() {
        return selectNext();
    }

    /** The key that the data of this row's expansion must match. */
    public Object getMaxSize() {
        return null;
    }

    /**
     * Whether the row is expanded, showing its child rows: the row expander marks it with
     * setHidden(true) and clears that when it collapses the row.
     */
    public boolean getFilter() {
        return isHidden();
    }

    /** The rows shown under this one while it is expanded. */
    public List getChildRows() {
        return Collections.emptyList();
    }

    public List getChildren() {
        return getChildRows();
    }

    /** Whether this is an auxiliary row (a header or an add row) that holds no contract. */
    public boolean isAux() {
        return false;
    }

    /** The expander of this row (its expanded data, as ExpanderRow or BitmapItem); null when none. */
    public ExpandableItem getExpander() {
        return expander;
    }

    public void setName(String s) {
        label = s;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Keeps the expander of this row; null drops it. */
    public void setExpander(ExpandableItem expander) {
        this.expander = expander;
    }

    public void setExpanded(boolean b) {
        expanded = b;
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setExpandedAndNotify(boolean b) {
        setExpanded(b);
        // The listener is copied to a local first, so if it is cleared between the null check and
        // the call, it is not then invoked as null.
        ResultCallback listener = this.listener;
        if (listener != null) {
            // The listener runs after the flag is set, so isExpanded already returns the new
            // state.
            listener.onResult(b);
        }
    }

    /**
     * The data that the row's expansion starts from (a rowdata.ExpandedRowData); a row that has
     * none gives null, and its expansion asks for no chart.
     */
    public Object createExpandedRowData() {
        return null;
    }

    /** The state the row keeps for its expansion; null for a row that keeps none. */
    public Object getState() {
        return null;
    }

    /** The row's state: the same as getState unless the row keeps it apart. */
    public Object getRowState() {
        return getState();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getCellText(int index, ColumnDescriptor column) {
        // The base formatCell returns null, so cells stay empty unless a subclass overrides it.
        return formatCell(index, column);
    }

    public String formatCell(int index, ColumnDescriptor column) {
        return null;
    }
}
