package atws.shared.ui.component;

/**
 * The text field of a value wheel, for typing the value instead of turning the wheel.
 */
public interface QuantityEditor {

    void setText(String text);
}
