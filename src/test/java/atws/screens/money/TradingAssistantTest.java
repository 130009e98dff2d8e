package atws.screens.money;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/**
 * The trade launchpad's trading assistant tool (its intent, as the toolbox's click starts it; the stand-in sends no
 * allowed features, so the toolbox doesn't offer it) opens the assistant's alert editor, whose add button asks for a
 * contract with the contract search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.mta", qualifiers = "w360dp-h1800dp")
public class TradingAssistantTest extends StandInTest {

    @Test
    public void tradingAssistantAddsAContractFromTheSearch() throws Exception {
        RootContainerActivity root = openMainScreen();
        MtaActivity assistant = open(MtaActivity.class, new Intent(root, MtaActivity.class));
        View add = Screens.find(assistant.getWindow().getDecorView(), assistant.getString(R.string.ADD));
        assertNotNull("no add button in " + texts(assistant), add);
        add.performClick();
        Intent search = nextStarted(assistant);
        assertNotNull("add opened nothing", search);
        assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
    }
}
