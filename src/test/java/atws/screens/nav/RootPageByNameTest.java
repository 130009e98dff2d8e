package atws.screens.nav;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The main screen opened on a page named by its class name, as the web apps' return to the main screen does (Gen2WebViewSubscription). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.rootbyname")
public class RootPageByNameTest extends StandInTest {

    @Test
    public void landingPageOpensByItsClassName() throws Exception {
        RootContainerActivity main = openMainScreen();
        String landing = NavigationHub.getInstance().getMainActivityFragmentClassName();
        Intent intent = new Intent(main, RootContainerActivity.class).putExtra("atws.root.fragment", landing).putExtra("open_in_root", true);
        RootContainerActivity page = open(RootContainerActivity.class, intent);
        assertEquals(landing, page.fragment().getClass().getName());
    }
}
