/*
 * Binds an option chain screen's lifecycle and host queries to one OptionChainSubscriptionLogic,
 * and answers most host calls by forwarding them to that object. The logic is built in the
 * constructor with a listener wrapping the activity, and bindActivity gives it a fresh listener
 * when a new activity instance appears. When strikes are chosen, the overridden sendComboRequests
 * either hands them back to a waiting caller found through the intent counter and closes the
 * activity, or offers to add them to watchlists.
 */
package app.optionchain;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import atws.activity.combo.OptionChainActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.combo.OptionChainHost;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.activity.combo.OptionChainSubscriptionLogic;

import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainPageTracker;
import app.contract.select.ContractSelectedParcelable;
import app.contract.select.ContractSelectorCallbacks;
import app.navigation.NavigationHub;

import control.Record;

import allocation.AllocationStateStore;
import request.LegSet;

import instrument.Right;
import app.contracts.SecType;

import records.OrderTypeSupplier;

import utils.DelimitedVector;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Aside from building the logic, nearly every method forwards to subscriptionLogic without further
 * checks, so behaviour on null or unexpected input is whatever the logic object does.
 */
public class OptionChainScreen extends ActivityHost implements OptionChainHost {

    /**
     * Created once in the constructor and never replaced; the host and the logic share its state
     * for the screen's lifetime.
     */
    public final OptionChainSubscriptionLogic subscriptionLogic;

    public OptionChainScreen(OptionChainActivity activity, String symbol, String exchange, String expiry, Record stockRec) {
        // The subscription key comes from the activity, so it has to exist before this host is
        // built.
        super(activity.createSubscriptionKey());
        // The logic gets this host and a listener around the starting activity; bindActivity later
        // replaces the listener when the activity is recreated.
        subscriptionLogic = new OptionChainSubscriptionLogic(this, new OptionChainListener(activity), symbol, exchange, expiry, stockRec) {
            @Override
            public void onLegsLoaded(String expiry) {
                // Loading legs for an expiry only triggers a debug log here.
                OptionChainDebug.logIfEnabled(expiry);
            }

            @Override
            public void sendComboRequests(ContractSelectedParcelable[] strikes) {
                // pendingLegs is cleared first, so afterwards it holds exactly the quote items of
                // this call's strikes, in order.
                pendingLegs.clear();
                for (int i = 0; i < strikes.length; i++) {
                    pendingLegs.add(strikes[i].getQuoteItem());
                }
                Activity activity = activityHolder.activity();
                if (activity != null) {
                    // A counter extra means a caller is waiting for the selection; its callbacks
                    // are looked up by that counter.
                    if (activity.getIntent().hasExtra("atws.intent.counter")) {
                        // The -1 default cannot be reached here, because hasExtra was checked just
                        // before.
                        int counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
                        ContractSelectorCallbacks response = NavigationHub.getReplayIntents().getSubscriptionAt(counter);
                        if (response != null) {
                            // One strike goes through the single-contract callback, any other
                            // count through the array callback.
                            if (strikes.length == 1) {
                                response.onContractSelected(strikes[0]);
                            } else {
                                response.onContractsSelected(strikes);
                            }
                            // After the caller is answered the activity closes with RESULT_OK, and
                            // the return skips the watchlist sheet.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            return;
                        }
                    }
                    // no caller waiting for the selection: offer to add the contracts to watchlists
                    FragmentActivity current = OptionChainScreen.this.activity();
                    // The screen's own activity is read again and can be null even though
                    // activityHolder returned one; then no sheet is shown.
                    if (current != null) {
                        AddToWatchlistsBottomSheetDialogFragment.Launcher.showForQuotes(
                                Arrays.stream(strikes).map(ContractSelectedParcelable::getQuoteItem).collect(Collectors.toList()),
                                current.getSupportFragmentManager(), null);
                    }
                }
            }

        };
    }

    @Override
    public OptionChainActivity activity() {
        // The cast holds because this host is only ever given an OptionChainActivity.
        return (OptionChainActivity) super.activity();
    }

    @Override
    public void onSubscribe() {
        subscriptionLogic.resubscribe();
    }

    @Override
    public void onUnsubscribe() {
        subscriptionLogic.unsubscribeAll();
    }

    @Override
    public void cleanup() {
        // The base cleanup runs before the logic's registerRefresh.
        super.cleanup();
        subscriptionLogic.registerRefresh();
    }

