package atws.shared.ui.table;

/**
 * Checked flag of a toggleable table element: the row's selection (ColumnModelBase's
 * isSelected/setSelected), unless the row keeps it apart.
 */
public interface ToggleState {
    default void setChecked(boolean checked) {
        setSelected(checked);
    }

    default boolean isChecked() {
        return isSelected();
    }

    boolean isSelected();

    void setSelected(boolean selected);
}
