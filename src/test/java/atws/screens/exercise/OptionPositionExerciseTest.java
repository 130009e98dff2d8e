package atws.screens.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.combo.ui.OptionChainPage;
import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.exercise.OptionExerciseActionsBottomSheetFragment;
import atws.activity.exercise.OptionExerciseFragment;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.screens.regular.Screens;
import atws.shared.activity.combo.OptionChainRow;
import backendstub.Backend;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import portfolio.PositionRecord;
import portfolio.PositionUtils;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * An option that the native option chain handed out (its call at the money), bought through its order entry, is a
 * position with its option fields (the stand-in's portfolio, from the session's chain), which the option exercise list
 * (its portfolio request's OE=ALL flag) holds, exercisable: its action sheet's exercise opens the web option exercise
 * page (OptionExerciseUtils -> PageNavigator.openExercise), which hands the option to its web app; the page's exercise,
 * through the app's HTTP bridge, makes the call 100 shares at its strike: the exercise list holds it no more and the
 * portfolio page lists the shares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.exercise.positions", qualifiers = "w360dp-h1800dp")
public class OptionPositionExerciseTest {
    @BeforeClass
    public static void startBackendWithOptions() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("olga", "pass321")).allow("olga", "OPTIONS"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void boughtOptionIsListedForExercise() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("olga", "pass321");
        Intent intent = new ContractDetailsOpener().createDetailsIntent(root, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        OptionChainActivity chain = open(OptionChainActivity.class, started(details));
        idle(2000);
        OptionChainPage page = chain.pageTracker().getCurrentPage();
        OptionChainRow atm = page.findRow(page.getSelectedStrike());
        String call = atm.getSide(true).getConIdEx();
        // the call's order entry, from the buy button of its contract details
        Intent callDetails = new ContractDetailsOpener().createDetailsIntent(chain, String.valueOf(ConidExchange.parseConid(call)), "OPT");
        ContractDetailsActivity2 option = open(ContractDetailsActivity2.class, callDetails);
        idle(1000);
        option.findViewById(R.id.btn_buy).performClick();
        Intent orderIntent = started(option);
        assertEquals(OrderEditActivity.class.getName(), orderIntent.getComponent().getClassName());
        OrderEditActivity order = open(OrderEditActivity.class, orderIntent);
        idle(1000);
        // one contract, at a limit above its price, which the stand-in fills at its price
        OrderScreens.type(order.findViewById(R.id.quantity_field), "1");
        OrderScreens.type(order.findViewById(R.id.price_label), String.valueOf(Math.ceil(order.fragment().dataHolder().limitPrice() * 2)));
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);

        assertNull(Screens.clickMenu(root, "Option exercise"));
        idle(2000);
        assertEquals("OptionExerciseListFragment", root.fragment().getClass().getSimpleName());
        UPortfolio exercise = UPortfolio.forType(UPortfolioType.OPTION_EXERCISE);
        assertEquals(1, exercise.getPositions().size());
        PositionRecord position = exercise.getPositions().get(0);
        assertEquals(String.valueOf(ConidExchange.parseConid(call)), position.getConid());
        assertEquals("OPT", position.getType());
        assertEquals(atm.getStrike(), position.getStrike());
        assertEquals("C", position.getRight());
        assertEquals(page.getExpiry(), position.getExpiry());
        assertTrue(PositionUtils.isExercisable(position));
        // its row's action sheet offers the exercise, which opens the portfolio's page of the option
        OptionExerciseListFragment list = (OptionExerciseListFragment) root.fragment();
        list.onPositionClickAction(position);
        idle(1000);
        Fragment sheet = list.getChildFragmentManager().findFragmentByTag(OptionExerciseActionsBottomSheetFragment.OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG);
        assertNotNull(sheet);
        Button exerciseButton = null;
        for (View v : sheet.getView().getTouchables()) {
            if (v instanceof Button && root.getString(R.string.EXERCISE_OPTION).contentEquals(((Button) v).getText())) {
                exerciseButton = (Button) v;
            }
        }
        assertNotNull(StandInTest.texts(sheet.getView()).toString(), exerciseButton);
        exerciseButton.performClick();
        idle(1000);
        // the web option exercise page, in the main screen, loads the stand-in's page and hands it the option
        RootContainerActivity exercisePage = open(RootContainerActivity.class, started(root));
        idle(2000);
        assertTrue(String.valueOf(exercisePage.fragment()), exercisePage.fragment() instanceof OptionExerciseFragment);
        WebView web = ((OptionExerciseFragment) exercisePage.fragment()).webView();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://" + System.getProperty("backend.web") + "/page/option_exercise"));
        Object bridge = shadowOf(web).getJavascriptInterface("$app");
        bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"ready\",\"data\":{}}");
        idle(500);
        String handshake = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject cex = new JSONObject(new JSONObject(handshake.substring(handshake.indexOf('{'), handshake.lastIndexOf('}') + 1))
                .getJSONObject("data").getString("CEX"));
        String exercised = cex.getString("conidex");
        assertEquals(ConidExchange.parseConid(call), ConidExchange.parseConid(exercised));
        // the page exercises the contract through the app's HTTP bridge: the call becomes 100 shares at its strike
        String request = new JSONObject().put("id", "1").put("method", "POST")
                .put("url", "http://" + System.getProperty("backend.web") + "/tws.proxy/option/exercise")
                .put("body", new JSONObject().put("account", position.getAccount()).put("conidex", exercised).put("quantity", 1).toString()).toString();
        bridge.getClass().getMethod("nativeHttpRequest", String.class).invoke(bridge, request);
        idle(2000);
        String answer = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("underlyingPosition") && answer.contains("100"));
        // the exercise list holds the option no more; the portfolio page lists the 100 shares
        exercisePage.finish();
        assertNull(Screens.clickMenu(root, "Option exercise"));
        idle(3000);
        assertEquals(0, UPortfolio.forType(UPortfolioType.OPTION_EXERCISE).getPositions().size());
        Screens.clickMenu(root, "Portfolio");
        idle(3000);
        List<String> portfolio = Screens.page(root);
        assertTrue(portfolio.toString(), portfolio.containsAll(List.of("MMHZ", "100")));
    }
}
