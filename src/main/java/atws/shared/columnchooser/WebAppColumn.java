package atws.shared.columnchooser;

import android.view.Gravity;
import android.view.View;

import atws.app.R;

import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;

import column.WebAppColumnsDescriptorWrapper;

import java.util.List;

/**
 * A table column that the web app column chooser describes (columns.json): its id is the descriptor's column id, its
 * header is the descriptor's label, and its cells show what the row formats for that column id.
 * T is the type of the rows it shows (its Kotlin users name it WebAppColumn<*>).
 */
public class WebAppColumn<T> extends TableColumn {
    /** Id of the column that adds columns (the column chooser's "+" column). */
    public static final String ADD_COLUMN_ID = "add";

    private final String m_columnId;
    private final LayoutType m_layoutType;
    private final ColumnMetaData m_metaData = new ColumnMetaData();
    private boolean m_pinned;
    private boolean m_fixed;

    public WebAppColumn(String columnId, LayoutType layoutType) {
        super(columnId, numericId(columnId), 100, Gravity.END, -1, label(columnId));
        m_columnId = columnId;
        m_layoutType = layoutType;
        setCellLayout(R.layout.web_app_column_cell);
    }

    private static int numericId(String columnId) {
        try {
            return Integer.parseInt(columnId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String label(String columnId) {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        Object d = wrapper == null ? null : wrapper.descriptors().get(columnId);
        return d instanceof WebAppColumnsDescriptorWrapper.Descriptor ? ((WebAppColumnsDescriptorWrapper.Descriptor) d).label() : columnId;
    }

    /** The column's entry of the column descriptors (columns.json); null when the descriptors no longer have it. */
    public WebAppColumnsDescriptorWrapper.Descriptor getDescriptor() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        Object d = wrapper == null ? null : wrapper.descriptors().get(m_columnId);
        return d instanceof WebAppColumnsDescriptorWrapper.Descriptor ? (WebAppColumnsDescriptorWrapper.Descriptor) d : null;
    }

    public String columnId() {
        return m_columnId;
    }

    public LayoutType layoutType() {
        return m_layoutType;
    }

    /** The market data field that the column shows (the descriptor's tag), when it has one. */
    @Override
    public Integer[] getFieldIds() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        Integer tag = wrapper == null ? null : wrapper.getTag(m_columnId);
        return tag == null ? new Integer[0] : new Integer[]{tag};
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new ColumnChooserCell(view, this);
    }

    public boolean isAddColumn() {
        return ADD_COLUMN_ID.equals(m_columnId);
    }

    /** Pinned columns stay shown at the start while the others scroll. */
    public boolean isPinned() {
        return m_pinned;
    }

    public void setPinned(boolean pinned) {
        m_pinned = pinned;
    }

    /** Fixed columns cannot be moved or removed in the chooser. */
    public boolean isFixed() {
        return m_fixed;
    }

    public void setFixed(boolean fixed) {
        m_fixed = fixed;
    }

    /** The header shows the "not sorted" background (sortable columns). */
    public boolean showsUnsortedBackground() {
        return isSortable();
    }

    /** The column sorts by absolute values first (signed amounts). */
    public boolean supportsAbsSort() {
        return m_metaData.hasOption("ABS_SORT");
    }

    /** The key the server sorts this column by (its legacy key), else the column id. */
    public String serverSortKey() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        String legacy = wrapper == null ? null : wrapper.getLegacyKey(m_columnId);
        return legacy != null ? legacy : m_columnId;
    }

    public String localSortKey() {
        return m_columnId;
    }

    public ColumnMetaData getMetaData() {
        return m_metaData;
    }

    /** The column draws a price history (the descriptor's "history" option). */
    public boolean needsHistory() {
        return m_metaData.hasOption("HISTORY");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebAppColumn && ((WebAppColumn) o).m_columnId.equals(m_columnId);
    }

    @Override
    public int hashCode() {
        return m_columnId.hashCode();
    }

    public static boolean containsWebAppColumns(List columns) {
        if (columns != null) {
            for (Object c : columns) {
                if (c instanceof WebAppColumn) {
                    return true;
                }
            }
        }
        return false;
    }

    /** All columns are web app columns (a layout of the column chooser). */
    public static boolean isWebAppLayout(List columns) {
        if (columns == null || columns.isEmpty()) {
            return false;
        }
        for (Object c : columns) {
            if (!(c instanceof WebAppColumn)) {
                return false;
            }
        }
        return true;
    }

    public static boolean needsRealHistory(List columns) {
        if (columns != null) {
            for (Object c : columns) {
                if (c instanceof WebAppColumn && ((WebAppColumn) c).needsHistory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The options that the descriptor gives the column (column.WebColumnOptionData). */
    public class ColumnMetaData {
        public List getOptions() {
            WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
            return wrapper == null ? java.util.Collections.emptyList() : wrapper.getOptions(m_columnId);
        }

        /** The column has an option of the type (its name, as columns.json gives it). */
        public boolean hasOption(String type) {
            WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
            return wrapper != null && wrapper.hasOption(m_columnId, type);
        }
    }
}
