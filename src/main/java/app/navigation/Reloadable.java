package app.navigation;

/**
 * Content that can be refreshed in place.
 */
public interface Reloadable {
    /**
     * Refreshes in place; nothing is returned.
     */
    void refresh();
}
