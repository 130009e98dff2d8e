package navigation;

/**
 * A screen that may have to finish something (e.g. confirm unsaved changes) before the user
 * leaves it. It runs the given task once leaving is fine.
 */
public interface NavigateAwayListener {
    void navigateAway(Runnable onNavigateAway);
}
