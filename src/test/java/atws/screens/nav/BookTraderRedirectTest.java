package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contracts.SecType;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.SelectContractIntents;
import control.ConnectionController;

/**
 * The book trader's contract search goes on to the book trader, for the stand-in's data is bundled
 * (MARKET_DATA_AVAILABILITY "RB"); its book lists the stand-in's price levels a cent apart around the contract's price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.booktrader")
public class BookTraderRedirectTest extends StandInTest {

    @Test
    public void bookTraderSearchOpensTheBook() throws Exception {
        RootContainerActivity root = openMainScreen();
        Intent intent = started(choose(SelectContractIntents.newCompanySearchIntent(root, new String[]{SecType.INDEX.toString(), SecType.BAG.toString()},
                SecType.joinTypes(SecType.getPrimaryTypes()), RedirectTarget.BOOK_TRADER), "IBM"));
        assertNotNull("the book trader search opened nothing", intent);
        assertEquals(AlraFenActivity.class.getName(), intent.getComponent().getClassName());
        AlraFenActivity book = open(AlraFenActivity.class, intent);
        idle(1000);
        // the book's list stands under the contract panel
        View panel = book.findViewById(R.id.contract_panel);
        LinearLayout parent = (LinearLayout) panel.getParent();
        List<String> rows = texts(parent.getChildAt(parent.indexOfChild(panel) + 1));
        double last = Double.parseDouble(ConnectionController.getInstance().getRecordByConid("6628@SMART").lastPrice());
        assertTrue(rows.toString(), rows.size() >= 5);
        for (int i = 0; i < rows.size(); i++) {
            double price = Double.parseDouble(rows.get(i).trim());
            assertEquals(rows.toString(), Double.parseDouble(rows.get(0).trim()) - 0.01 * i, price, 0.001);
            assertTrue(rows + " " + last, Math.abs(price - last) <= last * 0.01);
        }
    }
}
