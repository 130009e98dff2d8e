/*
 * Runs the impact search against a Backend that grants the type-ahead feature to its only user,
 * with the impact build property set for the whole class and cleared after it. The test first
 * checks that typing a symbol fills the type-ahead result list. It then drives an
 * ImpactSearchSubscription directly: a top-companies load is followed at once by a cleared query,
 * and the popular companies list, holding one saved recent search, must keep that one entry once
 * the load's answer could have come.
 */
package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contracts.ConidExchange;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.search.ImpactQueryContractActivity;
import atws.impact.search.ImpactRecentSearch;
import atws.impact.search.ImpactSearchSubscription;
import atws.screens.StandInTest;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.SearchLauncher;
import backendstub.Backend;
import control.Record;

/**
 * The impact flavour's search lists as the user types (type-ahead, a feature that the backend allows: the stand-in's
 * dave has it): typing a symbol asks the backend ("CS") and lists its stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.impact.search", qualifiers = "w360dp-h1800dp")
public class ImpactSearchTest {
    @BeforeClass
    public static void startBackendWithTypeAhead() throws Exception {
        // Set before the Backend starts and any screen opens, and cleared in the AfterClass, so
        // classes run after this one do not inherit the impact build.
        System.setProperty("impactBuild", "true");
        StandInTest.serve(new Backend(0, Map.of("dave", "pass789")).allow("dave", "TYPE_AHEAD"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
        System.clearProperty("impactBuild");
    }

    @Test
    public void typingASymbolListsItsStock() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("dave", "pass789");
        ImpactQueryContractActivity search = StandInTest.open(ImpactQueryContractActivity.class, SearchLauncher.createBaseIntent(root));
        search.editor().setText("IBM");
        // The wait gives the query time to reach the Backend and its answer time to fill the list;
        // the assertion message prints every text of the screen, so a failure shows what was
        // listed instead.
        StandInTest.idle(3000);
        assertTrue(StandInTest.texts(search).toString(), StandInTest.texts(search.findViewById(R.id.type_ahead_result_list)).stream()
                .anyMatch(text -> text.contains("IBM")));

        // an industry chosen and cleared again before its top companies came: the recent searches shown since stay
        ImpactRecentSearch.Companion.saveSearch(root, "IBM", new ConidExchange("6628@SMART"), null);
        // A new subscription of its own, apart from the screen's, so loadTopCompanies and the
        // setQuery(null) right after it meet without any typing on the screen.
        ImpactSearchSubscription companies = new ImpactSearchSubscription(BaseSubscription.SubscriptionKey.DEFAULT, false, null);
        companies.loadTopCompanies(search, "tech");
        companies.setQuery(null);
        // The reference is taken before the idle and checked after it, once a late top-companies
        // answer could have come in; its single entry is the recent search saved above.
        List<Record> recents = companies.getPopularCompanies();
        StandInTest.idle(3000);
        assertEquals(1, recents.size());
    }
}
