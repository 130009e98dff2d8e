/*
 * Two notifications: the config menu was dismissed, and an untyped item list arrived.
 */
package atws.shared.activity.configmenu;

import java.util.List;

public interface ConfigMenuCallback {
    void onConfigMenuDismissed();

    void onConfigItemsReceived(List items);
}
