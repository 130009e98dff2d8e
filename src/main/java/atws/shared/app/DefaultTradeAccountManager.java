/*
 * Keeps one process-wide record of the user's default trade account, loads it from and saves it to
 * the server, and passes the results to waiting callbacks. getInstance creates the single manager
 * in currentManager on demand. requestDefaultAccount and setDefaultAccount each keep at most one
 * request in flight, in pendingGet and pendingSet, and attach later callers to it. Server replies
 * reach a GetAccountProcessor or SetAccountProcessor. That processor updates the shared selection,
 * clears its pending slot and posts the outcome to its callbacks through BaseTwsPlatform.
 * resolveSelection weighs the cached selection against presets from an order rules response, using
 * timestamps to choose between them.
 */
package atws.shared.app;

import account.Account;
import account.AccountMessages;
import account.AccountResponseListener;
import account.AccountResponseProcessor;
import account.AllocationDataHolder;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import messages.FieldData;
import messages.FixMessage;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import app.tagging.FieldTags;

import text.Logger;
import text.StringUtils;

import utils.Logger2;
import utils.MarginConfig;
import utils.NamedLogger;
import utils.OptionalValue;
import utils.ResultCallback;
import utils.triple_t;

public class DefaultTradeAccountManager {
    /**
     * Holds the single manager. getInstance fills it and reset empties it, so the next getInstance
     * builds a fresh manager.
     */
    public static final AtomicReference currentManager = new AtomicReference(null);
    /**
     * Placeholder for "nothing known": no account, not primary, order id -1. isValid returns
     * false, which makes requestDefaultAccount contact the server.
     */
    public static final AccountSelection defaultSelection = new AccountSelection(Account.NONE, Boolean.FALSE, -1L) {
        @Override
        public boolean isValid() {
            return false;
        }
    };
    public final Logger logger;
    /**
     * At most one get request is tracked here. It is set when a request is sent and cleared by the
     * processor when the reply or rejection arrives.
     */
    public PendingRequest pendingGet;
    public PendingRequest pendingSet;
    public AccountSelection selection;
    /**
     * Set to the current time by refresh and to -1 by the constructor and reset. resolveSelection
     * takes it as a lower bound on the timestamp an order rules response must match.
     */
    public long lastUpdated;

    /**
     * Pairs a server request id with the processor that will handle its reply. Both getters throw
     * NullPointerException if their part is missing.
     */
    public static class PendingRequest extends MarginConfig {
        public PendingRequest(String requestId, BaseAccountProcessor processor) {
            super(requestId, processor);
        }

        public BaseAccountProcessor getProcessor() {
            BaseAccountProcessor processor = (BaseAccountProcessor) super.getSecond();
            Objects.requireNonNull(processor);
            return processor;
        }

        public String getRequestId() {
            String requestId = (String) super.getFirst();
            Objects.requireNonNull(requestId);
            return requestId;
        }
    }

    /**
     * Triple of account, primary flag and timestamp. The timestamp is stored as the order id and
     * is compared with order rules received times.
     */
    public static class AccountSelection extends triple_t {
        public AccountSelection(Account account, Boolean isPrimary, Long orderId) {
            super(account, isPrimary, orderId);
        }

        public Account getAccount() {
            return (Account) getValOne();
        }

        public boolean isPrimary() {
            // A null flag is passed to the helper with false as the fallback.
            return Logger2.booleanOrDefault((Boolean) getValTwo(), false);
        }

        public boolean isValid() {
            return true;
        }

        public long getOrderId() {
            return Logger2.longOrDefault((Long) getValThree(), -1L);
        }
    }

    public DefaultTradeAccountManager() {
        this.logger = new NamedLogger("DefaultTradeAccountManager");
        this.selection = defaultSelection;
        this.lastUpdated = -1L;
    }

    public static AccountSelection getSelection(DefaultTradeAccountManager manager) {
        return manager.selection;
    }

    public static Logger getLogger(DefaultTradeAccountManager manager) {
        return manager.logger;
    }

    public static void setSelection(DefaultTradeAccountManager manager, AccountSelection selection) {
        manager.selection = selection;
    }

