/*
 * Routes a header click to its destination: for the given ClickSource it either opens the page
 * configuration menu through BaseActivity or asks the FYI navigation hub to open bulletins, TWS
 * push or FYI. The button views are looked up in the window's decor view, so the activity's window
 * must already exist. The boolean result reports whether the click was handled.
 */
package atws.activity.main;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;

import app.navigation.NavigationHub;

public abstract class HeaderNotificationMgr {

    public static boolean handleNotificationClick(Activity activity, ClickSource source) {
        // A null activity or window still returns true, so the caller treats the click as handled
        // even though nothing opened.
        if (activity == null || activity.getWindow() == null) {
            return true;
        }
        View decorView = activity.getWindow().getDecorView();
        View pageConfigMenuButton = decorView.findViewById(R.id.vertical_ellipsis_icon_id);
        View fyiButton = decorView.findViewById(R.id.fyi_icon);
        switch (source) {
            case PageMenu:
                return showPageConfigMenu(activity, pageConfigMenuButton);
            case Bulletin:
                NavigationHub.getFyiHub().openBulletins(activity, -1);
                return true;
            case TwsPush:
                NavigationHub.getFyiHub().openTwsPush(activity, true);
                return true;
            case Fyi:
                NavigationHub.getFyiHub().openFyi(activity, true);
                return true;
            default:
                return false;
        }
    }

    public static boolean showPageConfigMenu(Activity activity, View pageConfigMenuButton) {
        // Only a BaseActivity can show the menu; any other activity gets false, which the caller
        // sees as not handled.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onPageConfigMenuClick(pageConfigMenuButton);
            return true;
        }
        return false;
    }

    public enum ClickSource {PageMenu, Bulletin, Fyi, TwsPush}

}
