/*
 * The order entry screen, which also acts as the status screen for an existing order: it lets the
 * user build a new order or modify one, and shows the state of a working order. It creates an
 * ImpactOrderEditSubscription and an ImpactOrderEntryDataHolder. Market data updates for the
 * record arrive in updateFromRecordImpl, which refreshes the price panel, title, quantity label,
 * total estimate, greeks and option performance section. Order rules arrive in processOrderRules.
 * The bottom panel is inflated again on every mode switch. From it, the preview button opens a
 * preview bottom sheet, and the transmit slider goes through the read-only/read-write switch logic
 * before transmitOrderInternal sends the request. The status-mode flag, the snapshot flag and the
 * saved edit state are shared by these paths.
 */
package atws.impact.orders;

import account.Account;
import account.Account2;

import cqe.ConfigItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;
import app.pricepanel.PricePanel;
import app.theme.ClarificationUiLogic;

import atws.activity.base.BaseActivity;
import atws.activity.orders.OvernightTradingAdFragment;
import atws.app.R;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.orders.AbstractOrderEditor;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CellHolder;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.activity.orders.OrderSubscriptionLogic2;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.orders.OrderStatus;
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.ComplianceAnnotationHelper;
import atws.shared.ui.ImpactOptionDetailDividendView;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;
import atws.shared.util.FeatureUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;
import records.OrderTypeSupplier;
import control.Side;

import crypto.ContractClarificationOrigin;

import records.RecordUpdatable;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import orderinfo.OrderInstrument;

import orders.LabelTimestamp;
import orders.Order;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRecord3;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;

import contracts.QuotePersistentItem;

import text.StringUtils;

import ui.dialog.ConfirmDialog;
import ui.dialog.DialogSuppressionStore;

import java.text.DecimalFormat;

import kotlin.Pair;

import messages.InvalidDataException;

import org.json.JSONException;

import utils.Logger2;
import utils.NumberUtils;
import utils.SnackbarHelper;

public class ImpactOrderEditFragment extends BaseOrderEditFragment<ImpactOrderEditSubscription, ImpactOrderEntryDataHolder> {

  /**
   * Fragment tag of the combo legs child, which is added only on a fresh create when the record
   * has combo legs.
   */
  private static final String TAG_COMBO_LEGS = "TAG_COMBO_LEGS";
  /**
   * Fragment tag of the performance detail child; onQuantityChanged looks the child up by this tag
   * to pass it new sizes.
   */
  private static final String TAG_PERFORMANCE_DETAILS = "TAG_PERFORMANCE_DETAILS";
  /**
   * Shared number format used only by refreshTotalEstimate when it formats the option total.
   */
  private static final DecimalFormat ESTIMATE_FORMAT = NumberUtils.decimalFormat();
  /**
   * Null until onViewCreatedGuarded builds it; setTitle returns early while it is null.
   */
  private TitleViewHolder m_titleViewModel;
  /**
   * The order type decoration views are hidden at view creation and shown again by
   * refreshOrderTypeDecoration.
   */
  private TextView m_orderTypeDecorationLabel;
  private View m_orderTypeDecorationContainer;
  private ImageView m_orderTypeDecorationIcon;
  /**
   * Created again by initializePricePanel; updateFromRecordImpl checks it for null before each
   * update.
   */
  private PricePanel m_pricePanel;

  // Bottom panel
  private View m_estimateAndBuyingPowerSeparator;
  /**
   * Holds the estimate and buying power rows; hidden in status mode by initializeButtonsSubPanel.
   */
  private View m_bottomPanelAdditionalInfoContainer;
  private View m_estimateContainer;
  private TextView m_estimateValueLabel;
  private TextView m_estimateLabel;
  private TextView m_buyingPowerAvailableValue;
  private TextView m_buyingPowerAvailableLabel;
  /**
   * Shown or hidden from the presets in each rules response; a click asks for a preview that
   * carries the cost report.
   */
  private TextView m_ibkrCostImpactButton;
  /**
   * Exists only in the status-mode bottom layout, so it may be null; calls through
   * BaseUIUtil.setVisible are used with it.
   */
  private View m_cancelOrderButton;
  /**
   * Rebound each time initializeButtonsSubPanel inflates a layout, so earlier references become
   * detached views after a mode switch.
   */
  private Button m_previewButton;
  private TextView m_disclosureBtn;
  /**
   * May be null when the inflated layout has no slider; every use checks for null first.
   */
  private TwsSlider m_transmitSlider;

  private View m_oeRowsAndDecorationSeparator;
  /**
   * The funds-on-hold views are filled by setFundsOnHold; the container is hidden when the text is
   * blank.
   */
  private View m_fundsOnHoldContainer;
  private TextView m_fundsOnHoldValue;
  private ImageView m_fundsOnHoldWarning;
  /**
   * Created in onViewCreatedGuarded. requestClarification uses it without a null check, so
   * clarification requests must come after view creation.
   */
  private ClarificationUiLogic m_contractClarificationLogic;


  // Qty panel
  private TextView m_qtyAdditionalLabel;
  /**
   * Set only for options and combos; for other types refreshTotalEstimate returns at once because
   * this stays null.
   */
  private TextView m_totalEstimateValue;
  /**
   * Debit or credit badge next to the total; hidden until a valid non-zero total is computed.
   */
  private TextView m_debitCreditFlagLabel;

  // Option performance details panel
  private View m_optPerfDetailContainer;

  // Recurring Investment Ads
  private View m_recInvAds;
  /**
   * Filled by updateRecurringInvestmentAds with the record's symbol whenever a record update
   * arrives.
   */
  private TextView m_recInvAdsText;

  // Directed exchange panel
  private View m_directedStatusPanel;
  /**
   * Holds the directed-exchange sentence; its panel is visible only in status mode and only when
   * the record has a directed exchange.
   */
  private TextView m_directedStatusText;

  /**
   * Replaced by initOrderEditState with the restored state; onSaveInstanceGuarded writes side,
   * control type, cash flag and mode back into it.
   */
  private ImpactOrderEditState m_orderEditState = new ImpactOrderEditState();

  /**
   * Turns true at the first update whose market data availability is a snapshot, and nothing here
   * sets it back to false.
   */
  private boolean m_snapshotMode = false;

  // Order editing and order status mode are both supported in this fragment.
  private boolean m_isOrderStatusMode;
  /**
   * Guards the option performance setup so the child fragment and click listeners are installed
   * once, even though updateFromRecordImpl calls the init on every update.
   */
  private boolean m_optPerfDetailShown = false;
  private ImpactOptionGreekView m_greekView;
  private ImpactOptionDetailDividendView m_optionDividendView;

  /**
   * Forwards underlying snapshot updates to the dividend view; underlyingRecordListenable hands
   * this instance out.
   */
  private final RecordUpdatable m_underlyingSnapshotListenable = record -> updateUiFromUnderlyingRecord(record);

  /**
   * Both slider callbacks go to one handler; a cancel passes false and does nothing.
   */
  private final TwsSlider.SubmitListener m_sliderListener = new TwsSlider.SubmitListener() {
    @Override
    public void onSubmit(View sliderView) {
      handleSliderSubmit(sliderView, true);
    }

    @Override
    public void onCancel(View sliderView) {
      handleSliderSubmit(sliderView, false);
    }

    private void handleSliderSubmit(View sliderView, boolean confirmed) {
      if (!confirmed) {
        return;
      }
      // The data holder and subscription can be null before view setup or after teardown, so both
      // are checked along with authorisation.
      BaseOrderEntryDataHolder impactOrderEntryDataHolder = dataHolder();
      AbstractOrderEditor subscription = getSubscription();

      if (ConnectionController.getInstance().isAuthorizedFlag() &&
          impactOrderEntryDataHolder != null &&
          subscription != null) {
        // Acts only when no submit is running and the view is this fragment's current slider.
        // Every other case, including a second swipe during a submit, is only logged.
        if (!subscription.isSubmitting() && sliderView == getTransmitSlider(ImpactOrderEditFragment.this)) {
          // In preview-only mode a swipe opens the preview sheet instead of sending the order.
          if (impactOrderEntryDataHolder.isPreviewOnly()) {
            requestOrderPreviewFor(ImpactOrderEditFragment.this);
          } else {
            transmitOrder();
          }
        } else {
          m_logger.err("handleOrder:Unknown slider-view=" + sliderView);
        }
      }
    }
  };

  /**
   * The status-mode flag counts only for an existing order: on a new order, isOrderStatusMode
   * stays false even when the flag was set from the intent.
   */
  public boolean isOrderStatusMode() {
    return m_isOrderStatusMode && isEditMode();
  }

  @Override
  public ImpactOrderEditState orderEditState() {
    return m_orderEditState;
  }

  @Override
  public ImpactOrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
    // The close flag defaults to false when unset, and the order origin comes from the launching
    // intent.
    ImpactOrderEditSubscription impactOrderEditSubscription =
        new ImpactOrderEditSubscription(this, m_record, m_side,
            Logger2.booleanOrDefault(m_closePosition, false),
            m_comboConidex,
            m_initialOrderType,
            m_initialDominantPrice,
            buildOrderOrigin());
    // The record's updates reach the screen's margin details through this supplier (the logic's status subscriber).
    impactOrderEditSubscription.setOrderTypeSupplier(new OrderTypeSupplier());