    public static void setPendingGet(DefaultTradeAccountManager manager, PendingRequest request) {
        manager.pendingGet = request;
    }

    public static void setPendingSet(DefaultTradeAccountManager manager, PendingRequest request) {
        manager.pendingSet = request;
    }

    public abstract class BaseAccountProcessor implements AccountResponseListener {
        public BaseAccountProcessor() {
        }

        @Override
        public final void rejected(String message) {
            // Any rejection, including a local send failure, resets the shared selection to
            // defaultSelection. Waiting callbacks then receive the message through onError, with
            // null turned into an empty string.
            getLogger(DefaultTradeAccountManager.this).err(".BaseAccountGetOrSetProcessor.fail Set default account failed. Reason: " + message);
            setSelection(DefaultTradeAccountManager.this, defaultSelection);
            dispatch(getSelection(DefaultTradeAccountManager.this), OptionalValue.of(StringUtils.emptyIfNull(message)));
            clearPending();
        }

        @Override
        public final void onOk(FixMessage fixMessage) {
            FieldData data = fixMessage.getFieldData();
            // The reply carries an allocation id and a default-account flag. An empty id, or one
            // with no matching account, leaves the selection's account null, though the selection
            // is still stored.
            String ibAllocId = FieldTags.ALLOCATION_ID.getString(data);
            Boolean isDefAcc = FieldTags.IS_DEFAULT_ACCOUNT.getBoolean(data);
            DefaultTradeAccountManager.this.logger.log(".BaseAccountGetOrSetProcessor.onOk Server returned default account with allocation id: " + ibAllocId);
            Account account = null;
            if (StringUtils.isNotEmpty(ibAllocId)) {
                account = AllocationDataHolder.getAccountByAllocationId(ibAllocId);
                if (account == null) {
                    DefaultTradeAccountManager.this.logger.err(".m_commandProcessor.onOk account for allocation id: " + ibAllocId + " was not found");
                }
            }
            // The current time becomes the selection's order id, so resolveSelection sees this
            // answer as newer than any order rules received before it.
            setSelection(DefaultTradeAccountManager.this, new AccountSelection(account, isDefAcc, Long.valueOf(System.currentTimeMillis())));
            dispatch(getSelection(DefaultTradeAccountManager.this), OptionalValue.empty());
            clearPending();
        }

        // Hands the outcome to the collected listeners through BaseTwsPlatform.
        public void dispatch(final AccountSelection accountSelection, final OptionalValue error) {
            // The listener list is captured now but read only when the posted task runs, so
            // callbacks added to it before then are still served.
            final List list = getListeners();
            BaseTwsPlatform.post(() -> deliverResult(error, list, accountSelection));
        }

        public final void deliverResult(OptionalValue error, List list, AccountSelection accountSelection) {
            // Each callback receives either the error or the selection, never both. The list is
            // then emptied so a callback cannot be called twice.
            error.ifPresentOrElse((Consumer<String>) message -> deliverToAll(list, message), () -> notifyListeners(accountSelection));
            list.clear();
        }

        public static void deliverToAll(List ls, String error) {
            ls.forEach((Consumer<ResultCallback>) rc -> deliverTo(error, rc));
        }

        public static void deliverTo(String error, ResultCallback rc) {
            rc.onError(error);
        }

        public abstract void clearPending();

        public abstract List getListeners();

        /**
         * Each subclass decides what value its callbacks get: the whole selection or only the
         * account.
         */
        public abstract void notifyAll(AccountSelection accountSelection);

        public final void notifyListeners(AccountSelection value) {
            notifyAll(value);
        }
    }

    public class GetAccountProcessor extends BaseAccountProcessor {
        public final List listeners;

        public GetAccountProcessor(OptionalValue initialCallback) {
            super();
            this.listeners = new LinkedList();
            initialCallback.ifPresent((Consumer<ResultCallback>) this::addListener);
        }

        @Override
        public List getListeners() {
            return this.listeners;
        }

