package atws.shared.ui.component;

/**
 * The text of a value wheel's rows: a wheel shows each of its values through its adapter.
 */
public interface WheelAdapter {

    String formatValue(double value);
}
