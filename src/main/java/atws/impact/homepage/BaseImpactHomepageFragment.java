/*
 * Base homepage fragment for the Impact screens. It uses a plain HomepageSubscription, hides the
 * in-page account chooser and config items, and attaches an AccountSpinner to each toolbar of the
 * hosting activity. Spinners are created on each resume and destroyed on pause and on destroy, so
 * the list holds live spinners only while the fragment is resumed. Vertical scrolling of a
 * NestedScrollingWebView is forwarded to the host's shrinkExpandFab when the host is a
 * TradeLaunchpadActivity.
 */
package atws.impact.homepage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.homepage.HomepageFragment;
import atws.app.R;
import atws.shared.account.oe2.AccountSpinner;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.component.NestedScrollingWebView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.homepage.HomepageSubscription;
import impact.toolbar.ImpactActivityHelper;

import org.json.JSONException;

public abstract class BaseImpactHomepageFragment extends HomepageFragment<HomepageSubscription> {
    /**
     * One spinner per toolbar of the host activity; filled in onResumeGuarded and emptied by
     * destroyAccSpinnerHolder.
     */
    private final List<AccountSpinner> m_accountSpinnerHolder = new ArrayList<>();

    @Override
    public HomepageSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objArr) {
        return new HomepageSubscription(subscriptionKey);
    }

    /**
     * Destroys every spinner before clearing, so none is dropped from the list while still set up;
     * a second call finds an empty list and does nothing.
     */
    private void destroyAccSpinnerHolder() {
        for (AccountSpinner accountSpinner : m_accountSpinnerHolder) {
            accountSpinner.destroy();
        }
        m_accountSpinnerHolder.clear();
    }

    @Override
    public IAccountChooserProvider.AccountChoicerMode accountChoicerMode() {
        return IAccountChooserProvider.AccountChoicerMode.HIDE;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // A new empty list on each call, matching configItemsPresent returning false.
        return new ArrayList();
    }

    @Override
    public boolean configItemsPresent() {
        return false;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout_with_acc_chooser;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Normally already empty here, because pause destroyed and cleared the previous spinners.
        m_accountSpinnerHolder.clear();
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // getActivity() returns null when the fragment is not attached; then no spinners are made.
        if (baseActivity != null) {
            for (Object obj : baseActivity.getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSpinner(baseActivity, (View) obj));
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
        super.onViewCreatedGuarded(view, bundle);
        // Asks ImpactActivityHelper to show the account chooser once the base view setup is done.
        ImpactActivityHelper.Companion.showAccountChooser(accessor());
    }

    @Override
    public void onWebViewInstanceUpdated(final WebView webView) {
        // Only a NestedScrollingWebView gets a scroll listener; other web views are left without
        // one.
        if (webView instanceof NestedScrollingWebView) {
            ((NestedScrollingWebView) webView).setOnVerticalScrollChangeListener(i -> {
                FragmentActivity activity = getActivity();
                // The host is looked up on each scroll event, so a null activity or a host of
                // another type just makes the event a no-op.
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(webView);
                }
            });
        }
    }

    @Override
    public String screenNameForFeedback() {
        return "Homepage";
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA;
    }

    @Override
    public boolean webAppHasConfigPage() {
        return false;
    }
}
