/*
 * Hosts a price-selection chart inside order entry and keeps chart lines and order-entry prices in
 * step in both directions. Order-entry changes arrive through onOeChange, which decides whether
 * chart trading applies, refreshes the price type selector and passes the order to the
 * ChartTraderModel while m_inOeChange is set, so the listener callbacks this triggers are ignored.
 * Line moves on the chart reach onChartTraderChange on the UI thread and are written back through
 * the ChartTraderCallback given to priceSelectProvider, but only while applyAlpha has left the
 * slide panel fully opaque. The model listener is registered on resume and removed on pause, and
 * chart state is saved into and restored from the chart subscription's saved bundle across that
 * same pause and resume.
 */
package atws.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.PriceSelectHeaderAdapter;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderCallback;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.chart.ChartTraderLineType;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import app.contracts.SecType;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;

import java.util.List;

import options.Application2;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import org.json.JSONException;

import text.StringUtils;

import utils.Logger2;

/**
 * Fragment form of the price select screen.
 */
public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<ChartPriceSelectOrdersSubscription> implements ChartSubscription.ChartPaintHost {

    /**
     * Container that the chart adapter's root layout is added into; its current width and height
     * are what updateChartSize passes to the adapter.
     */
    private ViewGroup m_chartHolder;
    /**
     * Created in onCreateViewGuarded and set to null in onDestroyGuarded, which is why the size
     * and layout callbacks check it for null before use.
     */
    private ChartAdapter m_chartAdapter;
    private PriceSelectHeaderAdapter m_headerAdapter;
    private PriceTypeSelectorHolder m_priceTypeSelectorHolder;
    private Record m_record;
    /**
     * Supplied from outside through priceSelectProvider(); while it is null, onChartTraderChange
     * and onOeChange return without doing anything.
     */
    private ChartTraderCallback m_priceSelectProvider;
    private Handler m_handler;
    private ChartSettingsDialog m_chartSettingsDialog;
    /**
     * True only for the duration of the synchronous ChartTraderModel.onOeChange call, so line
     * changes caused by applying order entry to the chart are not written back into order entry.
     */
    private boolean m_inOeChange;
    /**
     * Result of the last isChartTraderSupported check made in onOeChange; stays false until
     * onOeChange has run with a provider set.
     */
    private boolean m_isChartTraderSupported;
    /**
     * Set by applyAlpha; true only when the panel was last given alpha 0, which is when chart line
     * prices are applied to order entry.
     */
    private boolean m_isSlidePanelPriceSelectorVisible;

    /**
     * Holds the primary and secondary price type selectors shown above the chart.
     */
    public class PriceTypeSelectorHolder {
        public final View selectorView;
        public final AdjustableTextView primaryPriceView;
        public final AdjustableTextView secondaryPriceView;
        /**
         * Price types bound to the two labels; both are null while the selector is hidden, and the
         * click listeners pass them to focusLine.
         */
        public ChartTraderLinePriceType primaryPriceType;
        public ChartTraderLinePriceType secondaryPriceType;

        public PriceTypeSelectorHolder(View rootView) {
            selectorView = rootView.findViewById(R.id.price_selector);

            primaryPriceView = (AdjustableTextView) rootView.findViewById(R.id.primary_price);

            // Tapping a label focuses the chart line of the price type currently bound to it.
            primaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().focusLine(primaryPriceType);
                }
            });

            secondaryPriceView = (AdjustableTextView) rootView.findViewById(R.id.secondary_price);

            secondaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().focusLine(secondaryPriceType);
                }
            });


        }

        public void setAlpha(float alpha) {
            selectorView.setAlpha(alpha);
        }

        /**
         * Matching is by identity against the two bound types; a type bound to neither label
         * leaves the selection unchanged.
         */
        public void selectPriceType(ChartTraderLinePriceType newPriceType) {
            if (primaryPriceType == newPriceType) {
                selectPrimaryPrice();
            } else if (secondaryPriceType == newPriceType) {
                selectSecondaryPrice();
            }
        }

        public final void selectPrimaryPrice() {
            primaryPriceView.setSelected(true);
            secondaryPriceView.setSelected(false);
        }

        public final void selectSecondaryPrice() {
            primaryPriceView.setSelected(false);
            secondaryPriceView.setSelected(true);
        }

        /**
         * Only the first two price types are ever shown. A list of one type hides the selector and
         * resets both bound types to null; a list of three shows the first two and ignores the
         * third.
         */
        public void updatePriceTypes(OrderTypeToken orderTypeToken) {
            List<ChartTraderLinePriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderTypeToken);
            if (ChartTraderModel.isDebug()) {
                Logger2.info(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }

            // the selector is shown only when more than one price type is available
            boolean showSelector = chartTraderLinePriceTypes.size() > 1;
            ChartTraderLinePriceType oldPrimaryPriceType = showSelector ? chartTraderLinePriceTypes.get(0) : null;
            ChartTraderLinePriceType oldSecondaryPriceType = showSelector ? chartTraderLinePriceTypes.get(1) : null;
            if (showSelector && ChartTraderModel.isDebug()) {
                Logger2.info("  primaryPriceType: " + oldPrimaryPriceType + "; secondaryPriceType=" + oldSecondaryPriceType);
            }

            BaseUIUtil.setVisibleOrGone(selectorView, showSelector);

            if (showSelector) {
                String primaryPriceText = oldPrimaryPriceType.description();
                String secondaryPriceText = oldSecondaryPriceType.description();
                primaryPriceView.setText(primaryPriceText);
                secondaryPriceView.setText(secondaryPriceText);

                // Selection is reset to the primary label only when the primary type changes, so
                // the user's choice survives updates that keep the same types.
                if (primaryPriceType != oldPrimaryPriceType) {
                    primaryPriceView.setSelected(true);
                    secondaryPriceView.setSelected(false);
                }
            }
            // remember the current price types
            primaryPriceType = oldPrimaryPriceType;
            secondaryPriceType = oldSecondaryPriceType;
        }
    }

    /**
     * The change is handled on the UI thread through runOnUiThread; when the fragment has no
     * activity the change is dropped.
     */
    private ChartTraderModel.ChartTraderListener m_chartTraderListener = new ChartTraderModel.ChartTraderListener() {
        @Override
        public void onLineChanged(final ChartTraderLine chartTraderLine, final MotionEvent e) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange();
                    }
                });
            }
        }
    };

    @Override
    public ChartPriceSelectOrdersSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The subscription is built with the record that onCreateGuarded created from the
        // launching intent.
        return new ChartPriceSelectOrdersSubscription(m_record, key);
    }

    private ChartSubscription getChartSubscription() {
        // Creates the subscription on first use, so chart state can be reached from
        // onCreateViewGuarded onward.
        return getOrCreateSubscription().getChartState();
    }

    private ChartTraderModel getChartTraderModel() {
        return getChartSubscription().getChartController();
    }

    private ChartTraderCallback getPriceSelectProvider() {
        return m_priceSelectProvider;
    }

    /**
     * Called when any line on the chart is focused, deselected, moved and etc.
     * Updates the orderEntry prices.
     */
    private void onChartTraderChange() {
        boolean debug = ChartTraderModel.isDebug();
        if (debug) {
            Logger2.info("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + m_inOeChange);
        }

        if (m_inOeChange) {
            // changes caused by our own onOeChange() call are ignored
            return;
        }

        if (!m_isChartTraderSupported) {
            return;
        }

        if (getChartSubscription().getPriceRule() == null) {
            Logger2.warning("onChartTraderChange() no priceRule - ignored");
            return;
        }

        // Works on a copy of the lines, so the loop is not affected by the model changing its list
        // meanwhile.
        List<ChartTraderLine> lines = getChartTraderModel().getLinesCopy();
        ChartTraderCallback priceSelectProvider = getPriceSelectProvider();
        if (debug) {
            Logger2.info(" lines=" + lines + "; priceSelectProvider=" + priceSelectProvider);
        }

        if (priceSelectProvider == null) {
            return;
        }
        for (ChartTraderLine line : lines) {
            if (debug) {
                Logger2.info("  line=" + line);
            }
            // Only price lines carry a price that maps to an order-entry field; other line types
            // are skipped.
            if (line.getLineType() == ChartTraderLineType.price) {
                boolean isGuessPrice = line.isGuessPrice();
                ChartTraderLinePriceType priceType = line.getPriceType();
                if (debug) {
                    Logger2.info("    priceType=" + priceType + "; isGuessPrice=" + isGuessPrice +
                            "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
                }

                // line prices are applied only while the slide panel price selector is visible
                if (m_isSlidePanelPriceSelectorVisible && !isGuessPrice) {
                    double priceIn = line.getPrice();
                    // The raw line price is adjusted by the price rule checked above, and the
                    // adjusted value is what is compared with and written to order entry.
                    double linePrice = getChartTraderModel().applyPriceRule(priceIn);
                    if (debug) {
                        Logger2.info("     priceIn=" + priceIn + "; linePrice=" + linePrice);
                    }
                    Object currentPrice = priceSelectProvider.getCurrentPrice(priceType);
                    if (debug) {
                        Logger2.info("     priceType=" + priceType + "; limitPrice=" + linePrice + "; currentPrice=" + currentPrice);
                    }
                    // Writing only on a difference avoids redundant setPrice calls; a missing
                    // current price counts as different.
                    if (isDifferentPrice(linePrice, currentPrice)) {
                        priceSelectProvider.setPrice(priceType, linePrice);
                        // Marks the change as coming from the chart trader on the subscription.
                        getSubscription().setChartTraderOrigin(true);
                        if (getChartTraderModel().getEditedOrderId() == null) {
                            // updates are paused only when no existing order is being edited
                            getSubscription().setUpdatesPaused(true);
                        }
                    }
                }
                // The selector highlight follows the selected line even when the price is not
                // written, for example while the panel is translucent.
                if (line.isPriceSelected()) {
                    m_priceTypeSelectorHolder.selectPriceType(priceType);
                }
            }
        }
    }

    /**
     * oldValue must be null or a Double. Comparison is exact: null gives true, 101.5 against 101.5
     * gives false, and 101.5 against 101.50001 gives true.
     */
    private static boolean isDifferentPrice(double d1, Object oldValue) {
        return oldValue == null || (((Double) oldValue).doubleValue() != d1);
    }

    @Override
    public ChartRenderTarget getChartPaintCallback() {
        return m_chartAdapter;
    }

    public void updateFromRecord(final Record record) {
        // The record update is posted to the UI thread before the header views are touched.
        runOnUiThread(() -> m_headerAdapter.updateRecord(record));
    }

    public void updateSnapshotButton() {
        m_headerAdapter.refresh();
    }

    public void switchToSnapshotMode() {
        m_headerAdapter.switchToSnapshot();
    }

    /**
     * An alpha of 0 means fully shown. Example: alpha 0 gives chart 1, selector and header 1;
     * alpha 0.4 gives chart 0.8, selector and header 0.6; alpha 1 gives chart 0.5, selector and
     * header 0.
     */
    public void applyAlpha(float alpha) {
        m_chartHolder.setAlpha(1 - alpha / 2f);
        m_priceTypeSelectorHolder.setAlpha(1 - alpha);
        m_headerAdapter.setAlpha(1 - alpha);

        // Exact float comparison, so the flag is true only when 1 - alpha equals exactly 1, as
        // with alpha 0.
        m_isSlidePanelPriceSelectorVisible = (1 - alpha) == 1;
        if (ChartTraderModel.isDebug()) {
            Logger2.debug("ChartPriceSelectFragment.applyAlpha:" + (1 - alpha) +
                    "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        // The contract index defaults to -1 when there is no activity, no intent or no extra; it
        // is wrapped into the key so keys for different contract indexes differ.
        int contractIndex = intent != null ? intent.getIntExtra("atws.contractdetails.index", -1) : -1;
        BaseSubscription.SubscriptionKey key = super.createSubscriptionKey();
        return new ChartPriceSelectOrdersSubscription.ContractOrdersKey(key, contractIndex);
    }

    public void deleteAlpha() {
        m_chartHolder.setAlpha(0);
        m_priceTypeSelectorHolder.setAlpha(0);
        m_headerAdapter.setAlpha(0);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity currentActivity) {
        Dialog dialog;
        switch (id) {
            case 40:
                // When there is no chart adapter, case 40 falls through to the default branch and
                // the base class handles the id.
                if (m_chartAdapter != null) {
                    boolean isDarkTheme = ThemeUtil.isDarkTheme(getContext());
                    m_chartSettingsDialog = new ChartSettingsDialog(currentActivity, m_chartAdapter, m_record, getSubscription(), isDarkTheme);
                    // The dialog is kept in m_chartSettingsDialog so hideChartSettingsDialog can
                    // dismiss it later.
                    m_chartSettingsDialog.setOwnerActivity(currentActivity);
                    dialog = m_chartSettingsDialog;
                    break;
                }
            default:
                dialog = super.onCreateDialog(id, args, currentActivity);
                break;
        }
        return dialog;
    }

    public void hideChartSettingsDialog() {
        if (m_chartSettingsDialog != null && m_chartSettingsDialog.isShowing()) {
            m_chartSettingsDialog.dismiss();
        }
    }

    /**
     * Returns false when no activity is safely available. Otherwise all of these must hold: the
     * order is editable, its order type has line price types, the contract is supported, the sec
     * type is not BAG, and chart trading is not disabled for the order.
     */
    public boolean isChartTraderSupported(OrderEntryDataHolder oedh) {
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            return false;
        }
        OrderTypeToken orderTypeToken = oedh.getOrderTypeToken();
        boolean orderTypeSupported = ChartTraderModel.hasLinePriceTypes(orderTypeToken);
        boolean contractSupported = ChartTraderModel.isSupportedContract(m_record);

        // An inactive order of the reactive type is rejected before any other check.
        if (orderTypeToken == OrderTypeToken.reactive && oedh.isInactiveOrder()) {
            return false;
        }

        Intent intent = activity.getIntent();
        String secTypeStr = ContractSelectedParcelable.fromIntent(intent).getSecType();
        // The sec type from the launching intent is compared with the BAG code.
        boolean isBagOrCloseSide = StringUtils.isEqual(SecType.BAG.getCode(), secTypeStr);

        // Editable means the order has a template or supports the line types listed for its order
        // type's line icons.
        boolean editable = oedh.hasOrderTemplate() || oedh.supportsLineTypes(ChartTraderModel.getOrderLineIcons(orderTypeToken));
        if (ChartTraderModel.isDebug()) {
            Logger2.info("isChartTraderSupported() conidExch=" + m_record.conidExch() +
                    "; orderTypeSupported=" + orderTypeSupported +
                    "; contractSupported=" + contractSupported +
                    "; editable=" + editable +
                    "; isBagOrCloseSide=" + isBagOrCloseSide
            );
        }
        return editable && orderTypeSupported && contractSupported && !isBagOrCloseSide && !oedh.isChartTraderDisabled();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            Logger2.info("ChartPriceSelectFragment.onCreateGuarded()");
        }
        ContractSelectedParcelable contractSelected = ContractSelectedParcelable.fromIntent(getActivity().getIntent());
        // The record built here from the intent's contract selection is shared by the
        // subscription, the chart adapter and the header.
        m_record = ConnectionController.getInstance().createRecordFromParams(contractSelected);
        // The no-argument Handler is bound to the looper of the thread running onCreateGuarded;
        // onOeChange uses it to post chart size updates.
        m_handler = new Handler();

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            Logger2.info("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View rootView = inflater.inflate(R.layout.chart_price_select, container, false);
        m_chartHolder = (ViewGroup) rootView.findViewById(R.id.full_screen_chart);
        // The adapter draws through the chart subscription in price-select mode for this
        // fragment's record.
        m_chartAdapter = new ChartAdapter(getActivity(), m_chartHolder, true, getChartSubscription(), ChartView.Mode.priceSelect, m_record);
        View chartRoot = m_chartAdapter.getRootLayout();
        m_chartHolder.addView(chartRoot);
        // one-shot layout listener: subscribes to the chart and updates its size after the first layout
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the chart is subscribed and sized only
                // once.
                m_chartHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateChartSizeAndPaintAfterLayout();
            }

            private void updateChartSizeAndPaintAfterLayout() {
                // The chart may be destroyed before the first layout completes.
                if (m_chartAdapter == null) {
                    return;
                }
                m_chartHolder.requestLayout();
                // Subscribing and sizing are posted to run after the requested layout, so
                // updateChartSize reads the holder's laid-out width and height.
                m_chartHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        getChartSubscription().subscribeToChart();
                        updateChartSize();
                    }
                });
            }
        });

        View headerRoot = rootView.findViewById(R.id.chart_price_select_header);
        boolean primaryOnly = MktDataAvailability.isPrimaryOnly(m_record.mktDataAvailability());
        // The header button behaves in two ways: with primary-only market data it asks the
        // provider for a snapshot and resets the chart when the request is accepted; otherwise it
        // requests market data for the record.
        m_headerAdapter = new PriceSelectHeaderAdapter(getActivity(), headerRoot, (View v) -> {
            FragmentActivity activity = getActivity();
            if (primaryOnly) {
                if (m_priceSelectProvider != null && m_priceSelectProvider.requestSnapshot()) {
                    refreshChart();
                }
            } else {
                Application2.requestMarketData(activity, m_record);
            }
        }, primaryOnly, m_record);

        m_priceTypeSelectorHolder = new PriceTypeSelectorHolder(rootView);

        View hideArrowAction = rootView.findViewById(R.id.arrow);
        if (BaseUIUtil.isRtl()) {
            // Mirrors the arrow horizontally for right-to-left layouts.
            hideArrowAction.setScaleX(-1f);
        }
        // The arrow asks the price select provider to close the right panel.
        hideArrowAction.setOnClickListener(v -> getPriceSelectProvider().closeRightPanel());
        return rootView;
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            // Set to null so callbacks arriving after destroy see the chart as gone.
            m_chartAdapter = null;
        }
    }

    public void onOeChange(OrderEntryDataHolder oedh, Long type, OrderRulesResponse orderRules) {
        ChartTraderCallback priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider == null) {
            return;
        }
        boolean isChartTraderSupported = isChartTraderSupported(oedh);
        if (ChartTraderModel.isDebug()) {
            Logger2.info("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + isChartTraderSupported);
        }
        // Stored so onChartTraderChange ignores line changes while chart trading does not apply to
        // the current order.
        m_isChartTraderSupported = isChartTraderSupported;
        if (isChartTraderSupported) {
            m_priceTypeSelectorHolder.updatePriceTypes(oedh.getOrderTypeToken());
            // Layout is requested because the selector's visibility may have just changed.
            rootView().requestLayout();
            m_inOeChange = true;
            getChartTraderModel().onOeChange(oedh, type, orderRules);
            m_inOeChange = false;

            // The resize runs on a later message and only if the fragment is still resumed then.
            m_handler.post(new Runnable() {
                @Override public void run() {
                    if (isResumed()) {
                        updateChartSize();
                    }
                }
            });
        }
        // Called whether or not chart trading is supported, so the provider can hide the chart
        // trader; it is shown only when supported and the app config enables the price chart in
        // order entry.
        priceSelectProvider.showChartTrader(isChartTraderSupported && AppConfig.INSTANCE.isPriceChartInOe());
        if (m_chartAdapter != null) {
            m_chartAdapter.getChartView().invalidate();
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Removing the listener on pause stops line changes from reaching order entry;
        // onResumeGuarded registers it again.
        getChartTraderModel().removeListener(m_chartTraderListener);
        if (m_chartAdapter != null) {
            Bundle savedState = getChartSubscription().getSavedState();
            // Chart state goes into the chart subscription's bundle, which onResumeGuarded reads
            // back.
            m_chartAdapter.saveState(savedState);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        getChartTraderModel().addListener(m_chartTraderListener);
        m_headerAdapter.refresh();
        Bundle savedState = getChartSubscription().getSavedState();
        m_chartAdapter.restoreState(savedState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // The whole view is hidden while the subscription manager is unavailable.
        BaseUIUtil.setVisibleOrGone(view, ConnectionController.getInstance().getSubscriptionManager().isAvailable());
    }

    public void priceSelectProvider(ChartTraderCallback priceSelectProvider) {
        m_priceSelectProvider = priceSelectProvider;
    }

    public void refreshChart() {
        // Resets the chart through the chart subscription.
        getChartSubscription().resetChart();
    }

    /**
     * Resizes the chart to the current size of its holder.
     */
    public void updateChartSize() {
        if (m_chartAdapter == null) {
            // chart is destroyed
            return;
        }
        // Before the first layout both sizes are 0, which is why the first call is made from the
        // posted layout callback.
        int measuredWidth = m_chartHolder.getWidth();
        int measuredHeight = m_chartHolder.getHeight();
        m_chartAdapter.setSize(measuredWidth, measuredHeight);
    }
}
