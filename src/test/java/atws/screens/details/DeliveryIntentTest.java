/*
 * Checks that the trading settings' delivery entry starts DeliveryIntentActivity and that this
 * screen loads delivery_intent.html into a web view. The test opens the main screen, reads the
 * intent that the entry started, launches that activity, then searches its window for the web view
 * with Details.webView.
 */
package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The futures' delivery page, from the trading settings' delivery entry (TradingSettingsActivity.openDeliveryPage). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.delivery", qualifiers = "w360dp-h1800dp")
public class DeliveryIntentTest extends StandInTest {

    @Test
    public void deliveryPageOpensItsWebPage() throws Exception {
        RootContainerActivity main = openMainScreen();
        TradingSettingsActivity.openDeliveryPage(main);
        // started returns the intent the main screen last asked for; null means the entry started
        // nothing, which the next assertion reports.
        Intent intent = started(main);
        assertNotNull("the delivery page didn't open", intent);
        assertEquals(DeliveryIntentActivity.class.getName(), intent.getComponent().getClassName());
        DeliveryIntentActivity delivery = open(DeliveryIntentActivity.class, intent);
        // The whole decor view is searched depth-first, so the first web view in child order is
        // the one checked.
        WebView web = Details.webView(delivery.getWindow().getDecorView());
        assertNotNull("no web view", web);
        // The page of all the delivery intents (no contract given).
        assertEquals("delivery_intent.html", shadowOf(web).getLastLoadedUrl());
    }
}
