/*
 * Base fragment for lens settings pages loaded as RestApi_SSO web apps. It takes its title from
 * the subscription or the current lens, reloads the page when another account is picked, and
 * pushes titles into the toolbar.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import atws.activity.base.ToolbarHost;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.web.Lens;

import activity.lens.BridgeWebAppFragment;

import melneno.WebAppType;

public abstract class BaseLensSettingsWebAppFragment<SubsT extends BridgeWebAppFragment> extends RestWebAppFragment<SubsT> {

    @Override
    public String getTitle() {
        SubsT subscription = (SubsT) getSubscription();
        String title = subscription != null ? subscription.getTitle() : null;
        Lens lens = getCurrentLens();
        // Fallback order: subscription title, then lens settings title, then "". With no
        // subscription and an unknown lens, the title is empty.
        return title != null ? title : lens != null ? lens.settingsTitle() : "";
    }

    public Lens getCurrentLens() {
        // The lens is looked up again on each call from the code name in the init data; getTitle
        // handles a null result.
        return Lens.byCodeName(webappInitData().getLensCodeName());
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    /**
     * Another account is selected: the page loads again for it.
     */
    public void accountSelected(account.Account account) {
        SubsT subscription = (SubsT) getSubscription();
        // With no subscription yet, an account change is ignored.
        if (subscription != null) {
            subscription.reloadWebApp(false);
        }
    }

    public void setupTitle(String title) {
        ToolbarHost twsToolbar = twsToolbarAccessor();
        // With no toolbar host, the title is silently not set.
        if (twsToolbar != null) {
            twsToolbar.setTitle(title, getTitleView());
        }
    }
}
