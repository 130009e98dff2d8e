/*
 * Base for news web app fragments loaded as RestApi_SSO. It installs a NewsWebAppProcessor, whose
 * web view client tries to open foreign http(s) links outside the web view. Toolbar behaviour
 * depends on two subscription states: whether it reports a current URL, and whether it has
 * selected items. Subclasses supply only the default title resource.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.ToolbarHost;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.ui.TwsToolbar;

import control.AllowedFeatures;

import app.resources2.ResourceStrings;

import app.webapp.news.NewsWebApp;

import org.json.JSONException;

import melneno.WebAppType;

public abstract class BaseNewsFragment<T extends NewsWebApp> extends RestWebAppFragment<T> {

    public abstract int defaultTitleId();

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        // The fragment is passed both as the processor's fragment and as its host.
        return new NewsWebAppProcessor(this, this);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String getTitle() {
        T subs = (T) getSubscription();
        String pageTitle = subs != null ? subs.getSearchQueryText() : null;
        // The search query text, when present, is the title; otherwise the subclass's default
        // title string is used.
        return pageTitle == null ? ResourceStrings.getString(defaultTitleId()) : pageTitle;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        T subs = (T) getSubscription();
        // A back arrow shows while the subscription reports a current URL; otherwise the toolbar's
        // default drawable is used.
        return subs != null && subs.hasCurrentUrl()
                ? TwsToolbar.NavDefaultDrawable.BACK
                : toolbar.getNavDrawableDefault();
    }

    @Override
    public boolean closeOnNavMenuClick() {
        boolean close = super.closeOnNavMenuClick();
        if (close) {
            return true;
        }
        T subs = (T) getSubscription();
        if (subs != null) {
            // When super does not close, the screen closes only if there is no current URL; with
            // no subscription it stays open.
            return !subs.hasCurrentUrl();
        }
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        T subs = (T) getSubscription();
        // Notifications, global search and the three-dot menu share one rule: a subscription must
        // exist, with no current URL and no selected items.
        return subs != null && !subs.hasCurrentUrl() && !subs.hasSelectedItems();
    }

    @Override
    public boolean allowGlobalSearch() {
        T subs = (T) getSubscription();
        return subs != null && !subs.hasCurrentUrl() && !subs.hasSelectedItems();
    }

    @Override
    public boolean allowThreeDotMenu() {
        T subs = (T) getSubscription();
        return subs != null && !subs.hasCurrentUrl() && !subs.hasSelectedItems();
    }

    @Override
    public boolean allowFeedback() {
        T subs = (T) getSubscription();
        // Feedback is off in Impact builds, when super forbids it, with no subscription, and while
        // items are selected.
        return !AllowedFeatures.isImpactBuild() && super.allowFeedback()
                && subs != null && !((T) subscription()).hasSelectedItems();
    }

    public void invokeNativeFeedback() {
        // requireActivity throws if the fragment is not attached.
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.getOrCreateFeedbackLogic().showFeedbackSheet(activity.screenNameForFeedback());
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The title is set once the view exists, so the toolbar has a title view to fill.
        updateTitle();
    }

    public void updateTitle() {
        ToolbarHost toolbarHost = twsToolbarAccessor();
        if (toolbarHost != null) {
            toolbarHost.setTitle(getTitle(), getTitleView());
        }
    }

    public void onFinishWebApp() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            NavigationMenuHandler.handleFullAuthMenu(activity, activity.navigationDrawer());
        } else {
            // With no activity, the menu handling is skipped and only an error is logged.
            logger().err(".onFinishWebApp can't send back press due activity is null");
        }
    }
}
