/*
 * Shows the outcome of a just-submitted order: its status text and icon, description, fill
 * quantity, a summary table, an optional price chart, order action buttons and embedded calendar
 * or post-trade web apps. A PostTradeExperienceSubscription built from the fragment arguments
 * holds the order fields, contract and underlying records and the chart subscription. Its
 * callbacks (updateFromRecord, updateMainOrderFromOrderData, orderRequestFailed) move
 * m_subscribeState to SUBSCRIBED, SUCCEEDED or FAILED, and the visibility helpers read that state
 * to show or hide each panel. Views are looked up in onViewCreatedGuarded, so earlier updates only
 * show the loading icon, and an earlier failure is applied later by onResumeGuarded. startChart
 * builds the chart adapter and subscribes after layout; stopChart and destroyChartAdapter
 * unsubscribe and tear it down.
 */
package atws.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import app.alerts2.AlertUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.calendar.CalendarFragment;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.activity.orders.posttrade.OrderSummaryAdapter;
import atws.activity.orders.posttrade.OrderSummaryData;
import atws.activity.orders.posttrade.PostTradeSummarySection;
import atws.activity.orders.posttrade.PostTradeSummaryState;
import atws.activity.melneno.restapiwebapp.posttrade.PostTradeWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.activity.orders.BaseOrderActivity;
import atws.shared.activity.orders.ManualCancelTimeHandler;
import atws.shared.activity.orders.OrderEntryHost;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartView;
import atws.shared.chart.XScroll;
import atws.shared.fyi.TradePushAdvBottomSheet;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.AppConfig;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.component.ToggleButtonViewHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;
import atws.shared.web.WebAppParams;

import app.contract.select.ContractSelectedParcelable;

import app.contracts.SecType;

import control.AllowedFeatures;
import control.ConnectionController;
import control.MktDataChangesSet;
import control.OrderEntryBase;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import app.navigation.NavigationHub;

import app.options.params.OptionsWizardParams;

import orders.OrderFields;
import orders.OrderListener;
import orders.OrderRulesResponse;
import orders.OrderStatusSubscription;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.SpannableTextUtils;

import org.json.JSONException;

/**
 * Post Order Experience screen. Reflects the status of the latest order for the contract.
 * <p/>
 * This fragment can represent any order details about selected order (incl. not completed OCA order)
 */
