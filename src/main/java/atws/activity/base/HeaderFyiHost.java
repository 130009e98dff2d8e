/*
 * Interface reporting whether a header FYI button shows, and exposing the host's
 * BaseActivityHelper.
 */
package atws.activity.base;

public interface HeaderFyiHost {
    boolean showHeaderFyiButton();

    BaseActivityHelper baseLogic();
}
