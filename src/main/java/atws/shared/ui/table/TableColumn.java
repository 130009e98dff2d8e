package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.sort.ValueComparator;

import atws.shared.persistent.AppConfig;

import column.WebAppColumnsDescriptorWrapper;

import common.KeyValueString;

import model2.ColumnModelBase;

import resources.LayoutIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.ArrayList;

/**
 * Base of a table column: a list of switchable header values, the selected one, layout hints and
 * an optional filter. When columnId is not -1 the selected index is saved in AppConfig and
 * restored on construction.
 */
public abstract class TableColumn {

    public ArrayList values;

    public int selectedIndex;
    /**
     * what this column should represent, it's identifier
     */
    public final String key;
    public final int columnId;

    /**
     * Percent of the available width taken by the column.
     */
    public int weight = 0;

    public final int headerId;
    public int gravity;
    /**
     * -1 means no limit set; hasMinWidth and hasFilter treat only values above 0 as a minimum
     * width.
     */
    public int minWidth = -1;
    public int maxWidth = -1;

    public ValueComparator filter;

    public int defaultIndex;

    /**
     * Weight 100, no header view (-1) and one empty value. The key is "no" and columnId is -1, so
     * the selection is never saved or restored.
     */
    public TableColumn() {
        this(100, Gravity.START, -1, new String[] { "" });
    }

    public TableColumn(String key, int weight, int gravity, int headerId, String... values) {
        this(key, -1, weight, gravity, headerId, values);
    }

    public TableColumn(int weight, int gravity, int headerId, String... values) {
        this(-1, weight, gravity, headerId, values);
    }

    public TableColumn(int columnId, int weight, int gravity, int headerId, String... values) {
        this("no", columnId, weight, gravity, headerId, values);
    }

    public TableColumn(String key, int uniqueColumnId, int weight, int gravity, int headerId, String... values) {
        this.key = key;
        this.headerId = headerId;
        // Values must be set before setSelectedIndex below, which checks the index against
        // values.size().
        setValues(values);
        this.weight = weight;
        this.gravity = gravity;
        // columnId must be assigned before loadSavedIndex and saveSelectedIndex run, because both
        // read the field, not the argument.
        this.columnId = uniqueColumnId;
        defaultIndex = LayoutIds.defaultCell;
        // Restores the saved index and writes it straight back. A saved index at or past the end
        // of values is ignored and 0 is kept.
        setSelectedIndex(loadSavedIndex(uniqueColumnId));
    }

    public static TableColumn applyDefaultWidths(TableColumn column) {
        column.setMinWidth(LayoutIds.defaultMinWidth);
        column.setMaxWidth(ViewIds.defaultMaxWidth);
        return column;
    }

    public static TableColumn applyDefaultWidthsWithFilter(TableColumn column, ValueComparator filter) {
        applyDefaultWidths(column);
        column.setFilter2(filter);
        return column;
    }

    public static TableColumn applyDefaultLayout(TableColumn column) {
        column.setMinWidth(LayoutIds.defaultMinWidth);
        column.setMaxWidth(ViewIds.defaultMaxWidth);
        column.setDefaultIndex(LayoutIds.defaultCell);
        return column;
    }

    public static TableColumn applyDefaultLayoutWithFilter(TableColumn column, ValueComparator filter) {
        applyDefaultLayout(column);
        column.setFilter2(filter);
        return column;
    }

    public void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    /** The cell layout, held as the min width (see getLayoutId). */
    public void setCellLayout(int layoutId) {
        setMinWidth(layoutId);
    }

