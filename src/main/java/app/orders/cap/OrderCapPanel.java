/*
 * Builds a form panel for a close-all-positions order and keeps its inputs in sync with each
 * other. The panel binds views in the supplied content view to field objects and registers each in
 * m_caps, most with an id and a default value. Those values are restored from and written back to
 * the active AppStateStore under their ids. Picking an order type calls refresh on the fields that
 * depend on it, so rows appear or hide; the price-type and offset listeners write into the sell
 * and buy row labels. updateSummaryText rewrites the summary line whenever the amount, positions
 * filter or TIF changes. buildOrder reads only the fields that are visible and packs them into a
 * MarketDataRow.
 */
package app.orders.cap;

import account.Account;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.order.MarketDataRow;
import app.watchlist.sync.WatchlistSyncHelper;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderPanelHost;
import atws.shared.activity.orders.OrderStateProvider;
import atws.shared.persistent.AppStateStore;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import orders.ExchangeCapability;
import orders.OrderRule;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.LabeledOption;
import utils.Logger2;
import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderCapPanel {
    /**
     * Adapts the panel's activity and content view to the OrderPanelHost interface; the single
     * instance in m_provider is handed to the field constructors.
     */
    private class Content implements OrderPanelHost {
        Content() {
        }

        @Override
        public void setAccount(Account account) {
            // Account changes are not forwarded to the fields; the call only logs a warning.
            Logger2.warning("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }

        @Override
        public ViewGroup contentView() {
            return m_contentView;
        }

        @Override
        public Activity getActivity() {
            return m_activity;
        }

        @Override
        public View findViewById(int vId) {
            return m_contentView.findViewById(vId);
        }

        /** The activity while it is not going away, else null. */
        @Override
        public Activity getActivityIfSafe() {
            return m_activity != null && !m_activity.isFinishing() ? m_activity : null;
        }
    }

    /**
     * Localized label strings are resolved once, when the class loads. BUY_TEXT takes the
     * offset_label string and is written as the buy row label in initSellLabels.
     */
    public static final String SELL_TEXT = ResourceStrings.getString(StringIds.sell_label);
    public static final String BUY_TEXT = ResourceStrings.getString(StringIds.offset_label);
    public static final String DAY_TEXT = ResourceStrings.getString(StringIds.day);
    public static final String GTC_TEXT = ResourceStrings.getString(StringIds.gtc);

    /**
     * Each format has a NO_CAP and a WITH_CAP form; updateSummaryText picks the WITH_CAP form only
     * when the cap amount is below 100.
     */
    public static final String ORDER_FORMAT_NO_CAP   = ResourceStrings.getString(StringIds.cap_order_format);
    public static final String ORDER_FORMAT_WITH_CAP = ResourceStrings.getString(StringIds.cap_order_amount_format);

    public static final String POSITION_FORMAT_NO_CAP = ResourceStrings.getString(StringIds.cap_position_format);
    public static final String POSITION_FORMAT_WITH_CAP = ResourceStrings.getString(StringIds.cap_position_amount_format);

    public static final String MODEL_ORDER_FORMAT = ResourceStrings.getString(StringIds.cap_model_format);
    public static final String MODEL_ORDER_CAP_FORMAT = ResourceStrings.getString(StringIds.cap_model_amount_format);
    public static final String ALL_ACCOUNTS_TEXT = ResourceStrings.getString(StringIds.all_accounts);

    public static final String GROUP_ORDER_FORMAT = ResourceStrings.getString(StringIds.group_format);

    public static final String UNKNOWN_ACCOUNT_TEXT = ResourceStrings.getString(StringIds.other_account);
    /**
     * Listener that ignores every change, for fields whose edits affect no other view on the
     * panel.
     */
    public static final OrderFieldBase.ValueListener NO_OP_LISTENER = new OrderFieldBase.ValueListener() {
        @Override
        public void onChange(Object oldValue, Object newValue) {
        }
    };
    /**
     * These instances are compared by identity (==) in buildOrder, applyRelativeMode and the
     * refresh overrides, so a selector's value must be one of these same objects for those checks
     * to match.
     */
    public static final OrderRule ORDER_TYPE_LIMIT = new OrderRule("LIMIT");
    public static final OrderRule ORDER_TYPE_MARKET = new OrderRule("MARKET");
    public static final OrderRule ORDER_TYPE_RELATIVE = new OrderRule("RELATIVE");

    /**
     * TIF choices; updateSummaryText tests TIF_GTC with equals to choose between GTC_TEXT and
     * DAY_TEXT.
     */
    public static final ExchangeCapability TIF_DAY = new ExchangeCapability("DAY", 0);
    public static final ExchangeCapability TIF_GTC = new ExchangeCapability("GTC", 1);

    /**
     * The option key is what buildOrder sends as the security type, and the label is the text
     * shown to the user.
     */
    public static final LabeledOption SEC_ALL = new LabeledOption("ALL", ResourceStrings.getString(StringIds.sec_type_all));
    public static final LabeledOption SEC_STOCK = new LabeledOption("Stock", ResourceStrings.getString(StringIds.sec_type_stock));
    public static final LabeledOption SEC_OPTION = new LabeledOption("Option", ResourceStrings.getString(StringIds.sec_type_option));
    public static final LabeledOption SEC_FUTURES = new LabeledOption("Futures", ResourceStrings.getString(StringIds.sec_type_futures));
    public static final LabeledOption SEC_FUTURES_OPTION = new LabeledOption("Futures_Option", ResourceStrings.getString(StringIds.sec_type_futures_option));
    public static final LabeledOption SEC_WARRANT = new LabeledOption("Warrant", ResourceStrings.getString(StringIds.sec_type_warrant));
    public static final LabeledOption SEC_BOND = new LabeledOption("Bond", ResourceStrings.getString(StringIds.sec_type_bond));
    public static final LabeledOption SEC_CRYPTO = new LabeledOption("Crypto", ResourceStrings.getString(StringIds.sec_type_crypto));
    /**
     * SEC_CRYPTO is not in this array; initSecType appends it only when the subscription manager
     * reports crypto support.
     */
    public static final LabeledOption[] SEC_TYPES = new LabeledOption[]{
            SEC_ALL,
            SEC_STOCK,
            SEC_OPTION,
            SEC_FUTURES,
            SEC_FUTURES_OPTION,
            SEC_WARRANT,
            SEC_BOND};

    public static final LabeledOption POSITION_SHORT_LONG = new LabeledOption("SHORT_LONG", ResourceStrings.getString(StringIds.position_short_long));
    public static final LabeledOption POSITION_LONG = new LabeledOption("LONG", ResourceStrings.getString(StringIds.position_long));
    public static final LabeledOption POSITION_SHORT = new LabeledOption("SHORT", ResourceStrings.getString(StringIds.position_short));
    public static final LabeledOption[] POSITION_FILTERS = new LabeledOption[]{
            POSITION_SHORT_LONG,
            POSITION_LONG,
            POSITION_SHORT};

    /**
     * PRICE_NONE hides the sell limit offset and its dependent rows. Combined with the LIMIT order
     * type, it makes buildOrder refuse to build an order.
     */
    public static final LabeledOption PRICE_NONE = new LabeledOption("NONE", ResourceStrings.getString(StringIds.price_none));
    public static final LabeledOption PRICE_BID = new LabeledOption("BID", ResourceStrings.getString(StringIds.price_bid));
    public static final LabeledOption PRICE_ASK = new LabeledOption("ASK", ResourceStrings.getString(StringIds.price_ask));
    public static final LabeledOption PRICE_BID_ASK_MID = new LabeledOption("BIDASK_MIDPOINT", ResourceStrings.getString(StringIds.price_bid_ask_midpoint));
    public static final LabeledOption[] PRICE_TYPES = new LabeledOption[]{
            PRICE_NONE,
            PRICE_BID,
            PRICE_ASK,
            PRICE_BID_ASK_MID};

    /**
     * Passed to both date editors. It always reports a new order, and reports manual order time as
     * supported according to the account current at the time of the call.
     */
    public final static OrderStateProvider MANUAL_TIME_SUPPORT = new OrderStateProvider() {
        @Override
        public boolean isManualOrderTimeSupported() {
            return Account.supportsManualOrderTime(ConnectionController.getInstance().getCurrentAccount());
        }

        @Override
        public boolean isNewOrder() {
            return true;
        }
    };

    public Activity m_activity;
    public View m_sellRowLabel;
    public TextView m_summaryView;
    public View m_sectionAmountView;
    public View m_sectionSecTypeView;
    public View m_sectionPositionsView;
    public View m_sectionOrderTypeView;
    public View m_sectionOffsetView;
    public View m_sectionSellLimitView;
    public View m_sectionSellLimitTypeView;
    public View m_sectionTifView;
    public TextView m_sellLabelView;
    public TextView m_sellLimitValueView;
    public QuantityField m_amountCap;
    public KeyValueField m_secTypeCap;
    public KeyValueField m_positionsCap;
    public OrderSelectorField m_orderTypeCap;
    public NumericField m_relOffsetCap;
    public OrderSelectorField m_relReplacementCap;
    public KeyValueField m_sellLimitTypeCap;
    public NumericField m_sellLimitOffsetCap;
    public View m_buyRowLabel;
    public OrderRefField m_tifCap;
    public DateField m_sellLimitOffsetEditor;
    public DateField m_buyLimitOffsetEditor;
    public ViewGroup m_contentView;
    public OrderPanelHost m_provider = new OrderCapPanel.Content();
    /**
     * Each field registered here is reset, restored and saved in insertion order. Fields added
     * through addCap get an id and a default value; the two date editors are appended directly.
     */
    public List m_caps = new ArrayList();
    /**
     * Runs when the sell limit type changes. It first refreshes the offset field so its rows
     * follow the new type, then copies the chosen type's label into the sell row. For example,
     * with ASK selected, sellPriceBidAsk() returns PRICE_ASK and its label is shown. Any value
     * matching none of the three goes to the NONE label.
     */
    public OrderFieldBase.ValueListener m_valueListener = new OrderFieldBase.ValueListener() {
        @Override
        public void onChange(Object oldValue, Object newValue) {
            m_sellLimitOffsetCap.refresh();
            LabeledOption appliedSellLimitType = (LabeledOption) m_sellLimitTypeCap.getValue();
            if (sellPriceBid() == appliedSellLimitType) {
                m_sellLabelView.setText((CharSequence) sellPriceBid().getLabel());
            } else if (sellPriceBidAsk() == appliedSellLimitType) {
                m_sellLabelView.setText((CharSequence) sellPriceBidAsk().getLabel());
            } else if (sellPriceBidAskMid() == appliedSellLimitType) {
                m_sellLabelView.setText((CharSequence) sellPriceBidAskMid().getLabel());
            } else {
                m_sellLabelView.setText((CharSequence) sellPriceNone().getLabel());
            }
        }
    };
    /**
     * Shows the sell limit offset negated in the buy row value view; for example, an offset of
     * 0.25 is formatted as -0.25.
     */
    public OrderFieldBase.ValueListener m_offsetListener = new OrderFieldBase.ValueListener() {
        @Override
        public void onChange(Object oldValue, Object newValue) {
            Double offsetValue = (Double) m_sellLimitOffsetCap.getValue();
            String text = m_sellLimitOffsetCap.formatValue(0.0 - offsetValue);
            m_sellLimitValueView.setText(text);
        }
    };

    /**
     * Resets every registered field, in registration order.
     */
    public void resetCaps() {
        Iterator iter = m_caps.iterator();
        while (iter.hasNext()) {
            CapItem item = (CapItem) iter.next();
            item.reset();
        }
    }

    /**
     * Builds all fields at once, so contentView must already contain every view id that init looks
     * up.
     */
    public OrderCapPanel(Activity activity, ViewGroup contentView, String buyOffset, String sellOffset) {
        m_activity = activity;
        m_contentView = contentView;
        init(buyOffset, sellOffset);
    }

    /**
     * Order matters here. initSellLabels runs before any field because the listeners write into
     * m_sellLabelView and m_sellLimitValueView. initOrderType runs before the relative and
     * sell-limit fields, whose refresh overrides read m_orderTypeCap. The two offset editors come
     * last and take their starting values from the constructor arguments.
     */
    public void init(String buyOffset, String sellOffset) {
        m_sectionAmountView = m_contentView.findViewById(ViewIds.section_amount);
        m_sectionSecTypeView = m_contentView.findViewById(ViewIds.section_sec_type);
        m_sectionPositionsView = m_contentView.findViewById(ViewIds.section_positions);
        m_sectionSellLimitTypeView = m_contentView.findViewById(ViewIds.section_sell_limit_type);
        m_sectionTifView = m_contentView.findViewById(ViewIds.section_tif);
        m_sectionOrderTypeView = m_contentView.findViewById(ViewIds.section_order_type);
        m_sectionOffsetView = m_contentView.findViewById(ViewIds.section_offset);
        m_summaryView = (TextView) m_contentView.findViewById(ViewIds.summary);
        initAccountLabel();
        initSellLabels();
        initCapAmount();
        initSecType();
        initPositionsFilter();
        initOrderType();
        initRelOffset();
        initRelReplacement();
        initTif();
        initSellLimitType();
        initSellLimitOffset();
        initBuyOffset(buyOffset);
        initSellOffset(sellOffset);
    }

    /**
     * With account aliases enabled, the display name is shown. Otherwise the id "All" becomes
     * ALL_ACCOUNTS_TEXT and any other id is shown as it is. With no current account, a fixed
     * message is shown. The result is wrapped in parentheses.
     */
    public final void initAccountLabel() {
        Account acct = ConnectionController.getInstance().getCurrentAccount();
        String text;
        if (acct != null) {
            if (ConnectionController.getInstance().getSubscriptionManager().useAccountAlias()) {
                text = acct.getDisplayName();
            } else {
                text = StringUtils.equalsText(acct.getAccountId(), "All") ? ALL_ACCOUNTS_TEXT : acct.getAccountId();
            }
        } else {
            text = "No account selected";
        }
        text = "(" + text + ")";
        TextView tv = (TextView) m_contentView.findViewById(ViewIds.account_label);
        tv.setText(text);
    }

    /**
     * Both the value listener and the text watcher update the summary, so the summary follows
     * typing as well as committed values.
     */
    public final void initCapAmount() {
        View capView = m_contentView.findViewById(ViewIds.cap_amount_field);
        setLabelText(capView, ViewIds.label, StringIds.cap_amount);
        m_amountCap = new QuantityField(m_provider.contentView(),
                m_activity, null,
                capView, new OrderFieldBase.ValueListener() {
            @Override
            public void onChange(Object oldValue, Object newValue) {
                updateSummaryText();
            }
        },
                new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSummaryText();
            }
        });
        // The default of 100 sits exactly at the cap boundary; updateSummaryText treats only
        // amounts below 100 as capped, so the default gives the no-cap wording.
        addCap(m_amountCap, "cap_amount", Integer.valueOf(100));
    }

    /**
     * Registers the field for reset and persistence and gives it the id used as its storage key
     * and the default used when nothing is stored.
     */
    public final void addCap(CapItem cap, String id, Object defaultValue) {
        m_caps.add(cap);
        cap.setId(id);
        cap.setDefaultValue(defaultValue);
    }

    /**
     * Sets the text of the label child idToLabel inside capView to the resource string idText.
     */
    public final void setLabelText(View capView, int idToLabel, int idText) {
        TextView t = (TextView) capView.findViewById(idToLabel);
        t.setText(ResourceStrings.getString(idText));
    }

    /**
     * Both rows share a layout with label and value children. The sell row value shows the
     * selected price type's label. The buy row value is kept as m_sellLimitValueView and shows the
     * negated offset.
     */
    public final void initSellLabels() {
        m_sectionSellLimitView = m_contentView.findViewById(ViewIds.section_sell_limit);
        m_sellRowLabel = m_contentView.findViewById(ViewIds.sell_row_label);
        TextView t = (TextView) m_sellRowLabel.findViewById(ViewIds.label);
        t.setText(SELL_TEXT);
        m_sellLabelView = (TextView) m_sellRowLabel.findViewById(ViewIds.value);

        m_buyRowLabel = m_contentView.findViewById(ViewIds.buy_row_label);
        t = (TextView) m_buyRowLabel.findViewById(ViewIds.label);
        t.setText(BUY_TEXT);
        m_sellLimitValueView = (TextView) m_buyRowLabel.findViewById(ViewIds.value);
    }

    /**
     * Besides its own value, this field's refresh controls the visibility of several unrelated
     * sections.
     */
    public final void initSellLimitOffset() {
        View capView = m_contentView.findViewById(ViewIds.sell_limit_offset_field);
        setLabelText(capView, ViewIds.label, StringIds.offset_label);
        m_sellLimitOffsetCap = new NumericField(m_provider.contentView(), null,
                m_activity, null, capView,
                Integer.MAX_VALUE, ViewIds.value, ViewIds.numeric_decrease, ViewIds.numeric_increase,
                ViewIds.numeric_container, ViewIds.numeric_editor, m_offsetListener) {
            @Override
            public void refresh() {
                // The box is shown only while the sell limit type field is visible and its value
                // is not NONE. A MARKET order hides the type field, so it hides these rows too.
                boolean isBoxAvailable = m_sellLimitTypeCap.isVisible() && (m_sellLimitTypeCap.getValue() != sellPriceNone());
                int visibility = isBoxAvailable ? View.VISIBLE : View.GONE;
                // The TIF, positions, sell and buy row and sell-limit sections all share the
                // offset's visibility.
                m_sectionTifView.setVisibility(visibility);
                m_sectionPositionsView.setVisibility(visibility);
                m_sellRowLabel.setVisibility(visibility);
                m_buyRowLabel.setVisibility(visibility);
                m_sectionSellLimitView.setVisibility(visibility);
                setVisible(isBoxAvailable);
            }
        };
        addCap(m_sellLimitOffsetCap, "cap_sell_limit_offset", Double.valueOf(0.0));
    }

    /**
     * The price type list keeps PRICE_TYPES order: NONE, BID, ASK, midpoint.
     */
    public final void initSellLimitType() {
        View capView = m_contentView.findViewById(ViewIds.sell_limit_type_field);
        setLabelText(capView, ViewIds.label, StringIds.sell_limit_type);
        List data = Arrays.asList(PRICE_TYPES);

        m_sellLimitTypeCap = new KeyValueField(m_provider,
                data,
                capView,
                m_valueListener) {
            @Override
            public void refresh() {
                // The sell limit type is hidden only for MARKET; LIMIT and RELATIVE both show it.
                boolean visible = m_orderTypeCap.getValue() != orderTypeMarket();
                setVisible(visible);
                m_sectionSellLimitTypeView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        };
        // Defaults to BID, so a fresh LIMIT order passes the limit-price check in buildOrder.
        addCap(m_sellLimitTypeCap, "cap_sell_limit_type", PRICE_BID);
    }

    /**
     * The editor's refresh also shows or hides the offset section to match the editor's own
     * visibility.
     */
    public final void initSellOffset(String sellOffset) {
        View capView = m_contentView.findViewById(ViewIds.sell_offset_field);
        m_sellLimitOffsetEditor = new DateField(MANUAL_TIME_SUPPORT, m_activity,
                capView, NO_OP_LISTENER) {
            @Override
            public void refresh() {
                super.refresh();
                BaseUIUtil.setVisibleOrGone(m_sectionOffsetView, isVisible());
            }
        };

        setLabelText(capView, ViewIds.label, StringIds.sell_offset);
        // The info button is made visible, and tapping it opens a dialog built from the
        // sell_offset_info string.
        View clearButton = capView.findViewById(ViewIds.info_button);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseUIUtil.createDialogFromRes(m_activity, StringIds.sell_offset_info, null).show();
            }
        });

        // Added without addCap, so no id or default is assigned here. Its starting value comes
        // from sellOffset when that string is non-empty; otherwise it is derived from the current
        // account's allocation.
        m_caps.add(m_sellLimitOffsetEditor);
        if (StringUtils.isNotEmpty(sellOffset)) {
            m_sellLimitOffsetEditor.setValue(m_sellLimitOffsetEditor.parseValue(sellOffset));
        } else {
            m_sellLimitOffsetEditor.applyAllocation(ConnectionController.getInstance().getCurrentAccount());
        }
    }

    /**
     * Mirrors initSellOffset, except that its refresh toggles the order-type section and it has no
     * info button.
     */
    public final void initBuyOffset(String buyOffset) {
        View capView = m_contentView.findViewById(ViewIds.buy_offset_field);
        m_buyLimitOffsetEditor = new DateField(MANUAL_TIME_SUPPORT, m_activity,
                capView, NO_OP_LISTENER) {
            @Override
            public void refresh() {
                super.refresh();
                BaseUIUtil.setVisibleOrGone(m_sectionOrderTypeView, isVisible());
            }
        };

        setLabelText(capView, ViewIds.label, StringIds.buy_offset);
        // Also added without addCap. The value comes from buyOffset when non-empty, else from the
        // current account's allocation.
        m_caps.add(m_buyLimitOffsetEditor);
        if (StringUtils.isNotEmpty(buyOffset)) {
            m_buyLimitOffsetEditor.setValue(m_buyLimitOffsetEditor.parseValue(buyOffset));
        } else {
            m_buyLimitOffsetEditor.applyAllocation(ConnectionController.getInstance().getCurrentAccount());
        }
    }

    /**
     * The order type drives visibility elsewhere on the panel. Its listener refreshes the relative
     * offset, replacement, sell limit type and sell limit offset, in that order. The sell limit
     * type is refreshed before the offset because the offset's refresh reads whether the type
     * field is visible.
     */
    public final void initOrderType() {
        View capView = m_contentView.findViewById(ViewIds.order_type_field);
        setLabelText(capView, ViewIds.label, StringIds.order_type);
        ArrayList rl = new ArrayList();
        rl.add(ORDER_TYPE_LIMIT);
        rl.add(ORDER_TYPE_MARKET);
        rl.add(ORDER_TYPE_RELATIVE);
        m_orderTypeCap = new OrderSelectorField(m_provider,
                rl, capView,
                ViewIds.selector_container, ViewIds.value, ViewIds.selector_arrow,
                new OrderFieldBase.ValueListener() {
            @Override
            public void onChange(Object oldValue, Object newValue) {
                m_relOffsetCap.refresh();
                m_relReplacementCap.refresh();
                m_sellLimitTypeCap.refresh();
                m_sellLimitOffsetCap.refresh();
            }
        });
        addCap(m_orderTypeCap, "cap_order_type", ORDER_TYPE_LIMIT);
    }

    /**
     * These static accessors return the shared constants, so identity comparisons against them
     * match the values the fields hold.
     */
    public static LabeledOption sellPriceBidAskMid() {
        return PRICE_BID_ASK_MID;
    }

    public static LabeledOption sellPriceBidAsk() {
        return PRICE_ASK;
    }

    public static LabeledOption sellPriceBid() {
        return PRICE_BID;
    }

    public static LabeledOption sellPriceNone() {
        return PRICE_NONE;
    }

    public static OrderRule orderTypeMarket() {
        return ORDER_TYPE_MARKET;
    }

    /**
     * Changes update the summary because the positions label appears in the position and model
     * summary formats.
     */
    public final void initPositionsFilter() {
        View capView = m_contentView.findViewById(ViewIds.positions_field);
        List data = Arrays.asList(POSITION_FILTERS);
        m_positionsCap = new KeyValueField(m_provider, data, capView,
                new OrderFieldBase.ValueListener() {
            @Override
            public void onChange(Object oldValue, Object newValue) {
                updateSummaryText();
            }
        });

        addCap(m_positionsCap, "cap_positions_filter", POSITION_SHORT_LONG);
    }

    /**
     * Shown only for the RELATIVE order type. Its refresh shows or hides the amount section along
     * with the field.
     */
    public final void initRelOffset() {
        View capView = m_contentView.findViewById(ViewIds.rel_offset_field);
        setLabelText(capView, ViewIds.label, StringIds.offset_label);
        m_relOffsetCap = new NumericField(m_provider.contentView(), null, m_activity,
                null, capView,
                Integer.MAX_VALUE, ViewIds.value, ViewIds.numeric_decrease, ViewIds.numeric_increase,
                ViewIds.numeric_container, ViewIds.numeric_editor,
                NO_OP_LISTENER) {
            @Override
            public void refresh() {
                applyRelativeMode(this, getSectionAmountView(OrderCapPanel.this));
            }
        };
        addCap(m_relOffsetCap, "cap_rel_offset", Double.valueOf(0.0));
    }

    // Shows the field and its row only while the RELATIVE order type is selected
    public final void applyRelativeMode(OrderFieldBase field,
                                   View logicalGroup) {
        // Identity comparison: the field is visible only when the selector holds the
        // ORDER_TYPE_RELATIVE instance itself.
        boolean visible = m_orderTypeCap.getValue() == ORDER_TYPE_RELATIVE;
        field.setVisible(visible);
        logicalGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Static accessor so the anonymous field subclasses can reach the panel's section view through
     * OrderCapPanel.this.
     */
    public static View getSectionAmountView(OrderCapPanel host) {
        return host.m_sectionAmountView;
    }

    /**
     * The replacement order type offers LIMIT or MARKET. Like the relative offset, it is visible
     * only for RELATIVE, but it shows or hides the security-type section.
     */
    public final void initRelReplacement() {
        View relReplcacementField = m_contentView.findViewById(ViewIds.rel_replacement_field);
        setLabelText(relReplcacementField, ViewIds.label, StringIds.rel_replacement);
        ArrayList rl = new ArrayList();
        rl.add(ORDER_TYPE_LIMIT);
        rl.add(ORDER_TYPE_MARKET);
        m_relReplacementCap = new OrderSelectorField(m_provider,
                rl, relReplcacementField,
                ViewIds.selector_container, ViewIds.value, ViewIds.selector_arrow,
                NO_OP_LISTENER) {
            @Override
            public void refresh() {
                applyRelativeMode(this, getSectionSecTypeView(OrderCapPanel.this));
            }
        };
        addCap(m_relReplacementCap, "cap_rel_replacement", ORDER_TYPE_LIMIT);
    }

    public static View getSectionSecTypeView(OrderCapPanel host) {
        return host.m_sectionSecTypeView;
    }

    public final void initSecType() {
        View secTypesField = m_contentView.findViewById(ViewIds.sec_type_field);
        setLabelText(secTypesField, ViewIds.label, StringIds.sec_type);

        // The options are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and adding SEC_CRYPTO to it would throw UnsupportedOperationException.
        List<LabeledOption> data = new ArrayList<LabeledOption>(Arrays.asList(SEC_TYPES));
        if (ConnectionController.getInstance().getSubscriptionManager().isCryptoSupported()) {
            data.add(SEC_CRYPTO);
        }

        m_secTypeCap = new KeyValueField(m_provider, data, secTypesField,
                NO_OP_LISTENER);
        addCap(m_secTypeCap, "cap_sectype", SEC_ALL);
    }

    /**
     * Changes update the summary, because choosing GTC both turns on the order-group wording and
     * switches the TIF text.
     */
    public final void initTif() {
        View capView = m_contentView.findViewById(ViewIds.tif_field);
        setLabelText(capView, ViewIds.label, StringIds.tif);
        ArrayList rl = new ArrayList();
        rl.add(TIF_DAY);
        rl.add(TIF_GTC);

        m_tifCap = new OrderRefField(m_provider, rl,
                capView,
                ViewIds.selector_container, ViewIds.value, ViewIds.selector_arrow,
                new OrderFieldBase.ValueListener() {
            @Override
            public void onChange(Object oldValue, Object newValue) {
                updateSummaryText();
            }
        }, "Close All Position");
        addCap(m_tifCap, "cap_tif", TIF_DAY);
    }

    /**
     * Returns null after a toast when a LIMIT order has no limit price type. Otherwise each
     * optional value is sent only while its field is visible, and null when hidden. For example,
     * with MARKET selected the relative offset and replacement are hidden, and the sell limit
     * type, offset and their rows are hidden through refresh, so all four are null.
     */
    public MarketDataRow buildOrder() {
        if ((m_orderTypeCap.getValue() == ORDER_TYPE_LIMIT) && (m_sellLimitTypeCap.getValue() == sellPriceNone())) {
            String message = ResourceStrings.getString(StringIds.limit_price_required);
            Toast.makeText(m_activity, message, Toast.LENGTH_LONG).show();
            return null;
        }

        Integer amount = (Integer) m_amountCap.getValue();
        // The keys of the option values are sent, not their display labels.
        String secType = (String) ((LabeledOption) m_secTypeCap.getValue()).getKey();
        String posType = (String) ((LabeledOption) m_positionsCap.getValue()).getKey();

        OrderRule orderType = m_orderTypeCap.getValue();
        String orderTypeStr = orderType.getToken().getKey();

        Double relOffset = m_relOffsetCap.isVisible() ? (Double) m_relOffsetCap.getValue() : null;
        String replacementType = m_relReplacementCap.isVisible() ? m_relReplacementCap.getValue().getToken().getKey() : null;
        // The TIF code is taken from the selected capability's exchange.
        String tif = ((ExchangeCapability) m_tifCap.getValue()).getExchange().getCode();

        String sellLimitType = m_sellLimitTypeCap.isVisible() ? (String) ((LabeledOption) m_sellLimitTypeCap.getValue()).getKey() : null;
        Double sellOffset = m_sellLimitOffsetCap.isVisible() ? (Double) m_sellLimitOffsetCap.getValue() : null;
        // Order times are sent only while the date editors are visible, as set by their last
        // refresh.
        Long buyOrderTime = m_buyLimitOffsetEditor.isVisible() ? m_buyLimitOffsetEditor.getTimeMillis() : null;
        Long sellOrderTime = m_sellLimitOffsetEditor.isVisible() ? m_sellLimitOffsetEditor.getTimeMillis() : null;

        MarketDataRow order = new MarketDataRow(
                amount,
                secType,
                posType,
                orderTypeStr,
                relOffset,
                replacementType,
                tif,
                sellLimitType,
                sellOffset,
                buyOrderTime,
                sellOrderTime);
        return order;
    }

    /**
     * Order-group wording is used when the subscription enables order groups, when GTC is
     * selected, or when server events report an active order group.
     */
    public final void updateSummaryText() {
        ConnectionController connector = ConnectionController.getInstance();
        boolean gtcSelected = TIF_GTC.equals(m_tifCap.getValue());
        boolean orderGroup = connector.getSubscriptionManager().isOrderGroupEnabled() ||
                gtcSelected || connector.getServerEventsInstance().isOrderGroupActive();

        Integer amount = (Integer) m_amountCap.getValue();
        Account acct = connector.getCurrentAccount();
        // Without an amount or an account the method returns early, and the summary keeps its
        // previous text.
        if ((amount == null) || (acct == null)) {
            return;
        }
        // Only amounts below 100 count as a cap: 100 gives the NO_CAP format, while 75 gives the
        // WITH_CAP format with 75 filled in.
        boolean orderCapEnabled = amount.intValue() < 100;
        AllocationDetailsHolder.AllocationType type = acct.getAllocationType();
        String acctId = acct.getAccountId();

        // Model allocations are handled first and return early. They always describe the positions
        // label and account id, whatever the order-group state.
        if (StringUtils.equal(AllocationDetailsHolder.AllocationType.MODEL, type)) {
            String description;
            if (orderCapEnabled) {
                Object val = ((LabeledOption) m_positionsCap.getValue()).getLabel();
                description = String.format(NumberUtils.FORMAT_LOCALE, MODEL_ORDER_CAP_FORMAT, amount, val, acctId);
            } else {
                Object val = ((LabeledOption) m_positionsCap.getValue()).getLabel();
                description = String.format(NumberUtils.FORMAT_LOCALE, MODEL_ORDER_FORMAT, val, acctId);
            }

            m_summaryView.setText(description);
            return; // model account requires special case
        }

        // Without model allocation: all accounts gives ALL_ACCOUNTS_TEXT, a group allocation gives
        // the group format with the account id, and anything else gives UNKNOWN_ACCOUNT_TEXT.
        String accountDescription = null;
        if (acct.isAllAccounts()) {
            accountDescription = ALL_ACCOUNTS_TEXT;
        } else {
            if (StringUtils.equal(AllocationDetailsHolder.AllocationType.GROUP, type)) {
                accountDescription = String.format(GROUP_ORDER_FORMAT, acctId);
            } else {
                accountDescription = UNKNOWN_ACCOUNT_TEXT;
            }
        }

        String description;
        // The order-group formats name the account and the TIF; the other formats name the
        // positions filter instead.
        if (orderGroup) {
            if (orderCapEnabled) {
                description = String.format(NumberUtils.FORMAT_LOCALE, ORDER_FORMAT_WITH_CAP, accountDescription, amount,
                        gtcSelected ? GTC_TEXT : DAY_TEXT);
            } else {
                description = String.format(NumberUtils.FORMAT_LOCALE, ORDER_FORMAT_NO_CAP, accountDescription, gtcSelected ? GTC_TEXT : DAY_TEXT);
            }
        } else {
            if (orderCapEnabled) {
                Object val = ((LabeledOption) m_positionsCap.getValue()).getLabel();
                description = String.format(NumberUtils.FORMAT_LOCALE, POSITION_FORMAT_WITH_CAP, amount, val);
            } else {
                Object val = ((LabeledOption) m_positionsCap.getValue()).getLabel();
                description = String.format(NumberUtils.FORMAT_LOCALE, POSITION_FORMAT_NO_CAP, val);
            }
        }

        m_summaryView.setText(description);
    }

    /**
     * Returns the sell date editor's value as text, through its getValueString.
     */
    public String getSellOffsetValue() {
        return m_sellLimitOffsetEditor.getValueString();
    }

    /**
     * Returns the buy date editor's value as text, through its getValueString.
     */
    public String getBuyOffsetValue() {
        return m_buyLimitOffsetEditor.getValueString();
    }

    /**
     * Runs both listeners against the current values, so the sell and buy row labels match values
     * that were set without going through the listeners. The field is passed as oldValue; both
     * listeners ignore their arguments.
     */
    public final void notifyCapListeners() {
        m_valueListener.onChange(m_sellLimitTypeCap, m_sellLimitTypeCap.getValue());
        m_offsetListener.onChange(m_sellLimitOffsetCap, m_sellLimitOffsetCap.getValue());
    }

    /**
     * Does nothing when there is no active config. Each field with a non-empty id gets its stored
     * string parsed, or its default when nothing is stored. Every field is refreshed, even one
     * without an id.
     */
    public void loadFromPersistent() {
        AppStateStore config = WatchlistSyncHelper.getActiveConfig();
        if (config != null) {
            Map restored = config.loadCloseAllPositions();
            // m_caps order matters here. The order type is set before the relative fields and the
            // sell limit type refresh, and the sell limit type is set before the offset's refresh
            // reads it.
            for (Iterator iter = m_caps.iterator(); iter.hasNext();) {
                CapItem capItem = (CapItem) iter.next();
                String id = capItem.getId();
                if (StringUtils.isNotEmpty(id)) {
                    String keysVal = (String) restored.get(id);
                    capItem.setValue(StringUtils.isNotEmpty(keysVal) ? capItem.parseValue(keysVal) : capItem.getDefaultValue());
                }
                capItem.refresh();
            }
            // The listeners and the summary run once all fields hold their restored values.
            notifyCapListeners();
            updateSummaryText();
        }
    }

    /**
     * The stored map is loaded first and only entries keyed by field ids are overwritten, so other
     * keys in the same map are kept when it is saved back.
     */
    public void saveToPersistent() {
        AppStateStore config = WatchlistSyncHelper.getActiveConfig();
        if (config != null) {
            Map toSave = config.loadCloseAllPositions();
            for (Iterator iter = m_caps.iterator(); iter.hasNext();) {
                CapItem capItem = (CapItem) iter.next();
                String id = capItem.getId();
                if (StringUtils.isNotEmpty(id)) {
                    // Each field is stored as text from getValueString under its id; fields with
                    // an empty id are not stored.
                    toSave.put(id, capItem.getValueString());
                }
            }
            config.saveCloseAllPositions(toSave);
        }
    }
}