        @Override
        public void notifyAll(AccountSelection accountSelection) {
            // Get callbacks receive the whole AccountSelection, including the primary flag and
            // timestamp.
            this.listeners.forEach((Consumer<ResultCallback>) rc -> deliverTo(accountSelection, rc));
        }

        public static void deliverTo(AccountSelection value, ResultCallback rc) {
            rc.onResult(value);
        }

        @Override
        public void clearPending() {
            // Frees the slot so the next requestDefaultAccount sends a new request instead of
            // joining this one.
            setPendingGet(DefaultTradeAccountManager.this, null);
        }

        public void addListener(ResultCallback rc) {
            this.listeners.add(rc);
        }
    }

    public class SetAccountProcessor extends BaseAccountProcessor {
        public final List listeners;
        /**
         * Account this request asks the server to store. setDefaultAccount compares it with later
         * requests to decide whether to join this one or replace it.
         */
        private Account target;

        public SetAccountProcessor(OptionalValue initialCallback) {
            super();
            this.listeners = new LinkedList();
            initialCallback.ifPresent((Consumer<ResultCallback>) this::addListener);
        }

        @Override
        public List getListeners() {
            return this.listeners;
        }

        @Override
        public void notifyAll(AccountSelection accountSelection) {
            this.listeners.forEach((Consumer<ResultCallback>) rc -> deliverTo(accountSelection, rc));
        }

        private static void deliverTo(AccountSelection selection, ResultCallback rc) {
            // Set callbacks receive only the account, wrapped so a null account becomes an empty
            // value.
            rc.onResult(OptionalValue.ofNullable(selection.getAccount()));
        }

        @Override
        public void clearPending() {
            setPendingSet(DefaultTradeAccountManager.this, null);
        }

        public void addListener(ResultCallback rc) {
            this.listeners.add(rc);
        }
    }

    // Creates the manager on first use when preferred accounts are enabled.
    public static DefaultTradeAccountManager ensureManager(DefaultTradeAccountManager manager) {
        // A manager is created only when none exists, preferred accounts are enabled and the
        // allocation data holds more than one account. Otherwise the current value, possibly null,
        // is kept.
        return manager == null && AllowedFeatures.isPreferredAccountEnabled() && !ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount() ? new DefaultTradeAccountManager() : manager;
    }

    public final void deliverSelection(ResultCallback rc) {
        rc.onResult(this.selection);
    }

    public final void deliverAccount(ResultCallback rc) {
        rc.onResult(OptionalValue.ofNullable(this.selection.getAccount()));
    }

    public final void deliverAccountOrNull(ResultCallback rc) {
        // Unlike deliverAccount, the account is wrapped with OptionalValue.of rather than
        // ofNullable.
        rc.onResult(OptionalValue.of(this.selection.getAccount()));
    }

    public static OptionalValue<DefaultTradeAccountManager> getInstance() {
        // The check and the creation run inside updateAndGet, so concurrent callers share one
        // manager. An empty result means the feature does not apply.
        return OptionalValue.ofNullable((DefaultTradeAccountManager) currentManager.updateAndGet((UnaryOperator<DefaultTradeAccountManager>) manager -> ensureManager(manager)));
    }

    /**
     * Sends an FYI with the request id of each outstanding get or set, then forgets the cached
     * selection and drops the shared instance.
     */
    public void reset() {
        ConnectionController cc = ConnectionController.getInstance();
        if (this.pendingGet != null) {
            cc.sendFyi(this.pendingGet.getRequestId());
        }
        if (this.pendingSet != null) {
            cc.sendFyi(this.pendingSet.getRequestId());
        }
        this.selection = defaultSelection;
        this.lastUpdated = -1L;
        currentManager.set(null);
    }

    public static boolean matchesOrderId(long orderId, OrderRulesResponse r) {
        return r.getReceivedTime() == orderId;
    }

