/*
 * Runs the order entry and order edit screen. It inflates the layout and wires the transmit,
 * modify, cancel and preview controls to an OrderEntryDataHolder and an OrderEditSubscription. It
 * then reacts to the order rules, record updates and order results that the subscription reports
 * back. A user action goes from a slider or button to submitOrder, which may first show a
 * confirmation dialog, and then to the read-only/read-write switch logic; its processIntent either
 * transmits through the subscription or, for a secondary OCA order, validates and stages the
 * order. checkButtons recomputes which action controls are visible and runs again after side
 * changes, submits, resumes and record updates. Screen state lives in an OrderEditState that is
 * written in onSaveInstanceGuarded and read back into the data holder in setAndInitDataHolder and
 * onPostResumeGuarded.
 */
package atws.activity.orders;

import account.Account;
import account.Account2;
import account.AllocationDataHolder;

import app.alerts2.AlertUtils;
import app.alerts2.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentManagerUtils;
import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.OrdersContractDetails;
import atws.activity.contractdetails2.LegsSection;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuDrawerBase;
import atws.activity.performancedetails.PerformanceDetailsWebAppFragment;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.CellHolder;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.ManualCancelTimeHandler;
import atws.shared.activity.orders.OneCancelsAnotherController;
import atws.shared.activity.orders.OrderConditionsController;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderParamController;
import atws.shared.activity.orders.OrderPriceRules;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderCallback;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.fyi.TradePushAdvBottomSheet;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.Config;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.UserStorage;
import atws.shared.ui.ExpandableCountSection;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.RoundFrameLayout;
import atws.shared.ui.component.SafeListView;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.TextViewHelper;

import app.theme.ClarificationUiLogic;

import colors.ThemeColors;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import contracts.QuotePersistentItem;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;
import control.LinksCache;
import control.MktDataAvailability;
import control.OrderEntryTelemetryManager;
import control.PriceValue;
import control.Record;
import control.Side;
import control.SubscriptionManager;

import crypto.ContractClarificationOrigin;

import ui.dialog.ConfirmDialog;
import ui.dialog.DialogSuppressionStore;

import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.links.LinksCallback;

import marketdata.MarketDataOffer;

import messages.InvalidDataException;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import navigation.PageSwitcher;

import orders.AttachOrderDisplayStatus;
import orders.Order;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderListener;
import orders.OrderRecord;
import org.json.JSONException;
import orders.OrderRecord3;
import orders.OrderRequest;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscriptionMessage;
import orders.OrderTypeToken;
import orders.OrderSizeRules;

import app.jaltavio.table.OrdersTableBase;

import app.webapp.performance.PerformanceDetailsWebApp;
import app.webapp.performance.PerformanceDetailsWebappSubscription;
import app.webapp.performance.PerformanceLayoutView;

import app.flags.OrderPreviewModel;

import app.resources2.ResourceStrings;

import navigation2.AssoAuthenticator;

import ssoserver.ServerRequest;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.LegsDescriptionUtils;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.RootLayoutHelper;

import warnings.QuickTradeWarning;

import melneno.RestWebAppType;

/**
 * The order edit fragment.
 */
