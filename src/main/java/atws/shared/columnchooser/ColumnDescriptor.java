package atws.shared.columnchooser;

/**
 * What a row needs to know about the column chooser cell that it formats: which side of an option chain the cell is
 * on (calls on the left, puts on the right).
 */
public class ColumnDescriptor {
    private boolean m_rightSide;

    /** The descriptor of the cells on the right side (true) or the left side. */
    public ColumnDescriptor forSide(boolean rightSide) {
        m_rightSide = rightSide;
        return this;
    }

    public boolean isRightSide() {
        return m_rightSide;
    }

    /** The cell is on the calls side. */
    public boolean isCall() {
        return !m_rightSide;
    }
}