@SuppressWarnings("ReuseOfLocalVariable")
public class PostTradeExperienceFragment extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription>
        implements OrderEntryHost, ChartSubscription.ChartPaintHost {

    /**
     * Child fragment tag for the calendar web app, used by addChildFragmentIfNeeded to find an
     * instance already restored by the child FragmentManager.
     */
    private static final String CALENDAR_WEBAPP_FRAGMENT_NAME = "CalendarWebappFragment";

    /**
     * Child fragment tag for the post-trade web app; it serves the same duplicate check as the
     * calendar tag.
     */
    private static final String POSTTRADE_WEBAPP_FRAGMENT_NAME = "PostTradeWebappFragment";

    /**
     * Order summary table
     */
    private OrderSummaryAdapter m_orderSummaryAdapter = new OrderSummaryAdapter();

    /**
     * Layout of the Calendar section.
     */
    private ViewGroup m_calendarWebAppLayout;

    /**
     * Container of the post-trade web app fragment; it stays null when the layout lacks the view,
     * and updatePostTradeWebAppVisibility then keeps it hidden.
     */
    private View m_postTradeWebAppContainer;

    /**
     * Holder of the order status image
     */
    private ViewGroup m_statusImageHolder;

    /**
     * Multi leg's OCA image
     */
    private ImageView m_ocaStatusImage;

    /**
     * Outer scroll view; the refresh observer scrolls it down by 100 dp each time a refresh
     * trigger arrives.
     */
    private XScroll m_xScroll;
    /**
     * Parent of the chart view: startChart adds the adapter's root layout here and
     * destroyChartAdapter removes all children, and its measured size is passed to the adapter by
     * updateChartSize.
     */
    private ViewGroup m_chartHolder;

    /**
     * Interface to the view for the "Toggle Details" button
     * (to show/hide the chart)
     */
    private ToggleButtonViewHolder m_toggleDetailsButtonViewHolder;

    /**
     * Exists only while the chart is shown: startChart creates it, destroyChartAdapter destroys it
     * and sets it back to null. getChartPaintCallback hands it to the chart subscription as the
     * render target.
     */
    private ChartAdapter m_chartAdapter;
    /**
     * Assigned once in the constructor; it opens the chart screen for the contract stored in the
     * fragment arguments.
     */
    private final View.OnClickListener m_chartClickListener;

    /**
     * Text view for visualize order status (Submitted, PreSubmitted etc.)
     */
    private TextView m_orderStatusDesc;

    /**
     * Text view for visualize order description.
     */
    private TextView m_orderDescription;

    /**
     * Shows the fill quantity text; it is hidden when the request failed and for OCA orders.
     */
    private TextView m_sizeAndFills;

    /**
     * Label formatted with the contract symbol through the UPCOMING_FOR string.
     */
    private TextView m_upcomingFor;

    /**
     * Panel holding the chart; it is visible only while the subscription's show-chart flag is set.
     */
    private View m_moreDetailsPanel;

    /**
     * Opens the trades screen; it is visible only when the order status matches the FILLED id.
     */
    private Button m_viewTradesButton;

    /**
     * A horizontal scrolling list of order action buttons.
     */
    private HorizontalScrollView m_buttonsScroll;

    /**
     * Shown when OrderHelper.isOrderFlagged is true for the contract record; a click opens
     * WebAppComboActivity with a copy of the fragment arguments.
     */
    private View m_optionBtn;

    /**
     * Shown when OrderHelper.isOrderModifiable is true for the record; a click opens
     * AlraFenActivity with a copy of the fragment arguments.
     */
    private View m_alraFenBtn;

    /**
     * Parent of the option and AlraFen buttons; it is gone when neither button is shown, after a
     * failure, or when the post-trade web app is enabled.
     */
    private View m_tryAlsoContainer;

    /**
     * "NEW" badge at the end of the action buttons strip; its alpha follows the scroll position of
     * m_buttonsScroll.
     */
    private View m_orderActionsNewBadgeEnd;

    /**
     * Manages UI for order actions to be displayed as buttons inside HorizontalScrollView
     */
    private OrderActionsViewModel m_orderActionsVM;

    /**
     * Casts the host activity, so it returns null while the fragment is detached and throws
     * ClassCastException if the host is not a BaseActivity.
     */
    @Override
    public BaseActivity activity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public PostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // Ignores subscriptionKey and args: the subscription reads everything from the fragment
        // arguments, and requireArguments throws when none were set.
        return new PostTradeExperienceSubscription(subscriptionKey, requireArguments());
    }

    public PostTradeExperienceFragment() {
        // The listener reads the contract data from the arguments at click time and does nothing
        // when the arguments or that parcelable are missing.
        m_chartClickListener = view -> {
            Parcelable csd = null;
            final Bundle args = getArguments();
            if (args != null) {
                csd = args.getParcelable("atws.contractdetails.data");
            }
            if (csd != null) {
                Intent i = new Intent(activity(), NavigationHub.getLaunchIntents().getChartClass());
                i.putExtra("atws.contractdetails.data", csd);
                activity().startActivity(i);
            }
        };
    }

    /**
     * Adds the fragment only when no fragment with this tag exists, so a fragment restored after
     * recreation is not added a second time into the same container. The transaction is committed
     * asynchronously.
     */
    private void addChildFragmentIfNeeded(@NonNull String tag, int containerVId, @NonNull Class<? extends Fragment> fragmentClass, @NonNull Bundle arguments) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            manager.beginTransaction().add(containerVId, fragmentClass, arguments, tag).commit();
        }
    }

    private void applyCalendarVisibility() {
        if (m_calendarWebAppLayout == null) {
            return;
        }
        PostTradeExperienceSubscription orderSubscription = getSubscription();
        // The calendar shows only after the order data loaded (SUCCEEDED), with a subscription
        // present and the post-trade web app disabled; the two web apps never show together.
        boolean shouldShowCalendar = m_subscribeState == OrderStatusRequest.SUCCEEDED && orderSubscription != null && !ConnectionController.getInstance().getSubscriptionManager().isPostTradeWebappEnabled();

        if (shouldShowCalendar) {
            SecType secType = orderSubscription.getSecurityType();
            // Narrowed further by security type: the calendar stays hidden unless
            // OrderHelper.isDerivativeTradable accepts it.
            shouldShowCalendar = OrderHelper.isDerivativeTradable(secType);
        }

        BaseUIUtil.setVisibleOrGone(m_calendarWebAppLayout, shouldShowCalendar);
    }

    private void applyFailStateIfNeeded() {
        // Acts only in FAILED state. The status views must exist, so callers run it from
        // onResumeGuarded or after checking m_orderStatusDesc.
        if (m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED);
            m_orderStatusDesc.setText(ResourceStrings.getString(R.string.ERR_ORDER_SUBMIT));
            // Each helper below hides its panel in FAILED state, which leaves only the failed icon
            // and the submit error text.
            updateOrderDescriptionVisibility();
            updateSizeAndFillsVisibility();
            updateOrderDetailsButtonVisibility();
            updateTryAlsoVisibility();
            applyCalendarVisibility();
            updatePostTradeWebAppVisibility();
            updateButtonsScrollVisibility();
        }
    }

    /**
     * Static accessors like this one let the anonymous layout listeners reach private fields of
     * the enclosing fragment.
     */
    public static HorizontalScrollView getButtonsScroll(PostTradeExperienceFragment fragment) {
        return fragment.m_buttonsScroll;
    }

    private void cancelOrder() {
        // The handler cancels using the order's account; with no order data it only logs a
        // warning.
        ManualCancelTimeHandler cancelHandler = new ManualCancelTimeHandler(this);
        PostTradeExperienceSubscription sub = getSubscription();
        OrderFields order = sub != null ? sub.getOrderFields() : null;
        if (order != null && order.hasData()) {
            cancelHandler.cancelOrder((Account) order.getAccount());
        } else {
            Logger2.warning("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    /**
     * Returns without doing anything when the subscription, the order data or the fragment
     * arguments are missing.
     */
    private void createAndOpenAlert() {
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub == null) {
            return;
        }
        OrderFields order = sub.getOrderFields();
        Bundle args = getArguments();
        if (order == null || !order.hasData() || args == null) {
            return;
        }
        Activity activity = activity();
        ContractSelectedParcelable contractDetailsParcelable = (ContractSelectedParcelable) args.getParcelable("atws.contractdetails.data");
        // The account is passed only when it is an Account instance, otherwise null.
        Account account = (order.getAccount() instanceof Account) ? (Account) order.getAccount() : null;
        Intent alertIntent = OrderActionsHelper.createAlertIntent(activity, contractDetailsParcelable, sub.getSecurityType().getCode(), account);
        activity.startActivity(alertIntent);
    }

    public static ChartAdapter getChartAdapter(PostTradeExperienceFragment fragment) {
        return fragment.m_chartAdapter;
    }

    private void destroyChartAdapter() {
        // Removes the chart view first, then detaches this host from the chart subscription so
        // nothing paints into the adapter after destroy.
        if (m_chartHolder != null) {
            m_chartHolder.removeAllViews();
        }
        if (m_chartAdapter != null) {
            PostTradeExperienceSubscription subs = getSubscription();
            ChartSubscription chartSub = subs != null ? subs.getChartSubscription() : null;
            if (chartSub != null) {
                chartSub.removePaintHost(this);
            }
            m_chartAdapter.destroy();
            // Nulling the field makes a second call skip the adapter teardown, and the pending
            // layout callback in startChart checks for this null.
            m_chartAdapter = null;
        }
    }

    public static ViewGroup getChartHolder(PostTradeExperienceFragment fragment) {
        return fragment.m_chartHolder;
    }

    /**
     * Static wrapper so anonymous listeners can trigger a resize of the chart to the holder's
     * current size.
     */
    public static void refreshChartSize(PostTradeExperienceFragment fragment) {
        fragment.updateChartSize();
    }

    private void initCalendarWebapp(View rootView) {
        m_calendarWebAppLayout = rootView.findViewById(R.id.calendar_webapp_layout);
        AllowedFeatures allowedFeatures = ConnectionController.getInstance().getSubscriptionManager();
        // The calendar web app is set up only when the calendar feature is on and the post-trade
        // web app is off; this mirrors the check in applyCalendarVisibility.
        boolean calendarEnabled = !allowedFeatures.isPostTradeWebappEnabled() && allowedFeatures.isCalendarEnabled();
        if (!calendarEnabled || m_calendarWebAppLayout == null) {
            return;
        }

        PostTradeExperienceSubscription orderStatusSub = getSubscription();
        if (orderStatusSub != null) {
            // The calendar receives the contract's conid-exchange string as its data and runs
            // embedded.
            WebAppParams webParams = new WebAppParams();
            webParams.setData(orderStatusSub.getConidExchange().toString());
            webParams.setEmbedded(true);
            // create arguments for fragment
            Bundle args = new Bundle();
            args.putParcelable("atws.activity.webapp.url.data", webParams);
            addChildFragmentIfNeeded(CALENDAR_WEBAPP_FRAGMENT_NAME, R.id.calendar_webapp_frag_container, CalendarFragment.class, args);
        } else {
            logger().err(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
        }
    }

    private void initPostTradeWebapp(@NonNull View view) {
        m_postTradeWebAppContainer = view.findViewById(R.id.post_trade_exp_webapp_frag_container);
        AllowedFeatures allowedFeatures = ConnectionController.getInstance().getSubscriptionManager();
        // Nothing is set up when the post-trade web app feature is off or the layout has no
        // container for it.
        if (!allowedFeatures.isPostTradeWebappEnabled() || m_postTradeWebAppContainer == null) {
            return;
        }

        PostTradeExperienceSubscription orderStatusSub = getSubscription();
        if (orderStatusSub != null) {
            // Visibility is applied before the child fragment is added; the fragment is built from
            // the contract's conid-exchange.
            updatePostTradeWebAppVisibility();
            addChildFragmentIfNeeded(POSTTRADE_WEBAPP_FRAGMENT_NAME, R.id.post_trade_exp_webapp_frag_container, PostTradeWebAppFragment.class, PostTradeWebAppFragment.createBundle(orderStatusSub.getConidExchange()));
        } else {
            logger().err(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
        }
    }

    @SuppressWarnings("OptionalWorkaround")
    private void localUpdateMainOrderFromOrderData() {
        // Renders the main order from the subscription's order fields and is the only place that
        // sets SUCCEEDED state. The UI thread is expected: updateFromRecord calls it directly and
        // updateMainOrderFromOrderData posts to it.
        PostTradeExperienceSubscription sub = getSubscription();
        OrderFields order = sub != null ? sub.getOrderFields() : null;
        if (order == null || !order.hasData() || m_orderStatusDesc == null) {
            // Order data is still loading or the view isn't initialized yet
            m_subscribeState = OrderStatusRequest.SUBSCRIBED;
            updateOrderStatusIcon(OrderIconStatus.LOADING);
            return;
        }
        m_subscribeState = OrderStatusRequest.SUCCEEDED;
        // Action buttons become visible now that the state is SUCCEEDED.
        updateButtonsScrollVisibility();

        // Reset order id if needed
        Long orderId = orderIdFromStatusMessage();
        // The order id from the status message replaces m_orderId when they differ; later actions
        // such as the exit strategy tool use this id.
        if (!StringUtils.isEqual(orderId, m_orderId)) {
            logger().warning("localUpdateMainOrderFromOrderData: orderId changed " + m_orderId + " -> " + orderId);
            m_orderId = orderId;
        }

        // order status description panel
        String orderStatusString = StringUtils.notNull(order.getStatus());
        // OCA?
        if (getOrCreateSubscription().getSummary().isOca()) {
            // OCA orders get a fixed "received" text instead of the order's status; their
            // description comes from the summary observer.
            m_orderStatusDesc.setText(ResourceStrings.getString(R.string.YOUR_OCA_ORDER_HAS_BEEN_RECEIVED));
        } else {
            String orderStatusDescription = StringUtils.notNull(order.getStatusDescription());
            // Uses the status description when non-empty, otherwise the ORDER_HAS_STATUS text
            // formatted with the raw status, which is an empty string when the status is null.
            if (StringUtils.isNotEmpty(orderStatusDescription)) {
                m_orderStatusDesc.setText(orderStatusDescription);
            } else {
                m_orderStatusDesc.setText(String.format(ResourceStrings.getString(R.string.ORDER_HAS_STATUS), orderStatusString));
            }
        }

        // order description panel
        if (!getOrCreateSubscription().getSummary().isOca()) {
            // Non-OCA description: trimmed order description, or the trimmed short description
            // when that is empty.
            String orderDescriptionData = StringUtils.trimToEmpty(order.getOrderDescription());
            if (StringUtils.isEmpty(orderDescriptionData)) {
                orderDescriptionData = StringUtils.trimToEmpty(order.getShortDescription());
            }
            m_orderDescription.setText(orderDescriptionData);
        }

        // quantity panel
        String mAvgFillQuantity = StringUtils.notNull(order.getFillQuantity());
        // A null fill quantity becomes an empty string.
        m_sizeAndFills.setText(mAvgFillQuantity);

        // upcoming for panel
        Record contractData = sub.getRecord();

        // Status ids are compared case-insensitively. A status equal to the FILLED id gives the
        // FILLED icon; CANCELLED or PENDING_CANCEL gives CANCELLED; any other status, including
        // empty, gives SUBMITTED.
        boolean isOrderFilled = StringUtils.equalsIgnoreCase(OrderStatus.FILLED.getId(), orderStatusString);
        boolean isOrderCancelled = StringUtils.equalsIgnoreCase(OrderStatus.CANCELLED.getId(), orderStatusString) || StringUtils.equalsIgnoreCase(OrderStatus.PENDING_CANCEL.getId(), orderStatusString);
        OrderIconStatus orderIconStatus = isOrderFilled ? OrderIconStatus.FILLED : isOrderCancelled ? OrderIconStatus.CANCELLED : OrderIconStatus.SUBMITTED;
        updateOrderStatusIcon(orderIconStatus);

        updateOrderDetailsButtonVisibility();

        // The trades button appears only for filled orders, so a status matching PENDING_CANCEL
        // hides it.
        m_viewTradesButton.setVisibility(isOrderFilled ? View.VISIBLE : View.GONE);

        String sym = contractData.getSymbol();
        // The symbol is trimmed and wrapped by BaseUIUtil.wrapBidi before it goes into the
        // UPCOMING_FOR string.
        m_upcomingFor.setText(String.format(ResourceStrings.getString(R.string.UPCOMING_FOR), BaseUIUtil.wrapBidi(StringUtils.trimToEmpty(sym))));

        // Enable or disable action buttons
        m_orderActionsVM.updateAvailabilities(order, contractData, sub.getUnderlyingRecord());
        // Sets the badge alpha for the current scroll offset because the scroll listener fires
        // only when the strip actually scrolls.
        if (m_orderActionsNewBadgeEnd != null) {
            m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeBadgeAlpha(m_buttonsScroll.getScrollX(), R.id.recurring_investment_container, m_buttonsScroll));
        } else {
            logger().err("Can't setup initial transparency for new badge");
        }

        // Display recurring investment indicator
        updateRecurringInvestment(contractData);

        // Recomputes the try-also buttons from the current record on every update.
        updateTryAlsoVisibility();

        // The first-trade alerts dialog is requested here unless FeaturesHelper reports the
        // allocation check as skipped.
        if (!FeaturesHelper.getInstance().isAllocationCheckSkipped()) {
            Activity activity = activity();
            AlertUtils.showFirstTradeAlertsDialog(activity, (Account) order.getAccount());
        }

        // Re-evaluated here because the state has just become SUCCEEDED.
        applyCalendarVisibility();

        // In RTL layouts scroll the action buttons to their end once laid out
        if (BaseUIUtil.isRtl() && m_buttonsScroll.getTag() == null) {
            // The tag marks that the RTL scroll listener is installed, so repeated order updates
            // add it only once.
            m_buttonsScroll.setTag(new Object());
            m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private void scrollToEnd() {
                    getButtonsScroll(PostTradeExperienceFragment.this).fullScroll(View.FOCUS_RIGHT);
                }

                @Override
                public void onGlobalLayout() {
                    // Removes itself on the first layout, then scrolls the strip to its right end
                    // after 500 ms.
                    getButtonsScroll(PostTradeExperienceFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getButtonsScroll(PostTradeExperienceFragment.this).postDelayed(this::scrollToEnd, 500);
                }
            });
        }
    }

    /**
     * Opens the options chain for the underlying record; it does nothing when the subscription or
     * the underlying record is missing and only logs when no activity is available.
     */
    private void openOptionChain() {
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub == null) {
            return;
        }
        Record underlyingRec = sub.getUnderlyingRecord();
        if (underlyingRec == null) {
            return;
        }
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = NavigationHub.getAccountInfo().createOptionsViewIntent(activity, OptionsUtils.ComboWebAppStartParams.ofRecord(underlyingRec, true));
            activity.startActivity(intent);
        } else {
            logger().err(".openOptionChain can't open Options Chain tool. Activity is null.");
        }
    }

    private void openTortaRex() {
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub == null) {
            return;
        }
        Record underlyingRec = sub.getUnderlyingRecord();
        if (underlyingRec == null) {
            return;
        }
        Record record = sub.getRecord();
        String conidEx = underlyingRec.getConidEx().conidEx();
        // A futures-like contract opens the wizard for FUTURES_OPTIONS; any other type, e.g. a
        // stock, uses OPTIONS.
        SecType secType = SecType.isFuturesLike(record.getSecurityType()) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS;
        String symbol = underlyingRec.getSymbol();
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = NavigationHub.getAccountInfo().createOptionsIntent(activity, new OptionsWizardParams(conidEx, secType.getCode(), symbol));
            activity.startActivity(intent);
        } else {
            logger().err(".openTortaRex can't open Options Wizard. Activity is null.");
        }
    }

    /**
     * Delegates to OrderActionsHelper with the order fields or null; isOppositeSide selects the
     * duplicate (false) or the opposite-side (true) copy.
     */
    private void placeOrderCopy(boolean isOppositeSide) {
        PostTradeExperienceSubscription sub = getSubscription();
        OrderFields order = sub == null ? null : sub.getOrderFields();
        OrderActionsHelper.placeOrderCopy(getActivity(), getArguments(), order, isOppositeSide, true);
    }

    private void showExitStrategyTool() {
        Activity activity = getActivity();
        if (activity != null) {
            // The contract is read from the host activity's intent, not from the fragment
            // arguments, and the current m_orderId and order side are passed along.
            ContractSelectedParcelable parcelable = ContractSelectedParcelable.fromIntent(activity.getIntent());
            OrderActionsHelper.showExitStrategy(activity, createSubscriptionKey(), parcelable, m_orderId, getOrderSide());
        }
    }

    private void showTradePushAdvIfNeeded() {
        PostTradeExperienceSubscription subscription = getOrCreateSubscription();
        // getAndSet returns the previous flag, so the sheet is offered only on the first call
        // while the subscription's flag is still false; every later call sees true.
        if (!subscription.getLoadingFlag().getAndSet(true)) {
            TradePushAdvBottomSheet.showIfNeeded(getParentFragmentManager(), TradePushAdvBottomSheet.ShowPoint.POST_TRADE);
        }
    }

    /**
     * start chart
     */
    private void startChart() {
        // Builds the chart adapter and defers the data subscription until the holder has been laid
        // out and has a real size.
        Logger2.info("PostTradeExperienceFragment.startChart()");

        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger2.warning("PostTradeExperienceFragment.startChart() aborted. Activity is null");
            return;
        }
        PostTradeExperienceSubscription sub = getSubscription();
        PostTradeExperienceChartSubscription chartSub = sub != null ? sub.getChartSubscription() : null;
        // Without a chart subscription, or when the subscription should not request orders, the
        // holder is hidden and no adapter is created.
        if (chartSub == null || !sub.shouldRequestOrders()) {
            m_chartHolder.setVisibility(View.GONE);
            return;
        } else {
            m_chartHolder.setVisibility(View.VISIBLE);
        }

        m_chartAdapter = new ChartAdapter(activity, m_chartHolder,
                false,
                chartSub, ChartView.Mode.postTradeExperience,
                sub.getRecord());

        m_chartAdapter.setOnClickListener(m_chartClickListener);
        View chartView = m_chartAdapter.getRootLayout();
        m_chartHolder.addView(chartView);

        // One-shot layout listener: it removes itself on the first layout pass.
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private void updateChart() {
                PostTradeExperienceSubscription subs = getSubscription();
                ChartSubscription chartSub = subs != null ? subs.getChartSubscription() : null;
                // Registers this fragment as paint host, sizes the adapter to the laid-out holder,
                // then subscribes chart data for the record's contract spec.
                if (getChartAdapter(PostTradeExperienceFragment.this) != null && chartSub != null) {
                    chartSub.addPaintHost(PostTradeExperienceFragment.this);
                    refreshChartSize(PostTradeExperienceFragment.this);
                    OrderEntryBase ed = subs.getRecord();
                    chartSub.subscribe(ed.getContractSpec(), ed);
                }
            }

            @Override
            public void onGlobalLayout() {
                getChartHolder(PostTradeExperienceFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The adapter may already be destroyed by stopChart before the first layout; then
                // nothing is subscribed.
                if (getChartAdapter(PostTradeExperienceFragment.this) == null) {
                    return;
                }

                // requestLayout followed by post makes updateChart run after the next layout pass,
                // so the holder's width and height are final.
                getChartHolder(PostTradeExperienceFragment.this).requestLayout();
                // update the chart after the current layout pass
                getChartHolder(PostTradeExperienceFragment.this).post(this::updateChart);
            }
        });
    }

    /**
     * Hides the holder, unsubscribes chart data for the record's contract spec, then destroys the
     * adapter; it tolerates a missing subscription, record or adapter.
     */
    private void stopChart() {
        if (m_chartHolder != null) {
            m_chartHolder.setVisibility(View.GONE);
        }
        PostTradeExperienceSubscription sub = getSubscription();
        OrderEntryBase ed = sub != null ? sub.getRecord() : null;
        if (ed != null) {
            SubscriptionDelegate chartSub = sub.getChartSubscription();
            if (chartSub != null) {
                chartSub.unsubscribe(ed.getContractSpec(), true);
            }
        }
        destroyChartAdapter();
    }

    private void updateButtonsScrollVisibility() {
        // Action buttons are visible only in SUCCEEDED state.
        BaseUIUtil.setVisibleOrGone(m_buttonsScroll, m_subscribeState == OrderStatusRequest.SUCCEEDED);
    }

    private void updateChartSize() {
        // Does nothing without an adapter or holder; before layout the holder reports 0 by 0,
        // which is why callers post this call.
        if (m_chartAdapter == null || m_chartHolder == null) {
            return;
        }
        int width = m_chartHolder.getWidth();
        int height = m_chartHolder.getHeight();
        Logger2.debug("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + width + "; height=" + height);
        m_chartAdapter.setSize(width, height);
    }

    /**
     * Fills the summary table for non-OCA orders. Only rules-backed order fields with an order
     * message and a rules response produce rows.
     */
    private void updateNonOcaTableFromStatusRecordOrderData() {
        OrderFields orderFields = getOrCreateSubscription().getOrderFields();
        if (!(orderFields instanceof OrderFields.RulesBackedOrderFields)) {
            return;
        }
        OrderStatusSubscription order = ((OrderFields.RulesBackedOrderFields) orderFields).getOrder();
        OrderRulesResponse rulesResponse = getOrCreateSubscription().getRulesResponse();
        if (order == null || !order.hasOrderMessage() || rulesResponse == null) {
            return;
        }
        List<Pair<String, String>> data = new ArrayList<>();
        // One row per OrderSummaryData entry whose value is non-empty; for example five entries
        // with two empty values give three label and value pairs.
        for (OrderSummaryData row : OrderSummaryData.getEntries()) {
            String value = row.getValueFromOrderStatusRecordAndOrderRulesResponse(order, rulesResponse);
            if (StringUtils.isNotEmpty(value)) {
                data.add(new Pair<>(row.getLabel(), value));
            }
        }
        // All rows go into a single "main_order" section without a title or count, replacing the
        // adapter's current list.
        m_orderSummaryAdapter.submitList(ObjectListUtils.toList(new PostTradeSummarySection("main_order", null, null, data)));
    }

    private void updateOrderDescriptionVisibility() {
        // The description stays visible in every state except FAILED.
        BaseUIUtil.setVisibleOrGone(m_orderDescription, m_subscribeState != OrderStatusRequest.FAILED);
    }

    private void updateOrderDetailsButtonVisibility() {
        // The details toggle appears only once the order data has loaded.
        m_toggleDetailsButtonViewHolder.setButtonVisible(m_subscribeState == OrderStatusRequest.SUCCEEDED);
    }

    private void updateOrderDetailsVisibility() {
        // Driven by the subscription's show-chart flag: the panel and chart are started together,
        // or stopped and torn down together.
        boolean chartVisible = getOrCreateSubscription().isShowChart();
        BaseUIUtil.setVisibleOrGone(m_moreDetailsPanel, chartVisible);

        if (chartVisible) {
            // A layout is requested before startChart so the holder is measured again, and the
            // size is re-applied after the panel's next layout.
            m_chartHolder.requestLayout();
            startChart();
            m_moreDetailsPanel.post(this::updateChartSize);
        } else {
            stopChart();
        }
    }

    private void updatePostTradeWebAppVisibility() {
        // Shown only when the state is not FAILED, the web app feature is on and the container
        // exists.
        boolean shouldShow = m_subscribeState != OrderStatusRequest.FAILED && ConnectionController.getInstance().getSubscriptionManager().isPostTradeWebappEnabled() && m_postTradeWebAppContainer != null;
        BaseUIUtil.setVisibleOrGone(m_postTradeWebAppContainer, shouldShow);
    }

    private void updateSizeAndFillsVisibility() {
        // order size and fills panel
        boolean isOca = getOrCreateSubscription().getSummary().isOca();
        // Hidden after a failure and for OCA orders, whose quantities are shown by the summary
        // sections.
        BaseUIUtil.setVisibleOrGone(m_sizeAndFills, m_subscribeState != OrderStatusRequest.FAILED && !isOca);
    }

    private void updateTryAlsoVisibility() {
        // The try-also buttons are considered only without a failure and with the post-trade web
        // app off.
        boolean hasButtons = m_subscribeState != OrderStatusRequest.FAILED && !ConnectionController.getInstance().getSubscriptionManager().isPostTradeWebappEnabled();
        if (hasButtons) {
            PostTradeExperienceSubscription sub = getOrCreateSubscription();
            Record r = sub.getRecord();

            boolean showModify = OrderHelper.isOrderModifiable(r);
            m_alraFenBtn.setVisibility(showModify ? View.VISIBLE : View.GONE);

            boolean showOption = OrderHelper.isOrderFlagged(r);
            m_optionBtn.setVisibility(showOption ? View.VISIBLE : View.GONE);

            // For example a modifiable order that is not flagged shows only the AlraFen button and
            // keeps the container visible. When hasButtons starts false, the two buttons keep
            // their previous visibility and only the container is hidden.
            hasButtons = showModify || showOption;

        }

        BaseUIUtil.setVisibleOrGone(m_tryAlsoContainer, hasButtons);
    }

    @Override
    public boolean cancelIsAllowed() {
        // Cancelling is allowed only when a subscription exists and reports the order as
        // cancellable.
        BaseOrderActivity activity = (PostTradeExperienceSubscription) getSubscription();
        return activity != null && activity.isCancellable();
    }

    @Override
    public OrderListener cancelOrderProcessor() {
        // The subscription also receives the cancel order events.
        return getSubscription();
    }

    @Override
    public void cancelStarted() {
        // Forwards the start of a cancel to the subscription; it does nothing without one.
        BaseOrderActivity activity = (PostTradeExperienceSubscription) getSubscription();
        if (activity != null) {
            activity.onCancelStarted();
        }
    }

    @Override
    public boolean directedExchangePanelAllowed() {
        // The directed exchange panel is offered only for non-OCA orders.
        return !getOrCreateSubscription().getSummary().isOca();
    }

    @Override
    public void displayCESIfNeeded() {
        // Shows the effort score sheet through the child fragment manager when its trigger
        // matches.
        BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669969", getChildFragmentManager());
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public ChartRenderTarget getChartPaintCallback() {
        // Null while no chart is shown; the chart subscription paints into the returned adapter.
        return m_chartAdapter;
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceFragment";
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resize the chart once the new configuration is laid out
        m_moreDetailsPanel.postDelayed(this::updateChartSize, 50);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, @NonNull Activity activity) {
        Dialog dialog;
        // Three dialog ids are handled here; any other id, or a null result, falls through to the
        // base implementation.
        switch (id) {
            case 25:
                // Alert dialog for the account named in the arguments; its callback restarts the
                // subscription's data loader.
                dialog = AlertUtils.createAlertDialog(activity, AllocationDataHolder.findAccount(args.getString("atws.act.order.account")), () -> getSubscription().startDataLoader());
                break;

            case 179:
                dialog = BaseUIUtil.createDialog(activity, ResourceStrings.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_), R.string.CONFIRM, R.string.CANCEL, () -> {
                    // Confirming disables the post-trade screen in the order cache and in the pin
                    // settings, then closes the activity.
                    ConnectionController.getInstance().getOrderCache().setPostTradeScreenEnabled(activity, false);
                    AppConfig.PinSettings.setPostOrderStatusScreen(false);
                    activity.finish();
                }, null);
                dialog.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
                break;

            case 12:
                // Cancel confirmation: YES cancels the order, NO removes the dialog so it is
                // rebuilt the next time it is shown.
                dialog = BaseUIUtil.createDialog(activity, ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, () -> cancelOrder(), () -> activity.removeDialog(12));
                break;

            default:
                dialog = null;
        }
        return dialog != null ? dialog : super.onCreateDialog(id, args, activity);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up later in
        // onViewCreatedGuarded.
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override
    public void onDestroyGuarded() {
        // Chart teardown detaches this fragment as paint host and destroys the adapter before the
        // base destruction runs.
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    public void onOrderStatusRequestFailed(String error) {
        // requireActivity throws if the fragment is no longer attached.
        OrderEntryUtils.showOrderStatusRequestFailDialog(requireActivity(), error);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Re-applied on every resume, which also covers a failure that arrived before the view
        // existed and was skipped by orderRequestFailed.
        applyCalendarVisibility();
        applyFailStateIfNeeded();
        // The trade push sheet is offered at most once per subscription through its loading flag.
        showTradePushAdvIfNeeded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Creates the subscription before any view setup reads from it.
        getOrCreateSubscription();

        // "Done" back button
        view.findViewById(R.id.btnDone).setOnClickListener(v -> {
            BaseActivity activity = activity();
            if (activity != null) {
                activity.onBackPressed();
            }
        });

        m_statusImageHolder = view.findViewById(R.id.status_image_holder);
        m_ocaStatusImage = view.findViewById(R.id.oca_status_image);

        m_xScroll = view.findViewById(R.id.ct_scroll);

        // add chartView to chart holder
        m_chartHolder = view.findViewById(R.id.chart_holder);

        // More Details / Hide Details
        m_toggleDetailsButtonViewHolder = new ToggleButtonViewHolder(view.findViewById(R.id.toggle_details_button_view_holder), () -> {
            PostTradeExperienceSubscription s = getOrCreateSubscription();
            // Flips the show-chart flag in the subscription, updates the toggle state, then shows
            // or hides the details panel and chart.
            s.setShowChart(!s.isShowChart());
            boolean visible = s.isShowChart();
            // toggle button visibility
            m_toggleDetailsButtonViewHolder.setState(!visible, true);
            // show/hide more details
            updateOrderDetailsVisibility();
            return Unit.INSTANCE;
        });

        RecyclerView orderSummaryRecyclerView = view.findViewById(R.id.order_summary_recycler_view);
        // With no item animator, resubmitted summary lists redraw without change animations.
        orderSummaryRecyclerView.setItemAnimator(null);
        orderSummaryRecyclerView.setAdapter(m_orderSummaryAdapter);

        m_orderStatusDesc = view.findViewById(R.id.order_status_description);
        m_orderDescription = view.findViewById(R.id.order_description);

        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity);

        m_upcomingFor = view.findViewById(R.id.upcomingFor);

        // Options edit button
        m_optionBtn = view.findViewById(R.id.options_button);
        m_optionBtn.setOnClickListener(v -> {
            // Each button passes a copy of the fragment arguments plus the transparent flag to the
            // launched activity.
            Bundle args = new Bundle(getArguments());

            Intent intent = new Intent(getContext(), WebAppComboActivity.class);
            intent.putExtras(args);
            intent.putExtra("atws.activity.transparent", true);

            getActivity().startActivity(intent);
        });

        // Book trader edit button
        m_alraFenBtn = view.findViewById(R.id.btn_book_trader);
        m_alraFenBtn.setOnClickListener(v -> {
            Bundle args = new Bundle(getArguments());

            Intent intent = new Intent(getContext(), AlraFenActivity.class);
            intent.putExtras(args);
            intent.putExtra("atws.activity.transparent", true);

            getActivity().startActivity(intent);
        });

        m_tryAlsoContainer = view.findViewById(R.id.try_also_container);

        ViewStub actionsStub = view.findViewById(R.id.orderActionsStub);
        Point size = new Point();
        // The action width is the screen width divided by 2.5; for example 1080 px gives 432 px.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x / 2.5);
        m_orderActionsVM = new OrderActionsViewModel(actionsStub, width, logger());

        // Attach listeners
        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.MODIFY_ORDER, v -> {
            // Modify closes this screen and opens order modification for the order.
            getActivity().finish();
            getActivity().startActivity(createModifyOrderIntent());
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, v -> {
            // Shows dialog 12, the cancel confirmation built in onCreateDialog.
            activity().showDialog(12);
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, v -> {
            showExitStrategyTool();
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, v -> {
            createAndOpenAlert();
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, v -> {
            // Duplicate places a same-side copy; the opposite action below passes true for the
            // other side.
            placeOrderCopy(false);
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, v -> {
            placeOrderCopy(true);
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, v -> {
            createOrModifyRecurringInvestment();
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, v -> {
            openTortaRex();
        });

        m_orderActionsVM.setActionClickListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, v -> {
            openOptionChain();
        });

        m_moreDetailsPanel = view.findViewById(R.id.more_details_panel);
        // The panel starts hidden, then updateOrderDetailsVisibility applies the subscription's
        // stored show-chart flag and starts the chart if set.
        m_moreDetailsPanel.setVisibility(View.GONE);
        boolean chartVisible = getOrCreateSubscription().isShowChart();
        m_toggleDetailsButtonViewHolder.setState(!chartVisible, false);
        updateOrderDetailsVisibility();

        m_viewTradesButton = view.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(v -> getActivity().startActivity(createViewTradesIntent()));
        m_viewTradesButton.setText(utils.StringUtils.formatButtonText(ResourceStrings.getString(R.string.VIEW_TRADES)));
        // Hidden until localUpdateMainOrderFromOrderData sees a filled status.
        m_viewTradesButton.setVisibility(View.GONE);

        // Configure a scrolling listener and alpha for NEW badge
        m_orderActionsNewBadgeEnd = view.findViewById(R.id.order_actions_new_badge_end);
        m_buttonsScroll = view.findViewById(R.id.order_actions_scroll);
        if (m_orderActionsNewBadgeEnd != null && m_buttonsScroll != null) {
            // Recomputes the NEW badge alpha from the new horizontal offset; if either view is
            // missing, only an error is logged.
            m_buttonsScroll.setOnScrollChangeListener((scrollView, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeBadgeAlpha(scrollX, R.id.recurring_investment_container, scrollView)));
        } else {
            logger().err("Can't setup scroll listener for order actions buttons. m_orderActionsNewBadgeEnd is: " + m_orderActionsNewBadgeEnd + " m_buttonsScroll  is: " + m_buttonsScroll);
        }

        // "Do not show again" button
        Button doNotShowAgainButton = view.findViewById(R.id.do_not_show_again_button);
        // Shows dialog 179, the confirmation that disables the post-trade screen.
        doNotShowAgainButton.setOnClickListener(v -> activity().showDialog(179));

        // Both web apps are set up here; their feature checks ensure at most one of them is added.
        initCalendarWebapp(view);

        initPostTradeWebapp(view);

        // Bottom Calendar section visibility
        applyCalendarVisibility();

        // The summary observer runs with the view lifecycle. The OCA flag selects which status
        // image is shown, and for OCA orders the sections and the styled description come from the
        // state.
        getOrCreateSubscription().observeSummary(getViewLifecycleOwner(), (Observer<PostTradeSummaryState>) state -> {
            BaseUIUtil.setVisibleOrGone(m_statusImageHolder, !state.isOca());
            BaseUIUtil.setVisibleOrGone(m_ocaStatusImage, state.isOca());

            updateSizeAndFillsVisibility();

            if (state.isOca()) {
                m_orderSummaryAdapter.submitList(state.getSections());
                m_orderDescription.setText(SpannableTextUtils.buildOrderDescriptions(state.getDescription(), m_orderDescription.getContext()));
            }
        });

        // Registers the order-failure dialog listener on the host activity.
        OrderEntryUtils.attachFailDialogListener(requireActivity());

        getOrCreateSubscription().observeRefresh(getViewLifecycleOwner(), (Observer<PostTradeExperienceSubscription.RefreshTrigger>) refresh -> {
            if (refresh != null) {
                // Each non-null refresh trigger scrolls the content down by 100 dp and is then
                // acknowledged through cancelRefresh.
                m_xScroll.smoothScrollBy(0, BaseUIUtil.dpToPx(100));
                getOrCreateSubscription().cancelRefresh();
            }
        });
    }

    @Override
    public void orderRequestFailed(String errMess) {
        // May be called off the UI thread; the state change and the view updates are posted to it.
        BaseTwsPlatform.runOnUiThread(() -> {
            m_subscribeState = OrderStatusRequest.FAILED;
            // Before the view exists the failed state is applied later by onResumeGuarded.
            if (m_orderStatusDesc != null) {
                applyFailStateIfNeeded();
            }
        });
    }

    public void updateFromLegRecord(Record r, MktDataChangesSet mktDataChangesSet) {
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub != null) {
            // Refreshes option action availability from the subscription's current main and
            // underlying records.
            m_orderActionsVM.updateOptionActions(sub.getRecord(), sub.getUnderlyingRecord());
        }
    }

    @Override
    public void updateFromRecord(Record r) {
        // After the base update, the subscription loads the underlying for this record, the chart
        // gets the new record, and the main order is re-rendered.
        super.updateFromRecord(r);
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub != null) {
            sub.loadUnderlyingRecord(r);
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.updateRecord(r);
        }
        localUpdateMainOrderFromOrderData();
    }

    public void updateFromUnderlyingRecord(Record r, MktDataChangesSet mktDataChangesSet) {
        PostTradeExperienceSubscription sub = getSubscription();
        if (sub != null) {
            m_orderActionsVM.updateOptionActions(sub.getRecord(), sub.getUnderlyingRecord());
        }
    }

    @Override
    public void updateMainOrderFromOrderData() {
        // Posted to the UI thread; the isAdded check drops updates that arrive after the fragment
        // has been detached.
        BaseTwsPlatform.runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            localUpdateMainOrderFromOrderData();
            // The non-OCA table is filled only after the main order has been rendered; OCA tables
            // come from the summary observer.
            if (!getOrCreateSubscription().getSummary().isOca()) {
                updateNonOcaTableFromStatusRecordOrderData();
            }
        });
    }

    @Override
    public void updateRecurringInvestment(@Nullable Record record) {
        // Does nothing without a record or when recurring investments are disabled.
        if (record == null || RecurringInvestmentManager.getInstance().isDisabled()) {
            return;
        }
        RecurringInvestment ri = RecurringInvestmentManager.getInstance().findByConid(record.getContractSpec().getConid());

        // Update text
        TextView riActionView = (TextView) m_orderActionsVM.getActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT);
        boolean hasInvestment = ri != null;
        // The action reads "modify" when an investment already exists for the contract's conid,
        // otherwise "create".
        riActionView.setText(hasInvestment ? R.string.RI_MODIFY : R.string.RI_CREATE_SHORT);

        // Display NEW badge
        boolean showNewBadge = showRecurringInvestment(record) && !hasInvestment && AppConfig.PinSettings.isRecurringInvestmentsPostTradeAds();

        BaseUIUtil.setVisibleOrGone(findViewById(R.id.recurring_investment_new_badge), showNewBadge);
        // The inline badge and the badge at the end of the strip are shown or hidden together.
        BaseUIUtil.setVisibleOrGone(m_orderActionsNewBadgeEnd, showNewBadge);
    }

    /**
     * Immutable holder of a section identifier, an item count and an action availability, exposed
     * both as public final fields and through getters.
     */
    public static class OrderSummarySection {
        public final String identifier;
        public final Integer count;
        public final OrderActionsViewModel.OrderActionAvailability availability;

        public OrderSummarySection(String identifier, Integer count, OrderActionsViewModel.OrderActionAvailability availability) {
            this.identifier = identifier;
            this.count = count;
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability getAvailability() {
            return availability;
        }

        public Integer getCount() {
            return count;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

}
