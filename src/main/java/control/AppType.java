package control;

/**
 * Which app runs: the main app or the impact app (AllowedFeatures.isImpactBuild).
 */
public enum AppType {
    ATWS("atws", true), IMPACT("impact", false);

    public final String serviceName;
    public final boolean pendingTasksPopup;

    AppType(String serviceName, boolean pendingTasksPopup) {
        this.serviceName = serviceName;
        this.pendingTasksPopup = pendingTasksPopup;
    }

    public static AppType currentApp() {
        return AllowedFeatures.isImpactBuild() ? IMPACT : ATWS;
    }

    /**
     * The name by which backend services know the app.
     */
    public String nameForExternalService() {
        return serviceName;
    }

    /**
     * Pending portal tasks show in a popup in the main app; the impact app lists them itself.
     */
    public boolean pendingTasksPopupAllowed() {
        return pendingTasksPopup;
    }

    /** The main app shows the broker's bulletins; the impact app has no bulletin screen. */
    public boolean bulletinsAllowed() {
        return this == ATWS;
    }
}