    public void startSubscriptions() {
        // Delegates to addToWatchlist on the logic.
        subscriptionLogic.addToWatchlist();
    }

    @Override
    public String getErrorMessage() {
        return subscriptionLogic.getErrorMessage();
    }

    public String getChainKey() {
        return subscriptionLogic.getComboKey();
    }

    public void reloadChain() {
        subscriptionLogic.loadInitialLegs();
    }

    @Override
    public boolean isLoaded() {
        return subscriptionLogic.isEnabled();
    }

    public boolean hasSymbol(String exchange) {
        return subscriptionLogic.changeExchange(exchange);
    }

    public void disableAutoRefresh() {
        subscriptionLogic.loadSettings(false);
    }

    @Override
    public boolean addLeg(AllocationStateStore leg, Right side, String symbol, boolean isInTheMoney) {
        return subscriptionLogic.addLeg(leg, side, symbol, isInTheMoney);
    }

    public void pauseSubscriptions() {
        subscriptionLogic.viewOrderData();
    }

    public void resumeSubscriptions() {
        subscriptionLogic.createCombo();
    }

    public void attachActivity(OptionChainActivity activity) {
        subscriptionLogic.onDestroy(activity);
    }

    public void bindActivity(OptionChainActivity activity) {
        // A new listener wraps the new activity before onActivityResume, so the logic reports to
        // the current activity and not a destroyed one.
        subscriptionLogic.setView(new OptionChainListener(activity));
        subscriptionLogic.onActivityResume(activity);
    }

    public void disposeLogic() {
        subscriptionLogic.viewQuoteDetails();
    }

    public boolean isLoaded2() {
        return subscriptionLogic.isDisplayEnabled();
    }


    @Override
    public void unsubscribe(OptionChainPage model) {
        subscriptionLogic.loadStrikes(model);
    }

    @Override
    public void subscribe(OptionChainPage model, DelimitedVector downloadedExpiries) {
        subscriptionLogic.loadLegDetails(model, downloadedExpiries);
    }

    @Override
    public void setHeader(OrderTypeSupplier header) {
        subscriptionLogic.setCallStream(header);
    }

    @Override
    public void showMessage(String exchange) {
        subscriptionLogic.changeComboKey(exchange);
    }

    @Override
    public boolean isRefreshing() {
        // True only when the logic's product type string equals the futures type's string form.
        return subscriptionLogic.getProductType().equals(SecType.FUTURES.toString());
    }

    @Override
    public void setFooter(OrderTypeSupplier footer) {
        subscriptionLogic.setPutStream(footer);
    }

    @Override
    public OrderTypeSupplier getFooter() {
        return subscriptionLogic.getPutStream();
    }

    @Override
    public OptionChainPageTracker pageTracker() {
        return subscriptionLogic.getStateManager();
    }

    @Override
    public boolean isEnabled() {
        return subscriptionLogic.isSubscribed();
    }

    @Override
    public void onBindActivity(Activity activity2) {
        // The cast throws ClassCastException if the activity is not an OptionChainActivity.
        bindActivity((OptionChainActivity) activity2);
    }

    @Override
    public void onAttachActivity(Activity activity1) {
        // Same cast rule as onBindActivity; the logic's onDestroy then receives the activity.
        attachActivity((OptionChainActivity) activity1);
    }

    @Override
    public void setRefreshing(boolean enabled) {
        subscriptionLogic.setEnabled(enabled);
    }

    @Override
    public boolean isValidStrike(String symbol) {
        return subscriptionLogic.selectExpiry(symbol);
    }

    @Override
    public boolean isVisible() {
        return subscriptionLogic.isStockOrIndex();
    }

    @Override
    public OptionChainSubscriptionLogic.OnFailAction getFailAction() {
        return subscriptionLogic.getFailAction();
    }

    @Override
    public LegSet getLegSet() {
        return subscriptionLogic.getLegs();
    }

    @Override
    public boolean isSelected(boolean isRight) {
        return subscriptionLogic.setSubscribed(isRight);
    }

    @Override
    public OrderTypeSupplier getHeader() {
        return subscriptionLogic.getCallStream();
    }

    @Override
    public OptionChainRow getOptionChainRow() {
        return subscriptionLogic.getChainRow();
    }
}
