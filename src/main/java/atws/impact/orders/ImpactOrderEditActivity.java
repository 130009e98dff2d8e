/*
 * Hosts one ImpactOrderEditFragment and passes most work on to it. The subscription, order size,
 * new intent extras and back handling all go through the fragment, and each is skipped where the
 * fragment can be null. When the activity is recreated, the restored subscription is bound again
 * to the restored fragment. For global traders outside partner mode, a sell order gets a sell
 * theme overlay.
 */
package atws.impact.orders;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.orders.BaseOrderEditActivity;
import atws.app.R;
import atws.shared.activity.orders.OrderSizeListener;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.util.ThemeUtil;

import control.AllowedFeatures;

import app.taldetra.FeedbackPrompt;

import java.util.Collections;
import java.util.List;

public class ImpactOrderEditActivity extends BaseOrderEditActivity<ImpactOrderEditSubscription, ImpactOrderEditFragment> implements OrderSizeListener {
    @Override
    public ImpactOrderEditSubscription getSubscription() {
        // Null until the fragment exists, so callers must handle a missing subscription.
        return fragment() != null ? fragment().getSubscription() : null;
    }

    @Override
    public ImpactOrderEditFragment createFragment() {
        ImpactOrderEditFragment fragment = new ImpactOrderEditFragment();
        // The fragment reads the same extras the activity was started with.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void childNavigation(boolean isChild) {
    }

    @Override
    public int listId() {
        return -1;
    }

    @Override
    public void invokeFullSearch(String quote) {
    }

    @Override
    public String screenNameForFeedback() {
        return "Order Entry";
    }

    @Override
    public FeedbackPrompt createFeedbackLogic() {
        return new FeedbackPrompt(this) {
            @Override
            public List<View> getFeedbackViews() {
                // The feedback prompt is anchored on the feedback icon; a layout without it gives
                // an empty list.
                View taldeTraIcon = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                return taldeTraIcon != null ? Collections.singletonList(taldeTraIcon) : Collections.<View>emptyList();
            }
        };
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_order_entry_title_source;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Both calls come before super.onCreateGuarded, so the base setup already sees the chosen
        // container type and fullscreen flag.
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
        // After recreation, attachFragment gives the subscription's presenter a new delegate
        // around the restored fragment, so later calls reach this fragment and not the destroyed
        // one.
        if (savedInstanceState != null) {
            ImpactOrderEditSubscription subscription = getSubscription();
            ImpactOrderEditFragment fragment = fragment();
            if (subscription != null && fragment != null) {
                subscription.attachFragment(fragment);
            }
        }
        getWindow().setSoftInputMode(19);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the key is allowed, an open OE2 editor sheet is dismissed first and the key counts
        // as used. Otherwise the fragment navigates away. Both paths return true, so the base
        // handling does not run.
        if (keyCode == 4 && BaseActivity.isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            if (Oe2EditorBottomSheetDialog.dismissEditor(this)) {
                return true;
            }
            fragment().navigateAway();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance; default back handling runs only when it returns
        // false.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            // Only the arguments are replaced; the fragment is not recreated here.
            fragment.setArguments(intent.getExtras());
        }
    }

    @Override
    public void setOrderSize(double size) {
        ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            // With no fragment yet, the size is dropped.
            fragment.setOrderSize(size);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // The extra orderSide defaults to 'B' when absent, which keeps the base theme. For
        // example, 'S' with a dark theme applies the dark sell overlay, with force true so its
        // attributes overwrite the base theme.
        if (AllowedFeatures.isGlobalTrader() && !AllowedFeatures.isPartnerMode()) {
            Intent intent = getIntent();
            char orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
            if (orderSide == 'S') {
                boolean isDarkTheme = ThemeUtil.isDarkTheme(this);
                Resources.Theme theme = getTheme();
                theme.applyStyle(
                        isDarkTheme ? R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark
                                : R.style.ThemeOverlay_Impact_SellThemeOverlay_Light, true);
            }
        }
    }
}
