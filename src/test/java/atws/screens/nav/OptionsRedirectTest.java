package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.persistent.AppConfig;
import options.OptionChainIntents;

/**
 * The nav menu's options search goes on to the option chain of the chosen contract: the web chain, or the native chain
 * where the user shows the legacy chains, with the contract's strikes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.optionsredirect", qualifiers = "w360dp-h1800dp")
public class OptionsRedirectTest extends StandInTest {

    @Test
    public void optionsSearchOpensTheChain() throws Exception {
        RootContainerActivity root = openMainScreen();
        Intent web = started(choose(OptionChainIntents.createDefaultIntent(root), "IBM"));
        assertEquals(WebAppComboActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("6628@SMART", WebAppComboFragment.webappStartParams(web.getExtras()).getUnderlyingConidEx().conidEx());
        assertFalse("the web chain closed", open(WebAppComboActivity.class, web).isFinishing());

        AppConfig.instance.setShowLegacyOptionChains(true);
        Intent intent = started(choose(OptionChainIntents.createDefaultIntent(root), "IBM"));
        assertEquals(OptionChainActivity.class.getName(), intent.getComponent().getClassName());
        Activity chain = open(OptionChainActivity.class, intent);
        idle(2000);
        List<String> texts = texts(chain);
        // the first expiry's page, with IBM's strikes around its price
        assertTrue(texts.toString(), texts.get(0).matches("\\d{8}") && texts.contains("700"));
    }
}
