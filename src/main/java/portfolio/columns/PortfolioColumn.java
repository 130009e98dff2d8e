package portfolio.columns;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.graphics.Color;

import atws.shared.util.BaseUIUtil;
import atws.shared.ui.table.TableColumn;
import control.Record;
import model2.ColumnModelBase;
import portfolio.PortfolioItem;
import portfolio.PositionRecord;

/**
 * A column of a portfolio table. Its value for a position comes from the position's live market
 * data record (the record value, of the market data fields that the column asks for) and, while
 * that has none, from the position itself (the position value). Columns name these parts in
 * several ways (getValue/getPortfolioValue/getPositionValue/getSortKey, getFieldIds/getFieldCodes/
 * getMarketDataFields, createCellHolder/createCellRenderer/createCell); each name passes on to the
 * next, so a column overrides whichever it names.
 */
public abstract class PortfolioColumn extends TableColumn {
    private static final Map<String, PortfolioColumn> BY_KEY = new ConcurrentHashMap<>();

    private final int m_viewId;
    private int m_cellLayout;
    private int m_headerLayout;

    /**
     * @param key       the column's key ("p." single, "pp." pair column)
     * @param columnId  the column's id, which also sets its width
     * @param viewId    the id of the text view that shows the value in a cell
     * @param headers   the header texts
     */
    public PortfolioColumn(String key, int columnId, int viewId, String... headers) {
        super(key, columnId, columnId, Gravity.END | Gravity.CENTER_VERTICAL, viewId, headers);
        m_viewId = viewId;
        if (key != null) {
            BY_KEY.put(key, this);
        }
    }

    // --- what the column shows ---

    public String getTitle() {
        return getHeaderText();
    }

    public String getShortTitle() {
        return getTitle();
    }

    public String getTooltip() {
        return getTitle();
    }

    public String getColumnName() {
        return getTitle();
    }

    /** The id of the help page about the column, 0 for none. */
    public int getHelpId() {
        return 0;
    }

    public String headerText() {
        return getHeaderText();
    }

    public int cellGravity() {
        return getGravity();
    }

    public void setCellLayout(int layoutId) {
        m_cellLayout = layoutId;
    }

    public int getCellLayout() {
        return m_cellLayout;
    }

    public void setHeaderLayout(int layoutId) {
        m_headerLayout = layoutId;
    }

    public int getHeaderLayout() {
        return m_headerLayout;
    }

    /** The id of the value's text view in a cell. */
    public int getLayoutId() {
        return m_viewId;
    }

    public int getCellWidth() {
        return getWeight();
    }

    public int getColumnId() {
        return m_viewId;
    }

    public int getAlignment() {
        return getWeight();
    }

    // --- the market data fields that the column needs ---

    public Integer[] getFieldIds() {
        return getFieldCodes();
    }

    public Integer[] getFieldCodes() {
        return getMarketDataFields();
    }

    public Integer[] getMarketDataFields() {
        return new Integer[0];
    }

    // --- the value ---

    /** The value taken from the position itself. */
    public String getValue(PositionRecord position) {
        return getPortfolioValue(position);
    }

    public String getPortfolioValue(PositionRecord position) {
        return getPositionValue(position);
    }

    public String getPositionValue(PositionRecord position) {
        return getSortKey(position);
    }

    public String getSortKey(PositionRecord position) {
        return null;
    }

    /** The value taken from the live market data record. */
    public String getRecordValue(Record record) {
        return getDisplayValue(record);
    }

    public String getDisplayValue(Record record) {
        return null;
    }

    /** What a cell shows for the position: the record's value, else the position's own. */
    public String getDisplayValue(PositionRecord position) {
        if (position == null) {
            return null;
        }
        Record record = position.getRecord();
        String value = record != null ? getRecordValue(record) : null;
        return value != null ? value : getValue(position);
    }

    public String getValueText(PositionRecord position) {
        return getDisplayValue(position);
    }

    public String getPositionText(PositionRecord position) {
        return getDisplayValue(position);
    }

    // --- cells ---

    @Override
    public atws.shared.ui.table.CellHolder createViewHolder(View view) {
        return createCellHolder(view);
    }

    public CellHolder createCellHolder(View view) {
        return createCellRenderer(view);
    }

    public CellHolder createCellRenderer(View view) {
        return createCell(view);
    }

