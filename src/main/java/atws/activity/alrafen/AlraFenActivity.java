/*
 * Hosts the book-trader price ladder screen. onCreateGuarded builds the layout and toolbar, reuses
 * a located subscription or creates a StandaloneAlraFenSubscription, then wraps that subscription
 * in AlraFenLogic2. Table binding, recentering and opening transactions are forwarded to that
 * logic, so they need onCreateGuarded to have run first. The nested subscription binds and unbinds
 * the table from its lifecycle callbacks. Each of those callbacks casts its activity to
 * AlraFenActivity. The config menu offers one action for the symbol's transactions, and the search
 * button leads to contract selection.
 */
package atws.activity.alrafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import app.alrafen.AlraFenLogic2;
import app.alrafen.OrderScreenHost;
import app.fenvenia.AbstractAlraFenSubscription;
import app.contracts.SecType;
import app.resources2.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import utils.SnackbarHelper;

public class AlraFenActivity extends BaseActivity<AbstractAlraFenSubscription> implements OrderScreenHost, ConfigMenuHost {
    private AlraFenLogic2 m_logic;
    private AbstractAlraFenSubscription m_subscription;

    /**
     * Reached from the subscription's bindActivity after the subscription has attached, and
     * forwards to m_logic, so a call before onCreateGuarded throws NullPointerException.
     */
    public void bindTable() {
        m_logic.bindTable();
    }

    private void inlineSearch() {
        // The subscription is told about the search before the redirect starts.
        m_subscription.onInlineSearch();
        // Passes six listed security types as one argument and every known type, joined into one
        // string, as another; the selected contract is routed to RedirectTarget.BOOK_TRADER.
        Intent intent = SelectContractIntents.newRedirectIntent(this, new String[]{SecType.INDEX.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()}, null, SecType.joinTypes(SecType.getAllTypes()), RedirectTarget.BOOK_TRADER);
        startActivity(intent);
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> res = new ArrayList<>();
        // A missing symbol becomes an empty string, so the menu item is still built; its label
        // then has an empty symbol.
        String symbol = BaseUIUtil.symbolFromIntent(getIntent());
        symbol = symbol == null ? "" : symbol;
        symbol = BaseUIUtil.formatSymbol(symbol).toString();
        res.add(new PageConfigContext(ResourceStrings.getFormatted(R.string.SYMBOL_TRANSACTIONS, symbol), PageConfigContext.PageConfigType.ACTION, () -> {
            // The menu can be shown before onCreateGuarded has built m_logic; a tap then does
            // nothing and leaves the dialog open.
            if (m_logic != null) {
                m_logic.openJaltaVio();
                dismissPageConfigurationDialog();
            }
        }, null, "SymbolTransactions", 2131232051));
        return res;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_alrafen;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        // Each call returns a new lambda; a click runs inlineSearch.
        return v -> inlineSearch();
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle icicle) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_levels_new);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        ((TextView) getTwsToolbar().getTitleView().findViewById(R.id.title)).setText(getTitle());
        // When locateSubscription finds none, a standalone one is made from createSubscriptionKey
        // and the intent's conidExchange extra.
        AbstractAlraFenSubscription subscription = locateSubscription();
        // m_subscription must be set before m_logic is built, because AlraFenLogic2 takes it as
        // an argument.
        m_subscription = subscription == null ? new StandaloneAlraFenSubscription(createSubscriptionKey(), getIntent().getStringExtra("atws.activity.conidExchange")) : subscription;
        m_logic = new AlraFenLogic2(this, getWindow().getDecorView(), getLayoutInflater(), m_subscription);
        BaseUIUtil.setupWatermark((TextView) findViewById(R.id.watermark_text));
        // The snackbar is anchored to the button panel.
        new SnackbarHelper().attach(this, findViewById(R.id.panel_buttons));
    }

    @Override
    public void openJaltaVio() {
        m_logic.openJaltaVio();
    }

    @Override
    public void recenterTable(int swipeDirection) {
        m_logic.recenterTable(swipeDirection);
    }

    @Override
    public void startActivityRWMode(Intent intent) {
        // Read-write launches go through the read-only/read-write switch logic rather than plain
        // startActivity.
        roRwSwitchLogic().startActivityRWMode(intent);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public void unbindTable() {
        m_logic.unbindTable();
    }

    /**
     * Subscription for a book trader opened without a located one. Its lifecycle callbacks are
     * routed to the activity's table binding. onCreate and attachActivity bind the table, onStart
     * unbinds it, and onAttachActivity pauses.
     */
    public static class StandaloneAlraFenSubscription extends AbstractAlraFenSubscription {
        public StandaloneAlraFenSubscription(SubscriptionKey key, String conidExchange) {
            super(key, conidExchange);
        }

        /**
         * Each callback casts to AlraFenActivity, so this subscription only works with that
         * activity; any other type throws ClassCastException.
         */
        @Override
        public void attachActivity(BaseActivity activity) {
            bindActivity((AlraFenActivity) activity);
        }

        /**
         * Pauses only after the base attach has run.
         */
        public void attachToActivity(AlraFenActivity activity) {
            // super.onAttachActivity is used because this class's onAttachActivity override calls back into this
            // method.
            super.onAttachActivity(activity);
            pause();
        }

        /**
         * Calls super.onStart, because this class's onStart calls detachFromActivity and would
         * recurse. The table is unbound after the base start.
         */
        public void detachFromActivity(AlraFenActivity activity) {
            super.onStart(activity);
            activity.unbindTable();
        }

        /**
         * Uses super.attachActivity because this class's attachActivity calls bindActivity and
         * would recurse. The subscription is attached before the table is bound.
         */
        public void bindActivity(AlraFenActivity activity) {
            super.attachActivity(activity);
            activity.bindTable();
        }

        @Override
        public void onAttachActivity(Activity activity) {
            attachToActivity((AlraFenActivity) activity);
        }

        @Override
        public OrderScreenHost orderScreenHost() {
            // The attached activity must implement OrderScreenHost; AlraFenActivity does.
            return (OrderScreenHost) activity();
        }

        @Override
        public String loggerName() {
            return "StandaloneAlraFenSubscription";
        }

        @Override
        public void onStart(Activity a) {
            detachFromActivity((AlraFenActivity) a);
        }

        @Override
        public void onCreate(Activity a) {
            bindActivity((AlraFenActivity) a);
        }
    }
}
