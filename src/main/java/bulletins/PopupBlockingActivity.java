package bulletins;

/**
 * Marks an activity over which bulletin popups are not shown.
 */
public interface PopupBlockingActivity {
}
