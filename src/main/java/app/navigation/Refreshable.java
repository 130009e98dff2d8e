package app.navigation;

/**
 * The name under which some screens implement {@link atws.activity.base.Refreshable}: a part that
 * reloads what it shows on request.
 */
public interface Refreshable extends atws.activity.base.Refreshable {
}
