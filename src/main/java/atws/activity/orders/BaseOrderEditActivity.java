/*
 * Base activity for editing an order. Search requests go to a full search with no query text. The
 * order side is resolved from the hosted fragment first and from the launch intent second.
 * Overnight trading actions are forwarded to the fragment when one exists. Each intent started
 * through startActivity or startActivityForResult first receives this activity's subscription
 * counter under delegate keys.
 */
package atws.activity.orders;

import android.content.Intent;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OvernightSwitchable;

import control.Side;

/**
 * Base class (abstract) for the order edit activity.
 */
public abstract class BaseOrderEditActivity<T extends BaseSubscription, U extends BaseOrderEditFragment> extends BaseWitchChildOrdersActivity<T, U> implements OvernightSwitchable {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void startSearch() {
        invokeFullSearch();
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    public abstract void invokeFullSearch(String queryText);

    /**
     * The fragment's side code wins. If there is no fragment, or Side.fromCode maps its code to
     * Side.none, the side falls back to the intent extra, and to 'B' when the intent is null or
     * lacks the extra. For example, no fragment and an extra of 'S' gives 'S'.
     */
    public char getSide() {
        BaseOrderEditFragment f = fragment();
        char res = 0;
        if (f != null) {
            res = f.side();
        }
        if (Side.fromCode(res) == Side.none) {
            res = 'B';
            Intent intent = getIntent();
            if (intent != null) {
                res = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
            }
        }
        return res;
    }

    public void hideAndSuppressOvernightTradingAd() {
        BaseOrderEditFragment f = fragment();
        if (f != null) {
            f.hideAndSuppressOvernightTradingAd();
        }
    }

    @Override
    public void switchToOvernightTrading() {
        BaseOrderEditFragment f = fragment();
        if (f != null) {
            f.switchToOvernightTrading();
        }
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    /**
     * Inserts an identifier of our subscription into started activity's intent.
     *
     * @param intent (inout) to insert identifier into.
     */
    public void insertMineSubscriptionId(final Intent intent) {
        // A value of -1 means this activity's own intent carries no counter, and in that case the
        // started intent gets no delegate extras at all.
        int subscriptionId = getIntent().getIntExtra("atws.intent.counter", -1);
        if (subscriptionId != -1) {
            // The class name is stored next to the id, so the receiver gets both which class the
            // counter belongs to and its value.
            intent.putExtra("atws.intent.counter.class.name.delegate", getClass().getName());
            intent.putExtra("atws.intent.counter.delegate", subscriptionId);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Both start paths insert the delegate extras before calling super, so every launch
        // through these overrides carries them.
        insertMineSubscriptionId(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        insertMineSubscriptionId(intent);
        super.startActivityForResult(intent, requestCode);
    }
}
