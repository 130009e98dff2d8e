/*
 * Serves a Backend that allows position values to its only user, logs in as that user, adds a
 * stock to the watchlist through the search and then buys 10 of it. The search result is handed
 * back to the main screen by hand, with the main screen paused and stopped before it and restarted
 * after it, as on a real return from another screen. The whole window is then polled for a fixed
 * row part whose unrealized P&L cell shows a value, and that row must also have a highlight text
 * and a position column.
 */
package atws.screens.layouts;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import app.contract.select.ContractSelectedParcelable;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import backendstub.Backend;

/**
 * The watchlist of a user allowed position values (frank, feature SHOW_POSITION_VALUES): its rows carry the position
 * columns: a stock added from the watchlist's search and then bought shows, once the buy has filled, its unrealized
 * profit and loss on its row beside its symbol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.layouts.positionrow", qualifiers = "w360dp-h1800dp")
public class PositionRowTest {
    @BeforeClass
    public static void startBackendWithPositionValues() throws Exception {
        // Not a subclass of StandInTest, unlike the ImpactScreens tests: the class serves its own
        // Backend and calls the StandInTest helpers statically.
        StandInTest.serve(new Backend(0, Map.of("frank", "pass654")).allow("frank", "SHOW_POSITION_VALUES"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void theRowOfAHeldStockShowsItsPositionCells() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("frank", "pass654");
        ((BaseRegularQuotesFragment) root.fragment()).onAddQuote();
        // The intent that the add-quote action asked the main screen to start.
        Intent searchIntent = StandInTest.started(root);
        // The controller wraps the main screen already running, so pause, stop and the later
        // restart act on that instance and not on a new activity.
        ActivityController<RootContainerActivity> below = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, root), ClassParameter.from(Intent.class, root.getIntent()));
        below.pause().stop();
        QueryContractActivity search = StandInTest.choose(searchIntent, "IBM");
        Intent chosen = shadowOf(search).getResultIntent();
        // receiveResult hands the search's result code and intent to the main screen's
        // onActivityResult, matched to the searchIntent it started.
        shadowOf(root).receiveResult(searchIntent, shadowOf(search).getResultCode(), chosen);
        // Restart, start and resume, in the order Android brings a stopped activity back to the
        // front.
        below.restart().start().resume();
        idle(1500);

        // The conid comes from the chosen contract, so the buy is of the same stock that the
        // watchlist row shows.
        int conid = ContractSelectedParcelable.fromIntent(chosen).conidExchange().conid();
        OrderEditActivity order = OrderScreens.openBuy(root, String.valueOf(conid));
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "2000");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        List<View> rows = new ArrayList<>();
        // Up to 40 rounds of 500 ms, 20 seconds, for the fill and its position values to reach the
        // row.
        for (int i = 0; i < 40 && rows.isEmpty(); i++) {
            idle(500);
            rows = rowsWithUnrealizedPnl(root.getWindow().getDecorView(), new ArrayList<>());
        }
        assertTrue("no watchlist row shows an unrealized P&L: " + texts(root), !rows.isEmpty());
        View row = rows.get(0);
        assertTrue(texts(row).toString(), ((TextView) row.findViewById(R.id.highlight)).getText().length() > 0);
        assertTrue(texts(row).toString(), row.findViewById(R.id.POSITION_HEADER_ID) != null);
    }

    /** The fixed parts of the rows whose unrealized P&L cell is shown with a value. */
    private static List<View> rowsWithUnrealizedPnl(View view, List<View> found) {
        // A fixed row part is not searched further; it is kept only if its P&L cell exists, is
        // shown, which needs every parent visible too, and has text.
        if (view.getId() == R.id.fixedRowId) {
            TextView pnl = view.findViewById(R.id.unrealized_pnl);
            if (pnl != null && pnl.isShown() && pnl.getText().length() > 0) {
                found.add(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rowsWithUnrealizedPnl(((ViewGroup) view).getChildAt(i), found);
            }
        }
        // The list passed in is filled and returned, so each call of the loop above starts from a
        // new empty list.
        return found;
    }
}
