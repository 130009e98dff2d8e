/*
 * Checks that the option chain's settings limit which expiries it loads. The test opens the
 * details of contract 265598 as a stock, opens its option chain through a controller, and records
 * the chain's page expiries. It then clicks the "Settings" button, opens the settings activity
 * from the intent that started, and picks the one-month period. Leaving the settings produces a
 * result, which is delivered to the chain before it is restarted and resumed. The reloaded
 * expiries must be fewer, none later than a month from today, and the current page must be the
 * first. find and findOrNull search the view tree by type and exact text.
 */
package atws.screens.chainsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import app.combo.ui.OptionChainPage;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.persistent.ChainSettingsRowData;

/**
 * The option chain's settings button opens the chain settings of its underlying; a time period chosen there and saved
 * on leaving reloads the chain with the expiries of that period only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.chainsync.chainsettings", qualifiers = "w360dp-h1800dp")
public class ChainSettingsTest extends StandInTest {

    @Test
    public void timePeriodChosenInTheSettingsLimitsTheChainsExpiries() throws Exception {
        Activity main = openMainScreen();
        // The details intent is built from the contract id and the security type "STK".
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        // A controller is kept here, not just the activity, so the chain can later be paused,
        // stopped, restarted and resumed.
        ActivityController<OptionChainActivity> controller = Robolectric.buildActivity(OptionChainActivity.class, started(details)).setup();
        OptionChainActivity chain = controller.get();
        idle(2000);
        List<String> before = expiries(chain);
        // BASIC_ISO_DATE gives fixed-width yyyyMMdd digits, whose text order matches date order.
        // The expiry comparisons below therefore compare strings and rely on expiries having the
        // same form.
        String lastDay = LocalDate.now().plusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // There must be at least one expiry after the limit; otherwise shrinking to one month
        // could not be seen.
        assertTrue(before.toString(), before.stream().anyMatch(expiry -> expiry.compareTo(lastDay) > 0));

        find(chain.getWindow().getDecorView(), Button.class, "Settings").performClick();
        Intent settingsIntent = started(chain);
        // The intent must target ChainSettingsActivity before it is used to open that screen.
        assertEquals(ChainSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        controller.pause().stop();
        ChainSettingsActivity settings = open(ChainSettingsActivity.class, settingsIntent);
        find(settings.getWindow().getDecorView(), RadioButton.class, ChainSettingsRowData.MONTH_1.translatedValue()).performClick();
        // Leaving with back must finish the settings; the shadow then holds the result code and
        // intent handed to the chain.
        settings.onBackPressed();
        ShadowActivity result = shadowOf(settings);
        assertTrue(settings.isFinishing());

        shadowOf(chain).receiveResult(settingsIntent, result.getResultCode(), result.getResultIntent());
        controller.restart().start().resume();
        idle(2000);
        List<String> after = expiries(chain);
        // The new list must be non-empty, strictly shorter than before, and contain no expiry
        // after the limit; the message shows both lists.
        assertTrue(before + " -> " + after, !after.isEmpty() && after.size() < before.size()
                && after.stream().allMatch(expiry -> expiry.compareTo(lastDay) <= 0));
        // After the reload, the chain must be positioned on the earliest remaining page.
        assertEquals(after.get(0), chain.pageTracker().getCurrentPage().getExpiry());
    }

    private static List<String> expiries(OptionChainActivity chain) {
        return chain.pageTracker().getPages().stream().map(OptionChainPage::getExpiry).collect(Collectors.toList());
    }

    /** The view of the type that shows the text. */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        // The assertion message names the type and text looked for, so a failure shows which
        // control is missing.
        T found = findOrNull(view, type, text);
        assertNotNull("no " + type.getSimpleName() + " " + text, found);
        return found;
    }

    private static <T extends TextView> T findOrNull(View view, Class<T> type, String text) {
        // A view matches only if it is of the given type and its whole text equals the given text;
        // containing the text is not enough.
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
            return type.cast(view);
        }
        // Only a ViewGroup has children to search. The search is depth-first in child order, and
        // the first match found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findOrNull(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
