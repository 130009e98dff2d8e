/*
 * Logs in, opens the converter the way the page menu does, and waits until the first spinner has
 * currencies loaded from the backend. The test fails if no currency arrives within the wait.
 */
package atws.screens.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.root.UiHelper;
import atws.activity.converter.ConverterActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The page menu's currency conversion opens the converter with the currencies that the backend serves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.converter")
public class ConverterTest extends StandInTest {

    @Test
    public void converterShowsTheServedCurrencies() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");
        UiHelper.openConverter(main);
        Activity converter = MoreScreens.openStarted(main, ConverterActivity.class);
        // The first Spinner found depth first is taken as the source currency choice.
        Spinner from = MoreScreens.find(converter.getWindow().getDecorView(), Spinner.class);
        assertNotNull("the converter has no currency choice", from);
        // Each round idles the main looper for 100 ms and sleeps 10 ms so background threads can
        // post their results. Up to 100 rounds means about 11 s at most, and the loop stops as
        // soon as the adapter holds one item.
        for (int i = 0; i < 100 && (from.getAdapter() == null || from.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The null check is repeated because the loop also ends when time runs out.
        assertTrue("no currencies to convert from", from.getAdapter() != null && from.getAdapter().getCount() > 0);
        // The selected currency is printed only for the test log.
        System.out.println("   from " + from.getSelectedItem());
    }
}
