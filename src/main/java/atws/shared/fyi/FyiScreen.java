/*
 * Contract an FYI screen implements to supply its subscription, list and content views, activity,
 * an FYI id to expand, update delivery and authentication start.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ResultCallback;

public interface FyiScreen {
    FyiSubscriptionBase subscription();

    String fyiIdToExpand();

    void startFullAuthenticationIfNeeded(ResultCallback r);

    void updateArrived(Bundle b);

    BaseSubscription getSubscription();

    ScrollControlListView listView();

    View contentView();

    Activity activity();
}
