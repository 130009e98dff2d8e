package webbridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The bridge between the app's data and the scripts of its web pages: the app hands its client to a page's scripts as
 * "$app" (app.bridge.LoginSubscription.loadHomepage). When an activity goes, its web views drop that bridge.
 */
public final class WebDataBridge {

    /** The name the page scripts reach the app by. */
    public static final String NAME = "$app";

    private WebDataBridge() {
    }

    public static void unbind(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            unbind(activity.getWindow().peekDecorView());
        }
    }

    private static void unbind(View view) {
        if (view instanceof WebView) {
            ((WebView) view).removeJavascriptInterface(NAME);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
        }
    }
}
