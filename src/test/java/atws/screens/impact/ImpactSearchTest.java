package atws.screens.impact;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.search.ImpactQueryContractActivity;
import atws.screens.StandInTest;
import atws.shared.util.SearchLauncher;
import backendstub.Backend;

/**
 * The impact flavour's search lists as the user types (type-ahead, a feature that the backend allows: the stand-in's
 * dave has it): typing a symbol asks the backend ("CS") and lists its stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.impact.search", qualifiers = "w360dp-h1800dp")
public class ImpactSearchTest {
    @BeforeClass
    public static void startBackendWithTypeAhead() throws Exception {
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
        StandInTest.idle(3000);
        assertTrue(StandInTest.texts(search).toString(), StandInTest.texts(search.findViewById(R.id.type_ahead_result_list)).stream()
                .anyMatch(text -> text.contains("IBM")));
    }
}
