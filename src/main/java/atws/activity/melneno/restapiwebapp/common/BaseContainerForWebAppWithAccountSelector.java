/*
 * Shows one REST web app fragment inside a holder view and hands it most calls.
 * onViewCreatedGuarded adds the child once, under a fixed tag. Every other method looks it up
 * again through childFragment() and falls back to a default (null, 0, false or empty) while there
 * is none. The container's own subscription does nothing, and an account change reloads the
 * child's web app through its subscription's URL logic.
 */
package atws.activity.melneno.restapiwebapp.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import atws.activity.base.BackPressAction;
import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.NoOpSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;

import account.AccountListener;

import java.util.List;

import org.json.JSONException;

import utils.OptionalValue;

/**
 * A container fragment that shows a REST web app (the child fragment of {@link #createChildWebAppFragment()})
 * under an account selector. Navigation, back press and new intents go to the child; when the account changes
 * the child's web app is loaded again for it, unless the web app changes accounts itself
 * ({@link #changeAccountInApp()}).
 */
public abstract class BaseContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment>
    extends BaseFragment<BaseSubscription> implements IAccountChooserProvider, ConfigMenuHost {

    /**
     * childFragment() finds the child only by this tag, so the add in onViewCreatedGuarded and
     * every lookup must use the same one.
     */
    private static final String CHILD_TAG = "web_app_child";

    /**
     * Kept in a field so accountListener() returns the same object each time; a method reference
     * written inside that method would be a new object on every call.
     */
    private final AccountListener m_accountListener = this::onAccountChanged;

    /** The web app fragment shown inside. */
    public abstract ChildFragmentType createChildWebAppFragment();

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The container subscribes to nothing itself; the child keeps its own subscription, which
        // onAccountChanged reads.
        return new NoOpSubscription(key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(layout(), container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // After a recreation the child fragment manager restores the child under the same tag, so
        // a new one is made only when none is found. commitNow makes it findable as soon as this
        // method returns.
        if (childFragment() == null) {
            getChildFragmentManager().beginTransaction()
                .replace(fragmentHolderId(), createChildWebAppFragment(), CHILD_TAG)
                .commitNow();
        }
    }

    /**
     * fragmentHolderId() must name a view inside this layout; a subclass that overrides one must
     * keep the two matching.
     */
    public int layout() {
        return R.layout.single_fragment;
    }

    public int fragmentHolderId() {
        return R.id.fragment_holder;
    }

    @SuppressWarnings("unchecked")
    public ChildFragmentType childFragment() {
        // Before the fragment is added, getChildFragmentManager() would throw, so null is returned
        // instead. A fragment of another type under the tag also gives null.
        Fragment child = isAdded() ? getChildFragmentManager().findFragmentByTag(CHILD_TAG) : null;
        return child instanceof RestWebAppFragment ? (ChildFragmentType) child : null;
    }

    // ------------------------------------------------------------------ account

    /** True: the web app switches accounts itself; false: it is loaded again for the new account. */
    public boolean changeAccountInApp() {
        return false;
    }

    public AccountListener accountListener() {
        return m_accountListener;
    }

    private void onAccountChanged() {
        ChildFragmentType child = childFragment();
        // With no child, or a subscription without URL logic yet, there is nothing to reload.
        RestWebAppSubscription subscription = child != null ? (RestWebAppSubscription) child.subscription() : null;
        if (subscription != null && subscription.urlLogic != null) {
            // runOnUiThread makes the reload run on the UI thread, whichever thread delivers the
            // account change.
            runOnUiThread(() -> subscription.urlLogic.reloadWebApp(true));
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
    }

    public List<String> displayRules() {
        ChildFragmentType child = childFragment();
        // Null while there is no child.
        return child != null ? child.displayRules() : null;
    }

    // ------------------------------------------------------------------ toolbar

    public String getTitle() {
        ChildFragmentType child = childFragment();
        return child != null ? child.getTitle() : null;
    }

    public int getTitleView() {
        ChildFragmentType child = childFragment();
        // 0 while there is no child.
        return child != null ? child.getTitleView() : 0;
    }

    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.NONE;
    }

    /** Null: the toolbar keeps its state. */
    public Boolean toolbarExpanded() {
        return null;
    }

    public String screenNameForFeedback() {
        // Each subclass reports its own simple class name, not this base class's.
        return getClass().getSimpleName();
    }

    public boolean isPrivacyModeToggleEnabled() {
        ChildFragmentType child = childFragment();
        return child != null && child.isPrivacyModeToggleEnabled();
    }

    // ------------------------------------------------------------------ handed on to the child

    public boolean onBackPressed() {
        ChildFragmentType child = childFragment();
        return child != null && child.onBackPressed();
    }

    public OptionalValue<BackPressAction> getChildBackPressAction() {
        ChildFragmentType child = childFragment();
        // With no child this is an empty value, never null.
        return child != null ? child.backPressAction() : OptionalValue.empty();
    }

    public Boolean onNavMenuClick(View view) {
        ChildFragmentType child = childFragment();
        // Boolean.FALSE, not null, when there is no child.
        return child != null ? child.onNavMenuClick(view) : Boolean.FALSE;
    }

    public void onNewIntent(Intent intent) {
        ChildFragmentType child = childFragment();
        if (child != null) {
            child.onNewIntent(intent);
        }
    }

    /** The activity's layout changed; the web view follows by itself. */
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}
