package atws.activity.melneno;

/**
 * Which configure menu a web app shows: none (CLOSED), or the general or shortcuts menu of the home
 * page, or the general menu of the markets page.
 */
public enum WebappConfigureMenuState implements MenuConfiguration {
    CLOSED,
    HOME_GENERAL,
    HOME_SHORTCUTS,
    MARKETS_GENERAL;

    @Override
    public boolean isOpen() {
        return this != CLOSED;
    }
}
