/*
 * Runs with the impactBuild system property set for the whole class and checks two drawer entries.
 * Help must start AccountMenuSubActivity with a title beginning with "Help". Disclosure must start
 * ImpactLegalActivity, which only has to open without throwing.
 */
package atws.screens.nav;

import static atws.screens.regular.Screens.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity;
import atws.app.TwsApp;
import atws.impact.legal.ImpactLegalActivity;
import atws.screens.StandInTest;

/** The impact menu's help entry opens the account menu's help page, and its disclosure entry the legal page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.impactdrawer", qualifiers = "w360dp-h2400dp")
public class ImpactDrawerEntriesTest extends StandInTest {

    /**
     * The property is set before any test runs, so the app code that reads it sees it from the
     * start.
     */
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    /**
     * The property is cleared afterwards, so test classes that run later in the same JVM see the
     * regular build.
     */
    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void helpAndDisclosureOpenTheirScreens() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        Intent help = clickMenu(root, "Help");
        assertNotNull("the help entry opened nothing", help);
        assertEquals(AccountMenuSubActivity.class.getName(), help.getComponent().getClassName());
        AccountMenuSubActivity helpScreen = open(AccountMenuSubActivity.class, help);
        assertTrue(String.valueOf(helpScreen.getTitle()), String.valueOf(helpScreen.getTitle()).startsWith("Help"));

        Intent legal = clickMenu(root, "Disclosure");
        assertNotNull("the disclosure entry opened nothing", legal);
        assertEquals(ImpactLegalActivity.class.getName(), legal.getComponent().getClassName());
        // open is called only so that the test fails if the legal page throws while starting; no
        // further check follows.
        open(ImpactLegalActivity.class, legal);
    }
}
