/*
 * Hosts the book-trader order entry screen, drawn transparent. onCreateGuarded builds an
 * AlraFenFragment as the presenter from the intent, colors the toolbar, tabs and status bar by its
 * order side, then binds it to getSubscription. getSubscription lazily locates or creates the
 * subscription from the presenter's contract and order data, so the presenter must exist before
 * its first call. Transmit, record updates, the snapshot button, dialogs and price-panel refreshes
 * are forwarded to the presenter. m_changedByUser is set through changedByUser and carried across
 * recreation in the saved-state bundle under CHANGED_BY_USER_KEY. The config menu holds a
 * symbol-transactions action, an order-confirmation checkbox and an optional exchange-codes
 * toggle.
 */
package atws.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import control.ConnectionController;
import control.Record;

import text.QuoteUtils;

import app.alrafen.AlraFenOrderEntrySubscriptionLogic;
import app.alrafen.OrderEntryActivityHost;
import app.fenvenia.AlraFenFragment;
import app.fenvenia.AlraFenOrderEntryPresenter;
import app.fenvenia.AlraFenOrderEntrySubscription;
import app.contract.select.ContractSelectedParcelable;
import app.contracts.SecType;
import app.contracts.SymbolInfo;
import app.resources2.ResourceStrings;

import utils.Logger2;
import utils.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

public class AlraFenOrderEntryActivity extends BaseAlraFenActivity<AlraFenOrderEntrySubscription> implements OrderEntryActivityHost, AlraFenOrderEntrySubscriptionLogic.SnapshotListener, ConfigMenuHost {
    private AlraFenOrderEntryPresenter m_logic;
    private AlraFenOrderEntrySubscription m_subscription;
    private boolean m_changedByUser = false;
    private static final String CHANGED_BY_USER_KEY = "changed_by_user";
    private int m_bgColor;
    private int m_statusBarColor;
    private int m_tabIndicatorColor;

    @Override
    public AlraFenOrderEntrySubscription getSubscription() {
        // The subscription is created once and cached. Creation reads m_logic, so a first call
        // before onCreateGuarded builds the presenter throws when no subscription is located.
        if (m_subscription == null) {
            AlraFenOrderEntrySubscription subscription = locateSubscription();
            m_subscription = subscription == null ? new AlraFenOrderEntrySubscription(createSubscriptionKey(),
                    SecType.fromCode(m_logic.secTypeCode()),
                    m_logic.conidExchange(), m_logic.orderSize(), m_logic.getOrderSideChar(), m_logic.isRestricted(), m_logic.getRecord(), m_logic.getOrderData()) : subscription;
        }
        return m_subscription;
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        m_changedByUser = changedByUser;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> res = new ArrayList<>();
        // The transactions action is added only when the presenter exists and describeRecord
        // yields a non-empty symbol.
        if (m_logic != null) {
            String symbolText = SymbolInfo.describeRecord(m_logic.getRecord());
            if (!QuoteUtils.isEmpty(symbolText)) {
                res.add(new PageConfigContext(ResourceStrings.getFormatted(R.string.SYMBOL_TRANSACTIONS, symbolText), PageConfigContext.PageConfigType.ACTION, () -> {
                    openJaltaVio();
                    dismissPageConfigurationDialog();
                }, null, "SymbolTransactions", 2131232051));
            }
        }
        res.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        // A note or warning on the record forces confirmation. For example, a record with a
        // warning gives true, so the checkbox shows checked whatever the presenter holds, and
        // false is passed in the next boolean position.
        boolean shouldUseOrderConfirmation = !QuoteUtils.isEmpty(m_logic.getRecord().getNote()) || !QuoteUtils.isEmpty(m_logic.getRecord().getWarning());
        boolean value = shouldUseOrderConfirmation || m_logic.isConfirmationEnabled();
        res.add(new PageConfigContext(ResourceStrings.getString(R.string.ORDER_CONFIRMATION), PageConfigContext.PageConfigType.CHECK_BOX, m_logic::toggleUseOrderLimit, value, !shouldUseOrderConfirmation, "Confirm"));
        PersistentStorage storage = UserPersistentStorage.instance();
        // The exchange-codes toggle is offered only when the subscription manager allows exchange
        // codes, the order is not restricted and user storage exists.
        if (ConnectionController.getInstance().getSubscriptionManager().allowExchangeCodes() && !m_logic.isRestricted() && storage != null) {
            // Storage is fetched again when the task runs. The stored flag is flipped, then the
            // price panel is refreshed with the new value.
            Runnable switchTask = () -> {
                PersistentStorage userPersistentStorage = null;
                userPersistentStorage = UserPersistentStorage.instance();
                if (userPersistentStorage != null) {
                    userPersistentStorage.setShowExchangeCodes(!userPersistentStorage.showExchangeCodes());
                }
                m_logic.refreshPricePanel(userPersistentStorage.showExchangeCodes());
            };
            // The checkbox shows the stored flag as it was when the menu was built.
            res.add(new PageConfigContext(ResourceStrings.getString(R.string.EXCHANGE_CODES), PageConfigContext.PageConfigType.CHECK_BOX_DISMISS, switchTask, storage.showExchangeCodes(), "ShowConsolidaedExchange"));
        }

        res.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        return res;
    }

