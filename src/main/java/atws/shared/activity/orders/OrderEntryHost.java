/*
 * Gives order fields an activity, view lookup, failure reporting and main-order updates.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public interface OrderEntryHost {
    Activity getActivity();

    View findViewById(int id);

    void orderRequestFailed(String msg);

    void updateMainOrderFromOrderData();
}
