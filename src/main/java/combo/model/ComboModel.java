package combo.model;

/**
 * One row of the book trader (alrafen) table: the row record the book storage delivers, and the
 * pair of page columns that show its bid and ask.
 */
public class ComboModel {

    private final Object m_row;
    private int m_bidColumn = -1;
    private int m_askColumn = -1;

    /** @param row the row record of the book storage (an allocation.AllocationStateStore). */
    public ComboModel(Object row) {
        m_row = row;
    }

    public Object getRow() {
        return m_row;
    }

    /** Sets the columns of the current page that show this row's bid and ask. */
    public void setPage(int bidColumn, int askColumn) {
        m_bidColumn = bidColumn;
        m_askColumn = askColumn;
    }

    public int getBidColumn() {
        return m_bidColumn;
    }

    public int getAskColumn() {
        return m_askColumn;
    }

    /** The size shown in a bid/ask cell with the short label of its size type (may be empty). */
    public static class ComboTypeInfo {
        private final String m_name;
        private final String m_typeLabel;

        public ComboTypeInfo(String name, String typeLabel) {
            m_name = name;
            m_typeLabel = typeLabel;
        }

        /** The short size type label; empty when the size has no type. */
        public String getTypeLabel() {
            return m_typeLabel == null ? "" : m_typeLabel;
        }

        public String getName() {
            return m_name;
        }

        public String getNameOrEmpty() {
            return m_name == null ? "" : m_name;
        }

        @Override
        public String toString() {
            return getTypeLabel().isEmpty() ? getNameOrEmpty() : getTypeLabel() + " " + getNameOrEmpty();
        }
    }
}
