/*
 * Shows the impact lens web page inside a portfolio, and serves as a base for other lens pages
 * through its subscription type parameter. Loading is driven by the portfolio: the fragment logic
 * ignores ordinary actions and starts only through onPageSelected. The page refreshes after ESG
 * settings return. The privacy-mode toggle is hidden when the params ask for a long disclosure,
 * and a privacy-mode entry is added to the config menu. The instance is retained across activity
 * recreation.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BackPressAction;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.RequestCodes;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppOption;
import atws.shared.web.WebAppParams;

import app.impact4.AccountImpactSubscription;

import app.resources2.ResourceStrings;

import app.root.UiHelper;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

public class ImpLensWebAppFragment<Subs extends AccountImpactSubscription> extends RestWebAppFragment<Subs>
implements ConfigMenuHost {

    /**
     * Kept so onPageSelected can trigger the forced action; while it is null, before
     * createFragmentLogic runs, onPageSelected does nothing.
     */
    private FragmentLogic m_fragmentLogic;

    public static ImpLensWebAppFragment<AccountImpactSubscription> getImpDashFragmentInstance(Bundle savedArgs) {
        ImpLensWebAppFragment<AccountImpactSubscription> fragment = new ImpLensWebAppFragment<>();
        fragment.setArguments(savedArgs);
        return fragment;
    }

    @Override
    public Subs newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        // The cast is unchecked and the object is always a plain AccountImpactSubscription, so a
        // subclass binding Subs to another type overrides this, as FinLensWebAppFragment does.
        return (Subs) new AccountImpactSubscription(key, initData, ConnectionController.getInstance().getCurrentAccount());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent extraData) {
        if (requestCode == RequestCodes.ESG_SETTINGS) {
            // The refresh goes only to a loaded page, and the result reaches the base handler for
            // every request code.
            if (pageLoaded()) {
                sendToWebApp("{\"action\":\"refresh\"}");
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, extraData);
    }

    @Override
    public FragmentLogic createFragmentLogic() {
        // A plain performAction does nothing here. Only performActionForced, which runs when the
        // portfolio shows this page (onPageSelected), runs the base action.
        m_fragmentLogic = new FragmentLogic(this) {
            @Override
            public void performAction() {
                // intentionally does nothing for this page
            }

            @Override
            public void performActionForced() {
                super.performAction();
            }
        };
        return m_fragmentLogic;
    }

    /** The portfolio shows this page: its subscription starts and loads the page. */
    public void onPageSelected() {
        if (m_fragmentLogic != null) {
            m_fragmentLogic.performActionForced();
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        WebAppParams initData = WebHtmlUtil.getWebAppUrlData(getArguments());
        // Enabled only when the params lack the long-disclosure flag and the base allows it.
        // Example: with that flag set, this returns false whatever the base says.
        return !(initData != null && WebAppOption.hasLongDisclosure(initData.flags())) && super.isPrivacyModeToggleEnabled();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Keeps this fragment instance across activity recreation instead of building a new one.
        setRetainInstance(true);
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.DEFAULT;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.IMPACT_LENS);
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }

    @Override
    public String loggerName() {
        return "ImpLensWebAppFragment";
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> result = super.configItemsList();
        // Appends the privacy-mode item to the base items; the host activity is cast to
        // BaseActivity for this.
        UiHelper.addPrivacyModeConfig((BaseActivity)getActivity(), result );
        return result;
    }

    @Override
    public boolean configItemsPresent() {
        // The menu counts as present when privacy mode is allowed, even if the base has no items,
        // matching the item added above.
        return super.configItemsPresent() || AllowedFeatures.privacyMode.isAllowed(true);
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }
}
