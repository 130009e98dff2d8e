package browser;

import android.content.Context;

import app.navigation.NavigationHub;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

/**
 * Opens a link: in the browser of the device, or, when asked for, through the user's session
 * (LinksUtils), which signs the user in on the page.
 */
public final class UrlLauncher {

    private static final UrlLauncher INSTANCE = new UrlLauncher();

    private UrlLauncher() {
    }

    public static UrlLauncher instance() {
        return INSTANCE;
    }

    public boolean openUrl(String url, boolean withSession) {
        if (withSession) {
            LinksUtils.openUrl(url, null);
            return true;
        }
        Context context = NavigationHub.getCurrentActivity();
        if (context == null) {
            context = NavigationHub.getPortfolioIntents().getApplication();
        }
        return BaseUIUtil.openUrlExternally(context, url, null);
    }
}
