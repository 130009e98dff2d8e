package atws.screens.orders;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import app.contracts.ContractDetailsOpener;
import app.navigation.NavigationHub;
import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.screens.regular.Screens;

import java.util.ArrayList;
import java.util.List;

/** What the order tests share: the order entry opened as the app opens it, and the slide of a slider. */
public final class OrderScreens {
    private OrderScreens() {
    }

    /** The order entry of the contract, from the buy button of its contract details. */
    public static OrderEditActivity openBuy(Activity from, String conid) throws Exception {
        Intent details = new ContractDetailsOpener().createDetailsIntent(from, conid, "STK");
        Intent intent = new Intent(from, NavigationHub.getLaunchIntents().getContractDetailsClass()).putExtras(details);
        Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        idle(1000);
        screen.findViewById(R.id.btn_buy).performClick();
        Intent order = started(screen);
        assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
        return open(OrderEditActivity.class, order);
    }

    /**
     * Places a buy limit order far below the price, so that it stays working, and opens the order's screen from its row
     * in the orders and trades page (the list stays behind it).
     */
    static OrderEditActivity openWorkingOrder(RootContainerActivity root) throws Exception {
        OrderEditActivity order = openBuy(root, "265598");
        type(order.findViewById(R.id.quantity_field), "10");
        type(order.findViewById(R.id.price_label), "1");
        slide(order.findViewById(R.id.SliderTransmit));
        accept(order);
        idle(2000);
        Screens.clickMenu(root, "Orders and trades");
        idle(2000);
        ListView list = root.findViewById(R.id.live_orders_list);
        assertEquals(Screens.page(root).toString(), 1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle(500);
        Intent intent = started(root);
        assertNotNull("the row opened no screen", intent);
        OrderEditActivity status = open(OrderEditActivity.class, intent);
        idle(2000);
        return status;
    }

    /** The view, once the screen shows it (within 5 s: the order entry shows its rows once the order rules have come). */
    public static <T extends View> T shown(T view) throws InterruptedException {
        for (int i = 0; i < 50 && !view.isShown(); i++) {
            idle(100);
        }
        assertTrue("the view is not shown", view.isShown());
        return view;
    }

    /** Types the text in the editor, once the screen shows it, and ends with the done key. */
    public static void type(View editor, String text) throws InterruptedException {
        shown(editor);
        ((EditText) editor).setText(text);
        ((EditText) editor).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Accepts the dialog that the screen asked for last. Robolectric's showDialog(id) asks only onCreateDialog(id), which
     * the app leaves to the framework: the dialog is shown the way Android shows it, through onCreateDialog(id, args).
     */
    public static void accept(BaseActivity<?> screen) {
        AlertDialog dialog = (AlertDialog) screen.onCreateDialog(shadowOf(screen).getLastShownDialogId(), new Bundle());
        dialog.show();
        View ok = dialog.findViewById(R.id.okButton);
        (ok != null ? ok : dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /** Picks the item of the text in the drop-down list that a tap on the row's value opens. */
    public static void pick(View value, String text) throws InterruptedException {
        shown(value).performClick();
        idle(200);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            items.add(((TextView) row).getText().toString());
            if (text.equals(items.get(i))) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle(500);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + items);
    }

    /** Slides the slider from its start to its end, as a finger does. */
    public static void slide(View slider) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }
}
