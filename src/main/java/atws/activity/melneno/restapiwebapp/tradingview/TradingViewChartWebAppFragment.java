/*
 * Hosts a TradingView chart web app inside a contract-details layout. initFragment shows the
 * container and adds at most one instance, found by its tag, passing the contract's conidEx as an
 * argument. When a subscription is created, the chart subscription given earlier through
 * setChartSubscription is bound to it, so that setter must be called first. The instance is
 * retained across re-creation, and onFinishing detaches the subscription's orders listener.
 */
package atws.activity.melneno.restapiwebapp.tradingview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import impact.actions.TradingViewChartWebAppSubscription;

import org.json.JSONException;

import melneno.WebAppType;

public class TradingViewChartWebAppFragment extends RestWebAppFragment<TradingViewChartWebAppSubscription> {

    /**
     * Tag used to find an already added child, so repeated initFragment calls add only one.
     */
    private static final String TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME = "TradingViewChartWebappFragment";
    
    /**
     * Chart model passed to each new web app subscription; it stays null unless
     * setChartSubscription ran first.
     */
    private ChartSubscription m_chartSubscription;

    @Override
    public TradingViewChartWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey sk, WebAppParams configPageName) {
        return new TradingViewChartWebAppSubscription(sk, configPageName);
    }

    @Override
    public TradingViewChartWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey sk, Object... otherArgs) {
        TradingViewChartWebAppSubscription subscription = super.createSubscription(sk, otherArgs);
        // The current m_chartSubscription is bound even if it is still null.
        subscription.bindChartModel(m_chartSubscription);
        return subscription;
    }

    private static void addChildFragmentIfNeeded(final FragmentManager fm, final String fragmentName, int frameId, final Class<? extends Fragment> clazz, final Bundle args) {
        // Adds and commits only when no fragment with this tag exists.
        if (fm.findFragmentByTag(fragmentName) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(frameId, clazz, args, fragmentName).commit();
        }
    }

    public static void initFragment(FragmentManager fm, ContractDetailsData contractDetailsData, ViewGroup parent) {
        View container = parent.findViewById(
                R.id.trading_view_chart_webapp_frag_container);
        // If the layout has no container, nothing is shown or added.
        if (container != null) {
            BaseUIUtil.setVisible(container, true);
            // The record's conidEx is preferred; the data cache's contract is used when it is
            // null.
            String conidEx = contractDetailsData.getRecord().conidExch().conidEx();
            if (conidEx == null) {
                conidEx  = contractDetailsData.getDataCache().getContract().conidEx();
            }
            final Bundle args = new Bundle();
            args.putString("atws.activity.conidExchange", conidEx);
            addChildFragmentIfNeeded(fm, TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME,
                    R.id.trading_view_chart_webapp_frag_container,
                    TradingViewChartWebAppFragment.class, args);
        }
    }

    /**
     * Each call asks the subscription for a new chart callback.
     */
    public ChartRenderTarget getChartPaintCallback() {
        return getSubscription().createChartCallback();
    }

    @Override
    public void showHidePageConfigurationIcon() {
        //do nothing
    }

    @Override
    public String loggerName() {
        return "TradingViewChartWebAppFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // A retained instance keeps m_chartSubscription when the host activity is re-created.
        setRetainInstance(true);
    }

    public void onFinishing() {
        // Delegates the teardown to the subscription's orders listener.
        getSubscription().detachOrdersListener();
    }

    public void setChartSubscription(ChartSubscription chartSubscription) {
        m_chartSubscription = chartSubscription;
    }
}
