/*
 * Shows HTML content in a WebView inside a dialog sized to 70% of the display height. If inflating
 * the WebView layout throws, an error layout is shown instead. Its button opens the market page
 * for the system WebView package, and the web view fields stay null. Navigation to URLs goes to an
 * SSO link opener; any other link gets default WebView handling.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;

import h5.LayoutIds;
import h5.ViewIds;

import navigation2.AssoAuthenticator;

import utils.Logger2;
import utils.UrlUtil;

/**
 * Dialog for showing webView windows
 */
public class WebViewDialog extends ActivityAwareDialog {
    public WebView webView;

    public ViewGroup contentView;

    public Button closeButton;

    public static WebView getWebView(WebViewDialog dialog) {
        return dialog.webView;
    }

    public static WebViewDialog create(Activity activity, String extendedHtml) {
        return new WebViewDialog(activity, extendedHtml);
    }

    public WebViewDialog(Context context, String extendedHtml) {
        super(context);

        // Records whether the WebView layout inflated, so the later setup runs only on the success
        // path.
        boolean valid;
        try {
            contentView = (ViewGroup) getLayoutInflater().inflate(LayoutIds.webViewLayout, null);
            valid = true;
        } catch (Exception e) {
            Logger2.logError("Unable to initialize webview", e);
            valid = false;
            // The fallback layout is inflated inside the catch; if this throws as well, the
            // constructor fails.
            contentView = (ViewGroup) getLayoutInflater().inflate(LayoutIds.webViewErrorLayout, null);
            final Button updateWebViewButton = (Button) contentView.findViewById(ViewIds.updateWebViewButton);
            updateWebViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = BaseUIUtil.getMarketUrl("com.google.android.webview");
                    BaseClient.getInstance().startLoginWithFlag(uri, false);
                }
            });
        }
        setView(contentView);

        // close only by close button
        setCanceledOnTouchOutside(false);
        DisplayMetrics dm = BaseUIUtil.getDisplayMetricsFor(context);
        // For example, a display 2000 pixels high gives a window height of 1400.
        getWindow().getAttributes().height = (int)(dm.heightPixels * 0.7);

        // closeButton and webView are assigned only here, so getWebView returns null for a dialog
        // on the error path.
        if (valid) {
            closeButton = (Button) contentView.findViewById(ViewIds.closeButton);
            webView = (WebView) contentView.findViewById(ViewIds.webView);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Settings and the client are installed before the content loads, so they apply to the
            // initial HTML.
            setupWebView();
            WebHtmlUtil.loadBase64Html(webView, extendedHtml);
            BaseUIUtil.sizeDialogWindow(this);
        }
    }

    /**
     * Requires webView to be non-null, so it can only run on a dialog whose layout inflated.
     */
    public final void setupWebView() {
        WebSettings webSettings = webView.getSettings();

        // Cached resources are used whenever present, even if stale, and the network is used only
        // on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (UrlUtil.isUrl(url)) {
                    return AssoAuthenticator.openSsoLink(getWebView(WebViewDialog.this).getContext(), url);
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });
    }
}
