package atws.screens.impact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.screens.orders.OrderScreens;
import contracts.QuotePersistentItem;

/**
 * An impact order typed in (its quantity editor shown) and slid to buy: the order type and TIF of the new order come
 * from its rules (the default order), so it passes validation and goes out; the screen closes on the
 * stand-in's answer, not before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.ordersubmit", qualifiers = "w360dp-h1800dp")
public class ImpactOrderSubmitTest extends ImpactScreens {
    @Test
    public void slideToBuySubmitsTheOrder() throws Exception {
        RootContainerActivity root = openMainScreen();
        started(root);
        ImpactOrderEditActivity entry = buy(root, "5");
        for (int i = 0; i < 50 && !entry.isFinishing(); i++) {
            idle(100);
        }
        assertTrue("the stand-in's answer did not complete the submit", entry.isFinishing());
    }

    /** Opens the order entry from Buy of the contract details, types the quantity and slides to buy: the order goes out (a tap alone sends none). */
    public static ImpactOrderEditActivity buy(RootContainerActivity root, String qty) throws Exception {
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        cd.findViewById(R.id.btn_buy).performClick();
        ImpactOrderEditActivity entry = open(ImpactOrderEditActivity.class, started(cd));
        idle(1000);
        EditText quantity = OrderScreens.shown(entry.findViewById(R.id.LinearLayoutQTYHolder).findViewById(R.id.QtyEditor));
        quantity.setText(qty);
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        View slider = entry.findViewById(R.id.SliderTransmit);
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, slider.getHeight() / 2f, 0));
        assertFalse("a tap on the slider sent the order", entry.getSubscription().isSubmitting());
        OrderScreens.slide(slider);
        assertTrue("the order did not go out", entry.getSubscription().isSubmitting());
        assertFalse("the submit was reported before the order's answer", entry.isFinishing());
        return entry;
    }
}
