package atws.activity.melneno.restapiwebapp.news2;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.shared.util.BaseUIUtil;

import app.webapp.news.NewsWebApp;

import utils.UrlUtil;

/**
 * Web view client that tries to open http and https links that are not the web app's own outside the web view.
 */
public class UrlOverrideWebViewClient extends Gen2BaseWebAppProcessor.WebAppViewClient {

    private final NewsWebAppProcessor processor;

    public UrlOverrideWebViewClient(NewsWebAppProcessor processor) {
        // The parent is an inner class of the processor, so it must be created on that processor
        // instance.
        processor.super();
        this.processor = processor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String uriScheme = uri.getScheme();
        FragmentActivity activity = processor.fragment.getActivityIfSafe();
        NewsWebApp subscription = (NewsWebApp) processor.fragment.getSubscription();
        boolean isInjectedUri = UrlUtil.isHttpScheme(uriScheme) || UrlUtil.isHttpsScheme(uriScheme);
        // Foreign links are tried externally first, the web view loads them only if that fails
        if (isInjectedUri && subscription != null && !subscription.isWebAppUrl(uri.toString())) {
            // Any failure is logged and the link falls through to the default handling below.
            try {
                boolean handled = BaseUIUtil.openUrlExternally(activity, uri, NewsWebAppProcessor.urlLogger(processor));
                if (handled) {
                    return true;
                }
            } catch (Throwable e) {
                NewsWebAppProcessor.errorLogger(processor).err(String.format("failed to open \"%s\" externally", uri), e);
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
