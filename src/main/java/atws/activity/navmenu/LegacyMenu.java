package atws.activity.navmenu;

/**
 * The content of the main build's navigation menu (NavMenuConfigProvider builds its entries).
 */
public final class LegacyMenu extends NavMenuContent {

    public static final LegacyMenu INSTANCE = new LegacyMenu();

    private LegacyMenu() {
    }
}
