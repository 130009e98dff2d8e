/*
 * Prepares HTML and WebViews. A CSS block built from the current theme colors is spliced into the
 * page head, an RTL dir attribute is added when needed, and the page is loaded as base64. Layout
 * inflation goes through inflateWebViewOrFallback, which reads the shared GuardedWebView state and
 * swaps in a fallback layout when the WebView is unavailable, outdated or fails to inflate. The
 * continue button on that layout sets the state back to AVAILABLE and broadcasts it. Other helpers
 * replace a WebView in place, set theme and client cookies, build the reconnect JSON message and
 * read WebAppParams from a bundle.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.app.BaseClient;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.NestedScrollingWebView;

import control.ConnectionController;

import resources.AttrIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.AbstractMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.ResourceStrings;
import navigation2.AssoAuthenticator;
import utils.Logger2;
import atws.shared.web.WebAppParams;

public abstract class WebHtmlUtil {

    /**
     * Writes two cookies for the url, IB_THEME set to the theme name and client_app set to the
     * client app name. flush persists them before the page loads.
     */
    public static void setWebCookies(String url, Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, String.format("%s=%s", "IB_THEME", ThemeUtil.getThemeName(context)));
        cookieManager.setCookie(url, String.format("%s=%s", "client_app", AssoAuthenticator.getClientAppName()));
        cookieManager.flush();
    }

    /**
     * Each entry becomes "selector{declarations}". For example ("body", "color:#fff;") gives
     * "<style>body{color:#fff;}</style>". No entries give "<style></style>".
     */
    public static String buildStyleSheet(Map.Entry<String, String>... classValueMap) {
        StringBuilder sb = new StringBuilder();

        sb.append("<style>");
        for (Map.Entry<String, String> entry : classValueMap) {
            sb.append(entry.getKey()).append('{').append(entry.getValue()).append('}');
        }
        sb.append("</style>");

        return sb.toString();
    }

    /**
     * Produces a style block that colors the body text and background and the unvisited link color
     * from the current theme's attributes.
     */
    public static String buildThemeStyle(Context context) {
        String bgColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground));
        String textColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(context, AttrIds.textColorPrimary));
        String accentColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(context, AttrIds.accentColor));

        Map.Entry<String, String> bodyStyle = new AbstractMap.SimpleImmutableEntry<>("body",
                "color:" + textColor + ";" +
                        "background-color:" + bgColor + ";");

        Map.Entry<String, String> linkStyle = new AbstractMap.SimpleImmutableEntry<>("a:link",
                "color:" + accentColor + ";");

        return buildStyleSheet(bodyStyle, linkStyle);
    }

    /**
     * Gives {"action":"connection_restored"}, plus "data":{"SESSIONID":...} only when the last
     * route info is non-empty. A JSON failure returns an empty string, not a JSON object.
     */
    public static String createReconnectMessage() {
        try {
            JSONObject msgToWebApp = new JSONObject();
            msgToWebApp.putOpt("action", "connection_restored");
            String routeInfo = ConnectionController.getInstance().getLastRouteInfo();
            if (StringUtils.isNotEmpty(routeInfo)) {
                JSONObject data = new JSONObject();
                data.put("SESSIONID", routeInfo);
                msgToWebApp.put("data", data);
            }

            return msgToWebApp.toString();
        } catch (JSONException e) {
            Logger2.errorWithStack("WebHtmlUtil.createReconnectMessage", e);
            return "";
        }
    }

    public static Pair inflateWebView(LayoutInflater inflater, int viewId) {
        return inflateWebViewInGroup(inflater, viewId, null, false);
    }

    public static Pair inflateWebViewInGroup(LayoutInflater inflater, int viewId, ViewGroup container, boolean attachToRoot) {
        return inflateWebViewOrFallback(inflater, viewId, container, attachToRoot, true, true);
    }

    /**
     * Returns a Pair of a Boolean (whether the real layout was inflated) and the inflated view.
     * Any Throwable from inflation also switches to browser_failed. In that case the state is
     * still AVAILABLE, so the old-version texts and continue button are skipped.
     */
    public static Pair inflateWebViewOrFallback(LayoutInflater inflater, int viewId, ViewGroup container, boolean attachToRoot, boolean adviceToUpdate, boolean showContinue) {
        GuardedWebView.State state = GuardedWebView.state();
        boolean webViewAvailable = state == GuardedWebView.State.AVAILABLE;
        View inflatedView = null;
        if (webViewAvailable) {
            try {
                inflatedView = inflater.inflate(viewId, container, attachToRoot);
            } catch (Throwable t) {
                if (Logger2.isExtendedLog()) {
                    Logger2.errorWithStack("Unable to initialize webview", t);
                } else {
                    Logger2.error("Unable to initialize webview");
                }
                webViewAvailable = false;
            }
        }
        if (!webViewAvailable) {
            inflatedView = inflater.inflate(LayoutIds.browser_failed, container, attachToRoot);
            if (state == GuardedWebView.State.OLD_VERSION) {
                BaseUIUtil.withView(inflatedView, ViewIds.failed_title, WebHtmlUtil::setOldVersionText);
                BaseUIUtil.withView(inflatedView, ViewIds.btn_update, WebHtmlUtil::setUpdateText);
                if (showContinue) {
                    BaseUIUtil.withView(inflatedView, ViewIds.btn_continue, (view) -> setupContinueButton(inflater, view));
                }
            }
            // The update button is configured on every fallback: it stays with a click handler
            // when adviceToUpdate is true and is hidden otherwise.
            BaseUIUtil.withView(inflatedView, ViewIds.btn_update, (view) -> setupUpdateButton(adviceToUpdate, view));
        }
        return Pair.create(webViewAvailable, inflatedView);
    }


    /**
     * Matching is exact and case-sensitive, so "<head lang=...>" or "<HTML>" isn't found. With
     * "<head>" present, extraHead goes right after it. Without it, a head block is added after
     * "<html>" or at the start. The content is then wrapped in body tags if it has no "<body>",
     * and in html tags if it had no "<html>". For example "hi" becomes
     * "<html><head>X</head><body>hi</body></html>".
     */
    public static String injectHead(String content, String extraHead) {
        StringBuilder builder = new StringBuilder(content.length() + extraHead.length());

        int fromIndex = 0;
        int headIndex = content.indexOf("<head>");
        if (headIndex >= 0) {
            fromIndex = headIndex + 6;
            builder.append(content, 0, fromIndex);
            builder.append(extraHead);
            builder.append(content, fromIndex, content.length());
        } else {
            int htmlIndex = content.indexOf("<html>");
            if (htmlIndex < 0) {
                builder.append("<html>");
            } else {
                fromIndex = htmlIndex + 6;
                builder.append(content, 0, fromIndex);
            }
            builder.append("<head>");
            builder.append(extraHead);
            builder.append("</head>");
            if (content.indexOf("<body>") < 0) {
                builder.append("<body>");
                int bodyIndex = content.indexOf("</html>");
                // When "</html>" is present, the body wrapper closes before it so the closing html
                // tag stays last.
                if (bodyIndex > 0) {
                    builder.append(content, fromIndex, bodyIndex);
                    builder.append("</body>");
                    builder.append(content, bodyIndex, content.length());
                } else {
                    builder.append(content, fromIndex, content.length());
                    builder.append("</body>");
                }
            } else {
                builder.append(content, fromIndex, content.length());
            }
            if (htmlIndex < 0) {
                builder.append("</html>");
            }
        }

        return builder.toString();
    }

    public static String injectThemeIntoHtml(final Context context, String html) {
        String style = buildThemeStyle(context);
        return injectHead(html, style);
    }

    /**
     * Only the first exact "<html>" is replaced, and only in RTL layouts. After this runs the tag
     * no longer matches the "<html>" search in injectHead, so calling injectHead afterwards on a
     * page without "<head>" adds a second html tag.
     */
    public static String applyRtlDirection(String html) {
        if (BaseUIUtil.isRtl()) {
            int index = html.indexOf("<html>");
            if (index >= 0) {
                html = html.substring(0, index) + "<html dir=\"rtl\">" + html.substring(index + 6);
            }
        }
        return html;
    }

    public static void setOldVersionText(TextView textView) {
        textView.setText(ResourceStrings.getFormatted(StringIds.webview_outdated, "83.0.0"));
    }

    public static void setUpdateText(TextView textView) {
        textView.setText(StringIds.update_webview);
    }

    /**
     * Setting the state to AVAILABLE makes later inflateWebViewOrFallback calls try the real
     * layout again. The local broadcast notifies receivers registered for the continue action.
     */
    public static void continueWithCurrentWebView(LayoutInflater inflater, View view) {
        GuardedWebView.state(GuardedWebView.State.AVAILABLE);
        LocalBroadcastManager.getInstance(inflater.getContext()).sendBroadcast(new Intent("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
    }

    public static void setupContinueButton(LayoutInflater inflater, View view) {
        view.setOnClickListener((v -> continueWithCurrentWebView(inflater, v)));
        BaseUIUtil.setVisible(view, true);
    }

    /**
     * The clicked view is ignored; the store URL for the Android System WebView package is passed
     * on with the flag set to false.
     */
    public static void openWebViewSettings(View view) {
        String webViewPackage = BaseUIUtil.getStoreUrl("com.google.android.webview");
        BaseClient.getInstance().startLoginWithFlag(webViewPackage, false);
    }

    public static void setupUpdateButton(boolean adviceToUpdate, View view) {
        if (adviceToUpdate) {
            view.setOnClickListener(WebHtmlUtil::openWebViewSettings);
        } else {
            BaseUIUtil.setVisible(view, false);
        }
    }

    /**
     * getBytes uses the platform default charset, and NO_PADDING drops the trailing '=' characters
     * from the encoding.
     */
    public static void loadBase64Html(WebView webView, String htmlContent) {
        webView.loadData(Base64.encodeToString(htmlContent.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * Looks up order_status_wv inside the container and replaces it with a new WebView of the same
     * kind, carrying over the id, layout params and visibility. It returns null when WebView is
     * unavailable, the container is null, the view isn't found or it has no parent.
     */
    public static WebView replaceWebView(View webViewContainer) {
        WebView newWebView = null;

        boolean available = GuardedWebView.isAvailable();
        if (available) {
            WebView currentWebView = webViewContainer != null ? (WebView) webViewContainer.findViewById(ViewIds.order_status_wv) : null;
            ViewGroup parent = currentWebView != null ? (ViewGroup) currentWebView.getParent() : null;
            if (parent != null) {
                parent.removeView(currentWebView);
                if (currentWebView instanceof NestedScrollingWebView) {
                    newWebView = new NestedScrollingWebView(webViewContainer.getContext());
                } else {
                    newWebView = new GuardedWebView(webViewContainer.getContext());
                }

                newWebView.setId(ViewIds.order_status_wv);
                parent.addView(newWebView, currentWebView.getLayoutParams());
                newWebView.setVisibility(currentWebView.getVisibility());
                try {
                    // The old view is destroyed only after the new one is attached. A failure here
                    // is logged and the new view is still returned.
                    currentWebView.destroy();
                } catch (Throwable t) {
                    Logger2.errorWithStack("Failed to destroy", t);
                }
            }
        }
        return newWebView;
    }

    /**
     * A null WebView is ignored. Otherwise the view may load both file URLs and content provider
     * URLs.
     */
    public static void allowFileAccess(final WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
    }

    /**
     * Uses the typed getParcelable on API 33 and later and the untyped one before that. A null
     * bundle or a missing key gives null.
     */
    public static WebAppParams getWebAppUrlData(Bundle bundle) {
        WebAppParams webAppParams = null;
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                webAppParams = bundle.getParcelable("atws.activity.webapp.url.data", WebAppParams.class);
            } else {
                webAppParams = bundle.getParcelable("atws.activity.webapp.url.data");
            }
        }

        return webAppParams;
    }
}
