package atws.shared.ui.table;

/*
  Receives extra width in pixels for the column.
 */
public interface WidthAdjustable {
    /**
     * TextCellRenderer passes the value on only when its view is a FixedColumnTextView.
     */
    public void setExtraWidth(int extraWidth);
}
