/*
 * Rebuilds the watchlist library subscription from the fragment's arguments, reading the two keys
 * that the hosting activity's createIntent writes.
 */
package atws.activity.fenlemex;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;

/**
 * The watchlist library web app; the open mode and tab come from the arguments that
 * WatchlistLibraryWebAppActivity.createIntent put in.
 */
public class WatchlistLibraryWebAppFragment extends WebDrivenFragment<WatchlistLibraryWebAppSubscription> {

    /**
     * These keys are package-private so that the activity writes its extras under the same strings
     * the fragment reads.
     */
    static final String OPEN_MODE = "atws.activity.fenlemex.openMode";
    static final String LIBRARY_TAB = "atws.activity.fenlemex.libraryTab";

    @Override
    public WatchlistLibraryWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // If the arguments or the mode are missing, the mode falls back to FROM_CONFIGURATION. A
        // mode string that is not a ScreenOpenMode constant makes valueOf throw.
        String mode = getArguments() != null ? getArguments().getString(OPEN_MODE) : null;
        String tab = getArguments() != null ? getArguments().getString(LIBRARY_TAB) : null;
        return new WatchlistLibraryWebAppSubscription(subscriptionKey,
                mode != null ? WatchlistLibraryWebAppSubscription.ScreenOpenMode.valueOf(mode) : WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION,
                tab);
    }

    @Override
    public String loggerName() {
        return "WatchlistLibraryWebAppFragment";
    }
}
