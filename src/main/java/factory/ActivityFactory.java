package factory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.trades.TradingSettingsActivity;

import app.navigation.NavigationHub;

/**
 * The screens that shared code opens without naming their classes: the web app screen, the trading
 * settings, and the activity in front.
 */
public class ActivityFactory {

    private static final ActivityFactory INSTANCE = new ActivityFactory();

    public static ActivityFactory getInstance() {
        return INSTANCE;
    }

    /** The activity in front, or null when none is. */
    public static Activity getCurrentActivity() {
        return NavigationHub.getCurrentActivity();
    }

    /**
     * The screen that shows a web app (WebAppParams under WebAppParams.EXTRA_KEY): its URL, or the
     * page that its ServerRequest signs on to (the SSO links, openUrl, the pages about a contract).
     * The FAQ's pages open in getWebAppActivity.
     */
    public Class webAppActivityClass() {
        return Gen2WebViewActivity.class;
    }

    /** Opens the trading settings at the page that the link names. */
    public Intent tradingSettingsIntent(Activity activity, Uri uri) {
        return TradingSettingsActivity.getStartingIntent(activity, uri);
    }
}
