/*
 * Hosts the AlraFen book for one screen by owning a single AlraFenPanel built from the argument
 * string and answering the AlraFenHost calls through that panel and its model. When a screen is
 * attached through attachActivity or onResult, the book is invalidated if the dark-theme result
 * differs from the one last seen. pause() cancels the model's resubscribe and marks a reload as
 * pending, and resume() clears that mark and refreshes the model's logic. onResume calls the
 * model's onHide and registers with SubscriptionKeys, while onPause calls its onDispose.
 */
package app.fenvenia;

import android.app.Activity;
import android.content.Context;

import app.alrafen.OrderScreenHost;

import app.bridge.SubscriptionKeys;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHost;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.alrafen.AlraFenHost;
import atws.shared.activity.alrafen.AlraFenModel;
import atws.shared.activity.alrafen.AlraFenPanel;
import atws.shared.util.ThemeUtil;

import orders.OrderRulesResponse;

/**
 * Subscription that allows to use AlraFen UI.
 */
public abstract class AbstractAlraFenSubscription extends ActivityHost implements AlraFenHost {
    /**
     * Created once in the constructor and read by every delegating getter and setter below, so it
     * is never null after construction.
     */
    public final AlraFenPanel alraFenHelper;
    /**
     * Holds the last ThemeUtil.isDarkTheme result. It stays null until the first screen with a
     * context is seen, which forces the first invalidate().
     */
    public Boolean lastIsTablet = null;

    public AbstractAlraFenSubscription(BaseSubscription.SubscriptionKey key, String argsStr) {
        super(key);
        // The subscription is passed in twice, once for each of the panel's first two parameters,
        // so the panel can call back into it.
        alraFenHelper = new AlraFenPanel(this, this, argsStr);
    }

    /** True from pause() until resume(): the paused book waits for a reload when its screen comes back. */
    public boolean pendingRequest;

    public void pause() {
        pendingRequest = true;
        // Cancelling here keeps the model from resubscribing while the book is paused; resume() is
        // the call that brings it back.
        alraFenHelper.getModel().cancelResubscribe();
    }

    public boolean isPendingRequest() {
        return pendingRequest;
    }

    /** The screen the book is shown on: the bound fragment, else the activity; null while none is attached. */
    public Object getTarget() {
        Object fragment = fragment();
        return fragment != null ? fragment : activity();
    }

    public void attachActivity(BaseActivity a) {
        // The base onCreate runs even for null, but the theme check is skipped in that case.
        super.onCreate(a);
        if (a != null) {
            boolean dt = ThemeUtil.isDarkTheme(a);
            // For example, the first attach sees null and invalidates. A later attach with the
            // same boolean leaves the view alone, and a switch from light to dark invalidates
            // again.
            if (lastIsTablet == null || dt != lastIsTablet) {
                invalidate();
                lastIsTablet = dt;
            }
        }
    }

    /** The screen that shows the book; null while none is attached. */
    public abstract OrderScreenHost orderScreenHost();

    @Override
    public OrderScreenHost getActivityView() {
        return orderScreenHost();
    }

    /** A contract search starts from the book: no resubscribe is pending while it runs. */
    public void onInlineSearch() {
        pause();
    }

    public void resume() {
        pendingRequest = false;
        // This must follow pause(). It clears the flag first and then asks the model to reload its
        // logic.
        alraFenHelper.getModel().refreshLogic();
    }

    @Override
    public Runnable getEmptyAction() {
        return NO_OP_TASK;
    }

    @Override
    public ActivityHost.MessageAction getActionHelper() {
        return alraFenHelper.getOptionHelper();
    }

    @Override
    public ActivityHost getActivityBase() {
        return this;
    }

    @Override
    public long getUpdateTime() {
        return alraFenHelper.getLastUpdate();
    }

    @Override
    public AlraFenModel getTableModel() {
        return alraFenHelper.getModel();
    }

    public OrderRulesResponse getRulesResponse() {
        // Nothing is cached here: each call reads the order rules from the model's current logic
        // object.
        return alraFenHelper.getModel().getLogic().getOrderRules();
    }

    @Override
    public AlraFenPanel.CancelOrdersAction getCancelAction() {
        return alraFenHelper.getCancelAction();
    }

    @Override
    public void setUpdateTime(long updateTime) {
        alraFenHelper.setLastUpdate(updateTime);
    }

    @Override
    public ActivityHost.ActivityHandler getRowHelper() {
        return alraFenHelper.getRowHelper();
    }

    // ---------------------------- Activity fragment callbacks ..BEGIN

    @Override
    public void onCreate(Activity a) {
        // The cast requires a BaseActivity, and any other Activity throws ClassCastException.
        attachActivity((BaseActivity) a);
    }

    @Override
    public void onResult(FragmentHost source) {
        super.onResult(source);
        // This is the same theme check as attachActivity but uses the fragment's context. When
        // that context is null, nothing is invalidated and the stored value is kept.
        Context c = source.getFragment().getContext();
        if (c != null) {
            boolean darkTheme = ThemeUtil.isDarkTheme(c);
            if (lastIsTablet == null || darkTheme != lastIsTablet) {
                invalidate();
                lastIsTablet = darkTheme;
            }
        }
    }

    @Override
    public void onResume() {
        logger().log(".onSubscribe", true);
        // On subscribe, the model gets onHide before this host is registered with
        // SubscriptionKeys.
        alraFenHelper.getModel().onHide();
        SubscriptionKeys.register(this);
    }

    @Override
    public void onPause() {
        logger().log(".onUnsubscribe", true);
        // On unsubscribe, the model's state is disposed. pause() is the separate call that marks a
        // reload as pending.
        alraFenHelper.getModel().onDispose();
    }

    // ---------------------------- Activity fragment callbacks ..END
}
