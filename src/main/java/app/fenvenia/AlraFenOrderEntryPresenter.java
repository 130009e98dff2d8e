/*
 * Presenter for the book trader order entry screen. The constructor reads the contract, base
 * price, tool id, security type and order rules from the launching Intent, failing at once when
 * any is missing, then builds the record and price panel. bindSubscription must come next, because
 * getSubscriptionOrThrow throws until it runs; it builds the account chooser, trade buttons,
 * preview ladder and market data fields. A trade button click passes disclaimer and agreement
 * checks before TransmitRunnable hands the button's action id to the host. Record updates go
 * through onRecordUpdated onto the UI thread, and release undoes the constructor's registrations.
 */
package app.fenvenia;

import static app.marketdata.MarketDataField.*;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationInfoDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.alerts2.Dialogs;
import app.alrafen.OrderEntryActivityHost;
import app.alrafen.OrderTypeItem;
import app.alrafen.PriceLadderView;
import app.clarification.ClarificationCache;
import app.compliance.OrderOpenHolder;
import app.contracts.ConidExchange;
import app.contracts.SymbolInfo;
import app.login.LoginIntents;
import app.marketdata.IntFlags;
import app.navigation.NavigationHub;
import records.OrderTypeSupplier;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.app.R;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.activity.orders.OrderSubscriptionLogic2;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooser;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import control.ConnectionController;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;
import control.SubscriptionManager;

import crypto.ContractClarificationOrigin;

import app.resources2.ResourceStrings;

import orders.LabelTimestamp;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import text.StringUtils;

import utils.Logger2;

import java.util.List;

public abstract class AlraFenOrderEntryPresenter {
  public final String conidExchange;
  public AlraFenOrderEntrySubscription subscription;
  public AlraFenPricePanelView pricePanel;
  public final Record record;
  public final String basePriceText;
  public final String toolId;
  public final String secType;
  public final OrderRulesResponse orderRules;
  public final OrderEntryActivityHost activityHost;
  public Button costImpactButton;
  public final OrderOpenHolder keyboardHandler;
  public final AllocationInfoDialog orderEntryLogic;
  /**
   * Base market data fields for the price subscription; subscribeFields starts from this set and
   * may add the market type fields.
   */
  public static final IntFlags defaultPriceFields = new IntFlags(F_TICKER, F_0, F_1, F_2, F_3, F_4, F_5, F_6, F_24, F_8, F_9, F_15, F_16, F_66, F_72, F_73, F_37, F_21, F_23, F_56, F_57, F_58, F_53, F_45);
  public final TextView titleView;
  public PriceLadderView summaryPanel;

  /**
   * Side character from the Intent, or '0' when it is absent. 'B' gives the trade buttons the buy
   * color and every other value gives the red one.
   */
  public char orderSide;
  public View simpleOrderButtons;
  public View complexOrderButtons;
  /**
   * Transmit waiting behind the agreement dialog; onCreateDialog builds dialog 94 only while this
   * is non-null.
   */
  public Runnable pendingTransmit;
  /**
   * Read from the chooser model in bindSubscription; it decides which of the two button containers
   * is visible.
   */
  public boolean isComplexOrder;

