package atws.shared.ui.table;

/**
 * Checked flag of a toggleable table element.
 */
public interface ToggleState {
    void setChecked(boolean checked);
    boolean isChecked();

    /** The same flag, under the name that row selection uses. */
    default boolean isSelected() {
        return isChecked();
    }

    default void setSelected(boolean selected) {
        setChecked(selected);
    }
}