    @Override
    public View contentView() {
        // Returns null, unlike the modify screen, which returns the decor view.
        return null;
    }

    @Override
    public TextView getTitleView() {
        TwsToolbar twsToolbar = getTwsToolbar();
        // Null when there is no toolbar or its title view is not a TextView.
        return twsToolbar != null && twsToolbar.getTitleView() instanceof TextView ? (TextView) twsToolbar.getTitleView() : null;
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.onCreateDialog(id);
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_order_editor);
        new SnackbarHelper().attach(this, findViewById(R.id.container));
        // The presenter must be built before side() and getSubscription are used below, as both
        // read it.
        m_logic = new AlraFenFragment(this, getIntent());
        // 'B' selects the blue shades; any other side char selects the red ones.
        final boolean isBuy = side() == 'B';
        m_bgColor = BaseUIUtil.getColorFromAttr(this, isBuy ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getColorFromAttr(this, isBuy ? R.attr.buy_blue_60 : R.attr.common_red_60);
        m_tabIndicatorColor = BaseUIUtil.getColorFromAttr(this, isBuy ? R.attr.buy_blue_100 : R.attr.common_red_100);
        // This is normally the first getSubscription call, which creates or locates the
        // subscription.
        m_logic.bindSubscription(getSubscription());
        View tabView = findViewById(R.id.tabs);
        // The title joins the side's name and the ORDER string with a space.
        getTwsToolbar().setTitleText(BaseUIUtil.sideName(side())+" "+ResourceStrings.getString(R.string.ORDER));
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tabView.setBackgroundColor(m_bgColor);
        TabLayout tabLayout = (TabLayout) tabView;
        tabLayout.setSelectedTabIndicatorColor(m_tabIndicatorColor);
        int textColor = BaseUIUtil.getColorFromAttr(getActivity(), R.attr.primary_text);
        // Selected and unselected tabs get the same text color, so only the indicator color marks
        // the selected tab.
        tabLayout.setTabTextColors(textColor, textColor);
        tintStatusBar(m_statusBarColor, false);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Guards against a destroy that comes before the presenter was built.
        if (m_logic != null) {
            m_logic.release();
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        // Defaults to false when the bundle lacks the key.
        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY, false);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        PersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            // Re-reading the stored flag on each resume keeps the price panel in step with toggles
            // made while the screen was away.
            m_logic.refreshPricePanel(storage.showExchangeCodes());
        } else {
            Logger2.err("UserPersistentStorage instance is null.");
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Current selections are pushed into the presenter before state is saved;
        // storeSelectedValues makes the same call.
        m_logic.prepareTransmit();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Reads the field rather than getSubscription, so no subscription is created here. A
        // preview is requested only when permission was granted and one is pending; runOnUiThread
        // runs it at once on the UI thread, or posts it there otherwise.
        if (granted && m_subscription != null && m_subscription.hasPendingPreview()) {
            runOnUiThread(() -> m_logic.requestOrderPreview());
        }
    }

    public void openJaltaVio() {
        // Opens the orders page without trades, filtered by symbol, using the intent's contract
        // details, conidExchange and symbol extras.
        startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                .contractDetails((ContractSelectedParcelable) getIntent().getParcelableExtra("atws.contractdetails.data"))
                .conidExchange(getIntent().getStringExtra("atws.activity.conidExchange"))
                .symbol(getIntent().getStringExtra("atws.activity.symbol")).withTrades(false).filterBySymbol(true).build(this));
    }

    public char side() {
        return m_logic.getOrderSideChar();
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    public void storeSelectedValues() {
        m_logic.prepareTransmit();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void transmitImpl(int holdCode) {
        // Unlike the modify screen, the hold code is passed through to the presenter.
        m_logic.transmitOrder(holdCode);
    }

    @Override
    public void updateFromRecord(Record record) {
        // Record updates from the subscription logic are handed to the presenter.
        m_logic.onRecordUpdated(record);
    }

    @Override
    public void updateSnapshotButton() {
        // The presenter decides how the snapshot button looks.
        m_logic.refreshSnapshotButton();
    }
}
