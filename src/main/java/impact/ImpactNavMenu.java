package impact;

import atws.activity.navmenu.NavMenuContent;

/**
 * The content of the impact build's navigation menu (ImpactNavMenuConfigProvider builds its entries).
 */
public final class ImpactNavMenu extends NavMenuContent {

    public static final ImpactNavMenu INSTANCE = new ImpactNavMenu();

    private ImpactNavMenu() {
    }
}
