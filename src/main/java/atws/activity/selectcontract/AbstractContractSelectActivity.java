/*
 * Base for the contract-selection screens: it lazily binds one QueryContractSubscription per
 * instance, reusing a registered one found by locateSubscription and otherwise creating one keyed
 * on this class's name plus the launching intent's counter. Subclasses render the results and
 * supply watchlist quick-add, type-ahead loading and snackbar display. The shared helpers show
 * toasts from any thread, open a trading-permission link, hand a chosen contract to the
 * subscription's search controller, or finish the screen with RESULT_OK and an Intent carrying
 * either local search text or a conid-exchange string.
 */
package atws.activity.selectcontract;

import android.content.Intent;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

import app.contracts.OptionChain;

import contract.ContractData;
import contract.ContractSelector;

import contracts.QuotePersistentItem;

import navigation2.AssoAuthenticator;

import app.logging.ContractSelectView;

import text.Logger;

import java.util.List;

public abstract class AbstractContractSelectActivity extends BaseActivity<QueryContractSubscription> implements ContractSelectView {

    /**
     * The hash code in the name tells apart the log lines of separate instances of the same
     * screen.
     */
    private final Logger m_logger = new utils.Logger(loggerName() + "@" + hashCode());
    private QueryContractSubscription m_subscription;

    @Override
    public QueryContractSubscription getSubscription() {
        if (m_subscription == null) {
            BaseSubscription existingSubscription = locateSubscription();
            // Only a located subscription of the right type is reused; anything else, null
            // included, leads to a new one, which is then cached for later calls.
            if (existingSubscription instanceof QueryContractSubscription) {
                m_subscription = (QueryContractSubscription) existingSubscription;
            } else {
                m_subscription = createSubscription();
            }
        }
        return m_subscription;
    }

    public static BaseSubscription.SubscriptionKey createSubsKey(int subsId) {
        String klas = AbstractContractSelectActivity.class.getName();
        // The key always uses this base class's name, so every subclass shares one key space; e.g.
        // counter 3 yields a key of the name and 3, while -1, the default when the intent has no
        // counter, yields a key of the name alone.
        return subsId == -1 ? new BaseSubscription.SubscriptionKey(klas) : new BaseSubscription.SubscriptionKey(klas, subsId);
    }

    public QueryContractSubscription createSubscription() {
        return new QueryContractSubscription(createSubscriptionKey());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        int subsId = getIntent().getIntExtra("atws.intent.counter", -1);
        return createSubsKey(subsId);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    public Logger logger() {
        return m_logger;
    }

    public abstract void quickAddToWatchlist(List<QuotePersistentItem> quotePersistentItem, ContractSelector.QuickAddToWatchlist quickAddToWatchlist);

    public abstract void setTypeAheadLoading(boolean flag);

    public abstract void makeSnackbar(String message);

    public void showMessage(final String message) {
        // Posting to the UI thread lets background callbacks report messages.
        runOnUiThread(() -> Toast.makeText(AbstractContractSelectActivity.this, message, Toast.LENGTH_LONG).show());
    }

    public void showTradingPermissionSettings(final String link) {
        AssoAuthenticator.openSsoLink(this, link);
    }

    /** A contract of a result section was chosen: the subscription's search selects it. */
    public void sectionSelected(OptionChain section, ContractData contract, ContractSelector.QuickAddToWatchlist quickAdd) {
        getSubscription().getSearchController().selectContract(section, contract, quickAdd);
    }

    /** The local search row was chosen: the screen returns the text to search the caller's own list for. */
    public void exitActivityForLocalSearch(String searchText) {
        setResult(RESULT_OK, new Intent().putExtra("atws.selectcontract.local_search_text", searchText));
        finish();
    }

    /** A local match was chosen: the screen returns its contract (conid and exchange). */
    public void exitActivityForLocalSearchByConidEx(String conidEx) {
        setResult(RESULT_OK, new Intent().putExtra("atws.activity.conidExchange", conidEx));
        finish();
    }
}
