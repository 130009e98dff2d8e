package atws.shared.ui.table;

/**
 * Checked flag of a toggleable table element.
 */
public interface ToggleState {
    void setChecked(boolean checked);
    boolean isChecked();
}
