package atws.screens.details;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** What the tests of the contract details' screens share. */
final class Details {
    private Details() {
    }

    /** The web view that the view shows, or null. */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
