package atws.screens.settings;

import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.config.SettingScreen;

/**
 * The localization page's news language settings row opens the news language page (a screen of the manifest, as a
 * phone needs to start it) with its web view.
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
        assertNotNull("the manifest has no such screen", page.getPackageManager().resolveActivity(intent, 0));
        NewsLanguageSettingsActivity news = open(NewsLanguageSettingsActivity.class, intent);
        assertNotNull("the page has no web view", webView(news.getWindow().getDecorView()));
    }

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
