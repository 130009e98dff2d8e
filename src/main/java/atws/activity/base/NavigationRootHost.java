/*
 * Extends NavigationAware with one query: whether this host is a navigation root.
 */
package atws.activity.base;

public interface NavigationRootHost extends NavigationAware {
    boolean isNavigationRoot();
}