    // A predefined size of zero means none was given, so the subscription keeps its own default
    // size.
    if (m_predefinedSize != 0) {
      impactOrderEditSubscription.setPredefinedSize(m_predefinedSize);
    }
    // In edit mode the subscription is tied to the order being modified.
    if (isEditMode()) {
      impactOrderEditSubscription.setParentOrderId(orderId(), false);
    }
    return impactOrderEditSubscription;
  }

  public void setOrderStatusMode(boolean isOrderStatusMode) {
    // The flag is stored before the bottom panel is inflated again, because the layout choice and
    // every later refresh read it. After that, checkButtons acts on the new buttons.
    m_isOrderStatusMode = isOrderStatusMode;
    initializeButtonsSubPanel(rootView());
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      dataHolder.refreshRows();
      checkButtons();
      dataHolder.refreshVisibility();
      dataHolder.refreshValues();

    }
    // Has no effect during onViewCreatedGuarded, because the title holder does not exist yet; it
    // is called again there.
    setTitle();

    // The panel is still null on the first call from onViewCreatedGuarded, so that call skips this
    // block and onViewCreatedGuarded sets the panel itself later.
    if (m_directedStatusPanel != null) {
      if (isOrderStatusMode) {
        updateDirectedStatusText(m_record);
      } else {
        m_directedStatusPanel.setVisibility(View.GONE);
      }
    }
    ImpactOrderEditSubscription subscription = getSubscription();
    if (subscription != null) {
      showHSBCOrderDisclaimer(subscription.hsbcDisclaimer());
    }
  }

  @Override
  public void setAndInitDataHolder(ImpactOrderEntryDataHolder dataHolder) {
    super.setAndInitDataHolder(dataHolder);
    // Copies the control type restored from saved state into the new data holder.
    dataHolder.setControlType(m_orderEditState.getControlType());
  }

  private void adjustForcePreview() {
    BaseOrderEntryDataHolder dataHolder = dataHolder();
    // The slider is shown only when a data holder exists and the order is not preview-only; in
    // preview-only mode the preview button is the only action.
    boolean forcePreview = dataHolder != null && !dataHolder.isPreviewOnly();
    BaseUIUtil.setVisible(m_transmitSlider, forcePreview);

    // In preview-only entry, the preview button is stretched to full width and centred, taking the
    // place left by the hidden slider.
    if (dataHolder != null && dataHolder.isPreviewOnly() && !isOrderStatusMode() && m_previewButton != null && m_previewButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_previewButton.getLayoutParams();
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.setMarginStart(0);
      m_previewButton.setLayoutParams(layoutParams);
    }
  }

  /**
   * Returns null when there is no intent. The same value is passed to the subscription, put into
   * preview extras, and set as the order's quote id.
   */
  private String buildOrderOrigin() {
    if (m_intentData == null) {
      return null;
    }
    return m_intentData.getStringExtra("atws.act.contractdetails.orderOrigin");
  }

  private String extendedSymbol() {
    // Uses the underlying symbol from contract details when present; otherwise null is passed and
    // BaseUIUtil builds the symbol from the record fields alone.
    ContractDetails contractDetails = record().contractDetails();
    String extendedSymbol = contractDetails != null ? contractDetails.underlyingSymbol() : null;
    SecType seCtype = SecType.fromCode(m_record.secTypeCode());
    return BaseUIUtil.extendedSymbol(m_record.conidExchange(), seCtype, extendedSymbol, m_record.exchange(),
        m_record.expiry(), m_record.getDescription(), m_record.currency());
  }

  /**
   * Returns the accessibility text: in the busy state it gives quantity wording (crypto) or
   * estimated shares, otherwise amount or estimated amount.
   */
  private int getEstimateContentDescription(boolean isCrypto) {
    BaseOrderEntryDataHolder dataHolder = dataHolder();
    return dataHolder != null && dataHolder.isBusy()
        ? (isCrypto ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES_FULL)
        : (isCrypto ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT_FULL);
  }

  /**
   * Same choice as the content description, but it returns the short visible label strings.
   */
  private int getEstimateLabel(boolean isCrypto) {
    BaseOrderEntryDataHolder dataHolder = dataHolder();
    return dataHolder != null && dataHolder.isBusy()
        ? (isCrypto ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES)
        : (isCrypto ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT);
  }

  private String getMultiplier() {
    // Reads the multiplier from the snapshot record while market data is only a snapshot,
    // otherwise from the live record.
    Record record = isSnapshotRecordEligible() ? getSnapshotRecord() : record();
    return record != null ? record.multiplier() : null;
  }

  private void initOptPerfDetailSection(Bundle savedInstanceState, View rootView) {
    Boolean optPerfAvailable = m_record.optPerfAvailable();
    // A null availability flag counts as false, and the security type must also be allowed by the
    // performance fragment.
    boolean show = optPerfAvailable != null && optPerfAvailable
        && ImpactOptPerfDetailFragment.allowForSecType(SecType.fromCode(m_record.secTypeCode()));
    if (!m_optPerfDetailShown && show) {
      BaseUIUtil.setVisible(m_optPerfDetailContainer, show);
      m_optPerfDetailShown = show;
      ImpactOrderEditSubscription subscription = getSubscription();
      rootView.findViewById(R.id.impact_oe_opt_perf_detail_header).setOnClickListener(v -> toggleOptPerfDetail());
      if (savedInstanceState == null) {
        ImpactOptPerfDetailFragment perfDetailFragment = new ImpactOptPerfDetailFragment();
        // Defaults to one contract when the quantity is missing or invalid; otherwise the quantity
        // is truncated, so 2.7 becomes 2.
        int size = 1;
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
          Double quantity = dataHolder.getEffectiveQuantity();
          if (!Logger2.isNull(quantity) && Logger2.isValidNumber(quantity)) {
            size = quantity.intValue();
          }
        }
        // Sell orders are shown with a negative size
        perfDetailFragment.setData(m_record, side() == 'S' ? -Math.abs(size) : size);
        // Only on a fresh create; after a restore the fragment manager has already brought the
        // child back.
        getChildFragmentManager().beginTransaction()
            .add(R.id.opt_performance_container, perfDetailFragment, TAG_PERFORMANCE_DETAILS)
            .commit();
      } else {
        // On restore the expanded state kept in the subscription is applied again to the restored
        // views.
        setOptPerfDetailSectionExpanded(subscription.isOptPerfDetailExpanded());
      }
      FaqUtils.setFaqClickListener(m_optPerfDetailContainer.findViewById(R.id.perf_infoSign),
          "options_profit_probability_performance_graph");
    } else {
      // After the first setup, later calls only show or hide the container as availability
      // changes.
      BaseUIUtil.setVisible(m_optPerfDetailContainer, show);
    }
  }

  /**
   * True for options and combo (bag) contracts; it picks the option wording and enables the total
   * estimate row.
   */
  private boolean isOptOrCombo() {
    SecType secType = SecType.fromCode(m_record.secTypeCode());
    return SecType.isOptions(secType) || SecType.isBag(secType);
  }

  private void initializeButtonsSubPanel(View rootView) {
    ViewGroup bottomPanel = rootView.findViewById(R.id.bottomPanel);
    // Views are removed first so that repeated calls on a mode switch do not stack several bottom
    // panels.
    bottomPanel.removeAllViews();

    // Status mode on an existing order gets the panel with a cancel button; new orders and modify
    // editing get the entry panel.
    int layoutResId = isEditMode() && isOrderStatusMode() ?
        R.layout.impact_order_entry_bottom_panel :
        R.layout.impact_order_entry_bottom_panel_for_new_order;

    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
    bottomPanel.addView(layoutInflater.inflate(layoutResId, bottomPanel, false));

    m_previewButton = bottomPanel.findViewById(R.id.oe_preview_button);
    m_transmitSlider = bottomPanel.findViewById(R.id.SliderTransmit);
    // In status mode this button reads as modify and switches the screen to editing; otherwise it
    // opens the preview.
    m_previewButton.setOnClickListener(view -> {
      if (isOrderStatusMode()) {
        setOrderStatusMode(false);
      } else {
        requestOrderPreview();
      }
    });
    if (m_transmitSlider != null) {
      m_transmitSlider.setOnSubmitListener(m_sliderListener);
    }
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    // The slider label and preview layout depend on data holder state, so they are set only once
    // both exist.
    if (dataHolder != null && m_transmitSlider != null) {
      dataHolder.updateSliderLabel(m_transmitSlider);
      adjustForcePreview();
    }

    m_cancelOrderButton = bottomPanel.findViewById(R.id.oe_cancel_order_button);
    if (m_cancelOrderButton != null) {
      // The cancel button exists only in the status-mode layout.
      m_cancelOrderButton.setOnClickListener(view -> showDialog(12));
    }

    boolean editOrder = !isOrderStatusMode();
    m_bottomPanelAdditionalInfoContainer = bottomPanel.findViewById(R.id.oe_bottom_panel_additional_info_container);
    m_estimateContainer = m_bottomPanelAdditionalInfoContainer.findViewById(R.id.oe_estimate_container);
    m_estimateValueLabel = bottomPanel.findViewById(R.id.oe_total_estimate);
    m_estimateLabel = bottomPanel.findViewById(R.id.oe_total_estimate_label);
    m_estimateAndBuyingPowerSeparator = bottomPanel.findViewById(R.id.oe_estimate_and_buying_power_separator);

    // The estimate row stays hidden until refreshEstimateLabel receives non-empty text.
    m_estimateContainer.setVisibility(View.GONE);
    m_estimateAndBuyingPowerSeparator.setVisibility(View.GONE);
    BaseUIUtil.setVisible(m_bottomPanelAdditionalInfoContainer, editOrder);

    AbstractOrderEditor subscription = getSubscription();
    CellHolder cellHolder = subscription != null ? subscription.getBuyingPowerCell() : null;

    // A null cash-estimated flag counts as false, so the cross-currency disclosure shows only when
    // the cell reports estimated cash.
    boolean showDisclosureBtn = cellHolder != null && Logger2.booleanOrDefault(cellHolder.isCashEstimated(), false);

    m_disclosureBtn = (TextView) bottomPanel.findViewById(R.id.crossCurrencyDisclosureButton);
    if (m_disclosureBtn != null) {
      BaseUIUtil.setVisible(m_disclosureBtn, showDisclosureBtn);
      m_disclosureBtn.setOnClickListener(v -> FaqUtils.openFaqWithResId("disclosure_auto_curr_conv", R.string.DISCLOSURE));
    }

    m_ibkrCostImpactButton = bottomPanel.findViewById(R.id.ibkrCostImpactButton);
    m_ibkrCostImpactButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());

    m_buyingPowerAvailableValue = bottomPanel.findViewById(R.id.buyingPowerValueTextView);
    m_buyingPowerAvailableLabel = bottomPanel.findViewById(R.id.buyingPowerLabelTextView);
    // The pair holds the label first and the value second.
    if (m_buyingPowerAvailableValue != null && m_buyingPowerAvailableLabel != null && cellHolder != null) {
      Pair<? extends CharSequence, ? extends CharSequence> pair = cellHolder.buyingPower(record());
      m_buyingPowerAvailableValue.setText(pair.getSecond());
      m_buyingPowerAvailableLabel.setText(pair.getFirst());
    }

    // The view that makes the panel taller is the slider when there is one; otherwise the info
    // container in editing, or the preview button in status mode.
    View activeButton = m_transmitSlider != null ? m_transmitSlider : (editOrder ? m_bottomPanelAdditionalInfoContainer : m_previewButton);
    setupToIncreaseOeHeight(rootView.findViewById(R.id.order_edit_bottom_panel), activeButton);
  }

  private void initializePricePanel(View rootView) {
    ViewGroup pricePanelContainer = rootView.findViewById(R.id.pricePanelContainer);
    pricePanelContainer.removeAllViews();
    // The panel is built for the current mode, so it is created again on each view creation.
    m_pricePanel = PricePanel.Companion.createPanel(isOrderStatusMode(), getActivity(), pricePanelContainer);
    m_pricePanel.setLabel(underlying());
    m_pricePanel.setClickListener(v -> {
      String conId = m_record != null ? m_record.marketDataAvailability() : null;
      // A tap refreshes the price only when the data is a snapshot and the subscription allows
      // another snapshot request.
      if (MktDataAvailability.isSnapshot(conId) && getSubscription().canRequestSnapshot()) {
        String id = m_record != null ? m_record.conidEx() : null;
        Record snapshotRecord = ConnectionController.getInstance().getRecordByConid(id);
        m_pricePanel.updateSnapshot(snapshotRecord);
      }
    });
  }

  /**
   * Static accessor used by the slider listener to compare the swiped view with the current
   * slider.
   */
  public static TwsSlider getTransmitSlider(ImpactOrderEditFragment orderEditFragment) {
    return orderEditFragment.m_transmitSlider;
  }

  public static void requestOrderPreviewFor(ImpactOrderEditFragment orderEditFragment) {
    orderEditFragment.requestOrderPreview();
  }

  /**
   * Closes any open editor sheet and puts the data holder's overnight setting back to the value it
   * had before the dialog.
   */
  private void revertOvernightTradingSwitchPosition(boolean enable) {
    FragmentActivity activity = activity();
    if (activity != null) {
      Oe2EditorBottomSheetDialog.dismissEditor(activity);
    }
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      dataHolder.setOvernight(enable);
    }
  }

  public static void transmitOrderInternalFor(ImpactOrderEditFragment orderEditFragment) {
    orderEditFragment.transmitOrderInternal();
  }

  private void requestOrderPreview() {
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    ImpactOrderEditSubscription subscription = getSubscription();
    if (dataHolder == null || subscription == null) {
      logger().err(".requestOrderPreview Cannot transmit order. Incomplete data.");
      return;
    }
    // Any validation text stops the preview and is shown through the subscription's message state.
    String messageState = dataHolder.validationErrors().toString();
    if (StringUtils.isNotEmpty(messageState)) {
      subscription.setMessageState(messageState);
      return;
    }

    OrderDataParcelable orderData = getOrderData(OrderDataParcelable.ParcelableContext.TRANSMIT);
    if (orderData != null) {
      SecType secType = SecType.fromCode(m_record.secTypeCode());
      Side currentSide = Side.fromChar(side());
      Account account = dataHolder.getAccount();
      if (account != null) {
        // The selected account is written into the parcel so the preview is computed for that
        // account.
        orderData.setAccountCode(account.accountCode());
      }
      m_record.contractDetails();
      String symbol = extendedSymbol();
      Bundle intentExtras = new Bundle();
      intentExtras.putString("atws.activity.symbol.extended", symbol);
      intentExtras.putString("atws.activity.underlying.secType", SecType.fromCode(m_record.secTypeCode()).getCode());
      intentExtras.putParcelable("atws.contractdetails.data", m_contract);
      intentExtras.putString("atws.activity.conidExchange", m_contract.getContract().encode());
      intentExtras.putBoolean("atws.act.contractdetails.orderClose", Logger2.booleanOrDefault(m_closePosition, false));
      intentExtras.putBoolean("atws.activity.impact.preview.opened_from_swap_order", false);
      intentExtras.putParcelable("atws.act.order.orderData", orderData);
      OrderRulesResponse orderRules = subscription.getRulesResponse();
      if (orderRules != null) {
        // Only the label and timestamp of the rules are passed, not the full response.
        intentExtras.putParcelable("atws.act.order.orderRules", new LabelTimestamp(orderRules.label(), orderRules.timestamp()));
      }
      intentExtras.putChar("atws.act.contractdetails.orderSide", currentSide.code());
      // Tells the preview screen to close once the order is submitted.
      intentExtras.putBoolean("impact.activity.status.close_screen_on_submit", true);
      intentExtras.putString("atws.act.contractdetails.orderOrigin", buildOrderOrigin());

      OrderRulesResponse orderRulesResponse = dataHolder.getOrderRules();
      // An empty currency is passed when no rules have arrived yet.
      String ccyConverstion = orderRulesResponse != null ? orderRulesResponse.getCurrency() : "";

      intentExtras.putParcelable("atws.activity.impact.preview.order_preview_header_params",
          OrderInstrument.createFromOrder(secType, contractDescription(), ccyConverstion, currentSide, orderData));

      CellHolder cellHolder = subscription.getBuyingPowerCell();
      // Lets the preview show the same cross-currency disclosure as this screen; a null flag
      // counts as false.
      intentExtras.putBoolean("shared.activity.oe.cross.currency.available_cash_estimated",
          Logger2.booleanOrDefault(cellHolder != null ? cellHolder.isCashEstimated() : null, false));
      OrderPreviewBottomSheetDialogFragment.newOrderPreviewInstance(intentExtras).show(getParentFragmentManager());
    }
  }

  @Override
  public AlertDialog createOvernightTradingSwitchDialog(Bundle data) {
    // No dialog is built without contract details, and the caller gets null.
    QuotePersistentItem item = contractDetails();
    if (item == null) {
      return null;
    }
    ConfirmDialog dlg = new ConfirmDialog(getActivity(), 200, true, false);
    boolean disableOvernightTrading = isOvernight();
    // The current overnight state chooses the wording: when overnight is on, the dialog offers to
    // turn it off.
    dlg.setMessageRes(disableOvernightTrading ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
    dlg.setPositiveButton(ResourceStrings.getString(R.string.YES), () -> {
      // The dialog can outlive the fragment, so the positive action does nothing once the activity
      // is gone.
      if (getActivityIfSafe() == null) {
        logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
        return;
      }
      switchOvernightTrading(data.getBoolean("atws.act.order.overnight_trading_enable_or_disable"));
    });
    // Declining puts the switch back to the state it had before the dialog.
    dlg.setNegativeButton(ResourceStrings.getString(R.string.NO), () -> revertOvernightTradingSwitchPosition(disableOvernightTrading));
    return dlg;
  }

  private void setOptPerfDetailSectionExpanded(boolean expand) {
    ViewGroup optPerfDetailExpand = rootView().findViewById(R.id.opt_performance_profile_container);
    BaseUIUtil.setVisible(optPerfDetailExpand, expand);

    // The transition animates the visibility change of the profile container.
    TransitionManager.beginDelayedTransition(optPerfDetailExpand, new AutoTransition());
    ((ImageView) rootView().findViewById(R.id.expansion_indicator))
        .setImageResource(expand ? R.drawable.circle_outlined_minus : R.drawable.circle_outlined_plus);

    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    View chart = findViewById(R.id.performance_chart);
    if (dataHolder != null && expand && chart != null) {
      final NestedScrollView scrollView = dataHolder.getScrollView();
      // The chart bottom is read when the posted action runs, 200 ms later, and the view then
      // scrolls to show the whole expanded chart.
      scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, chart.getBottom()), 200);
    }
  }

  public boolean onBackPressed() {
    FragmentActivity activity = getActivity();
    // Returns true only when an editor sheet was open and got dismissed; otherwise the activity
    // handles back itself.
    return activity != null && Oe2EditorBottomSheetDialog.dismissEditor(activity);
  }

  private void setTitle() {
    if (m_titleViewModel == null) {
      return;
    }

    Record record = record();
    if (record == null) {
      return;
    }

    SecType secType = record.secTypeObj();
    Side side = Side.fromChar(side());
    CharSequence title;
    // Modify wording applies only while editing an existing order, not in status mode.
    boolean editOrder = !isOrderStatusMode() && isEditMode();
    boolean opt = SecType.isOptions(secType) || SecType.isBag(secType);
    // Example: editing a stock order gives the modify title; a new stock buy gives the buy side
    // name followed by the symbol.
    if (editOrder && !opt) {
      title = ResourceStrings.getString(R.string.MODIFY_ORDER);
    } else if (opt) {
      // Option titles are prefixed with the side, except combos; in editing the modify wording
      // comes first.
      title = SymbolInfo.describeRecord(record);
      if (!SecType.isBag(secType)) {
        title = side.displayName() + " " + title;
      }
      if (editOrder) {
        title = ResourceStrings.getString(R.string.MODIFY_ORDER) + ": " + title;
      }
    } else {
      // The underlying name is decorated with a badge only for records that FeatureUtils says have
      // one.
      CharSequence underlyingName = FeatureUtils.hasTitleBadge(record)
          ? FeatureUtils.decorateTitle(getContext(), underlying(), BaseUIUtil.titleDecoration(m_titleViewModel.titleView(), record()))
          : underlying();
      title = TextUtils.concat(side.displayName(), " ", BaseUIUtil.wrapSymbol(underlyingName));
    }
    m_titleViewModel.setTitle(title);

    // Funds also show the fund name as a second title line when viewing or editing an existing
    // order.
    if ((isOrderStatusMode() || isEditMode()) && SecType.isFund(secType)) {
      m_titleViewModel.setSecondaryTitle(record.fundInfo().fundName());
    }
  }

  private void toggleOptPerfDetail() {
    ImpactOrderEditSubscription subscription = getSubscription();
    // The expanded state is stored in the subscription so it survives view re-creation and is read
    // back on restore.
    boolean expand = !subscription.isOptPerfDetailExpanded();
    subscription.setOptPerfDetailExpanded(expand);
    setOptPerfDetailSectionExpanded(expand);
  }

  private void transmitOrderInternal() {
    ImpactOrderEditSubscription subscription = getSubscription();
    ConnectionController ctrl = ConnectionController.getInstance();

    // Without authorisation nothing is sent and the transmitting flag is cleared, so the buttons
    // leave the busy state.
    if (ctrl.isAuthorizedFlag()) {
      subscription.onTransmitStarted();

      OrderSubmitCallback callback = subscription.submitCallback();
      try {
        // Invalid order data is not thrown further: it reaches the same callback as server errors.
        ctrl.sendOrderDelete(createOrderRequest(), callback);
      } catch (InvalidDataException e) {
        callback.onError(e.getMessage());
      }
    } else {
      subscription.setTransmitting(false);
    }
  }

  private void updateDirectedStatusText(Record record) {
    if (record == null) {
      return;
    }

    // Sets the text only when the record names a directed exchange; otherwise it hides the panel.
    if (StringUtils.isNotEmpty(record.directedExchange())) {
      m_directedStatusPanel.setVisibility(View.VISIBLE);
      m_directedStatusText.
          setText(ResourceStrings.format(
              R.string.THIS_IS_A_DIRECT_ROUTED_ORDER,
              BaseUIUtil.directedExchangeName(record.directedExchange(), record.exchangeDescription())));
    } else {
      m_directedStatusPanel.setVisibility(View.GONE);
    }
  }

  private void updateUiFromUnderlyingRecord(Record underlyingSnapshot) {
    // Binding is posted to the UI thread because it touches views.
    runOnUiThread(() -> m_optionDividendView.bindRecord(underlyingSnapshot));
  }

  public Account account() {
    return m_dataHolder.getAccount();
  }

  @Override
  public FragmentActivity activity() {
    // Returns null and logs when the fragment is detached.
    FragmentActivity activity = getActivity();
    if (activity != null) {
      return activity;
    }
    logger().err(".activity: attached to none-BaseActivity");
    return null;
  }

  @Override
  public ActivityStateMask activityStateMask() {
    // Null when the host is not a BaseActivity.
    return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
  }

  @Override
  public boolean activitySupportsWideScreen() {
    // This screen always uses the single-pane layout.
    return false;
  }

  @Override
  public void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse orderRules) {
    // The ad needs a price-increment URL, overnight support in the rules, an allowed switch and no
    // suppression of that dialog.
    if (rootView != null && !DialogSuppressionStore.isSuppressed(201) &&
        orderRules != null && orderRules.getPriceIncrementRules() != null && StringUtils.isNotEmpty(orderRules.getPriceIncrementRules().getUrl()) &&
        orderRules.supportsOvernight() && allowOvernightTradingSwitch()) {
      LinearLayout ad = rootView.findViewById(R.id.OvernightTradingAdContainer);
      ad.setVisibility(View.VISIBLE);
      // The fragment is added only when none with that tag exists yet, so repeated rules responses
      // do not add duplicates.
      if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
        LinearLayout container = ad.findViewById(R.id.OvernightTradingAdFragmentContainer);
        getParentFragmentManager().beginTransaction()
            .add(container.getId(), OvernightTradingAdFragment.newInstance(orderRules.getPriceIncrementRules().getUrl()), OvernightTradingAdFragment.getTAG())
            .commit();
      }
    }
  }

  @Override
  public int bottomPanelExtraPadding() {
    return ResourceStrings.getDimension(R.dimen.impact_s);
  }

  @Override
  public void checkButtons() {
    // Returns early before view setup, when the preview button or data holder is not yet there.
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    if (m_previewButton == null || dataHolder == null) {
      return;
    }

    AbstractOrderEditor subscription = getSubscription();
    OrderFields orderStatus = subscription != null ? subscription.getOrder() : null;
    // A finished order gets no actions: preview, cancel and slider are all hidden.
    if (isOrderDone(orderStatus)) {
      logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + orderStatus, true);
      BaseUIUtil.setVisible(m_previewButton, false);
      BaseUIUtil.setVisible(m_cancelOrderButton, false);
      BaseUIUtil.setVisible(m_transmitSlider, false);
    } else {
      m_previewButton.setText(isOrderStatusMode() ? R.string.MODIFY : R.string.IMPACT_PREVIEW);
      adjustForcePreview();

      // In status mode a modify needs permission and a modifiable order; in editing it needs
      // complete data; a new order is always enabled.
      boolean enabled =
          isOrderStatusMode() ? (dataHolder.isModifyAllowed() && orderStatus != null && orderStatus.isModifiable()) :
              (isEditMode()) ? dataHolder.isDataComplete() :
                  true;
      m_previewButton.setEnabled(enabled);
      if (m_transmitSlider != null) {
        m_transmitSlider.setEnabled(enabled);
        dataHolder.updateSliderLabel(m_transmitSlider);
      }

      // Cancel shows only in status mode for a writable screen and a cancellable order whose
      // status allows cancellation.
      boolean visibleCancelOrderButton = !dataHolder.isReadOnlyMode() && orderStatus != null && orderStatus.isCancellable() &&
          isOrderStatusMode() && OrderStatus.cancellationAllowed(orderStatus.status());
      BaseUIUtil.setVisible(m_cancelOrderButton, visibleCancelOrderButton);
    }
    // A submit still running keeps the slider in its progress state; otherwise the slider is
    // reset.
    if (m_transmitSlider != null && getOrCreateSubscription().isSubmitting()) {
      m_transmitSlider.showProgress();
    } else {
      resetSliders();
    }

    View crossCurrencyDisclosureButton = null;
    Activity activity = activity();
    if (activity != null) {
      // The disclosure button is looked up on the activity, because the bottom panel may have been
      // inflated again.
      crossCurrencyDisclosureButton = activity.findViewById(R.id.crossCurrencyDisclosureButton);
    }
    if (crossCurrencyDisclosureButton != null && subscription != null) {
      CellHolder cellHolder = subscription.getBuyingPowerCell();
      boolean showDisclosureBtn = cellHolder != null && Logger2.booleanOrDefault(cellHolder.isCashEstimated(), false);
      BaseUIUtil.setVisible(crossCurrencyDisclosureButton, showDisclosureBtn);
      crossCurrencyDisclosureButton.setOnClickListener(v -> FaqUtils.openFaqWithResId("disclosure_auto_curr_conv", R.string.DISCLOSURE));
    }
  }

  @Override
  public void childNavigation(boolean intoAskForDetails) {
  }

  public String contractDescription() {
    SecType secType = SecType.fromCode(m_record.secTypeCode());
    Record record = record();
    // A combo is described by symbol and description; other contracts use the extended symbol,
    // with an empty string for null.
    return SecType.BAG.equals(secType) ? record.symbol() + " " + record.getDescription() : StringUtils.nullToEmpty(extendedSymbol());
  }

  @Override
  public IntFlags createFlagHolders() {
    // Adds the fields shown on this screen beyond the base set, such as open interest, volatility,
    // sizes, volume and close.
    IntFlags flags = super.createFlagHolders()
        .add(MarketDataField.CALL_OI)
        .add(MarketDataField.PUT_OI)
        .add(MarketDataField.HISTORICAL_VOLATILITY)
        .add(MarketDataField.IMPLIED_VOLATILITY)
        .add(MarketDataField.EARNINGS_TIMESTAMP)
        .add(MarketDataField.DIVIDEND_AMOUNT)
        .add(MarketDataField.LAST_PRICE)
        .add(MarketDataField.ASK_SIZE)
        .add(MarketDataField.BID_SIZE)
        .add(MarketDataField.DAY_VOLUME)
        .add(MarketDataField.CLOSE_PRICE);
    // Greek fields and option volume are requested only for types that have the performance
    // section.
    if (ImpactOptPerfDetailFragment.allowForSecType(m_record.secType())) {
      flags.addAll(ImpactOptionGreekView.GREEK_LABELS)
          .add(MarketDataField.OPT_VOLUME);
    }
    return flags;
  }

  public Order createOrderRequest() throws InvalidDataException {
    // Builds the order from the data holder for the record's contract, with the ids and partition
    // of this fragment.
    Order order = dataHolder().createOrder(record().conidExchange(), orderId(), m_localOrderId, m_closePosition, m_partitionId);
    // The order origin from the intent is sent as the quote id.
    order.setQuoteId(buildOrderOrigin());
    return order;
  }

  /** The partition the order is entered for, as the request carries it; null for the whole account. */
  public String partitionId() {
    return m_partitionId;
  }

  @Override
  public RoRwSwitchLogic2 createRoRwSwitchLogic() {
    return new RoRwSwitchLogic2(this) {
      @Override
      public String getLogTag() {
        return "ImpactOrderEditFragment.RoRwSwitchLogic";
      }

      @Override
      public boolean dispatchRoRwUpgrade(Activity activity, Intent intent) {
        // When the base logic does not take the upgrade, the order is sent at once; either way the
        // event counts as handled.
        if (super.dispatchRoRwUpgrade(activity, intent)) {
          return true;
        }
        transmitOrderInternalFor(ImpactOrderEditFragment.this);
        return true;
      }
    };
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    FragmentActivity activity = activity();
    // Null when the host is not a BaseActivity.
    return activity instanceof BaseActivity ? ((BaseActivity) activity).createSubscriptionKey() : null;
  }

  @Override
  public String getNameForLog() {
    return "Impact Order edit";
  }

  @Override
  public void hideOvernightTradingAd() {
    Fragment ad = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());

    View rootView = getView();
    // Removes the ad only when both the view and the fragment are still there.
    if (rootView != null && ad != null) {
      getParentFragmentManager().beginTransaction().remove(ad).commit();
      rootView.findViewById(R.id.OvernightTradingAdContainer).setVisibility(View.GONE);
    }
  }

  @Override
  public void initOrderEditState(Bundle savedInstanceState) {
    // The restored state replaces the default instance created with the field.
    m_orderEditState = (ImpactOrderEditState) restoreOrderEditState(savedInstanceState);
  }

  @Override
  public boolean isEditMode() {
    return super.isEditMode();
  }

  @Override
  public boolean isSnapshotRecordEligible() {
    // True when the record's market data arrives only as snapshots.
    return MktDataAvailability.isSnapshot(record().marketDataAvailability());
  }

  @Override
  public int listId() {
    // Returns -1 for this screen.
    return -1;
  }

  @Override
  public String loggerName() {
    return "ImpactOrderEditFragment";
  }

  @Override
  public void notifyRootContainerIfNeeded() {
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // The base setup runs on the inflated view before the fragment's own views are bound.
    View view = inflater.inflate(R.layout.impact_order_entry, container, false);
    onBaseCreateViewGuarded(view, savedState);

    m_recInvAds = view.findViewById(R.id.recurring_investment_ads);
    m_recInvAdsText = view.findViewById(R.id.recurring_investment_ads_text);
    // A tap on the ad opens the recurring investment flow.
    m_recInvAds.setOnClickListener(v -> openRecurringInvestments());

    ImpactOrderEditSubscription subscription = getSubscription();
    if (subscription != null) {
      // The subscription may already hold rules and a disclaimer from before the view was
      // re-created.
      addOvernightTradingAdIfNeeded(view, subscription.getRulesResponse());
      showHSBCOrderDisclaimer(subscription.hsbcDisclaimer());
    }

    TextView disclaimerLink = view.findViewById(R.id.disclaimer_link);
    BaseUIUtil.setupDisclaimerLink(disclaimerLink, null);

    return view;
  }

  @Override
  public void onDestroyGuarded() {
    // Pending clarification requests are sent again when the fragment is destroyed.
    super.onDestroyGuarded();
    if (m_contractClarificationLogic != null) {
      m_contractClarificationLogic.resendPending();
    }
  }

  @Override
  public void onDestroyViewGuarded() {
    super.onDestroyViewGuarded();
    // The slider is released together with its view.
    if (m_transmitSlider != null) {
      m_transmitSlider.release();
    }
  }

  @Override
  public void onOrderDone(String errorMessage) {
    // Once the order is done, neither preview nor transmit is offered.
    BaseUIUtil.setVisible(m_previewButton, false);
    BaseUIUtil.setVisible(m_transmitSlider, false);
  }

  @Override
  public void onOrderSubmitted(Long orderId, String orderParams) {
    BaseOrderEntryDataHolder dataHolder = dataHolder();
    // The status screen opens only when the session allows order status and the app setting asks
    // for it. The activity finishes in both cases.
    if (ConnectionController.getInstance().session().allowsOrderStatus() && AppConfig.INSTANCE.isPostOrderStatusScreen()) {
      // The extras go into the fragment's own arguments bundle, which is then copied into the new
      // intent.
      Bundle bundle = requireArguments();
      bundle.putLong("atws.act.order.orderId", orderId);
      bundle.putChar("atws.act.contractdetails.orderSide", dataHolder.side());
      bundle.putString("atws.activity.conidExchange",
          m_record.conidEx());
      Intent intent = new Intent(getContext(), NavigationHub.getLaunchIntents().orderStatusActivity());
      intent.putExtras(bundle);
      requireContext().startActivity(intent);
    }
    Activity activity = getActivity();
    if (activity != null) {
      activity.finish();
    }
  }

  @Override
  public void onPostResumeGuarded() {
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    // Without a data holder the base resume is skipped as well.
    if (dataHolder == null) {
      return;
    }
    super.onPostResumeGuarded();
    // When editing an existing order whose fields come from rules, the order and its quantity are
    // loaded into the rows.
    if (isOrderEditModeWithRecord() && getSubscription().getOrder() instanceof OrderFields.RulesBackedOrderFields) {
      dataHolder.setOrder(getSubscription().getOrder());
      checkOrderIsDone();
      dataHolder.setQuantity(getSubscription().getOrder().quantity(), true);
    }

    // Values are refreshed before visibility, so rows show current data when they appear.
    dataHolder.refreshValues();
    dataHolder.refreshVisibility();
  }

  public void onQuantityChanged(Double quantityChanged) {
    // Ignores null or invalid quantities; a sell of 5 is passed to the chart as -5.
    if (!Logger2.isNull(quantityChanged) && Logger2.isValidNumber(quantityChanged)) {
      Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_PERFORMANCE_DETAILS);
      if (fragment != null) {
        int value = quantityChanged.intValue();
        ((ImpactOptPerfDetailFragment) fragment).onSizeChanged(side() == 'S' ? -Math.abs(value) : value);
      } else {
        logger().err(".onQuantityChanged perfDetails is null");
      }
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Record and snapshot listeners are turned on again at each resume.
    setRecordListener(true);
    setSnapshotListenerIfNeeded();
  }

  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    onBaseSaveInstanceGuarded(outState);
    m_orderEditState.setSide(m_side);
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    // Assumes a data holder exists, as it does after view creation; it stores the busy state as
    // the cash-order flag.
    m_orderEditState.setCashOrder(dataHolder.isBusy());
    m_orderEditState.setControlType(dataHolder.getControlType());
    m_orderEditState.setOrderStatusMode(m_isOrderStatusMode);
    // Dirty flags are saved so the rows the user changed stay changed after restore.
    saveOrderDataDirtyFlags();
    outState.putParcelable("atws.act.order.edit_state", m_orderEditState);
  }

  /**
   * The data holder must exist before setOrderStatusMode, because that call refreshes its rows and
   * buttons.
   */
  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);

    // The data holder is created before the mode is set, because setOrderStatusMode refreshes it.
    setDataHolder(new ImpactOrderEntryDataHolder(new ImpactOrderEditDelegate(this)));

    final boolean orderStatusMode;
    // A fresh launch reads the mode from the intent, defaulting to status mode; a restore reads it
    // from saved state, also defaulting to status mode when the state is null.
    if (savedInstanceState == null && m_intentData != null) {
      orderStatusMode = m_intentData.getBooleanExtra("impact.orderedit.orderstatus_mode", true);
    } else {
      ImpactOrderEditState orderEditState = orderEditState();
      orderStatusMode = orderEditState == null || orderEditState.isOrderStatusMode();
    }
    setOrderStatusMode(orderStatusMode);

    View titlePanel = view.findViewById(R.id.titlePanel);
    m_titleViewModel = new TitleViewHolder(titlePanel);
    m_titleViewModel.setBackNavigationListener(v -> {
      Activity activity = getActivityIfSafe();
      if (activity != null) {
        activity.onBackPressed();
      }
    });
    // Set again because the call inside setOrderStatusMode ran before the title holder existed and
    // returned early.
    setTitle();

    View row = view.findViewById(R.id.orderTypeHolder);
    final TextView title = row.findViewById(R.id.RowLabel);
    String underlying = underlying();
    Side currentSide = Side.fromChar(side());
    // Buy and sell (including short sell) get "at" labels with option variants; any other side
    // shows only the underlying.
    if (currentSide.isBuy()) {
      title.setText(ResourceStrings.format(isOptOrCombo() ? R.string.IMPACT_BUY_AT_ : R.string.IMPACT_BUY_AT, underlying));
    } else if (currentSide.isSell() || (currentSide == Side.SELL_SHORT)) {
      title.setText(ResourceStrings.format(isOptOrCombo() ? R.string.IMPACT_SELL_AT_ : R.string.IMPACT_SELL_AT, underlying));
    } else {
      title.setText(underlying);
    }

    View qtyHolder = view.findViewById(R.id.qtyLabelHolder);
    m_qtyAdditionalLabel = qtyHolder.findViewById(R.id.AdditionalLabel);
    // Hidden until updateFromRecordImpl finds a multiplier.
    BaseUIUtil.setVisible(m_qtyAdditionalLabel, false);

    View totalEstimateHolder = view.findViewById(R.id.LinearLayoutTotalEstimateHolder);
    // The total estimate row is kept only for options and combos; its value starts as N/A.
    if (!isOptOrCombo()) {
      BaseUIUtil.setVisible(totalEstimateHolder, false);
    } else {
      m_totalEstimateValue = totalEstimateHolder.findViewById(R.id.TotalEstimateValue);
      m_totalEstimateValue.setText(ResourceStrings.getString(R.string.N_A));
      m_debitCreditFlagLabel = totalEstimateHolder.findViewById(R.id.debit_credit_flag);
      BaseUIUtil.setVisible(m_debitCreditFlagLabel, false);
    }

    View presetApplied = view.findViewById(R.id.preset_applied);
    // Both preset notices start hidden on this screen.
    presetApplied.setVisibility(View.GONE);
    View presetAppliedError = view.findViewById(R.id.preset_applied_error);
    presetAppliedError.setVisibility(View.GONE);

    View rootView = rootView();
    initializeButtonsSubPanel(rootView);
    initializePricePanel(view);

    // Buying power
    Activity activity = getActivity();
    // Looks the buying power views up again on the activity, replacing the ones bound from the
    // bottom panel.
    m_buyingPowerAvailableValue = activity.findViewById(R.id.buyingPowerValueTextView);
    m_buyingPowerAvailableLabel = activity.findViewById(R.id.buyingPowerLabelTextView);

    View tifInfo = rootView.findViewById(R.id.tif_info_link);
    String con = m_record != null ? m_record.secTypeCode() : null;
    // The time-in-force info link is shown only for crypto.
    if (tifInfo != null && SecType.isCrypto(SecType.fromCode(con))) {
      tifInfo.setVisibility(View.VISIBLE);
      tifInfo.setOnClickListener(view1 -> FaqUtils.openFaq("crypto_buy_limit_info", 0));
    }

    m_orderTypeDecorationContainer = rootView.findViewById(R.id.impact_oe_order_type_decoration);
    m_orderTypeDecorationLabel = rootView.findViewById(R.id.impact_oe_order_type_decor_text);
    m_orderTypeDecorationIcon = rootView.findViewById(R.id.impact_oe_order_type_decor_icon);
    m_orderTypeDecorationContainer.setVisibility(View.GONE);

    m_oeRowsAndDecorationSeparator = rootView.findViewById(R.id.oe_rows_and_decoration_separator);
    m_fundsOnHoldContainer = rootView.findViewById(R.id.funds_on_hold_container);
    m_fundsOnHoldValue = rootView.findViewById(R.id.funds_on_hold_value);
    m_fundsOnHoldWarning = rootView.findViewById(R.id.funds_on_hold_warning);

    setWatermark();

    // Must exist before requestClarification runs from rules or order type updates.
    m_contractClarificationLogic = new ClarificationUiLogic(rootView, R.id.impact_oe_clarification_decoration);

    m_optPerfDetailContainer = rootView.findViewById(R.id.impact_oe_opt_perf_detail);
    // The section needs the container found above.
    initOptPerfDetailSection(savedInstanceState, rootView);

    // Combo legs
    boolean doesCardActionExist = !this.m_record.comboLegs().isEmpty();
    // commitNow attaches the legs fragment at once, and it is added only on a fresh create so a
    // restore does not add a second copy.
    if (savedInstanceState == null && doesCardActionExist) {
      Bundle data = new Bundle();
      data.putString("atws.activity.conidExchange",
          record().conidEx());
      data.putParcelable("atws.contractdetails.data", m_contract);

      ImpactComboOrderLegsFragment columns = new ImpactComboOrderLegsFragment();
      columns.setArguments(data);
      getChildFragmentManager()
          .beginTransaction()
          .add(R.id.combo_legs_container, columns, TAG_COMBO_LEGS)
          .commitNow();
    } else {
      BaseUIUtil.setVisible(view.findViewById(R.id.combo_legs_container), false);
    }

    m_optionDividendView = rootView.findViewById(R.id.dividend_section);
    m_greekView = rootView.findViewById(R.id.greek_section);
    FaqUtils.setFaqClickListener(view.findViewById(R.id.infoSign), "options_greeks");

    ImpactOrderEditSubscription subscription = getSubscription();
    // With incomplete data and a delayed-data snapshot that has not expired, the screen asks for a
    // snapshot at once.
    if (subscription != null && isIncompleteWithVdr()) {
      Record snapshotRecord = getSnapshotRecord();
      if (snapshotRecord != null && !OrderSubscriptionLogic2.isRecordExpired(snapshotRecord)) {
        subscription.requestSnapshot();
      }
    }

    m_directedStatusPanel = view.findViewById(R.id.directed_exchange_panel);
    // The panel is bound here, after setOrderStatusMode, and is set up again below for the current
    // mode.
    m_directedStatusText = m_directedStatusPanel.findViewById(R.id.directed_exchange_text);

    if (!orderStatusMode) {
      m_directedStatusPanel.setVisibility(View.GONE);
    } else {
      updateDirectedStatusText(m_record);
    }
    SnackbarHelper snackbarHelper = new SnackbarHelper();
    // Attaches snackbar display to the coordinator layout of this view.
    snackbarHelper.attach(this, view.findViewById(R.id.coordinator));
    // Last: listening shows the record at once, on the views found above.
    setRecordListener(true);
  }

  @Override
  public void openOrderEditActivity(OrderRecord3 orderRecord, Double positiveQty) {
  }

  @Override
  public void processIbalgoConfig() {
    // This screen does not handle algo settings and only logs the call.
    m_logger.err("processIbalgoConfig: NO IBALGO support");
  }

  @Override
  public void processIbalgoParameters() {
    m_logger.err("processIbalgoParameters: NO IBALGO support");
  }

  @Override
  public void processOrderRules(OrderRulesResponse response, char side) {
    // Responses that arrive after the activity is gone are dropped.
    if (getActivityIfSafe() == null) {
      logger().err(".processOrderRules ignored: activity is missing or dead");
      return;
    }

    // Rules are applied first, then defaults; refreshes follow so rows, visibility and presets
    // match the new rules.
    dataHolder().applyRulesResponse(response, side);

    updateFromDefaultData(response.getOrderRulesType());
    dataHolder().refreshVisibility();
    dataHolder().refreshRows();
    dataHolder().refreshPresets();
    // Clarification depends on order type and data, so it is requested again for the new rules.
    requestClarification();
    OrderPresets presets = response.getPriceIncrementRules();

    boolean showIbkrCostImpactReportButton = presets != null && presets.showIbkrCostReport();
    BaseUIUtil.setVisible(m_ibkrCostImpactButton, showIbkrCostImpactReportButton);
    // The overnight ad check runs again with the new rules.
    addOvernightTradingAdIfNeeded(getView(), response);
  }

  /**
   * A new order takes the logic's default order for these rules (OrderSubscriptionLogic2.processOrderRules builds it:
   * order type, TIF, size and prices); the rows that the user already sees keep their values (applyOrder).
   */
  @Override
  public void updateFromDefaultData(OrderRulesType type) {
    super.updateFromDefaultData(type);
    // Only new orders take preset-based defaults; an existing order keeps its own fields.
    OrderFields order = getSubscription().getOrder();
    if (!isEditMode() && order instanceof OrderFields.PresetOrderFields) {
      dataHolder().applyOrderWithFlags(order, false, type);
    }
  }

  public void refreshEstimateLabel(final String estimateText) {
    runOnUiThread(() -> {
      // Both the estimate row and its separator hide on empty text.
      BaseUIUtil.setVisibleAll(
          StringUtils.isNotEmpty(estimateText),
          m_estimateContainer,
          m_estimateAndBuyingPowerSeparator);

      if (StringUtils.isNotEmpty(estimateText)) {
        boolean isCrypto = SecType.isCrypto(dataHolder().getAccountData());

        int labelRes = getEstimateLabel(isCrypto);
        int descriptionRes = getEstimateContentDescription(isCrypto);

        // Layouts with a separate label view show the amount alone; otherwise the amount goes into
        // the label format, for example "Estimated amount" with the value as one string.
        if (m_estimateLabel != null) {
          m_estimateValueLabel.setText(estimateText);
          m_estimateLabel.setText(ResourceStrings.format(labelRes, ""));
          m_estimateLabel.setContentDescription(ResourceStrings.format(descriptionRes, ""));
        } else {
          m_estimateValueLabel.setText(ResourceStrings.format(labelRes, estimateText));
          m_estimateValueLabel.setContentDescription(ResourceStrings.format(descriptionRes, estimateText));
        }
      }

      FragmentActivity activity = activity();
      if (activity != null) {
        // Keeps an open editor sheet's estimate the same as this one.
        Oe2EditorBottomSheetDialog.updateEstimateLabel(activity);
      }
    });
  }

  public void refreshOrderTypeDecoration(Oe2OrderType oe2OrderType) {
    runOnUiThread(() -> {
      // The decoration is hidden when there is no order type or when the feature check is on.
      boolean show = oe2OrderType != null && !AllowedFeatures.isHsbc();
      BaseUIUtil.setVisible(m_orderTypeDecorationContainer, show);
      if (!show) {
        return;
      }
      Side side = Side.fromChar(side());
      final String content;
      String description = contractDescription();
      // Limit and stop texts name the side; market text uses separate buy and sell strings.
      if (StringUtils.areEqual(oe2OrderType, Oe2OrderType.LIMIT)) {
        content = ResourceStrings.format(R.string.IMPACT_LIMIT_ORDER_ENTRY_DESCRIPTION, side.displayName(), description);
      } else if (StringUtils.areEqual(oe2OrderType, Oe2OrderType.STOP)) {
        content = ResourceStrings.format(R.string.IMPACT_STOP_ORDER_ENTRY_DESCRIPTION, side.displayName(), description);
      } else if (StringUtils.areEqual(oe2OrderType, Oe2OrderType.MARKET)) {
        content = side.isBuy()
            ? ResourceStrings.format(R.string.IMPACT_MARKET_BUY_ORDER_ENTRY_DESCRIPTION, description)
            : ResourceStrings.format(R.string.IMPACT_MARKET_SELL_ORDER_ENTRY_DESCRIPTION, description);
      } else {
        // Other order types show no text but still get their icon.
        content = null;
      }

      m_orderTypeDecorationLabel.setText(content);
      m_orderTypeDecorationIcon.setImageResource(oe2OrderType.getIconResource(m_orderTypeDecorationIcon.getContext()));
      // A new order type can change clarification, so it is requested again.
      requestClarification();
    });
  }

  public void refreshTotalEstimate() {
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    // Returns for non-option contracts, where the total row was never bound, and before rules or a
    // record exist.
    if (m_totalEstimateValue == null || dataHolder == null) {
      return;
    }

    OrderRulesResponse orderRulesResponse = dataHolder.getOrderRules();
    Record record = record();
    if (orderRulesResponse == null || record == null) {
      return;
    }
    boolean isBuyOrder = Side.fromChar(side()).isBuy();

    // Ask and bid are parsed with the rules and turned into base units; a missing price becomes
    // Double.MAX_VALUE for buys and Double.MIN_VALUE for sells, so it drops out of the min or max
    // below.
    Double lowerBound = OrderRulesResponse.toBaseUnits(OrderEntryUtils.parseRulePrice(record.askPrice(), orderRulesResponse), orderRulesResponse);
    double maxPrice = Logger2.valueOrDefault(lowerBound, isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE);
    Double lastPrice = OrderRulesResponse.toBaseUnits(OrderEntryUtils.parseRulePrice(record.bidPrice(), orderRulesResponse), orderRulesResponse);
    double bidPrice = Logger2.valueOrDefault(lastPrice, isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE);

    if (!Logger2.isValid(maxPrice)) {
      maxPrice = isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE;
    }
    if (!Logger2.isValid(bidPrice)) {
      bidPrice = isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE;
    }

    // Stays at Double.MAX_VALUE when no order type is chosen, or for types other than limit,
    // market and stop.
    double optPrice = Double.MAX_VALUE;
    OrderRule orderRule = dataHolder.getOrderType();
    if (!OrderRule.isNullOrDefault(orderRule)) {
      double optAskPrice = 0;
      if (StringUtils.areEqual(orderRule.getToken(), OrderTypeToken.LIMIT)) {
        Double askLower = OrderRulesResponse.toBaseUnits(dataHolder.getLimitPriceValue(), orderRulesResponse);
        optAskPrice = Logger2.valueOrDefault(askLower, isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE);
        // Example buy limit 2.05, bid 2.00, ask 2.10: the min gives 2.00. For a sell, the largest
        // of limit, bid and ask is used, and an invalid limit counts as 0.
        optPrice = isBuyOrder ? Math.min(optAskPrice, Math.min(bidPrice, maxPrice)) : Math.max(Logger2.isValid(optAskPrice) ? optAskPrice : 0, Math.max(bidPrice, maxPrice));
      } else if (StringUtils.areEqual(orderRule.getToken(), OrderTypeToken.MARKET)) {
        // Market orders use the ask for buys and the bid for sells.
        optPrice = isBuyOrder ? maxPrice : bidPrice;
      } else if (StringUtils.areEqual(orderRule.getToken(), OrderTypeToken.STOP)) {
        Double askLower = OrderRulesResponse.toBaseUnits(dataHolder.getStopPriceValue(), orderRulesResponse);
        optAskPrice = Logger2.valueOrDefault(askLower, isBuyOrder ? Double.MAX_VALUE : Double.MIN_VALUE);
        optPrice = isBuyOrder ? Math.min(optAskPrice, Math.min(bidPrice, maxPrice)) : Math.max(Logger2.isValid(optAskPrice) ? optAskPrice : 0, Math.max(bidPrice, maxPrice));
      }
    }

    Double qty = dataHolder.getEffectiveQuantity();
    String multiplier = getMultiplier();

    double total = Double.MAX_VALUE;
    // Example: price 2.00, quantity 3, multiplier "100" gives 600. A missing quantity or
    // multiplier leaves the total at Double.MAX_VALUE.
    if (Logger2.isValid(optPrice) && qty != null && Logger2.isValid(qty.doubleValue()) && StringUtils.isNotEmpty(multiplier)) {
      total = optPrice * qty * NumberUtils.parseDouble(multiplier);
    }

    // Invalid or zero totals show N/A and hide the badge.
    if (Logger2.isValid(total) && !Logger2.isZero(total)) {
      m_totalEstimateValue.setText(
          OrderEntryUtils.formatAmount(orderRulesResponse, true, total, ESTIMATE_FORMAT, ""));

      BaseUIUtil.setVisible(m_debitCreditFlagLabel, true);
      if (m_debitCreditFlagLabel != null) {
        char action = isBuyOrder ? 'B' : 'S';
        // BaseUIUtil decides from the side and total whether the badge reads debit (red) or credit
        // (blue).
        BaseUIUtil.DebitCreditTip flag = BaseUIUtil.debitCreditTip(action, total);
        if (flag == BaseUIUtil.DebitCreditTip.DEBIT) {
          m_debitCreditFlagLabel.setText(R.string.DEBIT);
          m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_debit_bg);
          m_debitCreditFlagLabel.setTextColor(BaseUIUtil.colorFromAttr(m_debitCreditFlagLabel, R.attr.common_red_100));
        } else {
          m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_credit_bg);
          m_debitCreditFlagLabel.setTextColor(BaseUIUtil.colorFromAttr(m_debitCreditFlagLabel, R.attr.buy_blue_100));
          m_debitCreditFlagLabel.setText(R.string.CREDIT);
        }
      }
    } else {
      m_totalEstimateValue.setText(ResourceStrings.getString(R.string.N_A));
      BaseUIUtil.setVisible(m_debitCreditFlagLabel, false);
    }
  }

  public void requestClarification() {
    // Uses the snapshot record when there is one, and skips the request when the contract id is
    // empty.
    String conId = getRecordOrSnapshot().conid();
    if (StringUtils.isNotEmpty(conId)) {
      m_contractClarificationLogic.requestClarification(
          conId,
          ContractClarificationOrigin.ORDER,
          Side.fromChar(side()),
          dataHolder().getOrderType(),
          new ConidExchange(conId, record().listingExchange()),
          dataHolder().clarificationData());
    }
  }

  @Override
  public void resetSliders() {
    // Posted to the UI thread, since callers may come from subscription callbacks.
    runOnUiThread(() -> {
      if (m_transmitSlider != null) {
        m_transmitSlider.reset();
      }
    });
  }

  public void setBuyingPowerAvailableFunds(final CellHolder cellHolder) {
    runOnUiThread(() -> {
      // The pair holds the label first and the value second; the disclosure follows the cell's
      // estimated-cash flag, with null as false.
      Pair<? extends CharSequence, ? extends CharSequence> pair = cellHolder.buyingPower(record());
      m_buyingPowerAvailableValue.setText(pair.getSecond());
      m_buyingPowerAvailableLabel.setText(pair.getFirst());
      BaseUIUtil.setVisible(m_disclosureBtn, Logger2.booleanOrDefault(cellHolder.isCashEstimated(), false));
    });
  }

  /**
   * After a failed submit the order can be submitted again. The subscription's clearFailedOrderState reaches here
   * through its presenter's view (the delegate), so the screen only updates its buttons.
   */
  public void clearFailedOrderState() {
    checkButtons();
  }

  public void setDataHolder(ImpactOrderEntryDataHolder dataHolder) {
    // The holder is set up before the subscription is fetched or created, and it is activated only
    // afterwards.
    setAndInitDataHolder(dataHolder);
    getOrCreateSubscription();
    dataHolder.setActive(true);
  }

  public void setFundsOnHold(final String fundsOnHold, final Account2 account) {
    runOnUiThread(() -> {
      // Non-blank text shows the container only when the feature is allowed, and binds the
      // compliance warning for the given account.
      if (StringUtils.isNotBlank(fundsOnHold)) {
        BaseUIUtil.setVisible(m_fundsOnHoldContainer, AllowedFeatures.showFundsOnHold.isAllowed(true));
        m_fundsOnHoldValue.setText(fundsOnHold);
        ComplianceAnnotationHelper.bindWarning(account, m_fundsOnHoldContainer, m_fundsOnHoldWarning,
            "OrderEntry",
            R.string.FUNDS_ON_HOLD_FAQ_TITLE);
      } else {
        m_fundsOnHoldContainer.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Ignored while no data holder exists.
   */
  public void setOrderSize(double size) {
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      dataHolder.updateUnitQuantity(size);
    }
  }

  public void showHSBCOrderDisclaimer(ConfigItem disclaimerConfig) {
    // Shows the HTML disclaimer only when the config has text, the feature flag is on and the
    // screen is not in status mode; it never hides it again.
    if (disclaimerConfig != null && StringUtils.isNotEmpty(disclaimerConfig.disclaimerHtml()) &&
        AllowedFeatures.isHsbc() && !isOrderStatusMode()) {
      View rootView = getView();
      if (rootView != null) {
        TextView disclaimer = rootView.findViewById(R.id.hsbc_order_disclaimer);
        disclaimer.setText(Html.fromHtml(disclaimerConfig.disclaimerHtml()));
        disclaimer.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void transmitOrder() {
    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    ImpactOrderEditSubscription subscription = getSubscription();
    if (dataHolder == null || subscription == null) {
      return;
    }

    // Validation text stops the transmit and is shown through the subscription.
    String messageState = dataHolder.validationErrors().toString();
    if (StringUtils.isNotEmpty(messageState)) {
      subscription.setMessageState(messageState);
    } else {
      // Starts the read-only/read-write switch; the send itself happens in transmitOrderInternal,
      // which the switch logic's dispatchRoRwUpgrade calls when its base handling returns false.
      roRwSwitchLogic().start(null);
      subscription.setTransmitting(true);
    }
  }

  public String underlying() {
    // Prefers the underlying symbol from the record's contract details, then the stored underlying
    // name, then the symbol name; null becomes an empty string.
    ContractDetails cd = record().contractDetails();
    String desc;
    if (cd != null) {
      desc = cd.underlyingSymbol();
    } else {
      desc = contractDetails().underlyingName();
      if (!StringUtils.isNotEmpty(desc)) {
        desc = contractDetails().symbolName();
      }
    }
    return StringUtils.nullToEmpty(desc);
  }

  public RecordUpdatable underlyingRecordListenable() {
    return m_underlyingSnapshotListenable;
  }

  @Override
  public void updateContactOrders() {
  }

  @Override
  public void updateFromRecordImpl(Record record) {
    super.updateFromRecordImpl(record);

    String conId = record.marketDataAvailability();
    // Logs the market data mode only when extended logging is on.
    if (ConnectionController.isExtLogEnabled()) {
      if (isIncompleteWithVdr()) {
        m_logger.debug("Market Data Availability=" + conId + ". Order entry md mode: free snapshot");
      } else {
        if (MktDataAvailability.isPaidSnapshot(conId)) {
          m_logger.debug("Market Data Availability=" + conId + ". Order entry md mode: paid snapshot");
        } else if (MktDataAvailability.isConsolidated(conId)) {
          m_logger.debug("Market Data Availability=" + conId + ". Order entry md mode: consolidated stream");
        }
      }
    }

    // Switch to snapshot listening once the record is first served as a snapshot
    if (!m_snapshotMode && MktDataAvailability.isSnapshot(conId)) {
      m_snapshotMode = true;
      setSnapshotListenerIfNeeded();
      ImpactOrderEditSubscription subscription = getSubscription();
      if (subscription != null) subscription.onSnapshotMode();
    }

    // Dividends hide while market data is unavailable.
    boolean showDividends = !MktDataAvailability.isUnavailable(record.marketDataAvailability());
    BaseUIUtil.setVisible(m_optionDividendView, showDividends);
    if (m_pricePanel != null) {
      m_pricePanel.updateFromRecord(record);
      m_pricePanel.setLabel(underlying());
    }

    ImpactOrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      // Rows read the new record before the title, quantity label and totals are refreshed.
      dataHolder.refreshFromRecord();
    }
    updateRecentlyVisited(record);

    setTitle();

    String multiplier = getMultiplier();
    // The multiplier label shows only when there is a multiplier, for example "Shares x 100".
    BaseUIUtil.setVisible(m_qtyAdditionalLabel, StringUtils.isNotEmpty(multiplier));
    if (StringUtils.isNotEmpty(multiplier) && m_qtyAdditionalLabel != null) {
      m_qtyAdditionalLabel.setText(ResourceStrings.format(R.string.SHARES_X, multiplier));
    }
    refreshTotalEstimate();
    // Passing null never triggers the restore branch; the guard flag keeps the setup to a single
    // time.
    initOptPerfDetailSection(null, rootView());
    m_greekView.updateGreeks(record);
    String cusip = record.cusip();
    ImpactOrderEditSubscription subscription = getSubscription();
    // The subscription keeps the latest non-empty CUSIP.
    if (subscription != null && StringUtils.isNotEmpty(cusip)) {
      subscription.setCusip(cusip);
    }
    // Status mode shows the directed-exchange note; editing hides it.
    if (isOrderStatusMode()) {
      updateDirectedStatusText(m_record);
    } else {
      m_directedStatusPanel.setVisibility(View.GONE);
    }
    updateRecurringInvestmentAds(record);
  }

  @Override
  public void updateRecurringInvestmentAds(Record record) {
    // When shown, the ad text is built from the record's symbol as HTML.
    if (showRecurringInvestmentAds(record)) {
      m_recInvAdsText.setText(
          Html.fromHtml(
              ResourceStrings.format(R.string.RI_ORDER_ADS_3, record.symbol()), Html.FROM_HTML_MODE_LEGACY
          )
      );
      m_recInvAds.setVisibility(View.VISIBLE);
    } else {
      m_recInvAds.setVisibility(View.GONE);
    }
  }

  public void updateSnapshotButton() {
    // Reads the current record for this contract from the controller and shows it as the new
    // snapshot.
    Record snapshotRecord = ConnectionController.getInstance().getRecordByConid(m_record.conidEx());
    m_pricePanel.updateSnapshot(snapshotRecord);
  }
}
