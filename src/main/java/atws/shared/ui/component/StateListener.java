package atws.shared.ui.component;

/**
 * Listener for state changes.
 */
public interface StateListener {

    /**
     * State change event.
     */
    public void onStateChanged(boolean state);
}
