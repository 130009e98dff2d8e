/*
 * Follows the localization page's news language row to NewsLanguageSettingsActivity, then checks
 * how that page's web view handles an outside link. The test first confirms that the row's intent
 * resolves through the package manager and opens the page. It then registers a browser activity
 * that accepts https view intents and hands the web view client a request for an article. The
 * client must take over that load and start a view intent carrying the article's URI.
 */
package atws.screens.settings;

import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.config.SettingScreen;

/**
 * The localization page's news language settings row opens the news language page (a screen of the manifest, as a
 * phone needs to start it) with its web view, which opens a link to a foreign article outside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.newslanguage", qualifiers = "w360dp-h1800dp")
public class NewsLanguageTest extends StandInTest {

    @Test
    public void newsLanguageRowOpensItsPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        SettingsActivity.openSettingsScreenIfAuthorized(root, SettingScreen.LOCALIZATION);
        SettingsActivity page = open(SettingsActivity.class, started(root));
        View row = find(page.getWindow().getDecorView(), "News language settings");
        assertNotNull(texts(page).toString(), row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent intent = started(page);
        assertNotNull("the row opened nothing", intent);
        assertEquals(NewsLanguageSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // resolveActivity returns null unless the package manager knows an activity for the
        // intent, so this checks that the screen is declared, not only that it can be opened by
        // class.
        assertNotNull("the manifest has no such screen", page.getPackageManager().resolveActivity(intent, 0));
        NewsLanguageSettingsActivity news = open(NewsLanguageSettingsActivity.class, intent);
        WebView view = webView(news.getWindow().getDecorView());
        assertNotNull("the page has no web view", view);
        // a link to a foreign article opens outside the web view, in the phone's browser
        Uri article = Uri.parse("https://www.example.com/article");
        // Registering this component with a VIEW filter for https in the default category lets an
        // https view intent resolve to an activity.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // The activity is added before its filter, because the shadow package manager attaches
        // filters to activities it already holds.
        shadowOf(news.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(news.getPackageManager()).addIntentFilterForActivity(browser, links);
        // A true result from shouldOverrideUrlLoading means the web view does not load the URL
        // itself.
        assertTrue("the web view loads the article", shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(article)));
        Intent viewer = started(news);
        // A null intent is mapped to null, so the equality assert fails with a message rather than
        // a NullPointerException.
        assertEquals(article, viewer != null ? viewer.getData() : null);
    }

    /**
     * Builds a minimal main-frame GET request with a user gesture, no redirect and no headers,
     * which is the shape of a tapped link.
     */
    private static WebResourceRequest link(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Depth-first search for the first WebView at or under the view, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
