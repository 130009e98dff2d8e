package app.bridge;

import android.webkit.WebStorage;

import atws.shared.ui.component.GuardedWebView;
import utils.Logger2;

/**
 * What the web apps of the session keep on the device (their local storage and databases). A logout clears it, so
 * that the next user's web apps start clean.
 */
public class WebAppCache {

    public void clear() {
        if (GuardedWebView.isAvailableOrOld()) {
            WebStorage.getInstance().deleteAllData();
        } else {
            Logger2.err("WebAppCache: can't clear the web apps' storage, no WebView available");
        }
    }
}
