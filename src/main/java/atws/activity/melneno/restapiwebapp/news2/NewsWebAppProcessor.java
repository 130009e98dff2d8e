/*
 * Web app processor for news fragments. It keeps the news fragment so that its
 * UrlOverrideWebViewClient can reach the fragment's activity and subscription, and it exposes its
 * logger to that client.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.webkit.WebViewClient;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;

import text.Logger;

public class NewsWebAppProcessor extends Gen2BaseWebAppProcessor {

    /**
     * Read by UrlOverrideWebViewClient to get the activity and the subscription for each URL
     * check.
     */
    protected final BaseNewsFragment fragment;

    public NewsWebAppProcessor(BaseNewsFragment fragment, WebDrivenHost melneNoHost) {
        super(melneNoHost);
        this.fragment = fragment;
    }

    @Override
    public String getProcessorName() {
        return "BaseNewsFragment.Gen2BaseWebAppProcessor";
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new UrlOverrideWebViewClient(this);
    }

    /**
     * urlLogger and errorLogger both return this processor's logger; the client uses one to open
     * URLs and the other to report failures.
     */
    public static Logger urlLogger(NewsWebAppProcessor p) {
        return p.getLogger();
    }

    public static Logger errorLogger(NewsWebAppProcessor p) {
        return p.getLogger();
    }
}
