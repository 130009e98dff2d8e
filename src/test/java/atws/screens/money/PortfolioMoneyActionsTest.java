/*
 * Logs in, opens the portfolio positions screen from its nav menu entry's intent, and builds the
 * view of its page menu's first item through the same view holder the menu uses. The test checks
 * that view's texts for the account and the two money actions. It then taps close positions and
 * expects a refusal toast and no started screen.
 */
package atws.screens.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.configmenu.PageConfigViewHolder;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;

/**
 * The head of the portfolio's page menu (its first item, shown as the menu's item holder shows it) names the account
 * and holds its money actions; the stand-in sends no allowed features, so close positions is refused with its notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.portfolio", qualifiers = "w360dp-h1800dp")
public class PortfolioMoneyActionsTest extends StandInTest {

    @Test
    public void portfolioMenuHeadHoldsTheMoneyActions() throws Exception {
        RootContainerActivity main = openMainScreen();
        // The screen is built from the entry's own intent, so no drawer click is needed; the key
        // is used exactly as the items map holds it.
        RootContainerActivity portfolio = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("POTFOLIO_POSITIONS").getIntent());
        ConfigMenuHost page = (ConfigMenuHost) portfolio.fragment();
        PageConfigContext head = page.configItemsList().get(0);
        assertEquals("PortfolioConfigHeader", head.getAutomationId());
        // The holder inflates the item into a detached FrameLayout parent, so its rootView is
        // searched directly rather than through the screen's window.
        View view = new PageConfigViewHolder(head, portfolio.getLayoutInflater(), new FrameLayout(portfolio), page, portfolio).rootView;
        // containsAll ignores order and extra texts, so other labels in the head don't fail the
        // check.
        assertTrue(texts(view).toString(), texts(view).containsAll(List.of("U2903040", portfolio.getString(R.string.CLOSE_POSITIONS),
                portfolio.getString(R.string.CONVERT))));

        view.findViewById(R.id.closePositionsButton).performClick();
        // The 300 ms idle lets the click's handling and its toast run before the checks.
        idle(300);
        // Null here means the refused action started no activity.
        assertNull(LauncherActivityTest.nextStarted(portfolio));
        assertEquals("Feature is unavailable for account: " + portfolio.getString(R.string.CLOSE_POSITIONS), ShadowToast.getTextOfLatestToast());
    }
}
