package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.screens.StandInTest;
import atws.shared.persistent.AppConfig;
import app.contracts.ConidExchange;
import contracts.QuotePersistentItem;

/**
 * The FAQ page of a tag: the impact contract details' scoring methodology opens the web app screen, which loads the
 * tag's page under the FAQ's base URL (the backend's "faq" link); the page's keyboard request reaches the app with its
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.faq", qualifiers = "w360dp-h1800dp")
public class FaqTest extends StandInTest {
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void scoringMethodologyOpensItsFaqPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);

        cd.findViewById(R.id.scoring_methodology).performClick();
        Intent intent = started(cd);
        assertNotNull("the scoring methodology opened nothing", intent);
        assertEquals(FAQWebAppActivity.class.getName(), intent.getComponent().getClassName());
        FAQWebAppActivity faq = open(FAQWebAppActivity.class, intent);
        WebView web = webView(faq.getWindow().getDecorView());
        assertNotNull("the FAQ page has no web view", web);
        // the tag's page under the base URL, with the page's parameters
        assertEquals(AppConfig.instance.getBaseUrl("faq") + "impact_methodology?clientLabel=IB", shadowOf(web).getLastLoadedUrl());

        // the page asks for the app's number keyboard with its choices (the message's data), then hides it
        IAPortfolioTest.post(web, "{\"action\":\"user_input_on\",\"data\":{\"text\":\"1\",\"options\":[{\"key\":\"10\",\"value\":\"Ten\"}]}}");
        assertTrue(texts(faq).toString(), texts(faq).contains("Ten"));
        IAPortfolioTest.post(web, "{\"action\":\"user_input_off\"}");
        assertFalse(texts(faq).toString(), texts(faq).contains("Ten"));
    }

    static WebView webView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
