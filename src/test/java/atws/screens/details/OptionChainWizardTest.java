/*
 * Checks that the options intent from NavigationHub's account info, built for 265598 with OPT legs
 * and symbol AAPL, starts TwsTortaRexWebAppActivity. That activity must host an
 * ImpactOptionsWizardWebAppFragment whose web view loaded a URL on the host named by the
 * backend.web system property, carrying the legs' type and the symbol.
 */
package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.navigation.NavigationHub;
import app.options.params.OptionsWizardParams;
import atws.activity.main.RootContainerActivity;
import atws.activity.tortarex.TwsTortaRexWebAppActivity;
import atws.app.TwsApp;
import atws.impact.options.wizard.ImpactOptionsWizardWebAppFragment;
import atws.screens.StandInTest;

/** The option chain's web screen, from the intent of the app's options navigator for a stock's options. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.optionchain", qualifiers = "w360dp-h1800dp")
public class OptionChainWizardTest extends StandInTest {

    @Test
    public void optionChainOpensItsWebPage() throws Exception {
        RootContainerActivity main = openMainScreen();
        Intent intent = NavigationHub.getAccountInfo().createOptionsIntent(main, new OptionsWizardParams("265598", "OPT", "AAPL"));
        assertEquals(TwsTortaRexWebAppActivity.class.getName(), intent.getComponent().getClassName());
        TwsTortaRexWebAppActivity chain = open(TwsTortaRexWebAppActivity.class, intent);
        ImpactOptionsWizardWebAppFragment page = (ImpactOptionsWizardWebAppFragment) chain.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof ImpactOptionsWizardWebAppFragment).findFirst().orElse(null);
        assertNotNull("no option chain page", page);
        // The fragment's root view is searched with Details.webView, so the web view may sit at
        // any depth of its layout.
        WebView web = Details.webView(page.getView());
        assertNotNull("no web view", web);
        // The page of the option chain's web app, asked of the web servers (the stand-in's) for the contract's options.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/") && url.contains("legSecType=OPT&symbol=AAPL"));
    }
}
