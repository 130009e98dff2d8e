package resources;

import atws.app.R;

/**
 * The app's names for menu resources; each one is the R member of the same name.
 */
public final class MenuIds {

    public static final int alertContextMenu = R.menu.alertContextMenu;

    private MenuIds() {
    }
}
