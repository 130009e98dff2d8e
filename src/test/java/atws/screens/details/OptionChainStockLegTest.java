package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import request.SelectedLeg;

/**
 * The combo builder of the native option chain: a tap on the underlying's row opens it, and once the backend gave the
 * stock leg its add leg button adds the stock to the combo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.chainstockleg", qualifiers = "w360dp-h1800dp")
public class OptionChainStockLegTest extends StandInTest {

    @Test
    public void addLegButtonAddsTheStock() throws Exception {
        Activity main = openMainScreen();
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        OptionChainActivity chain = open(OptionChainActivity.class, started(details));
        idle(2000);
        View addLeg = chain.findViewById(R.id.add_leg_button);
        // the builder closed: no add leg button
        assertEquals(View.GONE, addLeg.getVisibility());
        chain.findViewById(R.id.record_row).performClick();
        idle(500);
        assertEquals(View.VISIBLE, addLeg.getVisibility());
        addLeg.performClick();
        idle(500);
        List<?> legs = chain.getSubscription().getLegSet().getLegs();
        assertEquals(1, legs.size());
        SelectedLeg leg = (SelectedLeg) legs.get(0);
        assertTrue(leg.getLeg().isStockLeg());
        assertEquals(265598, ConidExchange.parseConid(leg.getLeg().getConIdEx()));
        // the combo panel's row of the leg
        assertEquals(View.VISIBLE, chain.findViewById(R.id.legs_section).getVisibility());
        assertTrue(((android.view.ViewGroup) chain.findViewById(R.id.leg_container)).getChildCount() == 1);
    }
}