    /** The header cell layout, held as the default index. */
    public void setHeaderLayout(int layoutId) {
        setDefaultIndex(layoutId);
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public int getDefaultGravityValue() {
        return ViewIds.defaultMaxWidth;
    }

    /** The text view of the header cell layout (getDefaultIndex), the same as getDefaultGravityValue. */
    public int getHeaderCellId() {
        return getDefaultGravityValue();
    }

    public int getPadding() {
        return 0;
    }

    public String getTitle3() {
        return getKey();
    }

    /**
     * @return true when min column width > 0
     */
    public boolean hasMinWidth() {
        return minWidth > 0;
    }

    public boolean hasFilter() {
        // A filter only counts when the column also has a positive min width. TextColumn sets
        // both.
        return hasMinWidth() && filter != null;
    }

    /**
     * @return header view id, -1 when the column has no header view
     */
    public int getHeaderId() {
        return headerId;
    }

    /**
     * @return true is column can be resized
     */
    public boolean isResizable() {
        return true;
    }

    /**
     * Loads the index of the value the user last selected for this column.
     *
     * @param ordinal index to load
     * @return saved index, 0 when nothing is saved
     * @see AppConfig#setSwitchingColumnConfig(String)
     */
    public final int loadSavedIndex(int ordinal) {
        // The config is one key-value string keyed by columnId. A missing entry or a value that
        // won't parse gives 0. The ordinal argument is not read.
        int result = 0;
        if (columnId != -1) {
            String allColumnsSavedValues = AppConfig.INSTANCE.getSwitchingColumnConfig();
            String columnIndex = StringUtils.isNotNull(allColumnsSavedValues) ? KeyValueString.getValue(allColumnsSavedValues, String.valueOf(columnId)) : null;
            if (StringUtils.isNotNull(columnIndex)) {
                try {
                    result = Integer.parseInt(columnIndex);
                } catch (NumberFormatException e) {
                    result = 0;
                }
            }
        }
        return result;
    }

    public void setValues(String... values) {
        this.values = new ArrayList<>(values.length);
        for (String value : values) {
            this.values.add(value);
        }
    }

    public void applyTo(TextView view) {
        if (view != null) {
            // The header text is shown upper-cased, whatever the case of the stored value.
            view.setText(getText().toUpperCase());
            view.setGravity(getGravity());
        }
    }

    public String getText() {
        return currentValue();
    }

    public ValueComparator getFilter() {
        return filter;
    }

    public void setFilter2(ValueComparator filter) {
        this.filter = filter;
    }


    public final void saveSelectedIndex() {
        if (columnId != -1) {
            // Replaces only this column's entry in the shared config string and keeps the entries
            // of other columns.
            String allColumnsSavedValues = KeyValueString.putValue(AppConfig.INSTANCE.getSwitchingColumnConfig(),
                    String.valueOf(columnId), String.valueOf(selectedIndex));
            AppConfig.INSTANCE.setSwitchingColumnConfig(allColumnsSavedValues);
        }
    }

    public void setSelectedIndex(int index2) {
        // An index at or past the end is ignored and the current selection is kept. Either way the
        // selection is persisted.
        selectedIndex = (index2 >= values.size()) ? selectedIndex : index2;
        saveSelectedIndex();
    }

    public void selectNext() {
        // Wraps to 0 after the last value. With one value the selection stays 0.
        selectedIndex = (selectedIndex >= values.size() - 1) ? 0 : selectedIndex + 1;
        saveSelectedIndex();
    }

    /**
     * The first equal value wins. With no match the selection is unchanged. Unlike
     * setSelectedIndex, this does not persist.
     */
    public void selectValue(String value) {
        for (int i = 0; i < values.size(); i++) {
            String v = (String) values.get(i);
            if (v.equals(value)) {
                selectedIndex = i;
                break;
            }
        }
    }

    public boolean hasMultipleValues() {
        return values.size() > 1;
    }

    public boolean isSortable() {
        return false;
    }

    public String currentValue() {
        // Guards a selection that is out of range, e.g. a restored index after values were
        // replaced with a shorter list.
        if (selectedIndex >= values.size()) {
            return "";
        }
        return (String) values.get(selectedIndex);
    }

    public ArrayList getValues() {
        return values;
    }

    public int getWeight() {
        return weight;
    }

    /** The context a cell of this column resolves its colours in: the app's. */
    public android.content.Context getCellContext() {
        return app.resources2.ResourceStrings.getContext();
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof TableColumn) {
            TableColumn another = (TableColumn) o;
            return StringUtils.equalStrings(key, another.key) && columnId == another.columnId;
        }
        return false;
    }


    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int hashCode() {
        int keyHashCode = StringUtils.isNotNull(key) ? key.hashCode() : 0;
        if (!StringUtils.isNull(columnId)) {
            keyHashCode += Integer.valueOf(columnId).hashCode();
        }
        return keyHashCode;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public String getKey() {
        return key;
    }

    public String getHeaderText() {
        return currentValue();
    }

    /**
     * The column's full name, e.g. in the column chooser; the header text unless a column names
     * itself.
     */
    public String getTitle() {
        return getHeaderText();
    }

    /**
     * The abbreviated header, where the full one is too long; the header text by default.
     */
    public String getShortTitle() {
        return getHeaderText();
    }

    /**
     * Text that explains the column; none by default.
     */
    public String getDescription() {
        return null;
    }

    /**
     * The market data fields the column reads; none by default.
     */
    public Integer[] getFieldIds() {
        return new Integer[0];
    }

    /**
     * The layout of the column's cell; a column holds it as its min width (ImpactTextColumn sets
     * its cell layout there and its header cell layout as the default index).
     */
    public int getLayoutId() {
        return getMinWidth();
    }

    /**
     * Creates the cell holder of this column for the given row view.
     */
    public ColumnCell createHolder(View view, boolean isWebAppRow) {
        return createViewHolder(view);
    }

    public abstract ColumnCell createViewHolder(View view);

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndexValue(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getColumnLabel() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.instance();
        if (wrapper == null) {
            return null;
        }
        WebAppColumnsDescriptorWrapper.Descriptor descriptor = (WebAppColumnsDescriptorWrapper.Descriptor) wrapper.descriptors().get(getKey());
        return descriptor != null ? descriptor.label() : null;
    }

    public String getRequestKey() {
        return getKey();
    }

    public Object getExtra(final ColumnModelBase row) {
        return null;    // None by default
    }

    /**
     * Column which header spans several header cells.
     */
    public interface SpanProvider {
        int getSpan();
    }
}
