package atws.shared.fyi;

/**
 * The subscription of the FYI settings screen: it holds the edited configuration and saves it.
 */
public interface FyiHost {

    /** The screen's state is not kept over a re-creation. */
    boolean retainsState();

    /** Saves the pending changes of the settings. */
    void refreshPanel();

    FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiState();

    default void submitChanges() {
        refreshPanel();
    }

    default FyiSettingsSubscriptionLogic.FyiConfigurationData getConfigurationData() {
        return getFyiState();
    }
}
