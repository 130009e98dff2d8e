package atws.shared.columnchooser;

/**
 * What a row needs to know about the column chooser cell that it formats: which side of an option chain the cell is
 * on (calls on the left, puts on the right).
 */
public class ColumnDescriptor {
    private boolean m_callSide;

    /**
     * The descriptor of the cells of the option chain table's side: its flag is true for the calls' side (the table
     * hands the same flag to its option chain cells as their isCall).
     */
    public ColumnDescriptor forSide(boolean callSide) {
        m_callSide = callSide;
        return this;
    }

    public boolean isRightSide() {
        return !m_callSide;
    }

    /** The cell is on the calls side. */
    public boolean isCall() {
        return m_callSide;
    }
}
