package atws.screens.regular;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;

import java.util.List;

/** The portfolio page lists the account's positions: a filled buy shows as its position's row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.portfolio", qualifiers = "w360dp-h1800dp")
public class PortfolioPositionsTest extends StandInTest {

    @Test
    public void aFilledBuyShowsAsThePositionsRow() throws Exception {
        RootContainerActivity root = openMainScreen();
        // 3 of the stand-in's stock MMHZ (conid 265598) at a limit far above its price: the order fills at once.
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "3");
        OrderScreens.type(order.findViewById(R.id.price_label), "99999");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(3000);
        Screens.clickMenu(root, "Portfolio");
        idle(3000);
        List<String> page = Screens.page(root);
        assertTrue(page.toString(), page.containsAll(List.of("MMHZ", "3")));
    }
}
