package navigation;

import android.os.Bundle;

/**
 * Switches to the page of the given class.
 */
public interface PageSwitcher {
    /**
     * Opens the page of the given class and hands it the data bundle.
     */
    void switchPage(Class pageClass, Bundle data);
}
