/*
 * Contract-details section that shows a REST web app with a show-more link in its header. It never
 * owns its subscription: currentSubscription asks the host for the one matching its settings, and
 * that may be null. Visibility changes drive the flow. They set the subscription's auto-load flag,
 * subscribe it when allowed, and show or hide the link based on symbol, section key and SSO state.
 */
package atws.activity.melneno.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails2.BaseWebViewCdSection;
import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.melneno.WebDrivenHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;

import control.Record;

import text.StringUtils;

import app.contracts.SymbolInfo;

import melneno.WebAppType;

public class RestWebAppSectionView extends BaseWebViewCdSection {
    public final AppSettings params;
    public TextView showMoreLink;
    // False: becoming visible does not subscribe the section (its owner does).
    private boolean m_autoSubscribe = true;


    public RestWebAppSectionView(AppSettings subscriptionParams, ViewGroup parentView, ContractDetailsHost reuters2Info, SymbolInfo symbolInfo, int animatedProgressFrameId) {
        super(subscriptionParams.getId(), parentView, reuters2Info, symbolInfo, animatedProgressFrameId, subscriptionParams.getTitle());
        params = subscriptionParams;
    }


    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }


    public RestWebAppSectionSubscription newSubscription(AppSettings subscriptionParams, boolean isAutoLoad, Record record) {
        return new RestWebAppSectionSubscription(subscriptionParams, isAutoLoad, record);
    }


    public RestWebAppSectionSubscription currentSubscription() {
        // Looked up each time, so callers must handle null.
        return getHost().getSubscription().getWebAppSection(params);
    }

    public final void onShowMoreClicked(View v) {
        RestWebAppSectionSubscription subscription = currentSubscription();
        if (subscription != null) {
            // The host's header title becomes the title of the opened screen.
            subscription.openMoreUrl(getHost().headerTitle().toString());
        }
    }


    public void notifyVisible(boolean visible) {
        if (getWebView() != null && visible) {
            // Reloads only when becoming visible and a web view exists; hiding does nothing.
            getWebView().webAppProcessor().reload();
        }
    }

    public final RestWebAppSectionSubscription updateAutoLoad(boolean autoLoad) {
        RestWebAppSectionSubscription subscription = currentSubscription();
        if (subscription != null) {
            subscription.updateVisibility(autoLoad);
        }
        // Returned so that onVisibilityChanged can subscribe the same instance.
        return subscription;
    }

    @Override
    public void onConidChanged(Integer conid) {
        // Only a cleared conid refreshes the link; a new conid leaves it as it is.
        if (conid == null) {
            updateShowMoreLink(true);
        }
    }


    public final void updateShowMoreLink(boolean updateResult) {
        RestWebAppSectionSubscription subscription = currentSubscription();
        if (subscription != null) {
            // With no subscription the link keeps its current state. Otherwise it shows only when
            // all four checks pass, so an updateResult of false always hides it.
            setShowMoreVisibility(updateResult && hasCurrentSymbol() && StringUtils.isNotEmpty(params.getSectionInfo().getKey()) && subscription.isSsoOk());
        }
    }


    @Override
    public void onDataChanged(Object data) {
    }

    public void setAutoSubscribe(boolean autoSubscribe) {
        m_autoSubscribe = autoSubscribe;
    }

    /** Shows or hides the show-more link of the header. */
    public void setShowMoreVisibility(boolean visible) {
        BaseUIUtil.setVisibleOrGone(showMoreLink, visible);
    }

    /** Hook: the section's view goes back to its first state. */
    public void resetView() {
    }

    /** True when this section may not sign on to its web app. */
    public boolean isSsoDisallowed() {
        return WebDrivenHost.isSsoDisallowed();
    }


    @Override
    public View createView(String title) {
        View view = super.createView(title);
        final ViewGroup linkContainer = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Inflating with a root attaches the header and returns the container, which is then
        // searched for the link.
        showMoreLink = (TextView) inflater.inflate(R.layout.reuters_section_extra_header, linkContainer).findViewById(R.id.show_more_link);
        // Hidden until updateShowMoreLink decides otherwise.
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(this::onShowMoreClicked);
        return view;
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Auto-load is updated before subscribing, so the flag that shouldAutoLoad reads already
        // matches the new visibility.
        BaseSubscription subscription = updateAutoLoad(visible);
        // Subscribes only when visible, allowed by setAutoSubscribe and not already subscribed, so
        // repeated visibility events don't subscribe twice.
        if (visible && m_autoSubscribe && subscription != null && !subscription.isSubscribed()) {
            subscription.subscribe();
        }
        // Hiding passes false, which hides the link whenever a subscription exists.
        updateShowMoreLink(visible);
    }
}