  public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The subscription's account is used when it has one, otherwise the connection's current
      // account. A null account skips the disclaimer check.
      Account a =
          (getSubscriptionOf(AlraFenOrderEntryPresenter.this).getAccount() != null) ? getSubscriptionOf(AlraFenOrderEntryPresenter.this).getAccount() : ConnectionController.getInstance().getCurrentAccount();
      // When a disclaimer is still needed, dialog 91 is shown and no transmit is created for this
      // click.
      if (a != null && a.needsDisclaimer()) {
        activityHost.getActivity().showDialog(91);
      } else {
        // The tag holds the action id (100 to 104) set by setupTradeButton. pendingTransmit is
        // stored before dialog 94 is shown because onCreateDialog needs it to build that dialog.
        pendingTransmit = new TransmitRunnable((Integer) view.getTag());
        if (!LoginIntents.getInstance().isAgreementPending()) {
          pendingTransmit.run();
        } else {
          activityHost.getActivity().showDialog(94);
        }
      }
    }
  };

  public AccountChooser accountChooser = null;
  public final AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      AccountChoicerView accountChooser = getAccountChooser(AlraFenOrderEntryPresenter.this).getChoicerView();
      Object item = accountChooser.getItemAtPosition(position);
      // Chooser items are either Account objects or values whose string form
      // AllocationDataHolder.findAccount looks up. When no account is found, only the watermark is
      // updated.
      Account account = item instanceof Account ? (Account) item : AllocationDataHolder.findAccount(item.toString());
      if (account != null) {
        // The chosen account goes to the subscription, the chooser view and the keyboard handler,
        // so all three hold the same account.
        getSubscriptionOf(AlraFenOrderEntryPresenter.this).setSelectedAccount(account);
        accountChooser.selectedAccount(account);
        getKeyboardHandler(AlraFenOrderEntryPresenter.this).setAccount(account);
      }
      updateWatermark();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  public AlraFenOrderEntryPresenter(OrderEntryActivityHost host, Intent intent) {
    activityHost = host;
    orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
    String conidExtra = intent.getStringExtra("atws.activity.conidExchange");
    // Each required string extra throws IllegalArgumentException when it is null or empty, so an
    // incomplete Intent never yields a presenter.
    if (StringUtils.isNullOrEmpty(conidExtra)) {
      throw new IllegalArgumentException("CONID_EXCHANGE is not found in Intent");
    }
    conidExchange = conidExtra;
    String basePriceExtra = intent.getStringExtra("atws.activity.alrafen.basePrice");
    if (StringUtils.isNullOrEmpty(basePriceExtra)) {
      throw new IllegalArgumentException("BASE_PRICE is not found in Intent");
    }
    basePriceText = basePriceExtra;
    String toolIdExtra = intent.getStringExtra("atws.activity.alrafen.toolId");
    if (StringUtils.isNullOrEmpty(toolIdExtra)) {
      throw new IllegalArgumentException("Tool ID is not found in Intent");
    }
    toolId = toolIdExtra;
    String secTypeExtra = intent.getStringExtra("atws.activity.secType");
    if (StringUtils.isNullOrEmpty(secTypeExtra)) {
      throw new IllegalArgumentException("SEC_TYPE is not found in Intent");
    }
    secType = secTypeExtra;
    // The keyboard handler watches the window's decor view, not one panel.
    View contentView = host.getActivity().getWindow().getDecorView();
    keyboardHandler = new OrderOpenHolder(contentView, null) {

      @Override
      public void onStateChanged() {
        super.onStateChanged();
        // Button visibility is recomputed on every keyboard state change; this relies on the views
        // and subscription that bindSubscription sets up.
        updateButtonVisibility();
      }
    };
    // The allocation listener is created only when the subscription manager's getAllRequests is
    // true. Otherwise orderEntryLogic stays null, and release skips it.
    if (ConnectionController.getInstance().getSubscriptionManager().getAllRequests()) {
      orderEntryLogic = new AllocationInfoDialog("AlraFenOrderEntryLogic") {
        @Override
        public void onUpdate() {
          // The chooser rebuild is posted to the UI thread because it changes views.
          BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setupAccountChooser();
            }
          });
        }
      };
      orderEntryLogic.register();
    } else {
      orderEntryLogic = null;
    }
    // Must be assigned before setupPricePanel below, which reads the record's market through
    // isAdvancedOrder.
    record = ConnectionController.getInstance().createRecordForConid(conidExchange);

    // On TIRAMISU and later the typed getParcelableExtra overload is used, on older releases the
    // untyped one. A missing extra throws in both cases.
    LabelTimestamp orderRulesMsg =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? intent.getParcelableExtra("atws.act.order.orderRules", LabelTimestamp.class) : intent
        .getParcelableExtra("atws.act.order.orderRules");
    if (orderRulesMsg == null) {
      throw new IllegalArgumentException("Order rules were not found in intent");
    } else {
      orderRules = OrderRulesResponse.fromMessage(orderRulesMsg);
    }
    // The host may return no title view; updateTitle checks for that.
    titleView = host.getTitleView();
    setupPricePanel();
  }

  /**
   * Wires a subscription into the presenter. The order of the steps below matters, because later
   * steps read views and state that earlier ones create.
   */
  public void bindSubscription(AlraFenOrderEntrySubscription subscr) {
    subscription = subscr;
    // Both flags are taken from the chooser model at bind time; toggleUseOrderLimit can flip
    // useOrderLimit afterwards.
    isComplexOrder = subscr.getChooserModel().isComplexOrder();
    useOrderLimit = subscr.getChooserModel().isUseOrderLimit();

    // The subscription field is set first because every following step reaches it through
    // getSubscriptionOrThrow.
    setupAccountChooser();
    if (accountChooser == null) {
      // No account chooser
      Account clientAcc = ConnectionController.getInstance().getCurrentAccount();
      // Without a chooser, the subscription gets the current account, or Account.EMPTY when there
      // is none, but only if it has no account yet.
      if (subscr.getAccount() == null) {
        subscr.setSelectedAccount((clientAcc != null) ? clientAcc : Account.EMPTY);
      }
    }
    // Must run before updateButtonVisibility, which uses the button containers and the cost impact
    // button assigned here.
    setupTradeButtons();
    ViewGroup accountLayout = (LinearLayout) this.findViewById(R.id.view_acc_holder);
    BaseUIUtil.hideSoftInputFromBinder(activityHost.getActivity(), accountLayout.getWindowToken());
    setupOrderPreview();
    adjustScrollPanel();
    // The price views, button visibility and order view are refreshed only after the preview
    // ladder exists.
    refreshPriceViews();
    updateButtonVisibility();
    refreshOrderView();
    keyboardHandler.setAccount(subscr.getAccount());
    // A new market data subscription is created only when the subscription has none, so binding
    // again keeps the existing one.
    subscribeFields(subscr.getMarketDataSubscription() == null);
  }

  public void updateButtonVisibility() {
    simpleOrderButtons.setVisibility(isComplexOrder ? View.GONE : View.VISIBLE);
    complexOrderButtons.setVisibility(isComplexOrder ? View.VISIBLE : View.GONE);
    // The cost impact button is shown only when price increment rules exist and report
    // hasCostImpact.
    boolean showCostImpact = getSubscriptionOrThrow().getOrderRules().getPriceIncrementRules() != null && getSubscriptionOrThrow().getOrderRules()
        .getPriceIncrementRules().hasCostImpact();

    BaseUIUtil.setVisibleOrGone(costImpactButton, showCostImpact);
  }

  public final void onCostImpactClick(View v) {
    requestOrderPreview();
  }

  public final void onPricePanelClick(View v) {
    // On a primary-only market the click clears the price type, and only when allocation is
    // enabled. On any other market it opens the record details screen.
    if (MktDataAvailability.isPrimaryOnly(getRecord().getMarket())) {
      if (getSubscriptionOrThrow().isAllocationEnabled()) {
        pricePanel.clearPriceType();
      }
    } else {
      NavigationHub.openRecordDetails(activityHost.getActivity(), record);
    }
  }

  public abstract void refreshOrderView();

  public abstract void prepareTransmit();

  public abstract int getDropDownLayout();

  public String getConidExchange() {
    return conidExchange;
  }

  public String conidExchange() {
    return conidExchange;
  }

  /** The contract's security type code, as the intent gave it. */
  public String secTypeCode() {
    return secType;
  }

  /** The order rules that the intent brought. */
  public OrderRulesResponse getOrderData() {
    return orderRules;
  }

  public char getOrderSideChar() {
    return orderSide;
  }

  /** The exchange of the intent's conid@exchange, handed to the subscription as the order's exchange. */
  public String orderSize() {
    return ConidExchange.parseExchange(conidExchange);
  }

  /** Trading the contract is restricted for this user. */
  public boolean isRestricted() {
    return record.isRestricted();
  }

  public String getToolId() {
    return toolId;
  }

  public void refreshPricePanel(boolean subscribeFieldsOnly) {
    pricePanel.resubscribe(subscribeFieldsOnly);
    // then  - re - subscribe fields
    getSubscriptionOrThrow().setSubscriptionActive(false);
    subscribeFields(true);
    getSubscriptionOrThrow().setSubscriptionActive(true);
  }

  public boolean isAdvancedOrder() {
    return MktDataAvailability.isPrimaryOnly(record.getMarket());
  }

  public void transmitOrder(int actionId) {
    // The subclass prepares its state first. Then the action id and the current useOrderLimit flag
    // go to the subscription.
    prepareTransmit();
    getSubscriptionOrThrow().setOrderTypeMode(actionId, useOrderLimit);
  }

  /**
   * These static accessors let the anonymous listeners and runnables reach presenter state through
   * AlraFenOrderEntryPresenter.this.
   */
  public static AccountChooser getAccountChooser(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.accountChooser;
  }

  public static Runnable getPendingTransmit(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.pendingTransmit;
  }

  public static OrderOpenHolder getKeyboardHandler(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.keyboardHandler;
  }

  public static AlraFenPricePanelView getPricePanel(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.pricePanel;
  }

  public static char getOrderSide(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.orderSide;
  }

  public static void setPendingTransmit(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid, Runnable pendingTransmit) {
    bobjectOrderEntryAndroid.pendingTransmit = pendingTransmit;
  }

  public static void setupPricePanelOf(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    bobjectOrderEntryAndroid.setupPricePanel();
  }

  /**
   * Throws IllegalStateException before bindSubscription, like getSubscriptionOrThrow.
   */
  public static AlraFenOrderEntrySubscription getSubscriptionOf(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid) {
    return bobjectOrderEntryAndroid.getSubscriptionOrThrow();
  }

  public static void updateTitleOf(AlraFenOrderEntryPresenter bobjectOrderEntryAndroid, CharSequence title, char side) {
    bobjectOrderEntryAndroid.updateTitle(title, side);
  }

  public String getSecType() {
    return secType;
  }

  public final void updateTitle(CharSequence title, char side) {
    // Does nothing without a title view. Otherwise the side text and a space come before the
    // title, and the whole is wrapped for bidirectional text.
    if (titleView != null) {
      titleView.setText(BaseUIUtil.wrapBidi(TextUtils.concat(BaseUIUtil.getSideText(side) + " ", title)));
    }
  }

  public final void adjustScrollPanel() {
    View scrollContent = findViewById(R.id.be_scroll_panel);
    View priceLadder = findViewById(R.id.view_top_panel);
    // The height fix applies on wide tablets in any orientation, and on other devices only in
    // portrait.
    if (activityHost.getActivity() != null &&
        (BaseUIUtil.isTabletWide(activityHost.getActivity()) || activityHost.getActivity()
             .getResources()
             .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
      scrollContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // When the price ladder is taller than the scroll content, the price list grows by the
          // difference, capped at VISIBLE_ROWS times the minimum row height. For example, content
          // of 600 px, a ladder of 800 px and a list of 300 px give diff 200 and a new height of
          // min(500, cap).
          int diff = scrollContent.getHeight() - priceLadder.getHeight();
          if (diff < 0) {
            diff = -diff;
            CenterScrollView pricePanel = (CenterScrollView) findViewById(R.id.price_list);
            ViewGroup.LayoutParams pricePanelParams = pricePanel.getLayoutParams();
            pricePanelParams.height = Math.min(pricePanelParams.height + diff,
                PriceLadderView.VISIBLE_ROWS * ResourceStrings.getDimensionPixels(R.dimen.alrafen_price_list_min_height));
            pricePanel.recenter();
          }
          // The listener removes itself after its first layout pass, so each call adjusts the
          // heights once.
          scrollContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }
  }

  /**
   * Limit flag passed with every transmit; isConfirmationEnabled reports the same value.
   */
  public boolean useOrderLimit;

  public boolean isUseOrderLimit() {
    return useOrderLimit;
  }

  public void toggleUseOrderLimit() {
    useOrderLimit = !useOrderLimit;
  }

  /** The order is confirmed before it goes: the page setting that toggleUseOrderLimit flips. */
  public boolean isConfirmationEnabled() {
    return isUseOrderLimit();
  }

  public final void subscribeFields(boolean refreshSubscription) {
    // base IntFlags
    IntFlags fields = new IntFlags(defaultPriceFields);

    // Market type fields are added only when user storage exists and has market types turned on.
    PersistentStorage mdMode = UserPersistentStorage.getInstance();
    if (mdMode != null && mdMode.isShowMarketTypes()) {
      fields.addFlags(SubscriptionManager.marketTypes);
    }
    // Only when refreshSubscription is true does a new OrderTypeSupplier built from these fields
    // become the subscription's market data listener.
    if (refreshSubscription) {
      getSubscriptionOrThrow().setMarketDataSubscription(new OrderTypeSupplier(activityHost, fields));
    }
  }

  public void updateWatermark() {
    TextView environment = (TextView) findViewById(R.id.watermark_text);
    BaseUIUtil.setEnvironmentLabel(environment);
  }

  public String getLimitPriceText(PriceRule rule) {
    // A negative current price means no price is set yet, so the base price text is parsed and
    // stored. For example, a current price of -1 and a base of "12.5" store 12.5 and return the
    // rule's formatting of 12.5. If the stored price is still negative, the base text is returned
    // unchanged.
    if (getSubscriptionOrThrow().getCurrentPrice() < 0) {
      getSubscriptionOrThrow().setPrice(rule.parse(basePriceText).doubleValue());
    }
    return getSubscriptionOrThrow().getCurrentPrice() >= 0 ? rule.toPriceValue(getSubscriptionOrThrow().getCurrentPrice()).toString() : basePriceText;
  }

  public Dialog onCreateDialog(int id) {
    // Ids 13 and 16 come from the subscription, 91 is the disclaimer the trade buttons show, and
    // 94 is the agreement dialog that wraps pendingTransmit. Id 94 without a pending transmit, and
    // any other id, return null.
    switch (id) {
      case 13:
        return getSubscriptionOrThrow().getErrorDialog();
      case 16:
        return getSubscriptionOrThrow().getDialog();
      case 91:
        return Dialogs.createDisclaimerDialog(activityHost.getActivity(), id);
      case 94: {
        if (pendingTransmit != null) {
          return Dialogs.createAgreementDialog(activityHost.getActivity(), pendingTransmit, null, true, id);
        }
      }
    }
    return null;
  }

  public OrderRulesResponse getOrderRules() {
    return orderRules;
  }

  public PriceRule getEnabledPriceRule() {
    // The price rule from the subscription's order rules is marked enabled on every call before it
    // is returned.
    PriceRule pr = getSubscriptionOrThrow().getOrderRules().getPriceRules();
    pr.setEnabled(true);
    return pr;
  }

  public PriceRule getPriceRule() {
    return getEnabledPriceRule();
  }

  public Record getRecord() {
    return record;
  }

  public abstract OrderTypeItem getOrderTypeItem();

  public final AlraFenOrderEntrySubscription getSubscriptionOrThrow() {
    AlraFenOrderEntrySubscription subscr = subscription;
    if (subscr == null) {
      throw new IllegalStateException("Subscription is null");
    }
    return subscr;
  }

  public void requestOrderPreview() {
    // The pending flag is set first and cleared only on the branch that asks for the preview with
    // the cost report. On the other branch it stays set and a warning is logged.
    getSubscriptionOrThrow().setPendingUpdate(true);

    if (!PermissionsManager.requestStoragePermissions(activityHost.getActivity())) {
      getSubscriptionOrThrow().setPendingUpdate(false);
      getSubscriptionOrThrow().requestOrderPreviewWithCostReport(null);
    } else {
      Logger2.warning("BaseOrderEditFragment.requestOrderPreviewWithAcmeEuCostReport: no external storage permission");
    }
  }

  public View findViewById(int id) {
    return activityHost.findViewById(id);
  }

  /**
   * buttonClickListener reads back the action id stored as the tag. backgroundColor must already
   * be resolved, which setupTradeButtons does first.
   */
  public final void setupTradeButton(Button button, String text, Integer actionId) {
    button.setText(text);
    button.setTag(actionId);
    button.setOnClickListener(buttonClickListener);
    button.setBackgroundColor(backgroundColor);
  }

  public int backgroundColor;

  public final void setupTradeButtons() {
    backgroundColor =
        BaseUIUtil.resolveColor(activityHost.getActivity(), orderSide == 'B' ? R.attr.buy_blue_background : R.attr.common_red_background);
    final Button limitButton = (Button) findViewById(R.id.button_trade_limit);
    final Button stopButton = (Button) findViewById(R.id.button_trade_stop);
    final Button limitw_targetButton = (Button) findViewById(R.id.button_trade_w_target);
    final Button limitw_bracketButton = (Button) findViewById(R.id.button_trade_w_bracket);
    final Button limitw_stopButton = (Button) findViewById(R.id.button_trade_w_stop);

    simpleOrderButtons = findViewById(R.id.simple_order_buttons_container);
    complexOrderButtons = findViewById(R.id.complex_order_buttons_container);

    costImpactButton = (Button) findViewById(R.id.book_trader_cost_impact);
    costImpactButton.setOnClickListener(v -> onCostImpactClick(v));

    String sideText = BaseUIUtil.getSideText(orderSide);
    // Action ids 100 to 104 tag the limit, stop, target, bracketed and second stop buttons, in
    // that order; each label is formatted with the side text.
    setupTradeButton(limitButton, ResourceStrings.getFormatted(R.string.LIMIT_FOR_BOOK_TRADER, new Object[]{sideText}), 100);
    setupTradeButton(stopButton, ResourceStrings.getFormatted(R.string.STOP_FOR_BOOK_TRADER, new Object[]{sideText}), 101);
    setupTradeButton(limitw_targetButton, ResourceStrings.getFormatted(R.string.TARGET_FOR_BOOK_TRADER, new Object[]{sideText}), 102);
    setupTradeButton(limitw_bracketButton, ResourceStrings.getFormatted(R.string.BRACKETED_FOR_BOOK_TRADER, new Object[]{sideText}), 103);
    setupTradeButton(limitw_stopButton, ResourceStrings.getFormatted(R.string.STOP_FOR_BOOK_TRADER, new Object[]{sideText}), 104);
  }

  public abstract void refreshPriceViews();

  public void setupOrderPreview() {
    final OrderRulesResponse orderRules = getSubscriptionOrThrow().getOrderRules();
    final PriceRule rule = orderRules.getPriceRules();
    // getLimitPriceText may store the base price as the subscription price. The resulting text is
    // converted to display form and parsed back into the number the ladder starts from.
    final String limitPriceText = getLimitPriceText(rule);
    final double priceValue = rule.parseAny(orderRules.getDisplayValueForPrice(limitPriceText)).doubleValue();
    summaryPanel = new PriceLadderView(activityHost.getActivity(), activityHost.getLayoutInflater(), rule, basePriceText, limitPriceText, priceValue, activityHost.statusBarColor());
  }

  public void setupOrderTypeSpinner(Spinner orderTypeSpinner) {
    // Position 0 holds STOP and position 1 holds STOP_LIMIT; the selection index below depends on
    // this order.
    OrderTypeItem limitOrderType = new OrderTypeItem(OrderTypeToken.STOP);
    OrderTypeItem relativeOrderType = new OrderTypeItem(OrderTypeToken.STOP_LIMIT);
    OrderTypeItem[] orderTypes = {limitOrderType, relativeOrderType};
    final ArrayAdapter<OrderTypeItem> typesAdapter = new ArrayAdapter<>(activityHost.getActivity(), getDropDownLayout(), orderTypes);
    orderTypeSpinner.setAdapter(typesAdapter);
    OrderTypeToken orderType = OrderTypeToken.findByCode(getSubscriptionOrThrow().getChooserModel().getStopType());
    // A STOP_LIMIT stop type in the chooser model selects position 1. Any other code, including
    // one findByCode cannot match, selects 0, and false skips the selection animation.
    orderTypeSpinner.setSelection(orderType == OrderTypeToken.STOP_LIMIT ? 1 : 0, false);
  }

  public boolean isStopLimitType() {
    return getOrderTypeItem().getOrderType() == OrderTypeToken.STOP_LIMIT;
  }

  public boolean isStopLimitSelected() {
    return isStopLimitType();
  }

  public void setupAccountChooser() {
    OrderRulesResponse rules = getSubscriptionOrThrow().getOrderRules();
    // The rules' exchanges act as the allowed allocation ids, both for the visibility check and
    // for the chooser itself.
    List allowedAllocIds = rules.getExchanges();
    Account orderRuleAccount = null;
    OrderPresets iRules = rules.getPriceIncrementRules();
    if (iRules != null) {
      // The increment rules' allocation, when present, is one input to the initial account choice.
      orderRuleAccount = iRules.getAllocation();
    }
    AllocationDataHolder allocationDataHolder = ConnectionController.getInstance().getAllocationDataHolder();
    ExpandableAllocationDisplayMode primaryChooserMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT;
    // When the allocation data holder says no chooser should be shown, nothing is built or
    // updated, and accountChooser stays null for bindSubscription's fallback.
    if (allocationDataHolder.shouldShowChooser(primaryChooserMode, allowedAllocIds)) {
      // The chooser view is created and added to the account holder only once; later calls just
      // refresh it.
      if (accountChooser == null) {
        accountChooser = AccountChooser.create(activityHost.getActivity(), R.layout.account_chooser_order_entry,
                                               false, true,
                                               BaseUIUtil.resolveColor(activityHost.getActivity(), R.attr.secondary_text), true);
        AccountChoicerView accountChooserView = accountChooser.getChoicerView();
        if (accountChooserView == null) {
          throw new IllegalStateException("Account chooser view is null");
        }
        accountChooserView.showAllocations(216L);
        accountChooserView.changeAccount(false);
        // disable respect to privacy mode
        accountChooserView.respectPrivacyMode(false);
        Account savedOrDefaultAllocationFromRules = getSubscriptionOrThrow().getAccount();
        // An account already on the subscription wins. Otherwise chooseAccount picks from the
        // allowed allocations, the current account and the rules' allocation.
        Account initialAccountSelection =
            savedOrDefaultAllocationFromRules != null ? savedOrDefaultAllocationFromRules :
                OrderSubscriptionLogic2.chooseAccount(AllocationDataHolder.allocations(216L, rules.getExchanges()), ConnectionController.getInstance()
                    .getCurrentAccount(),
                                                                orderRuleAccount, false, false, null);
        accountChooserView.selectedAccount(initialAccountSelection);
        accountChooserView.allocationDisplayMode(primaryChooserMode);
        accountChooserView.allowedAllocIds(allowedAllocIds);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.view_acc_holder);
        layout.addView(accountChooser.getContainer(), params);
        // The selection listener is attached only after the initial selection and the allowed ids
        // are set.
        accountChooserView.setOnItemSelectedListener(accountSelectedListener);
        updateAccountChooser();
      } else {
        updateAccountChooser();
      }
    }
  }

  public final void updateAccountChooser() {
    // Needs a non-null accountChooser; setupAccountChooser calls this only after creating it.
    AccountChoicerView accountChooserView = accountChooser.getChoicerView();
    Account clientAccount = getSubscriptionOrThrow().getAccount();
    accountChooserView.updateAdapter();
    if (clientAccount != null) {
      // detach the listener so resetting the selection does not report a change
      accountChooserView.setOnItemSelectedListener(null);
      accountChooserView.setSelected(false);
      accountChooserView.setSelection(0, false);
      accountChooserView.setOnItemSelectedListener(accountSelectedListener);
      // Items are compared with equals against the subscription's account; with no match the
      // selection stays at position 0.
      int accountsSize = accountChooserView.getCount();
      for (int idx = 0; idx < accountsSize; ++idx) {
        if (accountChooserView.getItemAtPosition(idx).equals(clientAccount)) {
          accountChooserView.setSelection(idx);
          break;
        }
      }
    }
    accountChooserView.updateAdapterSelection();
  }

  public final void setupPricePanel() {
    // The panel is created once and kept across record updates, which call this method again.
    if (pricePanel == null) {
      pricePanel = new AlraFenPricePanelView(activityHost.getActivity(), findViewById(R.id.pricePanel), null, isAdvancedOrder());
      pricePanel.setOnPanelClickListener(view -> onPricePanelClick(view));
    }
    if (isAdvancedOrder()) {
      pricePanel.setAdvanced(isAdvancedOrder());
    }
  }

  public void release() {
    // Destroys the keyboard handler and unregisters the allocation listener when one was
    // registered.
    keyboardHandler.destroy();
    if (orderEntryLogic != null) {
      orderEntryLogic.unregister();
    }
  }

  public void onRecordUpdated(Record r) {
    // All view work for the updated record is posted to the UI thread.
    activityHost.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setupPricePanelOf(AlraFenOrderEntryPresenter.this);
        int orderType = BaseUIUtil.getOrderTypeFromRecord(r, r.getSecondaryTag(), false);
        getPricePanel(AlraFenOrderEntryPresenter.this).updateRecord(r, orderType);
        // Cost impact is refreshed only for primary-only markets.
        if (MktDataAvailability.isPrimaryOnly(r.getMarket())) {
          getSubscriptionOf(AlraFenOrderEntryPresenter.this).refreshCostImpact();
        }
        String pureDescription = SymbolInfo.describeRecord(r);
        // The title changes only when the record yields a description, with the secondary tag
        // appended after it.
        if (StringUtils.isNotEmpty(pureDescription)) {
          CharSequence priceTitle = BaseUIUtil.formatSpannedTitle(pureDescription + " " + r.getSecondaryTag(), pureDescription, activityHost.getActivity(),
                                                                  0.5F);
          updateTitleOf(AlraFenOrderEntryPresenter.this, priceTitle, getOrderSide(AlraFenOrderEntryPresenter.this));
        }
        final String conid = r.getConidText();
        // For a non-empty conid, a clarification is requested with a waiter that overrides
        // nothing.
        if (StringUtils.isNotEmpty(conid)) {
          ClarificationCache.getInstance().request(conid, ContractClarificationOrigin.ORDER, new ClarificationCache.ClarificationWaiter() {
          });
        }
      }
    });
  }

  public void refreshSnapshotButton() {
    PricePanelViewModel panel = pricePanel;
    // A null panel is skipped.
    if (panel != null) {
      panel.updateSnapshotButton();
    }
  }

  /**
   * Carries a trade button's action id until the transmit runs, either at once or from the
   * agreement dialog.
   */
  public final class TransmitRunnable implements Runnable {
    public final Integer action;

    public TransmitRunnable(Integer action) {
      this.action = action;
    }

    @Override
    public void run() {
      // A button without an Integer tag gives a null action, and nothing is sent.
      if (action != null) {
        activityHost.doTransmit(action);
      }
    }
  }

  /**
   * Price panel with an extra price type label. The label's visibility is computed on each record
   * change but applied only when snapshots change.
   */
  public static class AlraFenPricePanelView extends PricePanelViewModel {
    public final TextView priceTypeText;
    public int priceTypeVisibility = View.GONE;

    public AlraFenPricePanelView(Activity activity, View contentView, SymbolInfo symbol, boolean pendingSubscribe) {
      super(activity, contentView, symbol, pendingSubscribe);
      this.priceTypeText = (TextView) contentView.findViewById(atws.app.R.id.priceTypeS);
      BaseUIUtil.setContentDescriptionByMode(priceTypeText, null, "PRICE_TYPE_S");
    }

    @Override
    public void onRecordChanged(Record r) {
      super.onRecordChanged(r); // first call
      // Outside snapshot-only mode the label shows the status text of the record's order type and
      // is visible only for tradable types; in snapshot-only mode it is hidden.
      if (!snapshotOnly) {
        int orderType = BaseUIUtil.getOrderTypeFromRecord(r, r.getSecondaryTag(), false);
        priceTypeVisibility = BaseUIUtil.isTradableType(orderType) ? View.VISIBLE : View.GONE;
        priceTypeText.setText(BaseUIUtil.getStatusText(orderType, false));
      } else {
        priceTypeVisibility = View.GONE;
      }
    }

    @Override
    public void onSnapshotsChanged(final boolean snapshotsEnabled) {
      priceTypeText.setVisibility(priceTypeVisibility);
    }

    @Override
    public void setMarketDataAvailable(boolean mdAvailable) {
      super.setMarketDataAvailable(mdAvailable); // first call
      // The label is clickable only while market data is available.
      priceTypeText.setOnClickListener(mdAvailable ? mdClickListener : null);
    }

    /** Shows the updated record in the price state that its market data gives. */
    public void updateRecord(Record r, int orderType) {
      update(r, orderType);
    }

    public void clearPriceType() {
      // In snapshot-only mode a snapshot is scheduled with no delay; the label text is cleared in
      // both modes.
      if (snapshotOnly) {
        snapshotScheduler.schedule(0L, snapshotTask);
      }
      priceTypeText.setText("");
    }

  }

}
