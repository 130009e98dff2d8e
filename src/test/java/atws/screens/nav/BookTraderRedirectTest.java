/*
 * Places a working buy of 10 at a price of 1 for conid 6628. It then runs the company search with
 * the BOOK_TRADER redirect, picks IBM and opens the AlraFenActivity that the search starts. The
 * book's table items are unwrapped from ComboModel into BookTraderRow levels and checked: there
 * must be 22 in all, the first 21 one cent apart and within 1% of the contract's last price. The
 * last level must be the user's order, at 1.00 with a bid size of 10 and one buy order. Finally,
 * the visible text must include the top level's price.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import app.contracts.SecType;
import app.fenvenia.AbstractAlraFenSubscription;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.SelectContractIntents;
import combo.model.ComboModel;
import control.ConnectionController;
import storage.BookTraderRow;

/**
 * The book trader's contract search goes on to the book trader, for the stand-in's data is bundled
 * (MARKET_DATA_AVAILABILITY "RB"); its book holds the stand-in's price levels a cent apart around the contract's price,
 * and the level of the user's working buy with its size and order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.booktrader")
public class BookTraderRedirectTest extends StandInTest {

    @Test
    public void bookTraderSearchOpensTheBook() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "6628");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "1");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        // Gives the transmitted order time to settle, so that the book opened next includes its
        // level.
        idle(2000);
        Intent intent = started(choose(SelectContractIntents.newCompanySearchIntent(root, new String[]{SecType.INDEX.toString(), SecType.BAG.toString()},
                SecType.joinTypes(SecType.getPrimaryTypes()), RedirectTarget.BOOK_TRADER), "IBM"));
        assertNotNull("the book trader search opened nothing", intent);
        assertEquals(AlraFenActivity.class.getName(), intent.getComponent().getClassName());
        AlraFenActivity book = open(AlraFenActivity.class, intent);
        idle(1000);
        List<BookTraderRow> levels = ((List<?>) ((AbstractAlraFenSubscription) book.getSubscription()).getTableModel().getItems())
                .stream().map(item -> (BookTraderRow) ((ComboModel) item).getRow()).collect(Collectors.toList());
        String shown = levels.stream().map(l -> l.getBidSize() + " " + l.getPrice()).collect(Collectors.toList()).toString();
        // The last price comes from the record for 6628@SMART, the contract the IBM pick resolves
        // to, and is the reference for the 1% band below.
        double last = Double.parseDouble(ConnectionController.getInstance().getRecordByConid("6628@SMART").lastPrice());
        assertEquals(shown, 22, levels.size());
        // Only the first 21 rows are market levels. Level i must equal the top price minus i cents
        // within 0.001; for example, with a top of 150.10, row 3 must be 150.07, and each level
        // must lie within 1% of the last price.
        for (int i = 0; i < 21; i++) {
            double price = Double.parseDouble(levels.get(i).getPrice());
            assertEquals(shown, Double.parseDouble(levels.get(0).getPrice()) - 0.01 * i, price, 0.001);
            assertTrue(shown + " " + last, Math.abs(price - last) <= last * 0.01);
        }
        // Row 21 is the user's order level, far below the market: a price of 1.00 from the typed
        // 1, a bid size of 10 from the typed quantity, and exactly one buy order.
        BookTraderRow buy = levels.get(21);
        assertEquals(shown, "1.00 10 1", buy.getPrice() + " " + buy.getBidSize() + " " + buy.getBuyOrders().size());
        // the list under the contract panel shows the levels in view
        assertTrue(texts(book).toString(), texts(book).stream().anyMatch(row -> row.trim().equals(levels.get(0).getPrice())));
    }
}
