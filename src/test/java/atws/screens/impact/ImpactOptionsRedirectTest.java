package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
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
import atws.impact.options.ImpactOptionChainActivity;
import atws.impact.search.ImpactQueryContractActivity;
import atws.screens.StandInTest;
import backendstub.Backend;
import options.OptionChainIntents;

/**
 * The impact build's options search (the nav menu's, as the impact trade launchpad's options button starts it) goes
 * on, once the stand-in's quote says the chosen stock is impact eligible, to the impact option chain of that stock, with
 * its expiries and the strikes of the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.impact.optionsredirect", qualifiers = "w360dp-h1800dp")
public class ImpactOptionsRedirectTest {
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
    public void optionsSearchOpensTheImpactChain() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("dave", "pass789");
        ImpactQueryContractActivity search = StandInTest.open(ImpactQueryContractActivity.class, OptionChainIntents.createDefaultIntent(root));
        search.editor().setText("IBM");
        StandInTest.idle(3000);
        while (LauncherActivityTest.nextStarted(search) != null) {
            // what the main screen started meanwhile
        }
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        // the header, then IBM's row
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = LauncherActivityTest.nextStarted(search);
        assertNotNull("the search opened nothing", intent);
        assertEquals(ImpactOptionChainActivity.class.getName(), intent.getComponent().getClassName());
        Activity chain = StandInTest.open(ImpactOptionChainActivity.class, intent);
        StandInTest.idle(3000);
        List<String> texts = StandInTest.texts(chain);
        // 6628 is IBM at the stand-in: its chain, with its next expiry first and its strikes around its price, 10 apart
        assertTrue(texts.toString(), texts.contains("6628@SMART") && texts.get(2).matches("\\d{8}"));
        assertTrue(texts.toString(), texts.containsAll(List.of("690 USD", "700 USD", "710 USD")));
    }
}