    /** A cell that shows getDisplayValue. */
    public CellHolder createCell(View view) {
        return new CellHolder(view, getLayoutId(), getCellWidth()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                return PortfolioColumn.this.getDisplayValue(position);
            }
        };
    }

    /** The position of a table row, or null for a row without one. */
    public static PositionRecord asPositionRecord(ColumnModelBase row) {
        if (row instanceof PortfolioItem) {
            return ((PortfolioItem) row).getDetails();
        }
        return null;
    }

    public static PositionRecord positionOf(ColumnModelBase row) {
        return asPositionRecord(row);
    }

    /**
     * A cell of a portfolio column: it shows the text that getDisplayText gives for the row's
     * position, in the text colour and background that the row's colour code and the cell's rules
     * give. A cell names its text in several ways (getDisplayText, formatPosition, getCellText,
     * getPrimaryText); each passes on to the next.
     */
    public static class CellHolder extends atws.shared.ui.table.CellHolder {
        private final TextView m_textView;
        private final int m_param;
        private final int m_defaultTextColor;
        private int m_backgroundColor;

        /** A cell of the column with that key: its value sits in the column's text view. */
        public CellHolder(View view, String key, int weight) {
            this(view, viewIdOf(key), weight);
        }

        /**
         * @param textId the id of the text view (the view's first text view when no such view)
         * @param param  the text width, or for a themed cell its colour scheme
         */
        public CellHolder(View view, int textId, int param) {
            super(view);
            View found = view != null ? view.findViewById(resolveTextId(view, textId)) : null;
            m_textView = found instanceof TextView ? (TextView) found : (view instanceof TextView ? (TextView) view : null);
            m_param = param;
            m_defaultTextColor = m_textView != null ? m_textView.getCurrentTextColor() : 0;
            if (m_textView != null && isClickable()) {
                m_textView.setOnClickListener(v -> {
                    Runnable action = createClickAction();
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }

        private static int viewIdOf(String key) {
            PortfolioColumn column = key != null ? BY_KEY.get(key) : null;
            return column != null ? column.m_viewId : View.NO_ID;
        }

        /** The id if the view holds such a text view, else the id of its first text view. */
        static int resolveTextId(View view, int textId) {
            if (view == null || view.findViewById(textId) instanceof TextView) {
                return textId;
            }
            TextView first = firstTextView(view);
            return first != null ? first.getId() : textId;
        }

        private static TextView firstTextView(View view) {
            if (view instanceof TextView && view.getId() != View.NO_ID) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView found = firstTextView(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        public TextView getTextView() {
            return m_textView;
        }

        public int colorScheme() {
            return m_param;
        }

        public android.content.Context getContext2() {
            return m_textView != null ? m_textView.getContext() : getContext();
        }

        // --- text ---

        public String getCellText(ColumnModelBase row) {
            PositionRecord position = asPositionRecord(row);
            String text = position != null ? getDisplayText(position) : null;
            return text != null ? text : "";
        }

        public String getText(ColumnModelBase row) {
            return getCellText(row);
        }

        public String getDisplayText(PositionRecord position) {
            return formatPosition(position);
        }

        public String formatPosition(PositionRecord position) {
            return getCellText(position);
        }

        public String getCellText(PositionRecord position) {
            return getPrimaryText(position);
        }

        public String getPrimaryText(PositionRecord position) {
            return "";
        }

        @Override
        public void bind(ColumnModelBase row) {
            if (m_textView != null) {
                m_textView.setText(getCellText(row));
            }
        }

        /** Shows the row again: its text, then its colours. */
        @Override
        public void updateCell(ColumnModelBase row, int position) {
            bind(row);
            updateTextAndColor(row, getColorCode(row));
        }

        // --- colours ---

        /** The row's colour code: 0 plain, 2 for a value that is not there yet. */
        public int getColorCode(ColumnModelBase row) {
            return 0;
        }

        public void updateTextAndColor(ColumnModelBase row, int colorCode) {
            if (m_textView == null) {
                return;
            }
            int background = usesColorCodes()
                    ? BaseUIUtil.getColorForOrder(colorCode, Color.TRANSPARENT, isHighlightEnabled(), getContext2())
                    : Color.TRANSPARENT;
            int textColor = isAutoScaled() ? getColorFor(row, colorCode) : getDefaultColor(row);
            if (colorCode == 2 && !isPlaceholderEnabled()) {
                m_textView.setText("???");
            }
            m_textView.setTextColor(textColor);
            setCellBackground(background);
        }

        public int getColorFor(ColumnModelBase row, int colorCode) {
            return BaseUIUtil.getOrderColor(colorCode, getDefaultColor(row), isHighlightEnabled(), getContext2());
        }

        public int getDefaultColor(ColumnModelBase row) {
            return m_defaultTextColor;
        }

        public void setCellBackground(int color) {
            if (m_textView != null && color != m_backgroundColor) {
                m_textView.setBackgroundColor(color);
                m_backgroundColor = color;
            }
        }

        /** A colour that the row fixes for the cell, or Integer.MAX_VALUE for none. */
        public int getFixedValue(ColumnModelBase row) {
            return Integer.MAX_VALUE;
        }

        /** A colour stored for the cell, or Integer.MAX_VALUE for none. */
        public int getStoredColor(ColumnModelBase row) {
            return getFixedValue(row);
        }

        /** The state that the cell's decoration shows. */
        public int getCellState(ColumnModelBase row) {
            return getColorCode(row);
        }

        public boolean usesColorCodes() {
            return true;
        }

        public boolean isHighlightEnabled() {
            return false;
        }

        public boolean isAutoScaled() {
            return true;
        }

        public boolean isPlaceholderEnabled() {
            return false;
        }

        public boolean isNumeric() {
            return false;
        }

        // --- click ---

        public boolean isClickable() {
            return false;
        }

        public Runnable createClickAction() {
            return null;
        }
    }
}
