package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.account.details.AccountDetailsActivity;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.ui.component.GuardedWebView;
import ssoserver.ServerRequest;

/**
 * An SSO page: the impact account details' manage button opens the web app screen that signs on (the web app screen of
 * ActivityFactory) with the account management request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.sso", qualifiers = "w360dp-h1800dp")
public class SsoPageTest extends StandInTest {
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void manageAccountOpensTheSignOnScreen() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        Intent accountSummary = Screens.clickMenu(root, "U2903040");
        assertNotNull("the account summary opened nothing", accountSummary);
        AccountDetailsActivity details = open(AccountDetailsActivity.class, accountSummary);

        // the phone has a current WebView, which the internal browser's pages need (Robolectric's device has none)
        GuardedWebView.state(GuardedWebView.State.AVAILABLE);
        // the account header, the list's first row
        RecyclerView list = details.findViewById(R.id.recycler);
        list.getChildAt(0).findViewById(R.id.manageAccountButton).performClick();
        idle(500);
        Intent intent = started(details);
        assertNotNull("the manage button opened nothing", intent);
        assertEquals(Gen2WebViewActivity.class.getName(), intent.getComponent().getClassName());
        Gen2WebViewActivity page = open(Gen2WebViewActivity.class, intent);
        // the screen signs on with the request (Gen2WebViewSubscription: once the backend's features have arrived, which
        // the stand-in sends only for users started with some)
        assertEquals(ServerRequest.ACCOUNT_MANAGEMENT, page.fragment().webAppInitData().ssoRequest());
    }
}
