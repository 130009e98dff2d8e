package atws.screens.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The trade launchpad's trading settings tool (TradingSettingsActivity.openMainScreen, as the toolbox's click calls it;
 * the stand-in sends no allowed features, so the toolbox doesn't offer it) opens the trading presets with their web
 * app's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.tradingsettings", qualifiers = "w360dp-h1800dp")
public class TradingSettingsTest extends StandInTest {

    @Test
    public void tradingSettingsLoadsThePresetsPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        String title = root.getString(R.string.TRADING_PRESETS);
        TradingSettingsActivity.openMainScreen(root, title);
        TradingSettingsActivity settings = Money.openStarted(root, TradingSettingsActivity.class);
        assertTrue(texts(settings).toString(), texts(settings).contains(title));
        assertEquals("settings.html", Money.loadedUrl(settings));
    }
}