    public AccountSelection resolveSelection(OptionalValue optOrderRules) {
        // Takes the newest of three timestamps. Example: received time 500, lastUpdated 300 and
        // selection 200 give 500, so that response's presets win. If lastUpdated is 600 instead,
        // 500 no longer matches and the cached selection is returned. With all three at -1,
        // defaultSelection is returned.
        long orderId = Math.max(((Long) optOrderRules.map((Function<OrderRulesResponse, Long>) OrderRulesResponse::getReceivedTime).orElse(-1L)).longValue(), Math.max(this.lastUpdated, this.selection.getOrderId()));
        if (orderId == -1) {
            return defaultSelection;
        }
        OrderPresets preset = (OrderPresets) optOrderRules.filter((Predicate<OrderRulesResponse>) response -> matchesOrderId(orderId, response))
                .map((Function<OrderRulesResponse, OrderPresets>) OrderRulesResponse::getPriceIncrementRules).orElse(null);
        if (preset == null) {
            return this.selection;
        }
        // The presets' allocation and different-default flag form the selection, stamped with the
        // matched timestamp.
        return new AccountSelection(preset.getAllocation(), preset.isDifferentDefaultAcct(), Long.valueOf(orderId));
    }

    public void requestDefaultAccount(final OptionalValue callback, boolean forceLoad) {
        // A server request is needed only when forced or when the cached selection is the invalid
        // placeholder. Otherwise the callback gets the cached selection at once.
        if (forceLoad || !this.selection.isValid()) {
            PendingRequest pending = this.pendingGet;
            if (pending != null) {
                // A get already in flight is joined rather than repeated, so several callers share
                // one reply.
                callback.ifPresent((Consumer<ResultCallback>) ((GetAccountProcessor) pending.getProcessor())::addListener);
                return;
            }
            final GetAccountProcessor processor = new GetAccountProcessor(callback);
            String requestId = ConnectionController.getInstance().sendMessage(AccountMessages.getDefaultAccountRequest(), new AccountResponseProcessor(processor));
            if (requestId != null) {
                this.pendingGet = new PendingRequest(requestId, processor);
                return;
            } else {
                // A null request id means nothing was sent. Rejecting at once runs the normal
                // failure path: selection reset, error posted and slot cleared.
                processor.rejected("Can't send get request");
                return;
            }
        }
        callback.ifPresent((Consumer<ResultCallback>) rc -> deliverSelection(rc));
    }

    public void refresh() {
        // Clears the cache and stamps lastUpdated with the current time before forcing a reload.
        // Order rules received earlier then stop matching in resolveSelection.
        this.selection = defaultSelection;
        this.lastUpdated = System.currentTimeMillis();
        requestDefaultAccount(OptionalValue.empty(), true);
    }

    public void setDefaultAccount(final OptionalValue account, final OptionalValue callback) {
        PendingRequest pendingRequest = this.pendingSet;
        // Asking for the account already selected sends nothing. The callback gets the current
        // account, and an empty target matches a null account.
        if (StringUtils.equalsNullSafe(this.selection.getAccount(), (Account) account.orElse(null))) {
            callback.ifPresent((Consumer<ResultCallback>) rc -> deliverAccount(rc));
            return;
        }
        if (pendingRequest != null) {
            if (StringUtils.equalsNullSafe(((SetAccountProcessor) pendingRequest.getProcessor()).target, (Account) account.orElse(null))) {
                // When the pending set already targets this account, the callback is queued for
                // its reply and is also called right away with the current account.
                callback.ifPresent((Consumer<ResultCallback>) ((SetAccountProcessor) pendingRequest.getProcessor())::addListener);
                callback.ifPresent((Consumer<ResultCallback>) rc -> deliverAccountOrNull(rc));
                return;
            } else {
                // A pending set for a different account gets an FYI with its request id. The new
                // request then replaces it in pendingSet.
                ConnectionController.getInstance().sendFyi(pendingRequest.getRequestId());
            }
        }
        final SetAccountProcessor processor = new SetAccountProcessor(callback);
        processor.target = (Account) account.orElse(null);
        String requestId = ConnectionController.getInstance().sendMessage(AccountMessages.setDefaultAccountRequest(account), new AccountResponseProcessor(processor));
        if (requestId != null) {
            this.pendingSet = new PendingRequest(requestId, processor);
        } else {
            // As with get, a send failure is reported through the normal rejection path, which
            // also resets the selection to defaultSelection.
            processor.rejected("Can't send set request");
        }
    }
}