public class OrderEditFragment extends BaseOrderEditFragment<OrderEditSubscription, OrderEntryDataHolder>
        implements PageSwitcher, ConfigMenuHost, ChartTraderCallback, ClarificationUiLogic.ValueChangeListener, ManualCancelTimeHandler.ManualCancelHost {

    /**
     * Keys for booleans kept in the saved-instance bundle, plus APPLY_PRESETS, which travels in
     * the arguments and the restart intent. The *_TAG constants are fragment tags, so an existing
     * fragment can be found again instead of being added twice.
     */
    private static final String APPLY_PRESETS = "apply_presets";
    private static final String CASH_QTY_AD_SHOWN = "cash_qty_ad_shown";
    private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";
    private static final String MIDPRICE_HELP_TAG = "midPriceHelp";
    private static final String OCA_ORDER_SAVED = "oca_order_saved";
    private static final String PERF_DET_FRAG_TAG = "performance_details_frag";
    private static final String SHARES_AD_SHOWN = "shares_ad_shown";

    /**
     * The action controls. checkButtons recomputes their visibility from edit mode, order status,
     * preview and account state; onOrderDone and checkTransmitCancelSlider also hide some of them
     * directly.
     */
    private TwsSlider m_transmitSlider;
    private TwsSlider m_transmitModifySlider;
    private FloatingActionButton m_transmitResetModificationsButton;
    private FloatingActionButton m_transmitCancelOrderButton;
    private TwsSlider m_cancelSlider;
    private FloatingActionButton m_previewButton;
    /**
     * A slider, not a button: for a municipal bond that has not been previewed it takes the
     * transmit slider's place, and sliding it toggles the preview.
     */
    private TwsSlider m_muniPreviewButton;
    private ViewGroup m_comboLegDetails;
    private ExpandableCountSection m_legsHeader;
    private BondDescriptionPanel m_bondDetailsHeader;
    private ComparableBondsView m_comparableBondsHeader;
    private View m_orderButtons;
    private View m_eventTraderButtons;
    private AdjustableTextView m_eventTraderOpen;
    private View m_recInvAds;
    private TextView m_recInvAdsText;
    private View m_creditLabel;
    private View m_debitLabel;
    private View m_lmtPriceEditorHolder;
    /**
     * Starts empty and is replaced by the restored state in initOrderEditState.
     * onSaveInstanceGuarded fills it, and setAndInitDataHolder, onPostResumeGuarded and
     * onCreateViewGuarded read it back.
     */
    private OrderEditState m_orderEditState = new OrderEditState();
    private PriceTypeViewModel m_pricePanel;
    private AppBarLayout m_pricePanelHolder;

    private OrderStatusHeader m_titleViewManager;

    /**
     * Set once a secondary OCA order has been staged and the activity finished. It is saved with
     * the instance state so that a recreated fragment finishes the activity again in
     * onCreateGuarded.
     */
    private boolean m_ocaOrderSaved;

    /**
     * Ad flags kept across recreation through SHARES_AD_SHOWN and CASH_QTY_AD_SHOWN; a fresh start
     * resets them to false.
     */
    private boolean m_sharesAdShown;

    private boolean m_cashQuantityAdShown;

    private TextView m_commissionCostsText;
    /**
     * Built once in onCreateViewGuarded; updateCommissionIndicator chooses which one the
     * commission text shows.
     */
    private SpannableString m_commissionPreviewSpannable;
    private SpannableString m_commissionFreeSpannable;
    private View m_commissionAndCostImpactContainer;
    private Button m_costImpactButton;

    private FrameLayout m_slidingPanelRight;
    private View m_indicator;
    private ChartPriceSelectFragment m_chartPriceSelectFragment;
    private TransparentSlidingPaneLayout m_slidingPanel;
    /**
     * A chart trader show or hide request that is waiting for the posted block in showChartTrader;
     * it is null when nothing is pending.
     */
    private Boolean m_requestedShowChartTrader;
    /**
     * The chart trader state last applied. Null means none has been applied yet, which
     * chartTraderShown reads as false.
     */
    private Boolean m_chartTraderShown;
    private View m_chartTraderBtn;
    private View m_tabs;
    private View m_overlay;

    /**
     * Tracks whether the keyboard is considered up, so the price panel's app bar is collapsed once
     * each time the keyboard appears rather than on every layout pass.
     */
    private boolean m_keyboardUp = false;

    /**
     * Theme colours resolved once from the root layout's attributes in onCreateViewGuarded and
     * reused for the toolbar, the status bar and the buy and sell colouring of combo legs.
     */
    private int m_buyBg;
    private int m_buyBlueStatusTint;
    private int m_sellRedStatusTint;
    private int m_twsToolbarTint;
    private int m_buyBlue100;
    private int m_sellRed100;

    /**
     * The legs description last drawn; updateFromRecordUi refills the legs section only when the
     * new description differs.
     */
    private String m_lastLegsDescription;
    private ClarificationUiLogic m_contractClarificationLogic;

    /**
     * Initial height will store the max height of the Layout, in order to detect
     * if we should display the submit before trade slider (Show if
     * initialHeight <= rootLayoutHeight).
     */
    private Integer m_initialHeight = null;

    // Performance details
    private PerformanceLayoutView m_performanceDetailsHeader;

    /**
     * The hosted performance details web app fragment, created or found again by
     * PERF_DET_FRAG_TAG. onQuantityChanged pushes a signed quantity into its subscription.
     */
    private PerformanceDetailsWebAppFragment m_performanceDetailsWebappFragment;

    public boolean cashQuantityAdShown() {
        return m_cashQuantityAdShown;
    }

    public void cashQuantityAdShown(boolean cashQuantityAdShown) {
        m_cashQuantityAdShown = cashQuantityAdShown;
    }

    /**
     * Opens the full search with no query.
     */
    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    @Override
    public OrderEditState orderEditState() {
        return m_orderEditState;
    }

    /**
     * Fire full-search request
     *
     * @param searchQuery Optional finder query param
     */
    public void invokeFullSearch(final String searchQuery) {
        // The query is set on the search target before navigating, so the search page opens with
        // it.
        m_fullSearch.query(searchQuery);
        navigateAway(m_fullSearch);
    }

    public boolean sharesAdShown() {
        return m_sharesAdShown;
    }

    public void sharesAdShown(boolean sharesAdShown) {
        m_sharesAdShown = sharesAdShown;
    }

    /**
     * One listener serves all four sliders; handleSubmit tells them apart by comparing the view
     * that fired with each slider field.
     */
    private final TwsSlider.OnSubmitListener m_sliderListener = new TwsSlider.OnSubmitListener() {
        @Override
        public void onSubmitAlternative(final View button) {
            handleSubmit(button, true);
        }

        @Override
        public void onSubmit(final View button) {
            handleSubmit(button, false);
        }

        // Nothing happens while order transmission is disabled or before the data holder and
        // subscription exist.
        private void handleSubmit(final View button, final boolean alternative) {
            final OrderEntryDataHolder holder = dataHolder();
            final OrderEditSubscription s = getSubscription();
            if (!ConnectionController.getInstance().canTransmitOrders() || holder == null || s == null) {
                return;
            }
            // The holder's restricted flag is copied to the subscription before each action, so
            // whatever follows sees the current value.
            s.restrictedMode(holder.isRestricted());

            // Transmit and modify are ignored while a submit is in progress. When a preview is
            // required and still collapsed, the first slide only opens the preview and the next
            // slide submits.
            if (!s.isSubmitting() && (button == m_transmitSlider || button == m_transmitModifySlider)) {
                if (holder.isPreviewRequired() && !holder.isPreviewExpanded()) {
                    togglePreview();
                } else {
                    submitOrder();
                }
            } else if (button == m_cancelSlider) {
                // The alternative gesture on the cancel slider shows dialog 12, which
                // onCreateDialog here leaves to the base class. A normal slide marks the
                // subscription as submitting before cancelling, so checkButtons keeps the sliders
                // in their submitted look.
                if (alternative) {
                    showDialog(12);
                } else {
                    s.submitting(true);
                    cancelOrder();
                }
            } else if (button == m_muniPreviewButton) {
                togglePreview();
            }
        }
    };

    /**
     * Handles the two floating buttons and the preview button; every click is ignored while order
     * transmission is disabled.
     */
    private final View.OnClickListener m_buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!ConnectionController.getInstance().canTransmitOrders()) {
                return;
            }
            if (v == m_transmitResetModificationsButton) {
                final OrderEntryDataHolder holder = dataHolder();
                // Drops the user's edits. When editing an existing order, the holder is also reset
                // to the subscription's order and the preview is collapsed.
                holder.resetModifications();
                if (isOrderEditModeWithRecord()) {
                    holder.revertToOrder(getSubscription().order());
                    collapseOrderPreview();
                }
                // Trigger recalculation of Market Price
                onQuantityChanged(holder.quantity());
            } else if (v == m_transmitCancelOrderButton) {
                showDialog(12);
            } else if (v == m_previewButton) {
                togglePreview();
            }
        }
    };

    /**
     * Runs the pre-transmit checks in a fixed order, and the first that applies stops the flow. A
     * deprecated account shows dialog 91, which never transmits. The quick trade warning (94)
     * takes precedence over the fractions alert (164). Next comes the municipal bond compliance
     * prompt (138). Dialogs 94, 164 and 138 run m_orderTransmitTask when confirmed.
     */
    private void submitOrder() {
        final OrderEntryDataHolder holder = dataHolder();

        OrderEditSubscription s = getSubscription();

        if (holder == null || s == null) { // no subscription, no action!
            return;
        }

        final Account account = holder.getAccount();
        if (account != null && account.isDeprecated()) {
            showDialog(91);
            return;
        }

        boolean showQuickTradeWarning = QuickTradeWarning.instance().isRequired();
        final Boolean closePosition = m_closePosition;
        // && binds tighter than ||, so a cash quantity counts only for a new order. Example: no
        // close position, account requires the alert, fractions allowed, quantity 0.5 gives true;
        // editing an existing order in cash mode with a whole quantity gives false.
        boolean showFractionsAlert = !Logger2.booleanValue(closePosition, false)
                && account != null && account.fractionsAlertRequired()
                && holder.fractionsAllowed() && (holder.isFractionalQuantity() || holder.isCashQuantity() && holder.isNewOrder());
        if (showQuickTradeWarning) {
            showDialog(94);
            return;
        } else if (showFractionsAlert) {
            showDialog(164);
            return;
        }

        OrderSizeRules presets = null;
        if (s.orderRules() != null) {
            presets = s.orderRules().getSizeRules();
        }
        // The prompt is shown only for a municipal bond whose size rules carry a non-empty prompt
        // text; every other order goes straight to the transmit task.
        if (SecType.isMunicipalBond(record()) && presets != null && StringUtils.isNotEmpty(presets.getPrompt())) {
            showDialog(138);
        } else {
            m_orderTransmitTask.run();
        }
    }

    /**
     * keepPreviewState(false) comes before the flip so the new expanded state is not treated as
     * one to keep. The preview button is then rebound and the controls refreshed.
     */
    private void togglePreview() {
        final OrderEntryDataHolder holder = dataHolder();
        holder.keepPreviewState(false);
        holder.previewExpanded(!holder.isPreviewExpanded());
        holder.bindPreviewButton(m_previewButton);
        checkButtons();
    }

    /**
     * Shared by submitOrder and the confirmation dialogs. It clears focus and verifies the input.
     * A non-empty verification message becomes the subscription's message state and stops the
     * submit; otherwise the switch logic's transmit leads to processIntent in
     * createRoRwSwitchLogic.
     */
    private final Runnable m_orderTransmitTask = new Runnable() {
        @Override
        public void run() {
            final OrderEntryDataHolder holder = dataHolder();
            holder.clearFocus();

            final String messageState = holder.verify(BaseOrderEntryDataHolder.VerificationType.Regular);
            if (StringUtils.isNotEmpty(messageState)) {
                getSubscription().setMessageState(messageState);
            } else {
                roRwSwitchLogic().transmit(null);
            }
        }
    };

    /**
     * Registered on the orders list adapter in initOrdersList, so each change to the list's data
     * refreshes the holder's child orders.
     */
    private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            final OrderEntryDataHolder holder = dataHolder();
            if (holder != null) {
                holder.updateChildOrders();
            }
        }
    };

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root view has to be inflated and passed to the base setup before any field here
        // looks up views in it.
        final ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.order_entry, container, false);
        onBaseCreateViewGuarded(rootLayout, savedInstanceState);

        m_pricePanelHolder = rootLayout.findViewById(R.id.appBarLayout);
        // Buy and sell colours are resolved against the root layout's theme, once per view
        // creation.
        m_buyBlueStatusTint = BaseUIUtil.viewAttrColor(rootLayout, R.attr.buy_blue_statusbar);
        m_sellRedStatusTint = BaseUIUtil.viewAttrColor(rootLayout, R.attr.common_red_statusbar);
        m_buyBlue100 = BaseUIUtil.viewAttrColor(rootLayout, R.attr.buy_blue_100);
        m_sellRed100 = BaseUIUtil.viewAttrColor(rootLayout, R.attr.common_red_100);
        m_buyBg = BaseUIUtil.viewAttrColor(rootLayout, R.attr.buy_blue_background);
        m_twsToolbarTint = BaseUIUtil.viewAttrColor(rootLayout, R.attr.tool_icon_tint_buy_sell);

        View pricePanelView = rootLayout.findViewById(R.id.pricePanel);
        SymbolInfo contractInfo = m_contract != null ? m_contract.getDetails() : null;
        m_pricePanel = new PriceTypeViewModel(getActivity(), pricePanelView, contractInfo, isIncompleteWithVdr());
        // For an incomplete contract with VDR, a refresh asks for a snapshot and redraws the price
        // panel and chart only when the subscription accepted the request. Otherwise the tap opens
        // the market data offer for the record.
        m_pricePanel.refreshClickListener(v -> {
            if (isIncompleteWithVdr()) {
                if (getSubscription().requestSnapshot()) {
                    m_pricePanel.refresh();
                    if (m_chartPriceSelectFragment != null) {
                        m_chartPriceSelectFragment.refreshChart();
                    }
                }
            } else {
                MarketDataOffer.show(getActivity(), m_record);
            }
        });

        m_pricePanel.exchangeClickListener(v -> BaseUIUtil.openMarketDataInfo(v.getContext(), m_record.marketDataInfo()));

        ViewGroup scrollContainer = rootLayout.findViewById(R.id.oe_scroll);

        // Lets the price panel follow the scroll container's layout through a global layout
        // listener.
        ScrollChildLayoutListener priceScrollListener = new ScrollChildLayoutListener(pricePanelView, scrollContainer);
        scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(priceScrollListener);

        // On recreation, a valid order id is put into the restart intent so a later restart
        // reopens the same order rather than a new one.
        if (savedInstanceState != null) {
            Long orderId = orderId();
            if (orderId != null && Logger2.isValidId(orderId)) {
                restartIntent().putExtra("atws.act.order.orderId", orderId);
            }
        }

        // A partition id from the restored state replaces the one the fragment started with; an
        // empty one leaves it unchanged.
        final String partitionId = m_orderEditState.partitionId();
        if (StringUtils.isNotEmpty(partitionId)) {
            m_partitionId = partitionId;
        }

        m_creditLabel = rootLayout.findViewById(R.id.order_entry_credit_label);
        m_debitLabel = rootLayout.findViewById(R.id.order_entry_debit_label);
        m_lmtPriceEditorHolder = rootLayout.findViewById(R.id.LmtPriceEditorHolder);
        m_orderButtons = rootLayout.findViewById(R.id.OrderButtons);

        m_transmitSlider = rootLayout.findViewById(R.id.SliderTransmit);
        m_transmitModifySlider = rootLayout.findViewById(R.id.SliderTransmitModify);
        m_transmitResetModificationsButton = rootLayout.findViewById(R.id.ButtonResetModifications);
        BaseUIUtil.setAutomationId(m_transmitResetModificationsButton, null, "TRANSMIT_CANCEL_BTN");
        m_transmitCancelOrderButton = rootLayout.findViewById(R.id.ButtonTransmitCancelOrder);
        BaseUIUtil.setAutomationId(m_transmitCancelOrderButton, null, "TRANSMIT_CANCEL_ORDER_BTN");

        m_cancelSlider = rootLayout.findViewById(R.id.SliderCancel);
        m_previewButton = rootLayout.findViewById(R.id.ButtonPreview);
        BaseUIUtil.setAutomationId(m_previewButton, null, "PREVIEW_BTN");
        m_muniPreviewButton = rootLayout.findViewById(R.id.MuniPreviewButton);

        m_transmitSlider.setOnSubmitListener(m_sliderListener);
        m_transmitModifySlider.setOnSubmitListener(m_sliderListener);

        m_transmitResetModificationsButton.setOnClickListener(m_buttonListener);
        m_transmitCancelOrderButton.setOnClickListener(m_buttonListener);
        m_cancelSlider.setOnSubmitListener(m_sliderListener);
        m_previewButton.setOnClickListener(m_buttonListener);
        m_muniPreviewButton.setOnSubmitListener(m_sliderListener);
        // Simple mode is forced for a secondary OCA order whatever the user setting is;
        // configItemsList can toggle the setting later.
        boolean simpleMode = Config.INSTANCE.simplifiedTransmit() || isOCASecondaryOrder();
        m_transmitSlider.simpleMode(simpleMode);
        m_transmitModifySlider.simpleMode(simpleMode);
        m_cancelSlider.simpleMode(simpleMode);

        m_eventTraderButtons = rootLayout.findViewById(R.id.EventTraderButtons);
        m_eventTraderOpen = rootLayout.findViewById(R.id.EventTraderOpen);
        m_eventTraderOpen.setOnClickListener(v -> openEventTrader());
        final String eventTraderString = ResourceStrings.format(R.string.FORECAST_TRADER_OPEN_AB, FeaturesHelper.EventTrader.name(false));
        TextViewHelper.setHtmlText(m_eventTraderOpen, eventTraderString);

        m_recInvAds = rootLayout.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = rootLayout.findViewById(R.id.recurring_investment_ads_text);
        m_recInvAds.setOnClickListener(v -> openRecurringInvestments());

        m_commissionAndCostImpactContainer = rootLayout.findViewById(R.id.commission_and_cost_impact_container);
        m_commissionCostsText = rootLayout.findViewById(R.id.commission_costs);
        m_costImpactButton = rootLayout.findViewById(R.id.cost_impact);

        // The legs section exists only for combo contracts. It is inflated from its stub with the
        // saved expanded state, and updateFromRecordUi fills it later.
        if (m_contract.getDetails().isCombo()) {
            ViewStub viewStub = (ViewStub) rootLayout.findViewById(R.id.combo_legs_holder);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.order_entry_legs);
                View view = viewStub.inflate();
                m_legsHeader = new ExpandableCountSection(view, R.id.legs_description, R.id.legs_description, ResourceStrings.getString(R.string.LEGS_HEADER),
                        m_orderEditState.legsExpanded());
                m_comboLegDetails = rootLayout.findViewById(R.id.legs_description);
            }
        }
        // The performance, bond and comparable bond sections are added lazily from stubs; each
        // helper returns early when its section does not apply or is already present.
        inflatePerformanceDetailsIfNeeded(rootLayout);
        inflateBondDetailsIfNeeded(rootLayout);
        inflateComparableBondsIfNeeded(rootLayout);

        // All remaining setup, including the keyboard listener, dialog restore, commission text,
        // post-trade links and overnight ad, runs only when the toolbar has a title view.
        final LinearLayout titleLayout = (LinearLayout) activity().getTwsToolbar().getTitleView();

        if (titleLayout != null) {
            m_titleViewManager = new OrderStatusHeader(titleLayout, m_pricePanelHolder, m_contract.getDetails().headerTitle(), R.drawable.ic_refresh_convertible, isOCASecondaryOrder());
            titleLayout.setOnClickListener(getSideChangeClickListener());

            final SecType type = SecType.get(record().secType());
            // The side in the title cannot be switched for fixed or restricted side types or when
            // editing an existing order.
            if (SecType.isSideFixed(type) || SecType.isSideRestricted(type) || isEditMode()) {
                m_titleViewManager.disable();
            }
            // Only a defined buy or sell side gets the ORDER prefix in the title.
            if (m_side == 'B' || m_side == 'S') {
                m_titleViewManager.prefix(ResourceStrings.getString(R.string.ORDER) + " ");
            }
            m_titleViewManager.side(m_side);

            final View buttonsPanel = rootLayout.findViewById(R.id.order_edit_buttons);
            setupToIncreaseOeHeight(buttonsPanel, m_transmitSlider);

            // Hide the buttons panel while the keyboard is up
            ViewGroup rootLayoutLocal = (ViewGroup) rootLayout.findViewById(R.id.root_layout);
            // Hides the buttons panel while the keyboard is up. The largest height seen is kept as
            // the full height, and the panel counts as visible while that height is at most 1.15
            // times the current height. Example: full 2000 px and current 1800 px gives 2000 <=
            // 2070, so shown; current 1200 px gives 2000 > 1380, so hidden.
            rootLayoutLocal.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Layout callbacks can still arrive after the fragment has left its activity; they
                // are ignored then.
                if (getActivity() == null) {
                    return;
                }

                if (m_initialHeight == null || m_initialHeight < rootLayoutLocal.getHeight()) {
                    m_initialHeight = rootLayoutLocal.getHeight();
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight, true);
                }
                final int rootLayoutHeight = rootLayoutLocal.getHeight();
                final boolean showButtonsPanel = (m_initialHeight <= rootLayoutHeight * 1.15); //More or less keyboard

                if (Logger2.extLogEnabled()) {
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight + "; rootLayoutHeight=" + rootLayoutHeight + " -> showButtonsPanel=" + showButtonsPanel, true);
                }

                if (showButtonsPanel) {
                    if (chartTraderShown()) {
                        updateChartSize();
                    }
                    // Showing is posted to the panel so it happens after the current layout pass,
                    // and while the panel is visible the chart trader button is hidden.
                    buttonsPanel.post(() -> {
                        BaseUIUtil.setVisible(buttonsPanel, showButtonsPanel);
                        if (chartTraderShown()) {
                            BaseUIUtil.setVisible(m_chartTraderBtn, !showButtonsPanel);
                        }
                    });
                    m_keyboardUp = false;
                } else {
                    logger().debug(".onCreateViewGuarded Keyboard up - don't show the submit slider");
                    BaseUIUtil.setVisible(buttonsPanel, showButtonsPanel);
                    if (chartTraderShown()) {
                        View focusedChild = getActivity().getCurrentFocus();
                        // With the keyboard up, the chart trader button appears only when the
                        // focused view's tag equals the chart trader capable tag string.
                        BaseUIUtil.setVisible(m_chartTraderBtn, focusedChild != null && ResourceStrings.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(focusedChild.getTag()));
                    }
                    // The app bar is collapsed once per keyboard appearance; m_keyboardUp blocks
                    // repeats until the panel is shown again.
                    if (activity().getCurrentFocus() != null && !m_keyboardUp) {
                        m_pricePanelHolder.setExpanded(false);
                        m_keyboardUp = true;
                    }
                    if (chartTraderShown()) {
                        updateChartSize();
                    } else {
                        BaseUIUtil.setVisible(m_chartTraderBtn, false);
                    }
                }
            });

            setWatermark();

            // restore manual cancel dialog listeners
            FragmentManager fragmentManager = activity().getSupportFragmentManager();
            ManualCancelTimeDialog cancelTimeDialog = (ManualCancelTimeDialog) fragmentManager.findFragmentByTag("manualCancelTimeTag");
            if (cancelTimeDialog != null) {
                new ManualCancelTimeHandler(this).attachListeners(cancelTimeDialog);
            }

            ManualCancelTimeDialog cancelAllTimeDialog = (ManualCancelTimeDialog) fragmentManager.findFragmentByTag("manualCancelAllTimeTag");
            if (cancelAllTimeDialog != null) {
                setCancelTimeDialogListener(cancelAllTimeDialog, manualCancelAllTimeRunnable(cancelAllTimeDialog));
            }

            // Free variant: the label is drawn in the secondary text colour and the part after it
            // in bold. Preview variant: everything after the label, including the space, takes the
            // link colour. Spans are exclusive on both ends.
            final String commissionMessage = ResourceStrings.getString(R.string.COMMISSION_COSTS);
            m_commissionFreeSpannable = new SpannableString(commissionMessage + " " + ResourceStrings.getString(R.string.FREE));
            m_commissionFreeSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.attrColor(getContext(), R.attr.secondary_text)), 0, commissionMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_commissionFreeSpannable.setSpan(new StyleSpan(Typeface.BOLD), commissionMessage.length(), m_commissionFreeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_commissionPreviewSpannable = new SpannableString(commissionMessage + " " + ResourceStrings.getString(R.string.PREVIEW_TO_ESTIMATE));
            m_commissionPreviewSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.linkColor(getContext())), commissionMessage.length(), m_commissionPreviewSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Fetches the post-trade web app links ahead of time when that feature is allowed.
            if (ConnectionController.getInstance().allowedFeatures().allowPostTradeWebApp()) {
                postTradeLinksRequest();
            }

            OrderEditSubscription subscription = getSubscription();
            if (subscription != null) {
                // Shows the overnight trading ad right away if order rules are already known;
                // processOrderRules calls it again when rules arrive.
                addOvernightTradingAdIfNeeded(rootLayout, subscription.orderRules());
            }
        }
        return rootLayout;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        // The data holder must exist before the subscription is created and initialised, because
        // the subscription and later callbacks read it through dataHolder().
        super.onViewCreatedGuarded(view, savedInstanceState);
        setAndInitDataHolder(new OrderEntryDataHolder(new OrderEditProvider(this)));
        setRecordListener(true);
        OrderEditSubscription subscription = getOrCreateSubscription();
        // The sameRecord argument defaults to false here, while processOrderRules reads the same
        // key with a default of true.
        subscription.sameRecord(getArguments().getBoolean("atws.activity.orders.sameRecord", false));
        initOrders();
        OrdersContractDetails ordersTable = subscription.contractOrders();
        if (ordersTable != null) {
            initOrdersList(ordersTable);
        }
        updateOrdersTableHeight();
        // The chart fragment must be found and wired before showChartTrader, which returns early
        // while the sliding panel container is still unset.
        setupChartTrader();
        showChartTrader(ConnectionController.getInstance().allowedFeatures().allowPriceChart() && Config.INSTANCE.showPriceChart());
        // The right panel is closed only on a fresh start, so a recreated screen keeps the pane as
        // it was.
        if (m_slidingPanel != null && savedInstanceState == null) {
            closeRightPanel();
        }
        // The subscription is told the security type, whether this is a new order (any screen not
        // in edit mode) and the close-position flag.
        subscription.init(SecType.get(record().secType()), !isEditMode(), m_closePosition);
        m_contractClarificationLogic = new ClarificationUiLogic(view, -1, false, true, this);
        new RootLayoutHelper().attach(this, view.findViewById(R.id.root_layout));
        OrderEntryUtils.onOrderEntryOpened(requireActivity());
    }

    /**
     * Inflates Performance Details Accordion if needed.
     */
    private void inflatePerformanceDetailsIfNeeded(View rootView) {
        final FragmentManager fm = getChildFragmentManager();

        if (!FragmentManagerUtils.isStateSafe(fm)) {
            return;
        }
        BaseActivity<OrderEditSubscription> activity = activity();
        String conid = m_record != null ? m_record.conid() : null;

        if (activity == null || !StringUtils.isNotEmpty(conid) || !PerformanceDetailsWebApp.isSupported(conid)) {
            return;
        }
        // The container check makes repeated calls from updateFromRecordUi add nothing once the
        // section exists.
        if (rootView.findViewById(R.id.performance_details_container) == null) {
            final ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.performance_details);
            if (viewStub != null) {
                String title = ResourceStrings.getString(R.string.PERFORMANCE_DETAILS);
                viewStub.setLayoutResource(R.layout.performance_details);
                View legsHolder = viewStub.inflate();

                m_performanceDetailsHeader = new PerformanceLayoutView(legsHolder, R.id.web_driven_layout_container, R.id.tws_web_view, title, m_orderEditState.performanceDetailsExpanded());

                // After recreation the child fragment manager already holds the fragment under
                // PERF_DET_FRAG_TAG, so it is reused instead of being added a second time.
                m_performanceDetailsWebappFragment = (PerformanceDetailsWebAppFragment) fm.findFragmentByTag(PERF_DET_FRAG_TAG);

                if (m_performanceDetailsWebappFragment == null) {
                    m_performanceDetailsWebappFragment = PerformanceDetailsWebAppFragment.create(m_record.conidEx(), null);
                    fm
                            .beginTransaction()
                            .add(R.id.web_driven_layout_container, m_performanceDetailsWebappFragment, PERF_DET_FRAG_TAG)
                            .commit();
                }
            }
        }
    }

    /**
     * Inflates Bond Details Accordion if needed.
     */
    private void inflateBondDetailsIfNeeded(final View rootView) {
        // Only municipal bonds get the bond details section; it is filled from the current record
        // right after inflation and updated in updateFromRecordUi.
        if (!SecType.isMunicipalBond(record())) {
            return;
        }
        if (rootView.findViewById(R.id.bond_details_container) == null) {
            final ViewStub viewStub = rootView.findViewById(R.id.bond_details_stub);
            if (viewStub != null) {
                final String title = ResourceStrings.getString(R.string.BOND_DETAILS);
                viewStub.setLayoutResource(R.layout.bond_details);
                final View bondDetailsHolder = viewStub.inflate();
                m_bondDetailsHeader = new BondDescriptionPanel(activity(), bondDetailsHolder, R.id.bond_data_column1, R.id.bond_details_container, title,
                        m_orderEditState.bondDetailsExpanded());
                m_bondDetailsHeader.update(m_record);
            }
        }
    }

    /**
     * Inflates Comparable Bonds Accordion if needed.
     */
    private void inflateComparableBondsIfNeeded(View rootView) {
        // Only municipal bonds get this section; its content arrives later from the order size
        // rules in processOrderRules and onResumeGuarded.
        if (!SecType.isMunicipalBond(record())) {
            return;
        }
        if (rootView.findViewById(R.id.comparable_bonds_container) == null) {
            ViewStub viewStub = rootView.findViewById(R.id.comparable_bonds_stub);
            if (viewStub != null) {
                String title = ResourceStrings.getString(R.string.COMPARABLE_BONDS);
                viewStub.setLayoutResource(R.layout.comparable_bonds);
                View comparableBondsHolder = viewStub.inflate();
                m_comparableBondsHeader = new ComparableBondsView(activity(), comparableBondsHolder, R.id.comparable_bonds_holder, R.id.comparable_bonds_container,
                        title, m_orderEditState.comparableBondsExpanded());
            }
        }
    }

    /**
     * The time is read from the dialog when the runnable runs, not when it is built, so the user's
     * final choice is sent.
     */
    private Runnable manualCancelAllTimeRunnable(ManualCancelTimeDialog cancelTimeDialog) {
        return () -> cancelAllInt(cancelTimeDialog.getValuesInMilliSeconds());
    }

    /**
     * Sends a single request for the holder's account with -1 in the order id position. The time
     * is null when no manual cancel time was asked for. Without an account, nothing is sent.
     */
    private void cancelAllInt(Long manualCancelOrderTime) {
        Account account = dataHolder().getAccount();
        if (account != null) {
            ConnectionController.getInstance().sendRequest(OrderSubscriptionMessage.create(account.accountId(), -1L, null, manualCancelOrderTime), getSubscription().cancelAllListener());
        }
    }

    /**
     * The dialog's tag matches the one onCreateViewGuarded looks up to reattach listeners after
     * recreation.
     */
    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog cancelTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(cancelTimeDialog, manualCancelAllTimeRunnable(cancelTimeDialog));
        cancelTimeDialog.setInitialArguments();
        cancelTimeDialog.show(activity().getSupportFragmentManager(), "manualCancelAllTimeTag");
    }

    /**
     * A declined dialog clears the submitting flag and resets the sliders, so the user can slide
     * again.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog cancelTimeDialog, Runnable positiveButtonRunnable) {
        cancelTimeDialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(positiveButtonRunnable, () -> {
            getSubscription().submitting(false);
            resetSliders();
        }, dialogDismissListener()));
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (m_contractClarificationLogic != null) {
            m_contractClarificationLogic.destroy();
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        // Click listeners are cleared so the price panel holds no lambdas that refer to this
        // fragment after its view is gone.
        if (m_pricePanel != null) {
            m_pricePanel.refreshClickListener(null);
            m_pricePanel.exchangeClickListener(null);
        }
        // The four sliders are found together in onCreateViewGuarded, so a null transmit slider
        // stands for all of them.
        if (m_transmitSlider != null) {
            m_transmitSlider.destroy();
            m_transmitModifySlider.destroy();
            m_cancelSlider.destroy();
            m_muniPreviewButton.destroy();
        }
        super.onDestroyViewGuarded();
    }

    /**
     * A sell order sends a negative whole quantity. Example: 10.7 on side 'S' gives intValue 10
     * and then -10. Nothing is sent without a subscription or a quantity.
     */
    public void onQuantityChanged(Double quantity) {
        if (m_performanceDetailsWebappFragment != null) {
            PerformanceDetailsWebappSubscription performanceDetailsSubscription = (PerformanceDetailsWebappSubscription) m_performanceDetailsWebappFragment.getSubscription();
            if (performanceDetailsSubscription == null || quantity == null) {
                return;
            }

            char side = side();
            int intQuantity = quantity.intValue();

            performanceDetailsSubscription.quantity(side == 'S' ? (intQuantity * -1) : intQuantity);
        }
    }

    /**
     * Show the dialogs
     */
    @Override
    public Dialog onCreateDialog(final int id, final Bundle bundle, final Activity activity) {
        // Builds the dialogs whose ids are handled here; any id left with no dialog, including an
        // unmatched one, falls to the base class.
        Dialog dialog = null;

        switch (id) {
            case 164:
                String fractionsAlertText = ResourceStrings.getString(R.string.FRACTIONS_ALERT);
                // A cash quantity order gets the cash alert text with the cash alert amount from
                // the order rules.
                if (dataHolder().isCashQuantity()) {
                    fractionsAlertText = ResourceStrings.format(R.string.CASH_ALERT, getSubscription().orderRules().cashAlertAmount());
                }
                // Confirming transmits. Declining resets the sliders and, for a new cash-quantity
                // order, switches the quantity back to shares.
                dialog = Dialogs.fractionsAlert(activity, m_orderTransmitTask, () -> {
                    resetSliders();
                    if (dataHolder().isCashQuantity() && dataHolder().isNewOrder()) {
                        dataHolder().switchToShares();
                    }
                }, fractionsAlertText);
                break;
            case 94:
                dialog = Dialogs.quickTradeWarning(activity, m_orderTransmitTask, null, true, id);
                break;
            case 91:
                dialog = Dialogs.accountDeprecated(activity, id);
                break;
            case 166:
                // The target view comes from the bundle; the switch happens only after the user
                // confirms losing some parameters.
                final int oeView = bundle.getInt("atws.activity.order.entry.switch.view");
                final Runnable callback = () -> {
                    OrderEntryDataHolder dataHolderLocal = dataHolder();
                    if (dataHolderLocal != null) {
                        dataHolderLocal.switchView(oeView);
                    }
                };
                dialog = BaseUIUtil.createConfirmDialog(activity, ResourceStrings.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS), callback, null);
                break;
            case 134:
                // Confirming cancel all asks for a manual cancel time when the account needs one,
                // and otherwise sends the request with no time.
                dialog = BaseUIUtil.createCancelAllDialog(() -> {
                    if (Account.manualCancelTimeRequired(dataHolder().getAccount())) {
                        showManualCancelAllTimeDialog();
                    } else {
                        cancelAllInt(null);
                    }
                }, getActivity(), m_dataHolder.getAccount());
                break;
            case 25:
                // The account is looked up by the code in the bundle, and confirming tells the
                // subscription to confirm the allocation.
                dialog = AlertUtils.createAlertDialog(activity, AllocationDataHolder.findAccount(bundle.getString("atws.act.order.account")), () -> getSubscription().confirmAllocation());
                break;
            case 138:
                dialog = createMuniCompliancePromptDialog();
                break;
            case 139:
                dialog = createReopenAfterPresetChangeDialog();
                break;
            case 125:
                dialog = createPresetAppliedDialog();
                break;
            // Dialog 40 belongs to the chart fragment; without it, the base class is asked.
            case 40:
                if (m_chartPriceSelectFragment != null) {
                    dialog = m_chartPriceSelectFragment.onCreateDialog(id, bundle, activity);
                }
                break;
            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id, bundle, activity);
        }

        return dialog;
    }

    /**
     * The message is HTML with a link whose query carries the contract, an OPIM=true flag and the
     * trading settings request code. Choosing "don't show" suppresses dialog 125 and marks the
     * holder's presets state as suppressed; the other button only closes.
     */
    private ConfirmDialog createPresetAppliedDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity(), 125, false, false);

        String confirmMessageUrl = "CEX=" + record().conidEx() + "&OPIM=true&reqId=" + getTradingSettingsRequestCode();
        String confirmMessage = ResourceStrings.format(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2, confirmMessageUrl);
        Spanned spannedConfirmMessage = BaseUIUtil.fromHtml(confirmMessage);

        dialog.messageView().setText(spannedConfirmMessage);

        dialog.positiveAction(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), () -> {
            DialogSuppressionStore.suppress(125);
            OrderEntryDataHolder.PresetsState pre = dataHolder() != null ? dataHolder().presetsState() : null;
            if (pre != null) {
                pre.suppressed(true);
            }
        });

        dialog.negativeAction(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);

        // The neutral button's text colour is set once the dialog is shown, because its buttons
        // are reachable only from then on.
        dialog.setOnShowListener(dialog1 -> {
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setTextColor(BaseUIUtil.attrColor(neutralButton.getContext(), R.attr.primary_text));
        });

        return dialog;
    }

    /**
     * Choosing apply restarts the activity with APPLY_PRESETS in the restart intent.
     * processOrderRules then marks every controller changed and removes the flag. Nothing happens
     * if the fragment has lost its activity.
     */
    private AlertDialog createReopenAfterPresetChangeDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), 139, true, false);
        dialog.messageResource(R.string.RESTART_AFTER_PRESET_CHANGE);

        dialog.positiveAction(ResourceStrings.getString(R.string.APPLY_PRESETS), () -> {
            if (getActivityIfSafe() == null) {
                logger().log(".createReopenAfterPresetChangeDialog failed: fragment destroyed");
                return;
            }
            restartIntent().putExtra(APPLY_PRESETS, true);
            restartActivityWithRestartIntent();
        });

        dialog.negativeAction(ResourceStrings.getString(R.string.KEEP_CHANGES), null);

        return dialog;
    }

    /**
     * The prompt text is the size rules' HTML. The dialog cannot be cancelled, so the user must
     * pick: YES runs the transmit task, NO resets the sliders.
     */
    private AlertDialog createMuniCompliancePromptDialog() {
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getContext());
        OrderSizeRules presetInfo = null;

        if (getSubscription().orderRules() != null) {
            presetInfo = getSubscription().orderRules().getSizeRules();
        }
        if (presetInfo != null) {
            popupBuilder.setMessage(Html.fromHtml(presetInfo.getPrompt()));
        }
        popupBuilder.setPositiveButton(R.string.YES, (dialog, which) -> m_orderTransmitTask.run());
        popupBuilder.setNegativeButton(R.string.NO, (dialog, which) -> {
            dialog.dismiss();
            resetSliders();
        });
        popupBuilder.setCancelable(false);

        return popupBuilder.create();
    }

    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle args) {
        // No dialog is built without contract details, and the caller receives null.
        QuotePersistentItem quotePersistentItem = contractDetails();
        if (quotePersistentItem == null) {
            return null;
        }

        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), 200, true, false);
        // The message matches the current state (the screen's overnight session), and NO puts the
        // switch back to that state.
        boolean currentOvernightTradingState = isOvernight();
        int stringId = currentOvernightTradingState ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE;

        dialog.messageResource(stringId);

        dialog.positiveAction(ResourceStrings.getString(R.string.YES), () -> {
            if (getActivityIfSafe() == null) {
                logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
                return;
            }

            // The requested state comes from the dialog arguments, not from the current state.
            boolean newOvernightTradingState = args.getBoolean("atws.act.order.overnight_trading_enable_or_disable");
            switchOvernightTrading(newOvernightTradingState);
        });

        // Revert goes through the data holder so the overnight switch shows the screen's current
        // state again.
        dialog.cancelAction(ResourceStrings.getString(R.string.NO), () -> revertOvernightTradingSwitchPosition(currentOvernightTradingState));

        return dialog;
    }

    private void revertOvernightTradingSwitchPosition(boolean enabled) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.overnightTrading(enabled);
        }
    }

    @Override
    public String getNameForLog() {
        return "Order edit";
    }

    @Override
    public String loggerName() {
        return "OrderEditFragment";
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public Record findRecord(ContractSelectedParcelable contract) {
        return contract.record();
    }

    @Override
    public void notifyRootContainerIfNeeded() {
        // Only a root container activity is told this fragment resumed.
        if (getActivity() instanceof RootContainerActivity) {
            ((RootContainerActivity) getActivity()).onFragmentResumed(this);
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // Chart settings dialogs are refreshed each time they are shown, and dialog 20 has its
        // exit action set from the subscription; true reports the dialog as prepared here.
        super.onPrepareDialog(id, dialog, bundle);

        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).refresh();
            return true;
        }
        if (id == 20) {
            updateExitDialog();
            return true;
        }
        return false;
    }

    public View.OnClickListener getSideChangeClickListener() {
        return v -> {
            // Ignored when the side is locked or undefined, or before the data holder exists.
            if (m_titleViewManager.isSideLocked()) {
                return;
            }
            final ContractSelectedParcelable contract = m_contract;
            final SymbolInfo contractInfo = contract != null ? contract.getDetails() : null;

            if (m_titleViewManager.isSideUndefined()) {
                return;
            }

            final OrderEntryDataHolder holder = dataHolder();
            if (holder == null) {
                return;
            }

            // Focus is cleared before the switch so the holder is not left with a field still
            // focused.
            holder.clearFocus();

            // Only a buy or sell side flips, B to S or S to B. The new side goes into the restart
            // intent so a restart keeps it.
            if (m_side == 'B' || m_side == 'S') {
                final char newSide = m_side == 'B' ? 'S' : 'B';
                logger().log(".onCreateViewGuarded Order edit (for " + StringUtils.safeToString(contractInfo) + "). Side changed. New side: " + newSide + ". Old side: " + m_side, true);
                m_side = newSide;
                restartIntent().putExtra("atws.act.contractdetails.orderSide", newSide);

                // The order matters: colours, preview collapse, holder and subscription side, then
                // rebinding the controls to the new side. After that come the title, the
                // performance quantity sign and the credit/debit label, and finally new order
                // rules.
                updateToolbarColors();
                holder.previewExpanded(false);
                holder.setSide(m_side);
                getSubscription().changeSide(m_side);
                holder.bindTransmitSlider(m_transmitSlider);
                holder.bindTransmitModifySlider(m_transmitModifySlider);
                holder.bindPreviewButton(m_previewButton);
                m_titleViewManager.side(m_side);
                onQuantityChanged(holder.quantity());
                checkLimitPriceCreditDebitLabel();

                reRequestOrderRulesOnSideChange();
            }
        };
    }

    /**
     * An already previewed order is staged at once. Otherwise a validation preview is requested
     * and its answer arrives in onOCAValidationPreviewResult. While the preview is expanded but
     * not previewed, nothing is done.
     */
    private void validateAndSaveOCAOrder() {
        final OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }

        if (holder.isPreviewed()) {
            saveOCAOrder();
        } else if (!holder.isPreviewExpanded()) {
            try {
                checkButtons();
                // Builds an incomplete, non-transmitting request. Invalid input reports the error
                // and rebinds the transmit slider through processOcaOrderSaveError.
                getOrCreateSubscription().requestOcaValidationPreview(createOrderRequest(false, false));
                holder.bindTransmitSlider(m_transmitSlider); //revert to Send, since previous action could have used different button
            } catch (InvalidDataException e) {
                processOcaOrderSaveError(e);
            }
        }
    }

    public boolean isOcaValidationPreviewRequestInProcess() {
        return getOrCreateSubscription().isOcaValidationPreviewRequestInProcess();
    }

    /**
     * Only side-dependent types, single or combo, fetch side-change rules for the new side; any
     * other type forces secondary rules for an order type change.
     */
    public void reRequestOrderRulesOnSideChange() {
        final SecType type = SecType.get(record().secType());
        if (SecType.SIDE_DEPENDENT != type && SecType.SIDE_DEPENDENT_COMBO != type) {
            requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE, true);
            return;
        }

        getOrCreateSubscription().requestSideChangeRules(m_record, m_side, OrderRulesType.SIDE_CHANGE);
    }

    @Override
    public void processOrderRules(final OrderRulesResponse rules, final char side) {
        // Rules that arrive after the activity is gone are dropped.
        if (getActivityIfSafe() == null) {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }

        OrderRulesType type = rules.rulesType();
        if (OrderRulesType.secondary(type)) { //for secondary rules side parameter may be not valid
            logger().log(".processOrderRules Processing secondary order rules!" + type, true);
        }

        final OrderEntryDataHolder holder = dataHolder();

        // Attached order rules are applied straight away on the calling thread; all others are
        // applied inside a runOnUiThread block.
        if (OrderRulesType.attached(type)) {
            holder.applyAttachedOrderRules(rules);
            holder.updateVisibility();
            final OrderPresets presets = rules.getPriceIncrementRules();
            showPresetsErrorMessageIfNeeded(presets);
        } else {
            // When the limits do not already allow all decimals, they do so only for a combo.
            if (!rules.limits().allDecimals()) {
                // don't enforce all decimals for combo
                rules.limits().allDecimals(isBag());
            }
            // The activity is checked again inside the block, since it can go away between posting
            // and running.
            runOnUiThread(() -> {
                if (getActivity() == null) {
                    if (MacAddressProvider.instance().isExtLogEnabled()) {
                        Logger2.warning(".processOrderRules not executed. Activity is null");
                    }
                    return;
                }

                OrderFields order = getSubscription().order();
                // For a transmitted order that carries rules, the order type filter is set but not
                // yet enabled; onOrderSubmitted and onResumeGuarded pass true.
                if (order.isTransmitted() && order instanceof OrderFields.RulesBackedOrderFields) {
                    setOrderTypeFilterIfNeeded(order, false);
                }

                holder.applyOrderRules(rules, side);

                updateFromDefaultData(type);

                // Exit strategy prices come from the arguments, with Double.MAX_VALUE as the
                // default for a missing one. Both are handed to the holder when PriceValue.isUnset
                // is false for either.
                final Intent myIntent = new Intent();
                myIntent.putExtras(getArguments());
                final Double profitPrice = myIntent.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                final Double stopLossPrice = myIntent.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                if (!PriceValue.isUnset(profitPrice) || !PriceValue.isUnset(stopLossPrice)) {
                    holder.exitStrategyPrices(profitPrice, stopLossPrice);
                }

                holder.updateVisibility();
                holder.updatePresets();
                // Controls are enabled for a new order, or when editing an order that has a
                // record.
                holder.controlsEnabled(!isEditMode() || isOrderEditModeWithRecord());
                checkButtons();
                // The initial dominant price is applied before one from the arguments.
                applyInitialDominantPriceIfNeeded();

                applyDominantPriceIfNeeded();
                addOvernightTradingAdIfNeeded(getView(), rules);
                addCostImpactButtonIfNeeded(rules);
                final Bundle arguments = getArguments();
                // A missing arguments bundle counts as the same record, and presets are applied
                // only when the flag is present.
                boolean isSameRecord = arguments == null || arguments.getBoolean("atws.activity.orders.sameRecord", true);
                boolean applyPresets = arguments != null && arguments.getBoolean(APPLY_PRESETS, false);

                // For a secondary OCA order on the same record, the saved data is restored unless
                // presets are being applied. Every controller is then marked changed, so the
                // restored values count as edits.
                if (isOCASecondaryOrderEdit() && m_ocaSavedOrderData != null && isSameRecord && !applyPresets) {
                    updateFromSavedState(m_ocaSavedOrderData);
                    Iterator iterator = holder.iterator();
                    while (iterator.hasNext()) {
                        ((OrderParamController) iterator.next()).markChanged(true);
                    }
                } else if (applyPresets) {
                    // Applying presets marks every controller changed. The flag is removed from
                    // the restart intent so a later restart does not apply them again.
                    Iterator iterator = holder.iterator();
                    while (iterator.hasNext()) {
                        ((OrderParamController) iterator.next()).markChanged(true);
                    }
                    restartIntent().removeExtra(APPLY_PRESETS);
                }
            });
        }

        // Runs for every rules type, on the calling thread, whenever comparable bonds are shown
        // and rules exist.
        if (m_comparableBondsHeader != null && getSubscription().orderRules() != null) {
            m_comparableBondsHeader.update(getSubscription().orderRules().getSizeRules(), m_side);
        }
    }

    /**
     * The cost impact button appears only when the price increment rules report cost impact; its
     * container is made visible with it.
     */
    private void addCostImpactButtonIfNeeded(OrderRulesResponse rules) {
        OrderPresets presets = rules.getPriceIncrementRules();
        if (presets == null || !presets.hasCostImpact()) {
            return;
        }

        m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
        m_costImpactButton.setVisibility(View.VISIBLE);

        m_costImpactButton.setOnClickListener(view -> requestOrderPreviewWithIbkrEuCostReport());
    }

    @Override
    public void childNavigation(boolean start) {
        // Child navigation toggles the subscription's presenter: on when it starts, off when it
        // ends.
        getOrCreateSubscription().setPresenterEnabled(start);
    }

    @Override
    public void onOrderDone(final String orderStatus) {
        logger().log(".onOrderDone hiding transmitSlider. checkOrderIsDone orderDone, " + orderStatus, true);
        // The preview button becomes INVISIBLE rather than GONE, so it keeps its space; the
        // sliders are removed from the layout.
        m_transmitSlider.setVisibility(View.GONE);
        m_previewButton.setVisibility(View.INVISIBLE);
        m_muniPreviewButton.setVisibility(View.GONE);
        m_cancelSlider.setVisibility(View.GONE);
    }

    @Override
    public void initWithNewOrderMode() {
        final OrderEntryDataHolder holder = dataHolder();
        // The controls are bound before the base new-order setup runs.
        holder.bindTransmitSlider(m_transmitSlider);
        holder.bindPreviewButton(m_previewButton);
        super.initWithNewOrderMode();
    }

    @Override
    public void initWithOrderSide(char side) {
        // Toolbar colours and title follow the new side first; the controls are bound after the
        // base setup has set the side.
        updateToolbarColors();
        m_titleViewManager.side(side);
        super.initWithOrderSide(side);
        final OrderEntryDataHolder holder = dataHolder();

        holder.bindTransmitSlider(m_transmitSlider);
        holder.bindTransmitModifySlider(m_transmitModifySlider);
        holder.bindPreviewButton(m_previewButton);
    }

    @Override
    public void initWithOrderEditMode() {
        super.initWithOrderEditMode();

        final OrderEntryDataHolder holder = dataHolder();
        // After the base edit setup, the modify slider is bound in edit mode.
        holder.bindEditModeSlider(m_transmitModifySlider);
    }

    @Override
    public IntFlags createFlagHolders() {
        // Extra market data fields are added to the base set: market types when exchange codes are
        // shown, price limits for types that have them, the bond section's fields, and conditions
        // data when the holder has a conditions controller.
        IntFlags flags = super.createFlagHolders();
        final UserStorage s = UserPersistentStorage.instance();
        if (s != null && s.showExchangeCodes()) {
            flags.addAll(SubscriptionManager.marketTypes);
        }

        if (ContractDetailsData.hasPriceLimits(m_record.secType())) {
            flags.add(MarketDataField.UPPER_PRICE_LIMIT).
                    add(MarketDataField.LOWER_PRICE_LIMIT).add(MarketDataField.PRICE_LIMIT_STATUS);

            flags.add(MarketDataField.PRICE_LIMIT_EXTRA);
        }
        if (m_bondDetailsHeader != null) {
            flags.addAll(m_bondDetailsHeader.flags());
        }

        final OrderEntryDataHolder holder = dataHolder();
        if (holder != null && holder.getConditionsController() != null) {
            flags.add(MarketDataField.CONDITIONS_DATA);
        }
        return flags;
    }

    /**
     * complete and transmit pass through to the holder's request builder. The origin is added, and
     * the compliance code from the size rules when they exist. Invalid input throws
     * InvalidDataException to the caller.
     */
    public OrderRequest createOrderRequest(boolean complete, boolean transmit) throws InvalidDataException {
        OrderRequest request = dataHolder().createOrderRequest(record().conidEx(), orderId(), m_localOrderId, m_closePosition, complete, m_partitionId, transmit);
        request.origin(buildOrderOrigin());
        OrderRulesResponse rules = getOrCreateSubscription().orderRules();
        OrderSizeRules presetsInfo = rules != null ? rules.getSizeRules() : null;
        if (presetsInfo != null) {
            request.complianceCode(presetsInfo.getCompliance());
        }
        return request;
    }

    public OrderRequest createOrderRequestForTransmit() throws InvalidDataException {
        // A transmit always uses a complete request with the transmit flag set.
        return createOrderRequest(true, true);
    }

    /**
     * Returns null without intent data. An order from the chart trader reports "ChartTrOE" in
     * place of the origin passed in the intent.
     */
    private String buildOrderOrigin() {
        if (m_intentData == null) {
            return null;
        }
        String origin = m_intentData.getStringExtra("atws.act.contractdetails.orderOrigin");
        return m_chartPriceSelectFragment != null && ((ChartPriceSelectOrdersSubscription) m_chartPriceSelectFragment.getSubscription()).isChartTraderOrigin()
                ? "ChartTrOE" : origin;
    }

    @Override
    public RoRwSwitchLogic2 createRoRwSwitchLogic() {
        return new RoRwSwitchLogic2(this) {
            @Override
            public String name() {
                return "OrderEditFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean processIntent(Activity activity, Intent rorwIntent) {
                // When the base logic consumed the intent, nothing else runs.
                if (super.processIntent(activity, rorwIntent)) {
                    return true;
                }

                // A secondary OCA order is validated and staged, never transmitted. Other orders
                // are marked submitting and are either confirmed through dialog 11, which the base
                // class builds, when simplified transmit is on, or transmitted at once.
                if (OrderEditFragment.this.isOCASecondaryOrder()) {
                    OrderEditFragment.this.validateAndSaveOCAOrder();
                } else {
                    OrderEditFragment.this.getSubscription().submitting(true);
                    if (Config.INSTANCE.simplifiedTransmit()) {
                        OrderEditFragment.this.showDialog(11);
                    } else {
                        OrderEditFragment.this.transmitOrder();
                    }
                }

                return true;
            }
        };
    }

    @Override
    public void transmitOrder() {
        OrderEditSubscription s = getSubscription();
        if (s == null) {
            logger().warning(".transmitOrder failed, no subscription found");
            return;
        }
        // When transmission is not possible, the submitting flag is cleared so the sliders can
        // reset.
        boolean canTransmitOrder = ConnectionController.getInstance().canTransmitOrders();
        if (!canTransmitOrder) {
            s.submitting(false);
            return;
        }

        // prepareTransmit runs before the request is built. An invalid request goes to the
        // subscription's message handler as an error, and nothing is sent.
        s.prepareTransmit();
        try {
            s.transmit(createOrderRequestForTransmit());
        } catch (InvalidDataException e) {
            s.messageHandler().onError(e.getMessage());
        }
    }

    /**
     * Called from setArguments and processOrderRules; setArguments can call it before the data
     * holder exists, in which case it returns. Double.MAX_VALUE marks a missing price.
     */
    private void applyDominantPriceIfNeeded() {
        final OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        final Bundle args = getArguments();
        double dominantPrice = (args != null) ? args.getDouble("atws.act.order.dominant_price", Double.MAX_VALUE) : Double.MAX_VALUE;
        if (dominantPrice != Double.MAX_VALUE) {
            // For a new order, or one whose status is done or cancelled, only a toast is shown and
            // the argument stays. Otherwise the price is applied and removed, so it is applied
            // once.
            if (holder.isNewOrder() || OrderStatus.doneOrCancelled((String) getSubscription().order().status())) {
                Toast.makeText(activity(), R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            } else {
                holder.dominantPrice(dominantPrice);
                args.remove("atws.act.order.dominant_price");
            }
        }
    }

    /**
     * The initial dominant price is applied once to a new order and then cleared. An order that
     * already exists only logs an error and keeps it.
     */
    private void applyInitialDominantPriceIfNeeded() {
        Double initialPrice = m_initialDominantPrice;
        if (Logger2.isEmpty(initialPrice)) {
            return;
        }
        if (dataHolder().isNewOrder()) {
            dataHolder().dominantPrice(initialPrice);
            m_initialDominantPrice = null;
        } else {
            logger().err(".applyInitialDominantPriceIfNeeded Can't set initial dominant price to transmitted order");
        }
    }

    private void updateToolbarColors() {
        TwsToolbar toolbar = activity().getTwsToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.buySellMode(true);

        // Only B and S change colours. Sell uses the red 100 shade for the toolbar background, and
        // both sides use the same icon tint.
        switch (m_side) {
            case 'B':
                toolbar.setBackgroundColor(m_buyBg);
                activity().tintStatusBar(m_buyBlueStatusTint, false);
                m_titleViewManager.tintColor(m_twsToolbarTint);
                toolbar.setIconTintColors(m_twsToolbarTint);
                break;
            case 'S':
                toolbar.setBackgroundColor(m_sellRed100);
                activity().tintStatusBar(m_sellRedStatusTint, false);
                m_titleViewManager.tintColor(m_twsToolbarTint);
                toolbar.setIconTintColors(m_twsToolbarTint);
                break;
            default:
                break;
        }
    }

    @Override
    public void checkButtons() {
        final OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }

        // Event contracts swap the order buttons for the event trader buttons.
        BaseUIUtil.setVisible(m_orderButtons, !holder.isEventContract());
        BaseUIUtil.setVisible(m_eventTraderButtons, holder.isEventContract());

        int previewButtonVisibility = View.INVISIBLE;
        int visibleTransmit;
        int visiblePreview;
        int visibleMuniPreview;

        // A municipal bond that is not yet previewed shows the muni preview slider instead of
        // transmit; every other order shows transmit and preview.
        boolean isMuni = SecType.isMunicipalBond(record());
        if (isMuni && !holder.isPreviewed()) {
            visiblePreview = View.INVISIBLE;
            visibleMuniPreview = View.VISIBLE;
            visibleTransmit = View.GONE;
        } else {
            visibleTransmit = View.VISIBLE;
            visiblePreview = View.VISIBLE;
            visibleMuniPreview = View.GONE;
        }

        int visibleCancel;
        int visibleTransmitModify;
        int visibleTransmitResetModifications;
        int visibleTransmitCancelOrder;

        final OrderEditSubscription subscription = getSubscription();
        // The edit branch runs only with a subscription and in edit mode; otherwise all modify and
        // cancel controls are GONE.
        if (subscription != null && isEditMode()) {
            final OrderFields order = subscription.order();
            // Preview and modify need order rules plus a change to the order or an attached order.
            boolean previewAllowed = subscription.orderRules() != null && (holder.isModified() || holder.hasModifiedAttachedOrders());

            boolean canSubmitModify = holder.isSubmittable() && previewAllowed;
            String orderStatus;
            boolean needConfirmation;
            // An order not yet transmitted has no status and counts as needing confirmation, so it
            // cannot use the pre-submitted path.
            if (order.isTransmitted()) {
                orderStatus = (String) order.status();
                needConfirmation = order.needsConfirmation();
            } else {
                orderStatus = null;
                needConfirmation = true;
            }

            BaseBundle extras = getArguments();
            boolean preSubmitted = OrderStatus.isPreSubmitted(orderStatus);
            // A pre-submitted order that needs no confirmation can be submitted unchanged.
            // force_submit_mode defaults to true and can turn this off. Example: status
            // pre-submitted, no edits, no confirmation gives the modify slider, an INVISIBLE reset
            // button and a visible cancel order button.
            boolean canSubmitForPreSubmitted = preSubmitted && !needConfirmation
                    && (extras == null || extras.getBoolean("force_submit_mode", true));

            boolean canSubmit = canSubmitModify || canSubmitForPreSubmitted;

            visibleTransmitModify = canSubmit ? View.VISIBLE : View.GONE;
            // Reset shows only for a real modification; for a pre-submitted submit it is
            // INVISIBLE, so it keeps its space. The cancel order button shows only in the
            // pre-submitted case.
            visibleTransmitResetModifications = canSubmit ? (canSubmitModify ? View.VISIBLE : View.INVISIBLE) : View.GONE;
            visibleTransmitCancelOrder = canSubmit && !canSubmitModify ? View.VISIBLE : View.GONE;
            // The cancel slider appears when nothing can be submitted, no cancel is pending and
            // the status allows cancelling.
            visibleCancel = !canSubmit && !holder.isCancelPending() && OrderStatus.cancellationAllowed(orderStatus) ? View.VISIBLE : View.GONE;

            if (preSubmitted && m_transmitModifySlider != null) {
                holder.bindTransmitModifySlider(m_transmitModifySlider);
            }

            // While modify or cancel is available, the transmit and muni sliders are GONE, and
            // preview shows only if allowed.
            if (visibleCancel == View.VISIBLE || visibleTransmitModify == View.VISIBLE) {
                visiblePreview = previewAllowed ? View.VISIBLE : View.INVISIBLE;
                visibleTransmit = View.GONE;
                visibleMuniPreview = View.GONE;
            }

            // A done order loses preview, transmit, muni preview and the cancel slider, whatever
            // was decided above.
            if (BaseOrderEditFragment.isOrderDone(order)) {
                logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + order, true);
                visiblePreview = View.INVISIBLE;
                visibleTransmit = View.GONE;
                visibleMuniPreview = View.GONE;
                visibleCancel = View.GONE;
            }
        } else {
            visibleTransmitCancelOrder = View.GONE;
            visibleCancel = View.GONE;
            visibleTransmitModify = View.GONE;
            visibleTransmitResetModifications = View.GONE;
        }

        // The sliders' look follows the subscription's submitting flag each time the buttons are
        // checked.
        if (getOrCreateSubscription().isSubmitting()) {
            setSlidersSubmitted();
        } else {
            resetSliders();
        }

        final Account account = holder.getAccount();
        // A deprecated account hides or removes every action control.
        if (account != null && account.isDeprecated()) {
            visiblePreview = View.INVISIBLE;
            visibleTransmit = View.GONE;
            visibleMuniPreview = View.GONE;
            visibleTransmitResetModifications = View.GONE;
            visibleTransmitCancelOrder = View.GONE;
            visibleCancel = View.GONE;
            visibleTransmitModify = View.GONE;
        }

        // While a preview is required, the separate preview button stays INVISIBLE and the sliders
        // are rebound, since the transmit slider handles the preview step itself.
        if (holder.isPreviewRequired()) {
            if (m_transmitSlider != null) {
                holder.bindTransmitSlider(m_transmitSlider);
            }

            if (m_transmitModifySlider != null) {
                holder.bindTransmitModifySlider(m_transmitModifySlider);
            }
        } else {
            previewButtonVisibility = visiblePreview;
        }

        if (m_transmitSlider != null) {
            m_transmitSlider.setVisibility(visibleTransmit);
            // The placeholder stays while any of transmit, modify, cancel or muni preview is not
            // GONE.
            boolean showPlaceHolder = !(visibleTransmit == View.GONE && visibleTransmitModify == View.GONE
                    && visibleCancel == View.GONE && visibleMuniPreview == View.GONE);
            BaseUIUtil.setVisible(m_placeHolder, showPlaceHolder);
        }

        if (m_previewButton != null) {
            m_previewButton.setVisibility(previewButtonVisibility);
            holder.bindPreviewButton(m_previewButton);
        }

        if (m_muniPreviewButton != null) {
            m_muniPreviewButton.setVisibility(visibleMuniPreview);
        }

        if (m_transmitModifySlider != null) {
            m_transmitModifySlider.setVisibility(visibleTransmitModify);
        }

        if (m_transmitResetModificationsButton != null) {
            m_transmitResetModificationsButton.setVisibility(visibleTransmitResetModifications);
        }

        if (m_transmitCancelOrderButton != null) {
            m_transmitCancelOrderButton.setVisibility(visibleTransmitCancelOrder);
        }

        if (m_cancelSlider != null) {
            m_cancelSlider.setVisibility(visibleCancel);
        }

        checkLimitPriceCreditDebitLabel();

        // The chart trader is given the current order state and rules so its lines match the form.
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
        }
        // Runs last because it reads the preview button's visibility set above.
        updateCommissionIndicator(getRecordOrSnapshot());
    }

    private void checkLimitPriceCreditDebitLabel() {
        // don't show the "Credit" label for auto price; hide the limit price editor when auto price is selected and it is not being edited
        final OrderEntryDataHolder holder = dataHolder();
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.DebitCreditTip.NONE;

        if (holder != null) {
            boolean auto = holder.isAutoPrice();
            // Only a combo with a manual price gets a credit or debit tip. A derived price order
            // uses the price worked out from the record and the relative offset; any other order
            // uses the limit price. A value that is not a Double gives no tip.
            if (isBag() && !auto) {
                Object price = holder.getOrderTypeToken() == OrderTypeToken.DERIVED_PRICE ? OrderPriceRules.priceFor(record(), holder.relativeOffset()) : holder.limitPrice();
                if (price instanceof Double) {
                    tip = BaseUIUtil.debitCreditTip(holder.side(), (Double) price);
                }
            }
            // The limit price editor shows for a manual price or while the price is being edited,
            // unless the holder hides it.
            boolean showEditor = (!auto || holder.isPriceEditing()) && !holder.isPriceEditorHidden();
            BaseUIUtil.setVisible(m_lmtPriceEditorHolder, showEditor);
        }

        final boolean showDebitLabel = tip == BaseUIUtil.DebitCreditTip.DEBIT;

        BaseUIUtil.setVisible(m_creditLabel, tip == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.setVisible(m_debitLabel, showDebitLabel);
    }

    @Override
    public void onOrderSubmitted(final Long orderId, String message) {
        FragmentActivity activity = getActivityIfSafe();
        if (activity == null) {
            logger().err(".onOrderSubmitted ignored: activity is missing or dead");
            return;
        }

        // With the post-order screen on, the activity finishes and the post-trade screen opens.
        // Otherwise the screen stays and turns into an edit screen for the order just submitted.
        if (ConnectionController.getInstance().allowedFeatures().allowPostOrderScreen() && Config.INSTANCE.showPostOrderScreen()) {
            startPostTrade(orderId, message);
        } else {
            m_titleViewManager.disable();
            hideOvernightTradingAd();

            OrderEditSubscription s = getSubscription();
            // Saved order data is cleared so a restart does not bring the submitted input back.
            m_orderEditState.savedOrderData(null);

            final OrderEntryDataHolder holder = dataHolder();
            holder.onOrderSubmitted();
            // A transmitted order with rules has its type filter reset and applied again, with
            // filtering enabled.
            if (s.order().isTransmitted() && s.order() instanceof OrderFields.RulesBackedOrderFields) {
                holder.orderTypeFilterApplied(false);
                setOrderTypeFilterIfNeeded(s.order(), true);
            }

            // The new id is stored before checkTransmitCancelSlider, which logs it and checks the
            // order.
            orderId(orderId);

            checkTransmitCancelSlider();
            holder.clearDirtyFlags();

            if (isOrderEditModeWithRecord()) {
                holder.updateFromOrder(s.order());
            }

            checkButtons();

            // After submit, either the trade push ad bottom sheet or the standard after-submit
            // alert for the account is shown.
            if (FeaturesHelper.instance().tradePushAdvEnabled()) {
                TradePushAdvBottomSheet.showIfNeeded(getParentFragmentManager(), TradePushAdvBottomSheet.ShowPoint.ORDER_EDIT);
            } else {
                AlertUtils.afterOrderSubmitted(activity, holder.getAccount());
            }
        }
    }

    public void onOrderStatusRequestFailed(String error) {
        OrderEntryUtils.showStatusRequestFailed(requireActivity(), error);
    }

    /**
     * Uses the current order id with no OCA group.
     */
    public void startPostTrade() {
        startPostTrade(orderId(), null);
    }

    public void startPostTrade(Long orderId, String ocaGroupId) {
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            return;
        }

        // The result is set and the activity finishes before the post-trade activity is started
        // from this fragment.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

        Record r = getRecordOrSnapshot();
        SymbolInfo symbolInfo = r.symbolInfo();
        String tickerSymbolText = StringUtils.nullToEmpty(symbolInfo != null ? symbolInfo.symbol() : null);
        SecType secType = SecType.get(r.secType());
        ConidExchange conidEx = r.conidExchange();
        String symbol = r.symbol();
        String currency = r.currency();
        String cusip = r.cusip();

        Bundle bundle = new Bundle();
        // Start arguments for the combo web app are built from the record's conid, symbol and
        // type.
        bundle = WebAppComboFragment.prepareStartArgs(bundle, OptionsUtils.ComboWebAppStartParams.create(conidEx, tickerSymbolText, secType, null, true));

        // create the title screen
        String strTitle = BaseUIUtil.extendedSymbolTitle(r.conidEx(), secType, tickerSymbolText, symbol, currency, cusip, r
                .extendedDescription());
        bundle.putString("atws.activity.conidExchange", conidEx.asString());
        bundle.putString("atws.activity.symbol.extended", strTitle);

        // clone old extras
        bundle.putAll(getArguments());
        // allow subscriptions to pick the correct orderId
        bundle.putLong("atws.act.order.orderId", orderId);
        bundle.putParcelable("atws.contractdetails.data", m_contract);

        // One-use inputs are removed so the post-trade screen does not apply duplicate data, size,
        // close flag, partition, initial price or exit prices again.
        bundle.remove("atws.activity.order.data.duplicate");
        bundle.remove("atws.intent.counter");
        bundle.remove("atws.intent.counter.delegate");
        bundle.remove("atws.act.contractdetails.orderSize");
        bundle.remove("atws.act.contractdetails.orderClose");
        bundle.remove("atws.pportfolio.partition.id");
        bundle.remove("atws.act.order.initial_dominant_price");

        bundle.remove("atws.activity.exit.strategy.profit.taker.price");
        bundle.remove("atws.activity.exit.strategy.stop.loss.price");

        bundle.putString("atws.act.order.oca_group_id", ocaGroupId);

        Account account = dataHolder().getAccount();
        if (account != null) {
            bundle.putString("atws.act.order.account", account.accountCode());
        }

        Intent postTradeIntent = PostTradeExperienceActivity.createIntent(getContext(), bundle);
        addContractDetailsExtras(postTradeIntent);
        startActivity(postTradeIntent);
    }

    private void addContractDetailsExtras(Intent intent) {
        intent.putExtra("atws.contractdetails.data", m_contract);
        // The subscription key's index goes with the contract so the receiving screen can pick up
        // the matching subscription.
        intent.putExtra("atws.contractdetails.index", createSubscriptionKey().index());
    }

    @Override
    public BaseActivity<OrderEditSubscription> activity() {
        // Returns null while detached or when the host is not a BaseActivity.
        FragmentActivity activity = getActivity();

        if (activity instanceof BaseActivity) {
            return (BaseActivity<OrderEditSubscription>) activity;
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (m_slidingPanel != null) {
            // The slide listener is attached only while started; onStop removes it, so no panel
            // callbacks arrive while stopped.
            m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_slidingPanel != null) {
            m_slidingPanel.setPanelSlideListener(null);
        }
    }

    /**
     * The holder is told about the new OCA group, and any saved expanded preview is dropped.
     */
    public void onOcaGroupChanged() {
        if (m_dataHolder != null) {
            ((OrderEntryDataHolder) m_dataHolder).onOcaGroupChanged();
        }
        m_orderEditState.previewExpanded(false);
    }

    public void onOCAValidationPreviewResult(OrderPreviewModel.OrderPreviewInfo pi) {
        // Posted to the UI thread. A null result counts as a failure.
        BaseUIUtil.postToUi(() -> {
            // This case may be encountered when secondary OCA order rules failed to load
            boolean valid = pi != null && pi.isSuccess();

            if (valid) {
                // A secondary order is staged and the activity closes; the primary order saves the
                // OCA group through its section controller. A failure rebinds the transmit slider.
                if (isOCASecondaryOrder()) {
                    saveOCAOrder();
                } else {
                    BaseOrderEntryDataHolder holder = dataHolder();
                    OneCancelsAnotherController oneCancelsAnotherController = null;
                    if (holder != null) {
                        oneCancelsAnotherController = holder.getSectionController();
                    }
                    if (oneCancelsAnotherController != null) {
                        oneCancelsAnotherController.saveOcaGroup();
                    }
                }
            } else {
                OrderEntryDataHolder holder = dataHolder();
                if (holder != null) {
                    holder.bindTransmitSlider(m_transmitSlider);
                }
            }
        });
    }

    public void onOrderPreviewData(final OrderPreviewModel.OrderPreviewInfo pi) {
        final OrderEditSubscription sub = getSubscription();
        // The request context comes from the subscription when there is one, otherwise null.
        dataHolder().onOrderPreviewData(pi, sub != null ? sub.previewRequestContext() : null);
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    public void onAccountsListChanged() {
        // For a done order, the main order is rebuilt from its data when the accounts change.
        boolean isDone = BaseOrderEditFragment.isOrderDone(getSubscription().order());
        if (isDone) {
            updateMainOrderFromOrderData();
        }
    }

    @Override
    public void initOrdersList(OrdersTableBase ot) {
        // The observer is registered only the first time an adapter appears. DataSetObservable
        // throws when the same observer is registered twice, and the try block would log that.
        BaseAdapter adapter = adapter();
        boolean adapterInited = adapter != null;

        super.initOrdersList(ot);

        adapter = adapter();
        if (adapter != null && !adapterInited) {
            try {
                adapter.registerDataSetObserver(m_childOrdersObserver);
            } catch (Exception e) {
                logger().err(".initOrdersList", e);
            }
        }
    }

    public void updateAttachedOrders() {
        OrderEditSubscription subscription = getOrCreateSubscription();
        // The attached orders table is shown only when it exists and the subscription reports
        // attached orders; the subscription is told afterwards.
        OrdersContractDetails attachedOrders = subscription.attachedOrders(subscription.orderKey());
        if (attachedOrders != null && subscription.hasAttachedOrders()) {
            initOrdersList(attachedOrders);
            subscription.onAttachedOrdersShown(this);
        }
    }

    @Override
    public void updateRecurringInvestmentAds(Record record) {
        // Shows the ad with the company name, read as HTML, or removes it from the layout.
        if (showRecurringInvestmentAds(record)) {
            m_recInvAdsText.setText(Html.fromHtml(ResourceStrings.format(R.string.RI_ORDER_ADS_3, record.companyName()), Html.FROM_HTML_MODE_LEGACY));
            m_recInvAds.setVisibility(View.VISIBLE);
        } else {
            m_recInvAds.setVisibility(View.GONE);
        }
    }

    /**
     * Stages a complete, non-transmitting request on the OCA controller, then finishes the
     * activity. m_ocaOrderSaved is set so that a recreated fragment closes too. Invalid input goes
     * to processOcaOrderSaveError.
     */
    private void saveOCAOrder() {
        try {
            BaseOrderEntryDataHolder holder = dataHolder();
            OneCancelsAnotherController oneCancelsAnotherController = null;
            if (holder != null) {
                oneCancelsAnotherController = holder.getSectionController();
            }
            if (oneCancelsAnotherController != null) {
                oneCancelsAnotherController.stageOrderRequest(createOrderRequest(true, false));
            }
            finishActivity();
            m_ocaOrderSaved = true;
        } catch (InvalidDataException e) {
            processOcaOrderSaveError(e);
        }
    }

    /**
     * Logs, shows the error through the subscription and rebinds the transmit slider so the user
     * can try again.
     */
    private void processOcaOrderSaveError(InvalidDataException e) {
        logger().err(e.getMessage(), e);
        getOrCreateSubscription().messageHandler().onError(e.getMessage());
        dataHolder().bindTransmitSlider(m_transmitSlider);
    }

    private void finishActivity() {
        BaseActivity<OrderEditSubscription> activity = activity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void enableFracShares() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without an activity, a loading failure toast is shown instead of the SSO feature.
            AssoAuthenticator.openSsoFeature(activity, FeaturesHelper.instance().ssoAction("FRACTIONS_AD"));
        } else {
            Toast.makeText(getContext(), ResourceStrings.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    public void startSearch() {
        invokeFullSearch();
    }

    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        // Replaces the default state with whatever the base class restores from the bundle.
        m_orderEditState = (OrderEditState) restoreOrderEditState(savedInstanceState);
    }

    @Override
    public void setAndInitDataHolder(OrderEntryDataHolder dataHolder) {
        super.setAndInitDataHolder(dataHolder);

        // Restored inputs, modes, cash quantity and warnings are applied to the new holder before
        // it is bound to the controls.
        dataHolder.restoreInputState(m_orderEditState.inputState());
        dataHolder.restoreAdvancedMode(m_orderEditState.advancedMode());
        dataHolder.restoreDisplayState(m_orderEditState.displayState());
        dataHolder.restoreCashQuantity(m_orderEditState.cashQuantity());
        dataHolder.restoreWarningsState(m_orderEditState.warningsState());

        OrderConditionsController controller = dataHolder.getConditionsController();
        if (controller != null) {
            controller.expanded(m_orderEditState.conditionsExpanded());
        }

        logger().log(".setAndInitDataHolder Order edit (for " + m_contract.getDetails().toString() + "). Side: " + m_side, true);

        // Controls are bound only for a defined buy or sell side; otherwise initWithOrderSide
        // binds them later.
        if (m_side == 'B' || m_side == 'S') {
            updateToolbarColors();

            dataHolder.setSide(m_side);
            dataHolder.bindTransmitSlider(m_transmitSlider);
            dataHolder.bindTransmitModifySlider(m_transmitModifySlider);
            dataHolder.bindPreviewButton(m_previewButton);
        }
        // Telemetry: each way the limit price or quantity is touched (keyboard, dropdown, spinner)
        // is reported to the subscription.
        dataHolder.limitPriceHolder().touchListener(new BaseOrderEntryHolder.TouchListener() {
            @Override
            public void onKeyboard() {
                getSubscription().limitPriceTouchedBy(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }

            @Override
            public void onDropdown() {
                getSubscription().limitPriceTouchedBy(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onSpinner() {
                getSubscription().limitPriceTouchedBy(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }
        });
        dataHolder.quantityHolder().touchListener(new BaseOrderEntryHolder.TouchListener() {
            @Override
            public void onKeyboard() {
                getSubscription().quantityTouchedBy(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }

            @Override
            public void onDropdown() {
                getSubscription().quantityTouchedBy(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onSpinner() {
                getSubscription().quantityTouchedBy(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }
        });
    }

    private void updateChartSize() {
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateChartSize();
        }
    }

    @Override
    public void updateFromRecordImpl(Record r) {
        // The base update runs first; the UI work here is skipped without an activity.
        super.updateFromRecordImpl(r);

        if (getActivity() == null) {
            if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".updateFromRecordImpl not executed. Activity is null");
            }
            return;
        }

        String conid = r.conid();

        // For a snapshot-only conid, snapshot mode is switched on once, in the price panel, the
        // subscription and the chart. When the switch reports nothing new and the update is for
        // the current record, the rest is skipped.
        if (MktDataAvailability.isSnapshotOnly(conid)) {
            PriceTypeViewModel pricePanelViewModel = m_pricePanel;

            boolean switchToSnapshotMode = pricePanelViewModel != null && pricePanelViewModel.switchToSnapshotMode(true);

            if (switchToSnapshotMode) {
                setSnapshotListenerIfNeeded();

                getSubscription().switchToSnapshotMode();
                if (m_chartPriceSelectFragment != null) {
                    m_chartPriceSelectFragment.switchToSnapshotMode();
                }
            } else if (r == record()) {
                return;
            }
        }

        // Commission text, record-driven UI and the holder are refreshed in that order.
        updateCommissionIndicator(r);
        updateFromRecordUi(r);

        OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.onRecordUpdated();
        }
    }

    private void updateCommissionIndicator(Record r) {
        SymbolInfo info = r.symbolInfo();
        boolean commissionFree = info != null && info.isCommissionFree();
        // The commission text depends on the preview button being visible. A commission-free
        // symbol takes precedence over the preview hint. The else branch hides only the text,
        // leaving the container's visibility as it was.
        boolean previewVisible = m_previewButton.getVisibility() == View.VISIBLE;

        if (previewVisible && commissionFree) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionFreeSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else if (previewVisible && ConnectionController.getInstance().allowedFeatures().allowCommissionPreview()) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionPreviewSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else {
            m_commissionCostsText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to the post-submit layout: transmit gone, modify slider in edit mode, cancel visible
     * unless a cancel is pending. The order is checked for done once transmitted.
     */
    private void checkTransmitCancelSlider() {
        logger().log(".checkTransmitCancelSlider hiding transmitSlider. orderId=" + orderId(), true);
        m_transmitSlider.setVisibility(View.GONE);
        dataHolder().bindEditModeSlider(m_transmitModifySlider);
        if (!dataHolder().isCancelPending()) {
            m_cancelSlider.setVisibility(View.VISIBLE);
        }
        if (getSubscription().order().isTransmitted()) {
            checkOrderIsDone();
        }
    }

    @Override
    public void updateFromSavedState(OrderDataParcelable o) {
        super.updateFromSavedState(o);
        // After the base restore, the saved input state is applied again on top of it.
        dataHolder().restoreInputState(m_orderEditState.inputState());
    }

    @Override
    public void updateFromDefaultData(OrderRulesType type) {
        super.updateFromDefaultData(type);
        Bundle arguments = getArguments();
        // Duplicate order data in the arguments is applied once and then removed, so a later rules
        // update does not apply it again.
        if (arguments != null && arguments.containsKey("atws.activity.order.data.duplicate")) {
            OrderDataParcelable duplicate = (OrderDataParcelable) arguments.getParcelable("atws.activity.order.data.duplicate");
            dataHolder().updateFromOrderData(duplicate);
            arguments.remove("atws.activity.order.data.duplicate");
        }
    }

    public void updateFractionsAd() {
        // Runs on the UI thread and does nothing once the activity is gone.
        runOnUiThread(() -> {
            if (getActivity() != null) {
                dataHolder().updateFractionsAd();
            } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".updateFractionsAd not executed. Activity is null");
            }
        });
    }

    public void setOrderSize(double quantity) {
        OrderEntryDataHolder dataHolderLocal = dataHolder();
        if (dataHolderLocal != null) {
            dataHolderLocal.orderSize(quantity);
        }
    }

    public void setBuyingPowerAvailableFunds(CellHolder blf) {
        // Applied on the UI thread only while both the holder and the activity exist.
        runOnUiThread(() -> {
            OrderEntryDataHolder dataHolderLocal = dataHolder();

            if (dataHolderLocal != null && getActivity() != null) {
                dataHolderLocal.buyingPower(blf);
            } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".setBuyingPowerAvailableFunds not executed. Activity is null");
            }
        });
    }

    public void setFundsOnHold(String funds, Account2 ai) {
        runOnUiThread(() -> {
            if (dataHolder() != null && getActivity() != null) {
                dataHolder().fundsOnHold(funds, ai);
            } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".setFundsOnHold not executed. Activity is null");
            }
        });
    }

    /**
     * Puts all three sliders in their submitted state on the UI thread; checkButtons calls this or
     * resetSliders depending on the subscription's submitting flag.
     */
    public void setSlidersSubmitted() {
        runOnUiThread(() -> {
            if (activity() != null) {
                m_cancelSlider.submitted();
                m_transmitModifySlider.submitted();
                m_transmitSlider.submitted();
            } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".setSlidersSubmitted not executed. Activity is null");
            }
        });
    }

    @Override
    public void resetSliders() {
        runOnUiThread(() -> {
            if (activity() != null) {
                m_cancelSlider.reset();
                m_transmitModifySlider.reset();
                m_transmitSlider.reset();
            } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                logger().warning(".resetSliders not executed. Activity is null");
            }
        });
    }

    /**
     * Collapses the preview and refreshes the controls on the UI thread, and only while a holder
     * exists.
     */
    public void collapseOrderPreview() {
        if (dataHolder() != null) {
            runOnUiThread(() -> {
                if (getActivity() != null) {
                    dataHolder().previewExpanded(false);
                    dataHolder().bindPreviewButton(m_previewButton);
                    checkButtons();
                } else if (MacAddressProvider.instance().isExtLogEnabled()) {
                    logger().warning(".collapseOrderPreview not executed. Activity is null");
                }
            });
        }
    }

    @Override
    public void processIbalgoParameters() {
        // Both are posted to the UI thread.
        runOnUiThread(() -> dataHolder().processIbalgoParameters());
    }

    @Override
    public void processIbalgoConfig() {
        runOnUiThread(() -> dataHolder().processIbalgoConfig());
    }

    @Override
    public void onClarificationValueChanged(String value) {
        // The new clarification value is handed to the holder on the UI thread when a holder
        // exists.
        runOnUiThread(() -> {
            OrderEntryDataHolder d = dataHolder();
            if (d != null) {
                d.clarificationValue(value);
            }
        });
    }

    /** Cancels the edited order, through the manual cancel time dialog where its account needs one. */
    private void cancelOrder() {
        new ManualCancelTimeHandler(this).cancelOrder(dataHolder().getAccount());
    }

    /** Only an order shown in edit mode, with no cancel pending yet, can be cancelled. */
    @Override
    public boolean cancelIsAllowed() {
        return isEditMode() && !dataHolder().isCancelPending();
    }

    /** The order's logic hears the cancel's answer. */
    @Override
    public OrderListener cancelOrderProcessor() {
        OrderEditSubscription subscription = getSubscription();
        return subscription != null ? subscription.getCancelListener() : null;
    }

    /** The sliders stay submitted while the cancel is on its way. */
    @Override
    public void cancelStarted() {
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.submitting(true);
        }
    }

    /** Declining the manual cancel time puts the sliders back, as for the cancel-all dialog. */
    @Override
    public Runnable negativeCalBack() {
        return () -> {
            getSubscription().submitting(false);
            resetSliders();
        };
    }

    public void showManualOrderTimeWarningDialog(Account a) {
        getOrCreateSubscription().showManualOrderTimeWarning(a);
    }

    public void setMessageState(String title) {
        getSubscription().setMessageState(title);
    }

    /**
     * The price panel and the chart trader each refresh their snapshot button.
     */
    public void updateSnapshotButton() {
        runOnUiThread(() -> {
            if (m_pricePanel != null) {
                m_pricePanel.updateSnapshotButton();
            }
            if (m_chartPriceSelectFragment != null) {
                m_chartPriceSelectFragment.updateSnapshotButton();
            }
        });
    }

    public void markPriceCapAsChangedByUser() {
        dataHolder().markPriceCapChanged();
    }

    public void setPricePanelVisibility(boolean visible) {
        if (m_pricePanel != null) {
            m_pricePanel.panelVisible(visible);
        }
    }

    @Override
    public void openOrderEditActivity(OrderRecord3 o, Double newSize) {
        FragmentActivity activity = getActivityIfSafe();

        if (activity != null) {
            Intent myIntent = BaseOrderEditFragment.getStartIntent(activity, o, Boolean.TRUE, newSize);
            roRwSwitchLogic().openActivity(myIntent);
        } else {
            logger().err(".openOrderEditActivity: failed due none-safe state");
        }
    }

    public void openTradingSettingsActivity(boolean order) {
        TradingSettingsActivity.openSpecificTickerPreset(activity(), record().conidEx(), order, getTradingSettingsRequestCode());
    }

    public void openTradingSettingsOnDecisionMakerPage() {
        TradingSettingsActivity.openDecisionMaker(activity(), getTradingSettingsRequestCode());
    }

    public int getTradingSettingsRequestCode() {
        // The request code differs for an order that cannot be submitted, so the result handler
        // can tell the two cases apart.
        return dataHolder() != null && !dataHolder().isSubmittable() ? RequestCodes.TRADING_SETTINGS_NOT_SUBMITTABLE : RequestCodes.TRADING_SETTINGS;
    }

    public void showPresetInfo() {
        // With delayed data, a tooltip is anchored to the preset error view; otherwise dialog 125
        // explains the applied presets.
        if (isDataDelayed()) {
            Tooltip tooltip = TooltipFactory.instance().create(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            View view = findViewById(R.id.preset_applied_error);
            activity().showTooltip(tooltip, view);
        } else {
            showDialog(125);
        }
    }

    public void invokeMidPriceHelpDialog() {
        ConnectionController cc = ConnectionController.getInstance();
        // When the mid price help web app is allowed, the subscription requests it; otherwise the
        // bottom sheet is shown.
        if (cc.allowedFeatures().allowMidPriceHelpWebApp()) {
            OrderEditSubscription s = getOrCreateSubscription();
            s.requestMidPriceHelp();
        } else {
            showMidPriceHelpDialog();
        }
    }

    public void showMidPriceHelpDialog() {
        // Posted through the platform. The arguments are built first, and the sheet is skipped
        // when the fragment has lost its activity.
        BaseTwsPlatform.post(() -> {
            final Bundle args = new Bundle();
            args.putParcelable("atws.contractdetails.data", m_contract);
            args.putChar("atws.act.contractdetails.orderSide", m_side);
            boolean isNewOrder = dataHolder() != null && dataHolder().isNewOrder();
            args.putBoolean("atws.activity.order.midprice.is.new.order", isNewOrder);

            FragmentActivity activity = getActivityIfSafe();
            if (activity == null) {
                return;
            }

            // An existing sheet is found by tag and shown again only when it is not already added,
            // so no second copy appears.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(MIDPRICE_HELP_TAG);
            final MidPriceHelpBottomSheet sheet = f != null ? (MidPriceHelpBottomSheet) f : new MidPriceHelpBottomSheet();
            if (!sheet.isAdded()) {
                sheet.setArguments(args);
                sheet.show(activity.getSupportFragmentManager(), MIDPRICE_HELP_TAG);
            }
        });
    }

    public void showFractionalSharesHelpDialog() {
        // Same reuse-by-tag pattern as the mid price sheet.
        Fragment f = activity().getSupportFragmentManager().findFragmentByTag(FRAC_SHARES_HELP_TAG);
        final FracSharesHelpBottomSheet sheet = f != null ? (FracSharesHelpBottomSheet) f : new FracSharesHelpBottomSheet();
        if (!sheet.isAdded()) {
            sheet.show(activity().getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
        }
    }

    public void requestClarification() {
        String conid = getRecordOrSnapshot().clarificationConid();
        // Clarification is requested only with a clarification conid and a priced order type.
        // Side, order type, exchange and quantity come from the current form.
        if (StringUtils.isNotEmpty(conid) && OrderTypeToken.isPriced(dataHolder().getOrderTypeToken())) {
            m_contractClarificationLogic.requestClarification(conid, ContractClarificationOrigin.ORDER, Side.fromChar(side()), dataHolder().getOrderType(), record().conidExchange(), dataHolder().clarificationQuantity());
        }
    }

    @Override
    public void requestSecondaryRules(OrderRulesType type, boolean force) {
        // For a secondary OCA order being edited, the current profit taker and stop loss statuses
        // are copied into the saved data before rules reload, so updateFromSavedState in
        // processOrderRules brings them back.
        if (isOCASecondaryOrderEdit() && m_ocaSavedOrderData != null) {
            AttachOrderDisplayStatus profitTakerStatus = dataHolder().profitTakerStatus();
            if (profitTakerStatus != null) {
                m_ocaSavedOrderData.profitTakerStatus(profitTakerStatus.displayType().name());
            }
            AttachOrderDisplayStatus stopLossStatus = dataHolder().stopLossStatus();
            if (stopLossStatus != null) {
                m_ocaSavedOrderData.stopLossStatus(stopLossStatus.displayType().name());
            }
        }
        super.requestSecondaryRules(type, force);
    }

    public void updateFromRecordUi(Record r) {
        if (m_pricePanel != null) {
            m_pricePanel.updateFromRecord(r);
        }

        // The legs come from the screen's record, not the updated one. The list is parsed and
        // redrawn only when the side-specific description changed, and the count is set only for a
        // non-empty list.
        String legs = record().legs();
        if (m_comboLegDetails != null) {
            if (StringUtils.isNotEmpty(legs)) {
                m_comboLegDetails.setVisibility(View.VISIBLE);
                m_legsHeader.setVisible(true);

                String legsDescription = LegsDescriptionUtils.forSide(legs, m_side);
                if (!Logger2.equalStrings(m_lastLegsDescription, legsDescription)) {
                    m_lastLegsDescription = legsDescription;
                    List list = LegsSection.parseLegs(legsDescription);

                    int legsAmount = list.size();
                    if (legsAmount > 0) {
                        m_legsHeader.count(legsAmount);
                        LegsSection.fill(m_comboLegDetails, list, m_buyBlue100, m_sellRed100);
                    }
                }
            } else {
                m_comboLegDetails.setVisibility(View.GONE);
                m_legsHeader.setVisible(false);
            }
        }
        if (m_titleViewManager != null) {
            final String titleName = SymbolInfo.describeRecord(r);
            // An empty description leaves the current title in place.
            if (StringUtils.isNotEmpty(titleName)) {
                m_titleViewManager.title(titleName);
            }
        }

        ViewGroup v = rootView();
        // A bond section that exists is updated. Otherwise the bond and performance sections are
        // inflated lazily, once the record shows they apply.
        if (m_bondDetailsHeader != null) {
            m_bondDetailsHeader.update(r);
        } else if (v != null) {
            inflateBondDetailsIfNeeded(v);
        }

        if (v != null) {
            inflatePerformanceDetailsIfNeeded(v);
        }
        updateRecentlyVisited(r);

        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateFromRecord(r);
        }

        updateRecurringInvestmentAds(r);
        // Buttons are rechecked at the end because the record can change preview and commission
        // state.
        checkButtons();
    }

    @Override
    public boolean requestSnapshot() {
        return getSubscription().requestSnapshot();
    }

    public void syncPageConfigMenu() {
        BaseActivity<OrderEditSubscription> activity = activity();
        if (activity != null) {
            activity.baseLogic().updatePageConfigMenu();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Builds the page config menu each time it is asked for. With no holder, the list is
        // empty.
        List<PageConfigContext> r = new ArrayList<>();
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return r;
        }

        OrderEditSubscription orderEditSubscription = getSubscription();
        // The trading settings entry needs a subscription, the feature, order rules and a record.
        boolean canShowConfig = orderEditSubscription != null && ConnectionController.getInstance().allowedFeatures().allowTradingSettings();
        if (canShowConfig) {
            OrderRulesResponse rules = orderEditSubscription.orderRules();
            if (rules != null) {
                final OrderPresets presets = rules.getPriceIncrementRules();
                final boolean presetsMode = presets != null && presets.isPresetsMode();
                final Record record = record();
                if (record != null) {
                    final SymbolInfo symbol = record.symbolInfo();
                    boolean isTickerSpecificPreset = presets != null && StringUtils.isNotBlank(presets.tickerPresetId());
                    boolean symbolNameExists = symbol != null && StringUtils.isNotEmpty(symbol.symbol());

                    // Presets mode with a ticker-specific preset and a known symbol reads like
                    // "XYZ trading presets" using the formatted symbol. Plain presets mode uses
                    // the general presets text, and anything else uses trading settings.
                    final String editTradingSettingsLabel = presetsMode ? isTickerSpecificPreset && symbolNameExists ? String.format(ResourceStrings.getString(R.string.X_TRADING_PRESETS), BaseUIUtil.formatSymbol(symbol.symbol())) : ResourceStrings.getString(R.string.TRADING_PRESETS) : ResourceStrings.getString(R.string.TRADING_SETTINGS);

                    Runnable configTapTask = () -> {
                        BaseActivity<OrderEditSubscription> activity = activity();
                        if (activity != null) {
                            if (presetsMode) {
                                TradingSettingsActivity.openSpecificTickerPreset(activity, record.conidEx(), false, getTradingSettingsRequestCode(), editTradingSettingsLabel);
                            } else {
                                TradingSettingsActivity.openMainScreen(activity, getTradingSettingsRequestCode(), editTradingSettingsLabel);
                            }
                        }
                    };
                    r.add(new PageConfigContext(editTradingSettingsLabel, PageConfigContext.PageConfigType.ACTION, configTapTask, null, "EditPreset", Integer.valueOf(R.drawable.ic_trade_settings)));
                }
            }
        }

        // A separator follows the settings entry only when there is one.
        if (!r.isEmpty()) {
            r.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        // The switch shows the inverse of simplifiedTransmit, and tapping flips the setting and
        // all three sliders' simple mode at once.
        Runnable slideToSend = () -> {
            boolean nextState = !Config.INSTANCE.simplifiedTransmit();
            Config.INSTANCE.simplifiedTransmit(nextState);
            m_transmitSlider.simpleMode(nextState);
            m_transmitModifySlider.simpleMode(nextState);
            m_cancelSlider.simpleMode(nextState);
        };

        // Secondary OCA orders offer neither the slide-to-submit switch nor the post-order screen
        // switch.
        boolean oeSimplificationAllowed = !isOCASecondaryOrder();
        if (oeSimplificationAllowed) {
            r.add(new PageConfigContext(ResourceStrings.getString(R.string.SLIDE_TO_SUBMIT_SHORT), PageConfigContext.PageConfigType.SWITCH, slideToSend, Boolean.valueOf(!Config.INSTANCE.simplifiedTransmit()), "SimplifiedUserInterface"));

            boolean isOrderStatusAvailable = ConnectionController.getInstance().allowedFeatures().allowPostOrderScreen();
            if (isOrderStatusAvailable) {
                Runnable orderStatusScreenRunnable = () -> {
                    boolean statusScreenValue = !Config.INSTANCE.showPostOrderScreen();
                    // The post-order screen setting is synced through settingsSync and also stored
                    // locally.
                    ConnectionController.getInstance().settingsSync().showPostOrderScreen(activity(), statusScreenValue);
                    Config.INSTANCE.showPostOrderScreen(statusScreenValue);
                };
                r.add(new PageConfigContext(ResourceStrings.getString(R.string.POST_ORDER_SCREEN), PageConfigContext.PageConfigType.SWITCH, orderStatusScreenRunnable, Boolean.valueOf(Config.INSTANCE.showPostOrderScreen()), true, "ShowPostOrderStatusScreen"));
            }
        }
        final UserStorage storage = UserPersistentStorage.instance();
        if (storage != null && ConnectionController.getInstance().allowedFeatures().allowExchangeCodes()) {
            // Toggling exchange codes updates the price panel, then drops the record listener and
            // resubscribes so the market data fields are rebuilt with or without market types.
            Runnable exchangeCodesRunnable = () -> {
                if (storage != null) {
                    storage.showExchangeCodes(!storage.showExchangeCodes());
                }
                m_pricePanel.showExchangeCodes(storage.showExchangeCodes());
                setRecordListener(false);
                getSubscription().resubscribe();
            };
            r.add(new PageConfigContext(ResourceStrings.getString(R.string.EXCHANGE_CODES), PageConfigContext.PageConfigType.SWITCH, exchangeCodesRunnable, Boolean.valueOf(storage.showExchangeCodes()), "ExchangeCodes"));
        }

        // Flips the account data setting and updates both the holder and the subscription; without
        // a subscription, it only logs.
        Runnable accountDataRunnable = () -> {
            if (orderEditSubscription != null) {
                Config config = Config.INSTANCE;
                config.showAccountData(!config.showAccountData());
                holder.updateAccountData();
                orderEditSubscription.updateAccountData();
            } else {
                logger().err(".configItemsList accountDataCallBack can't show account data. Subscription is null");
            }
        };
        r.add(new PageConfigContext(ResourceStrings.getString(R.string.ACCOUNT_DATA), PageConfigContext.PageConfigType.SWITCH, accountDataRunnable, Boolean.valueOf(Config.INSTANCE.showAccountData()), "ShowAccountData"));

        if (ConnectionController.getInstance().allowedFeatures().allowPriceChart()) {
            Runnable priceChartRunnable = () -> {
                boolean setChartState = !Config.INSTANCE.showPriceChart();
                Config.INSTANCE.showPriceChart(setChartState);
                if (m_chartPriceSelectFragment != null) {
                    m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
                }
            };

            // The price chart switch is enabled only when the chart fragment supports this order
            // and the holder is not restricted; a disabled switch gets a description.
            boolean enabled = m_chartPriceSelectFragment != null && m_chartPriceSelectFragment.isChartTraderSupported(holder) && !holder.isRestricted();
            PageConfigContext context = new PageConfigContext(ResourceStrings.getString(R.string.PRICE_CHART_TXT), PageConfigContext.PageConfigType.SWITCH, priceChartRunnable, Boolean.valueOf(Config.INSTANCE.showPriceChart()),
                    enabled, "ShowPriceChart");
            if (!enabled) {
                context.description(ResourceStrings.getString(R.string.PRICE_CHART_DESCRIPTION));
            }
            r.add(context);
        }

        // The showAskIbot switch is offered only when the feature is allowed and the order is
        // neither attached nor secondary.
        if (ConnectionController.getInstance().allowedFeatures().allowAskIbot() && !holder.isAttachedOrder() && !holder.isSecondaryOrder()) {
            Runnable askIbotRunnable = () -> {
                final boolean withUi = !Config.INSTANCE.showAskIbot();
                Config.INSTANCE.showAskIbot(withUi);
                holder.updateAskIbot();
            };
            r.add(new PageConfigContext(ResourceStrings.getString(R.string.ASK_IBOT_TXT), PageConfigContext.PageConfigType.SWITCH, askIbotRunnable, Boolean.valueOf(Config.INSTANCE.showAskIbot()),
                    !holder.isRestricted(), "ShowAskIbot"));
        }

        r.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));

        return r;
    }

    @Override
    public View initList() {
        // After the base list setup, a SafeListView is given this fragment.
        super.initList();
        View view = findViewById(listId());
        if (view instanceof SafeListView) {
            SafeListView slv = (SafeListView) view;
            slv.a(this);
        }
        return view;
    }

    /** Opens the page of the given class with the data bundle as its extras. */
    @Override
    public void switchPage(Class pageClass, Bundle data) {
        // Does nothing without an activity; the bundle, when given, becomes the intent's extras.
        FragmentActivity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = new Intent(activity, pageClass);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse rules) {
        if (rootView != null) {
            // The overnight ad shows unless dialog 201 is suppressed and only when the rules carry
            // a URL, support overnight, and the switch is allowed. The ad fragment is added to the
            // parent fragment manager once, by its tag.
            if (!DialogSuppressionStore.isSuppressed(201)) {
                if (rules != null && rules.getPriceIncrementRules() != null && StringUtils.isNotEmpty(rules.getPriceIncrementRules().getUrl()) && rules.supportsOvernight() && allowOvernightTradingSwitch()) {
                    LinearLayout overnightTradingAdContainer = rootView.findViewById(R.id.OvernightTradingAdContainer);
                    overnightTradingAdContainer.setVisibility(View.VISIBLE);
                    if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
                        LinearLayout overnightTradingAdFragmentContainer = overnightTradingAdContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
                        getParentFragmentManager().beginTransaction().add(overnightTradingAdFragmentContainer.getId(), OvernightTradingAdFragment.newInstance(rules.getPriceIncrementRules().getUrl()), OvernightTradingAdFragment.getTAG()).commit();
                    }
                }
            }
        }
    }

    @Override
    public void hideOvernightTradingAd() {
        // check whether ad fragment has been added
        Fragment fragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View rootView = getView();

        if (rootView != null && fragment != null) {
            getParentFragmentManager().beginTransaction().remove(fragment).commit();

            LinearLayout overnightTradingAdContainer = rootView.findViewById(R.id.OvernightTradingAdContainer);
            overnightTradingAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Aligns the price panel's exchange codes with the stored setting on each resume.
     */
    private void updateShowExchangesVisibilityBasedOnSharedPref() {
        UserStorage s = UserPersistentStorage.instance();
        if (s != null) {
            boolean on = s.showExchangeCodes();
            m_pricePanel.exchangeCodesVisible(on);
        } else {
            Logger2.err("UserPersistentStorage instance is null.");
        }
    }

    /**
     * The chart fragment and the order edit subscription share one orders subscription. The first
     * to exist is kept and given to the other.
     */
    public void syncChartPriceSelectSubscription(ChartPriceSelectFragment chartPriceSelectFragment) {
        OrderEditSubscription orderEditSubscription = getOrCreateSubscription();
        final ChartPriceSelectOrdersSubscription s = orderEditSubscription.getOrderSubscription();
        if (s == null) {
            orderEditSubscription.setOrderSubscription((ChartPriceSelectOrdersSubscription) chartPriceSelectFragment.getSubscription());
        } else {
            chartPriceSelectFragment.setSubscription(s);
        }
    }

    /**
     * The chart fragment and the sliding panel views live in the activity's layout, not in this
     * fragment's view. Without the chart fragment, every chart trader field stays null.
     */
    private void setupChartTrader() {
        FragmentActivity activity = getActivity();
        ChartPriceSelectFragment chartFragment = activity != null
                ? (ChartPriceSelectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chart_price_select_fragment)
                : null;
        m_chartPriceSelectFragment = chartFragment;
        if (chartFragment == null) {
            return;
        }
        chartFragment.priceSelectProvider(this);
        syncChartPriceSelectSubscription(m_chartPriceSelectFragment);

        View slidingContentRoot = activity.findViewById(R.id.right_sliding_content_root);
        m_slidingPanel = slidingContentRoot.findViewById(R.id.sliding_panel);
        m_slidingPanel.setSliderFadeColor(ResourceStrings.color(R.color.price_selector_panel_fade_color));
        View chartTraderContainer = activity.findViewById(R.id.chart_trader_container);
        m_slidingPanelRight = slidingContentRoot.findViewById(R.id.sliding_right);
        m_indicator = chartTraderContainer.findViewById(R.id.chart_trader_indicator);
        m_overlay = chartTraderContainer.findViewById(R.id.overlay);
        RoundFrameLayout chartContent = chartTraderContainer.findViewById(R.id.chart_trader_content);
        float cornerRadius = ResourceStrings.dimension(R.dimen.chart_trader_corner_radius);
        chartContent.cornerRadii(cornerRadius, 0.0F, 0.0F, cornerRadius);
        m_tabs = chartTraderContainer.findViewById(R.id.chart_toolbar_tab);
        m_chartTraderBtn = slidingContentRoot.findViewById(R.id.chart_trader_btn);
        // Opening the pane from the button also hides the keyboard.
        m_chartTraderBtn.setOnClickListener(v -> {
            m_slidingPanel.openPane();
            BaseUIUtil.hideKeyboard(v);
        });
        m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
    }

    private void postTradeLinksRequest() {
        RestWebAppType type = RestWebAppType.POST_TRADE;
        // Links are requested only when none for the post-trade type are cached; the callback only
        // logs.
        if (LinksCache.firstLinkForType(type, LinksCache.getInstance().getLinks()) == null) {
            LinksCache.instance().requestLinks(type, new LinksCallback() {
                @Override
                public void onFail(String reason) {
                    logger().err(".postTradeLinksRequest links receive failed. Reason: " + reason);
                }

                @Override
                public void onLinks(Map links) {
                    if (Logger2.debugEnabled()) {
                        logger().log(".postTradeLinksRequest links for post trade webapp received");
                    }
                }
            });
        }
    }

    private void setOrderTypeFilterIfNeeded(OrderFields order, boolean enableFilter) {
        // A blank filter leaves the order type list unchanged.
        if (StringUtils.isNotBlank(order.orderTypeFilter())) {
            dataHolder().orderTypeFilter(order.allowedOrderTypes(), enableFilter);
        }
    }

    @Override
    public Object getCurrentPrice(final ChartTraderLinePriceType lineType) {
        // Gives the chart trader the holder's price for each line type, and null for any other
        // type.
        switch (lineType) {
            case limit:
                return dataHolder().limitPrice();
            case stop:
                return dataHolder().stopPrice();
            case trigger:
                return dataHolder().triggerPrice();
            case priceCap:
                return dataHolder().priceCap();
            default:
                return null;
        }
    }

    @Override
    public boolean activitySupportsWideScreen() {
        return true;
    }

    @Override
    public ActivityStateMask activityStateMask() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity<?>) getActivity()).states();
        }
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Restores the ad and OCA flags. A saved OCA order finishes the activity again at once.
        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState != null) {
            m_sharesAdShown = savedInstanceState.getBoolean(SHARES_AD_SHOWN);
            m_cashQuantityAdShown = savedInstanceState.getBoolean(CASH_QTY_AD_SHOWN);
            m_ocaOrderSaved = savedInstanceState.getBoolean(OCA_ORDER_SAVED);
        } else {
            m_sharesAdShown = false;
            m_cashQuantityAdShown = false;
        }

        if (m_ocaOrderSaved) {
            logger().log("OCA child order was saved force to close activity");
            finishActivity();
        }
    }

    @Override
    public void onResumeGuarded() {
        // Without a holder even the base resume is skipped.
        final OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder == null) {
            return;
        }

        super.onResumeGuarded();

        // Edit mode locks the side and moves to the post-submit layout. Binding the modify slider
        // is posted so it runs after the slider's next layout.
        if (isEditMode()) {
            m_titleViewManager.disable();
            checkTransmitCancelSlider();
            m_transmitModifySlider.post(() -> dataHolder.bindEditModeSlider(m_transmitModifySlider));
        }

        final OrderEditSubscription subscription = getSubscription();
        // An edited order with rules refreshes the holder from the order, checks for done and
        // enables the type filter.
        if (isOrderEditModeWithRecord() && subscription.order() instanceof OrderFields.RulesBackedOrderFields) {
            dataHolder.initFromOrder(subscription.order());
            checkOrderIsDone();
            setOrderTypeFilterIfNeeded(subscription.order(), true);
        }
        dataHolder.updateChildOrders();

        dataHolder.updateVisibility();
        // Reads as (new order with rules) or (edit with record); && binds tighter than ||.
        dataHolder.controlsEnabled(!isEditMode() && subscription.orderRules() != null || isOrderEditModeWithRecord());

        dataHolder.restoreExpandedSections();
        dataHolder.updateAccount();
        checkButtons();
        dataHolder.onResumed();
        // The record listener and the snapshot listener are set again on each resume.
        setRecordListener(true);
        setSnapshotListenerIfNeeded();

        if (subscription.orderRules() != null && m_comparableBondsHeader != null) {
            m_comparableBondsHeader.update(subscription.orderRules().getSizeRules(), m_side);
        }

        updateSnapshotButton();
        updateShowExchangesVisibilityBasedOnSharedPref();
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();

        OrderEntryDataHolder dataHolderLocal = dataHolder();

        if (dataHolderLocal == null) {
            return;
        }

        // A saved expanded preview is reapplied once and then cleared, so a later resume does not
        // reopen it.
        if (m_orderEditState.previewExpanded()) {
            dataHolderLocal.previewExpanded(true);
            m_orderEditState.previewExpanded(false);
        }

        // With no saved control type, NOT_MODIFIED is used.
        BaseOrderEntryDataHolder.ControlType type = m_orderEditState.controlType();
        if (type == null) {
            type = BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED;
        }
        dataHolderLocal.restoreControlType(type);

        dataHolderLocal.onPostResumed();
    }

    @Override
    public void onSaveInstanceGuarded(final Bundle outState) {
        final OrderEntryDataHolder holder = dataHolder();
        // keepPreviewState(true) comes before the base save, so the preview state survives it.
        holder.keepPreviewState(true);
        onBaseSaveInstanceGuarded(outState);
        saveOrderDataDirtyFlags();

        m_orderEditState.warningsState(holder.warningsState());
        m_orderEditState.advancedMode(holder.advancedMode());
        m_orderEditState.displayState(holder.displayState());
        m_orderEditState.previewExpanded(holder.isPreviewExpanded());
        OrderConditionsController controller = holder.getConditionsController();
        // Each expanded flag is false when its section was never created.
        m_orderEditState.conditionsExpanded(controller != null && controller.isExpanded());
        m_orderEditState.legsExpanded(m_legsHeader != null && m_legsHeader.isExpanded());
        m_orderEditState.performanceDetailsExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.isExpanded());
        m_orderEditState.bondDetailsExpanded(m_bondDetailsHeader != null && m_bondDetailsHeader.isExpanded());
        m_orderEditState.comparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.isExpanded());

        m_orderEditState.side(m_side);
        m_orderEditState.partitionId(m_partitionId);
        m_orderEditState.cashQuantity(holder.isCashQuantity());
        m_orderEditState.controlType(holder.controlType());

        m_orderEditState.chartTraderShown(chartTraderShown());
        m_orderEditState.inputState(holder.inputState());

        // The state goes into the bundle as one parcelable, next to the three separate booleans.
        outState.putParcelable("atws.act.order.edit_state", m_orderEditState);

        outState.putBoolean(SHARES_AD_SHOWN, m_sharesAdShown);
        outState.putBoolean(CASH_QTY_AD_SHOWN, m_cashQuantityAdShown);
        outState.putBoolean(OCA_ORDER_SAVED, m_ocaOrderSaved);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Applies a dominant price passed in the new arguments as soon as they are set.
        applyDominantPriceIfNeeded();
    }

    @Override
    public void setPrice(final ChartTraderLinePriceType lineType, final double value) {
        switch (lineType) {
            case limit:
                // Only a limit price moved on the chart is reported to telemetry as set by the
                // chart trader.
                getSubscription().limitPriceTouchedBy(OrderEntryTelemetryManager.TouchedBy.Charttrader);
                dataHolder().limitPrice(value);
                break;
            case stop:
                dataHolder().stopPrice(value);
                break;
            case trigger:
                dataHolder().triggerPrice(value);
                break;
            case priceCap:
                dataHolder().priceCap(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void showChartTrader(final boolean show) {
        // Ignored without an activity, or when the chart trader panel is absent.
        if (getActivityIfSafe() == null) {
            logger().err(".showChartTrader ignored: activity is missing or dead");
            return;
        }

        if (m_slidingPanelRight == null) {
            return;
        }
        // A request that matches the state already applied is dropped. Otherwise it is stored and
        // applied in a posted block, where it is cleared once used.
        if (m_chartTraderShown == null || m_chartTraderShown != show) {
            m_requestedShowChartTrader = show;

            m_slidingPanelRight.post(() -> {
                BaseActivity<OrderEditSubscription> activity = activity();
                if (activity == null) {
                    return;
                }

                if (m_requestedShowChartTrader == null) {
                    return;
                }

                // Alpha is removed before the panel's visibility changes and applied again at the
                // end from the pane state (0 when open, 1 when closed).
                deleteAlpha();
                BaseUIUtil.setVisible(m_slidingPanelRight, m_requestedShowChartTrader);

                if (m_requestedShowChartTrader) {
                    // The start padding follows the pane state when shown; hiding restores the
                    // plain panel background.
                    updateStartEndPadding(m_slidingPanel.isOpen() ? 0 : 1);
                } else {
                    m_slidingPanel.setBackgroundColor(ThemeColors.PANEL_BACKGROUND);
                }

                // While the chart trader shows, the toolbar, the root layout and the placeholder
                // all make room of one oe_slider_preview dimension at the end; hidden, the room is
                // 0.
                int paddingAmount = m_requestedShowChartTrader ? ResourceStrings.dimension(R.dimen.oe_slider_preview) : 0;

                updateEndPadding(activity.getTwsToolbar(), paddingAmount);
                updateEndPadding(findViewById(R.id.root_layout), paddingAmount);
                View view = m_slidingPanel.findViewById(R.id.transparent_placeholder);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.setMarginEnd(paddingAmount);
                view.setLayoutParams(params);
                if (m_chartPriceSelectFragment != null) {
                    if (m_requestedShowChartTrader) {
                        m_chartPriceSelectFragment.updateSnapshotButton();
                    } else {
                        m_chartPriceSelectFragment.hideChartSettingsDialog();
                    }
                }
                m_chartTraderShown = m_requestedShowChartTrader;
                m_requestedShowChartTrader = null;
                applyAlpha(m_slidingPanel.isOpen() ? 0 : 1);
            });
        }
    }

    /**
     * Only when the chart trader is shown. Alpha 1 shows the indicator and overlay, hides the tabs
     * and keeps the panel background. Alpha 0 shows the tabs and blends the background 50% toward
     * gray. Example: alpha 0.5 blends 25% gray.
     */
    private void applyAlpha(float alpha) {
        if (!chartTraderShown()) {
            return;
        }

        m_indicator.setAlpha(alpha);
        m_overlay.setAlpha(alpha);
        m_tabs.setAlpha(1 - alpha);
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.applyAlpha(alpha);
        }

        int backgroundColor = ColorUtils.blendARGB(ThemeColors.PANEL_BACKGROUND, Color.GRAY, 0.5f * (1 - alpha)); // Gray*50%

        m_slidingPanel.setBackgroundColor(backgroundColor);
    }

    /**
     * Clears all fades and resets the background regardless of state.
     */
    private void deleteAlpha() {
        m_indicator.setAlpha(0);
        m_overlay.setAlpha(0);
        m_tabs.setAlpha(0);
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.deleteAlpha();
        }
        m_slidingPanel.setBackgroundColor(ThemeColors.PANEL_BACKGROUND);
    }

    private boolean chartTraderShown() {
        return m_chartTraderShown == null ? false : m_chartTraderShown;
    }

    private static void updateEndPadding(View view, int value) {
        if (view != null) {
            // Only the end padding changes; setPaddingRelative keeps start, top and bottom.
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), value, view.getPaddingBottom());
        }
    }

    public TransparentSlidingPaneLayout slidingPanel() {
        return m_slidingPanel;
    }

    /** After a failed submit the order can be submitted again: the subscription drops the failed state. */
    public void clearFailedOrderState() {
        OrderEditSubscription s = getSubscription();
        if (s != null) {
            s.clearFailedOrderState();
        }
    }

    public boolean isInOcaSecondaryOrderEditMode() {
        return isOCASecondaryOrderEdit();
    }

    /**
     * The account that the opening screen chose for the order (a further order of an OCA group
     * takes its parent's account), or null when none was given or it is not among the session's.
     */
    public Account predefinedAccountData() {
        Object data = m_intentData != null ? m_intentData.getSerializableExtra("atws.act.order.account.data") : null;
        return data instanceof atws.shared.activity.orders.OrderAccountData
                ? AllocationDataHolder.findAccount(((atws.shared.activity.orders.OrderAccountData) data).accountId) : null;
    }

    /** The local id of the order being edited, or null for a new order. */
    public String localOrderId() {
        return m_localOrderId != null ? m_localOrderId.toString() : null;
    }

    private void openEventTrader() {
        final ServerRequest request = ServerRequest.create();
        request.params(Collections.singletonMap("order", getSubscription().orderKey().toString()));
        FragmentActivity activity = getActivity();

        if (activity != null) {
            AssoAuthenticator.openSso(activity, request);
        } else {
            logger().err("openEventTrader. Can't open SSO action. Activity is null");
        }
    }

    @Override
    public void closeRightPanel() {
        if (m_slidingPanel != null) {
            m_slidingPanel.closePane();
        }
    }

    private void updateStartEndPadding(float slideOffset) {
        // Start padding is twice the preview dimension times (1 - offset). Example: dimension 40
        // gives 80 at offset 0, 40 at 0.5 and 0 at 1.
        int adWidth = (int) (ResourceStrings.dimension(R.dimen.oe_slider_preview) * 2 * (1 - slideOffset));
        updateStartPadding(m_slidingPanelRight, adWidth);
    }

    private void updateExitDialog() {
        OrderEditSubscription subscription = getSubscription();

        // Without a subscription, the exit dialog action is cleared.
        if (subscription != null) {
            updateExitDialogAction(subscription.exitDialogAction());
        } else {
            updateExitDialogAction(null);
        }
    }

    private static void updateStartPadding(View view, int value) {
        if (view != null) {
            view.setPaddingRelative(value, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    /**
     * The navigation drawer is locked closed while the pane is open and unlocked when it closes.
     * The open pane takes focus and resizes the chart.
     */
    private final SlidingPaneLayout.PanelSlideListener m_chartTraderSlideListener = new SlidingPaneLayout.PanelSlideListener() {

        @Override
        public void onPanelClosed(final View view) {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPanelOpened(final View view) {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            m_slidingPanel.requestFocus();
            updateChartSize();
        }

        @Override
        public void onPanelSlide(final View view, final float slideOffset) {
            applyAlpha(slideOffset);
            updateStartEndPadding(slideOffset);
        }

        // Skipped when there is no activity, navigation drawer or drawer layout.
        private void setDrawerLockMode(final int lockMode) {
            final BaseActivity<OrderEditSubscription> activity = activity();
            if (activity == null) {
                return;
            }
            final NavMenuDrawerBase navMenuDrawer = activity.navigationDrawer();
            if (navMenuDrawer == null) {
                return;
            }
            final DrawerLayout drawerLayout = navMenuDrawer.drawerLayout();
            if (drawerLayout == null) {
                return;
            }
            drawerLayout.setDrawerLockMode(lockMode, GravityCompat.START);
        }
    };

    @Override
    public OrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // The subscription gets the record, side, close flags, combo, initial order type and
        // price, origin and the OCA secondary flag. A predefined size of 0 is treated as none. In
        // edit mode the subscription starts editing the current order id.
        final OrderEditSubscription sub = new OrderEditSubscription(subscriptionKey, this, m_record, m_side, Logger2.booleanValue(m_closePosition, false), Logger2.booleanValue(m_closeSide, false), m_comboConidex, m_initialOrderType, m_initialDominantPrice, buildOrderOrigin(), isOCASecondaryOrder());
        double predefinedSize = m_predefinedSize;
        if (predefinedSize != 0.0) {
            sub.predefinedSize(predefinedSize);
        }
        if (isEditMode()) {
            sub.editOrder(orderId(), false);
        }

        return sub;
    }
}
