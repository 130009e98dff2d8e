/*
 * Drives an option-chain screen by sending combo requests through ConnectionController and turning
 * each reply into field updates and view calls. Each request goes through sendRequest, which
 * records a key that unsubscribeAll later cancels. Each reply is handled by a nested
 * ResponseCallback subclass. The usual flow is onActivityResume → initial → InitialProcessor →
 * subscribeLegs → loadChain → applyChainSelection. After that, each page's loadStrikes and
 * loadLegDetails replies lead, on the first leg-details reply, to requestStockLegs and finally to
 * the subclass's onLegsLoaded. Replies change the shared public fields from the callback thread,
 * while view work is routed through postToUi. Subclasses supply onLegsLoaded and
 * sendComboRequests.
 */
package atws.shared.activity.combo;

import android.app.Activity;
import android.content.Intent;

import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.persistent.ChainSettingsRowData;
import atws.shared.persistent.DataAvailabilityItem;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.TableLayoutRegistry;
import app.combo.ui.ComboEditorView;
import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainPageTracker;
import contracts.QuotePersistentItem;
import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;
import control.Side;
import app.contracts.ConidExchange;
import instrument.Right;
import app.contracts.SecType;
import app.marketdata.MarketDataField;
import app.marketdata.MarketDataFlags;
import app.navigation.NavigationHub;
import records.OrderTypeSupplier;
import request.ComboRequest;
import request.LegSet;
import allocation.AllocationStateStore;
import request.ResponseCallback;
import request.SelectedLeg;
import request.SimpleContract;
import request.SimpleContracts;
import app.contract.select.ContractSelectedParcelable;
import app.tagging.FieldTags;
import utils.DelimitedVector;
import utils.Logger2;
import utils.StringList;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses must implement onLegsLoaded, which runs after the stock-leg reply, and
 * sendComboRequests, which receives the contracts built by requestComboAdd and addToWatchlist.
 */
public abstract class OptionChainSubscriptionLogic {

    public final ActivityHost activityHolder;
    public final ActivityHost.ActivityHandler uiSubscription;
    /**
     * Passed as the underlying to every QuotePersistentItem built here and as the second argument
     * of the leg-detail, strike and initial requests.
     */
    public final String accountId;
    /**
     * never updated
     */
    public final String productType;
    /**
     * The combo key held here is set from the initial reply and is what loadInitialLegs and
     * createCombo send in their combo requests.
     */
    public final LegSet legs = new LegSet();
    /**
     * Set by setSubscribed and cleared by loadSettings (when it reloads) and by changeExchange
     * before they call refreshSubscriptions.
     */
    public boolean subscribed;
    public boolean enabled = true;
    public final List pendingLegs = new ArrayList<>();
    public final OptionChainPageTracker stateManager;
    public ComboEditorView view;
    /**
     * Stays null until the initial reply arrives. onActivityResume treats null as "not loaded" and
     * sends initial again, and loadSettings sets it back to null to force that reload.
     */
    public StringList expiries;
    public StringList futUnderlyings;
    /**
     * Created lazily by getChainRow and then cached, so its market-data flag is worked out only
     * once.
     */
    public OptionChainRow chainRow;
    /**
     * changeComboKey replaces this record, moving both suppliers from the old record to the new
     * one.
     */
    public Record contractRecord;
    /**
     * Combo key the contract record currently belongs to
     */
    public String lastComboKey;
    public String errorMessage;
    /**
     * Null means no failure has been recorded. onActivityResume re-sends initial only while this
     * is null, and unsubscribeAll clears it.
     */
    public OnFailAction failAction;
    /**
     * Starts as the value from resolveExchange, is replaced by changeExchange, and is sent with
     * every initial request.
     */
    public String lastExchange;
    public StringList strikeList;
    public StringList rights;
    /**
     * Used by applyChainSelection as the fallback expiry when the selected one is not in the
     * loaded list.
     */
    public String regularExpiry;
    public String tradingClass;
    public String timePeriod;
    /**
     * When lastExchange is blank, changeExchange treats the first entry as the current exchange.
     */
    public StringList exchangeChoices = new StringList();
    public StringList underlyings = new StringList();
    /**
     * Server value of the STRIKES setting from loadSettings, or null when unset; loadStrikes sends
     * it.
     */
    public String strikes;
    /**
     * Server value of the STANDARD_DEVIATION setting, or null when unset; loadStrikes sends it.
     */
    public String standardDeviation;
    public boolean display;
    /**
     * Set only by enableStockLegs, and only for stock or index products; disableStockLegs clears
     * it.
     */
    public boolean stockLegsReady = false;

    /**
     * The two suppliers are attached to contractRecord by resubscribe and changeComboKey.
     * onActivityResume and onDestroy call methods on both without a null check, so they must be
     * set first.
     */
    public OrderTypeSupplier callStream;
    public OrderTypeSupplier putStream;
    /**
     * Run on AppWorkerThread after a reply or failure. It releases the uiSubscription that
     * initial, loadInitialLegs and createCombo start, then updates the host's dialogs.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            activityHolder.releaseState(uiSubscription);
            activityHolder.updateDialogs();
        }
    };
    /**
     * Holds one serialized key per request sent. unsubscribeAll sends an fyi for each key in turn.
     */
    public final ArrayList requestKeys = new ArrayList();
    /**
     * Static, so every instance shares it for the life of the process. It is read and written only
     * when the subscription manager is not in the new format, keyed by combo key.
     */
    public static final Map exchangeCache = new ConcurrentHashMap(100);
    public final String comboKey;

    /**
     * Reset by initial. The first leg-details reply after that sets it and requests stock legs, so
     * the stock request goes out once per initial even though each page sends two leg requests.
     */
    public boolean legDetailsLoaded;
    /**
     * Set by selectExpiry and used once by applyChainSelection, which then clears it.
     */
    public String selectedExpiry;

    /**
     * Assigns the fields, resolves the stored exchange for the combo key, registers the host for
     * replay intents, and loads settings last. It passes reset=true so the settings only fill
     * fields and never trigger a reload.
     */
    public OptionChainSubscriptionLogic(ActivityHost activityHolder, ComboEditorView view, String comboKey, String accountId, String productType, Record record) {
        this.activityHolder = activityHolder;
        this.view = view;
        uiSubscription = activityHolder.new ActivityHandler(true, null);

        this.comboKey = comboKey;
        this.accountId = accountId;
        contractRecord = record;
        // lastComboKey is set to the same key below, so a later changeComboKey with this key does
        // nothing.
        lastExchange = resolveExchange(comboKey);
        this.productType = productType;
        stateManager = new OptionChainPageTracker();
        lastComboKey = comboKey;

        NavigationHub.getReplayIntents().addSubscription(activityHolder);
        // Because reset is true, a change found here never clears expiries or touches the view.
        loadSettings(true);
    }

    /**
     * Returns the resulting state. Without an activity nothing changes and the old value is
     * returned. When true it focuses all pages, activates the legs, shows loading and resets then
     * releases the view. When false it pauses the view and lets updateChainView choose between
     * stop and reset.
     */
    public boolean setSubscribed(boolean subscribed) {
        if (activityHolder.activity() == null) {
            return isSubscribed();
        }
        this.subscribed = subscribed;
        stateManager.setAllPagesFocused(this.subscribed);
        legs.setActive(this.subscribed);
        view.setLoading(this.subscribed);
        if (this.subscribed) {
            view.reset();
            view.release();
        } else {
            view.onPause();
            updateChainView();
        }
        return isSubscribed();
    }

    /**
     * Re-attaches whichever suppliers exist, call first and then put. The boolean passed with the
     * call supplier tells the record whether a put supplier exists too.
     */
    public void resubscribe() {
        if (callStream != null) {
            contractRecord.attachCallSupplier(callStream, putStream != null);
        }
        if (putStream != null) {
            contractRecord.attachPutSupplier(putStream);
        }
        NavigationHub.getReplayIntents().addSubscription(activityHolder);
        if (activityHolder.activity() != null) {
            view.hideKeyboard();
        }
        Logger2.logEvent("OptionChain subscribed", true);
    }

    /**
     * Acts only when there are legs and the screen is not subscribed, and then pushes that false
     * state to the pages, the legs and the loading indicator. For example, after loadSettings
     * clears subscribed with two legs selected, pages lose focus; with no legs nothing happens.
     */
    public void refreshSubscriptions() {
        if (!(legs.isEmpty() || subscribed)) {
            stateManager.setAllPagesFocused(subscribed);
            legs.setActive(subscribed);
            if (activityHolder.activity() != null) {
                view.setLoading(subscribed);
            }
            stateManager.getCurrentPage().refreshUi();
        }
    }

    /**
     * Sends an fyi for every recorded request key, detaches both suppliers and releases page rows.
     * It also clears failAction so that onActivityResume may send initial again.
     */
    public void unsubscribeAll() {
        ConnectionController controller = ConnectionController.getInstance();
        for (String key : (ArrayList<String>) requestKeys) {
            controller.sendFyi(key);
        }
        if (callStream != null) {
            contractRecord.detachCallSupplier(callStream, putStream != null);
        }
        if (putStream != null) {
            contractRecord.detachPutSupplier(putStream);
        }
        stateManager.releaseRowsOfPages();
        failAction = null;
        Logger2.logEvent("OptionChain unsubscribed", true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses the last selected leg. A stock leg is sent as STOCK, any other leg with the product
     * type's SecType, and the chart screen opens only while an activity exists.
     */
    public void viewQuoteDetails() {
        if (getLegs().isEmpty()) {
            Logger2.logWarning("'viewQuoteDetails' failed since no selected legs.");
            return;
        }
        final List selectedLegs = getLegs().getLegs();
        final SelectedLeg leg = (SelectedLeg) selectedLegs.get(selectedLegs.size() - 1);

        final SecType type = leg.getLeg().isStockLeg() ? SecType.STOCK : SecType.fromCode(productType);
        final QuotePersistentItem item = new QuotePersistentItem.Builder(new ConidExchange(leg.getLeg().getConIdEx()))
                .withUnderlying(accountId).withSecType(type.getCode()).build();
        final ContractSelectedParcelable contract = new ContractSelectedParcelable(item);
        final Activity activity = activityHolder.activity();
        if (activity != null) {
            final Intent intent= new Intent(activity, NavigationHub.getLaunchIntents().getChartClass());
            intent.putExtra("atws.contractdetails.data", contract);
            activity.startActivity(intent);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getComboKey() {
        return comboKey;
    }

    /**
     * Stores the message and action, clears any error shown in the view, and schedules
     * refreshRunnable, which releases uiSubscription and updates the dialogs.
     */
    public final void setFailure(String errorMessage, OnFailAction onFailAction) {
        this.errorMessage = errorMessage;
        failAction = onFailAction;
        if (activityHolder.activity() != null) {
            view.clearError();
        }
        AppWorkerThread.getInstance().execute(refreshRunnable);
    }

    /**
     * Requests validation of the current leg set with only the option-chain layout fields. The
     * reply goes to CompleteComboProcessor, which passes a BAG contract to sendComboRequests
     * through requestComboAdd.
     */
    public void loadInitialLegs() {

        final ComboRequest req = ComboRequest.forCombo(legs.getComboKey(), buildContractList(Collections.<Integer>emptyList()));
        uiSubscription.start();
        sendRequest(req, new CompleteComboProcessor());
    }

    /**
     * Copies the layout's field list so the registry's list is never changed, then appends the
     * extras unless Logger2.isEmpty reports them empty. For example, layout [a, b] with extras
     * [FIELD_87] gives [a, b, FIELD_87].
     */
    public static MarketDataFlags buildContractList(List<Integer> extras) {
        final List<Integer> list = new ArrayList<>(TableLayoutRegistry.getOptionChainLayout().getFields());
        if (!Logger2.isEmpty(extras)) {
            list.addAll(extras);
        }
        return MarketDataFlags.of(list);
    }


    /**
     * The flag passed to updateRow is true when the record's data type is not delayed or frozen.
     * It is also true when the data is delayed or frozen, login is ready, symbol and exchange both
     * have text, and stored availability for them is allowed. A null data type leaves it false.
     */
    public OptionChainRow getChainRow() {
        if (chainRow == null) {
            chainRow = new OptionChainRow(null);

            boolean delayedOrFrozen = false;
            final String marketDataType = contractRecord.getDataType();
            if (marketDataType != null) {
                if (MktDataAvailability.isDelayedOrFrozen(marketDataType) &&
                        NavigationHub.getLoginIntents().isReady()) {

                    final String symbol = contractRecord.getSymbol();
                    final String exchange = contractRecord.getExchange();
                    if (text.StringUtils.hasText(symbol) && text.StringUtils.hasText(exchange)) {
                        final DataAvailabilityItem availability = NavigationHub.getPersistentStore().getDataAvailability(exchange, symbol);
                        delayedOrFrozen = availability != null && availability.isAllowed();
                    }
                } else if (!MktDataAvailability.isDelayedOrFrozen(marketDataType)) {
                    delayedOrFrozen = true;
                }
            }
            // Fills the buy side first, then the sell side, with the same flag.
            updateRow(true, delayedOrFrozen);
            updateRow(false, delayedOrFrozen);
        }
        return chainRow;
    }

    /**
     * In the new format it reads "exch" from the stored chain settings for the key, giving null if
     * there is no storage. Otherwise it reads the static cache, which gives null for an unseen
     * key. storeExchange is the writing counterpart.
     */
    public final String resolveExchange(String comboKey) {
        if (ConnectionController.getInstance().getSubscriptionManager().isNewFormat()) {
            final PersistentStorage store = UserPersistentStorage.getInstance();
            return store != null ? (String) store.getChainSettingsByUnderlying(comboKey).get("exch") : null;
        }
        return (String) exchangeCache.get(comboKey);
    }

    public OrderTypeSupplier getCallStream() {
        return callStream;
    }

    public void setCallStream(OrderTypeSupplier callStream) {
        this.callStream = callStream;
    }

    /**
     * The ask text is always set from the combo key. Delta, volume and bid text are copied from
     * contractRecord only when the flag is true. Requires chainRow to be non-null, as getChainRow
     * ensures.
     */
    public final void updateRow(boolean isBuy, boolean delayedOrFrozen) {
        chainRow.setAskText(comboKey, isBuy);
        if (delayedOrFrozen) {
            chainRow.setDelta(contractRecord.delta(), isBuy);
            chainRow.setVolume(contractRecord.volume(), isBuy);
            chainRow.setBidText(contractRecord.getBidPrice(), isBuy);
        }
    }

    /**
     * Builds the pages from the parsed expiries and futures underlyings, then fills the chain only
     * while an activity exists.
     */
    public final void subscribeLegs() {
        stateManager.initPages(expiries, futUnderlyings);

        if (activityHolder.activity() != null) {
            loadChain();
        }
    }

    /**
     * Returns false, doing nothing, until the initial reply has loaded expiries or when there is
     * no activity. Otherwise it pushes the exchange choices and parsed lists to the view and
     * applies the expiry selection. onActivityResume uses the true result to hide details.
     */
    public final boolean loadChain() {
        final Activity activity = activityHolder.activity();
        if (expiries == null || activity == null) {
            return false;
        }
        view.setPrice(exchangeChoices);
        view.setPrices(expiries, rights, strikeList, underlyings);
        applyChainSelection();
        return true;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * True when the product type's code maps to SecType.OPTIONS or SecType.STOCK.
     */
    public final boolean isStockOrIndex() {
        return SecType.fromCode(productType) == SecType.OPTIONS || SecType.fromCode(productType) == SecType.STOCK;
    }

    /**
     * True only when stock legs were enabled and the product is still stock or index.
     */
    public boolean isStockLegsReady() {
        return stockLegsReady && isStockOrIndex();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public OnFailAction getFailAction() {
        return failAction;
    }

    /**
     * InitialProcessor picks OPEN_SETTINGS for fail reason 1 and CLOSE_SCREEN for any other
     * reason. Every other processor here uses NOTHING.
     */
    public enum OnFailAction {
        NOTHING,
        CLOSE_SCREEN,
        OPEN_SETTINGS
    }

    /**
     * Handles the reply to loadInitialLegs. A valid combo is turned into a BAG contract on the UI
     * thread through requestComboAdd.
     */
    public final class CompleteComboProcessor extends ResponseCallback {

        @Override
        public void fail(String errorMessage, int code) {
            Logger2.logWarning("CompleteComboProcessor() string=" + errorMessage);
            AppWorkerThread.getInstance().execute(refreshRunnable);
            setFailure(errorMessage, OnFailAction.NOTHING);
        }

        @Override
        public void onValidCombo(final String conidEx, final String description, final String description3, final String description4, final String extraInfo, final String comboMultiplier) {
            Logger2.logDebug("CompleteComboProcessor.onValidCombo: desc3=" + description3 + ", desc4=" + description4 + ", comboMultiplier=" + comboMultiplier);
            AppWorkerThread.getInstance().execute(refreshRunnable);
            postToUi(new Runnable() {
                @Override
                public void run() {
                    requestComboAdd(conidEx, description, description3);
                }
            });
        }
    }

    /**
     * Sends two requests for the page, calls first and then puts. Each has its own
     * LegDetailsProcessor sharing the same id list.
     */
    public void loadLegDetails(OptionChainPage page, DelimitedVector ids) {
        loadLegDetailsFor(page, ids, Right.CALL);
        loadLegDetailsFor(page, ids, Right.PUT);
    }

    public final void loadLegDetailsFor(OptionChainPage page, DelimitedVector ids, Right right) {
        // The layout fields plus FIELD_87.
        final MarketDataFlags lookup = buildContractList(Arrays.asList(MarketDataField.FIELD_87));
        final ComboRequest details = ComboRequest.forLegDetails(
                legs.getAccountId(), accountId, productType, lookup, null, page.getExpiry(), right, ids);

        sendRequest(details, new LegDetailsProcessor(page, ids));
    }

    /**
     * Keeps the page and the id list it asked for, so a failure can mark the affected rows and a
     * reply can update the page.
     */
    public final class LegDetailsProcessor extends ResponseCallback {

        public final DelimitedVector conidList;
        public final OptionChainPage target;

        public LegDetailsProcessor(OptionChainPage target, DelimitedVector conidList) {
            this.target = target;
            this.conidList = conidList;
        }


        @Override
        public void fail(String errorMessage, int code) {
            Logger2.logWarning("LegDetailsProcessor.fail() string=" + errorMessage);

            // Each row whose strike appears in the requested list has its received state toggled
            // before the failure is recorded.
            for (OptionChainRow row : (List<OptionChainRow>) target.getRows()) {
                if (conidList.contains(row.getStrike())) {
                    row.toggleReceivedState();
                }
            }
            setFailure(errorMessage, OnFailAction.NOTHING);
        }

        @Override
        public void onLegDetailsResponse(final String comboKey, final String expiry, final String strike, final String right, final SimpleContracts simpleContracts) {
            Logger2.logInfo("LegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey + ", expiries=" + expiry
                    + ", callStrikes=" + strike + ", right=" + right + ", simpleContracts=" + simpleContracts);
            postToUi(new Runnable() {
                @Override
                public void run() {
                    // The right string from the reply picks which side of the page's rows the
                    // contracts update.
                    target.updateRows(Right.fromString(right), simpleContracts.getContracts());
                }
            });
            // Only the first reply since the last initial requests stock legs; later replies from
            // any page skip this.
            if (!legDetailsLoaded) {
                legDetailsLoaded = true;
                requestStockLegs();
            }
        }
    }

    /**
     * Asks for leg details with the STOCK code and no expiry, right or id list, using the same
     * fields as the option legs.
     */
    public final void requestStockLegs() {
        final MarketDataFlags lookup = buildContractList(Arrays.asList(MarketDataField.FIELD_87));
        final ComboRequest details = ComboRequest.forLegDetails(
                legs.getAccountId(), accountId, SecType.STOCK.getCode(), lookup, null, null, null, null);

        sendRequest(details, new StockLegDetailsProcessor());
    }

    /**
     * A failure disables stock legs on the UI thread. A reply enables them, fills both sides of
     * the chain row from the chosen stock contract, and then calls onLegsLoaded.
     */
    public final class StockLegDetailsProcessor extends ResponseCallback {
        @Override
        public void fail(String errorMessage, int code) {
            Logger2.logInfo("StockLegDetailsProcessor.fail() string=" + errorMessage);
            postToUi(new Runnable() {
                @Override
                public void run() {
                    disableStockLegs();
                }
            });
        }

        @Override
        public void onLegDetailsResponse(final String comboKey, final String expiry, final String strike, final String right, final SimpleContracts simpleContracts) {
            // enableStockLegs checks the product type itself, so for a product that is not stock
            // or index this leads to disableStockLegs instead.
            enableStockLegs();

            Logger2.logInfo("StockLegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey + ", expiries=" + expiry
                    + ", callStrikes=" + strike + ", right=" + right + ", simpleContracts=" + simpleContracts);

            if (!simpleContracts.isEmpty()) {
                SimpleContract stockLeg = pickStockLeg(simpleContracts.getContracts());
                final OptionChainRow row = getChainRow();
                OptionChainPage.applyAllFields(row, stockLeg, true);
                OptionChainPage.applyAllFields(row, stockLeg, false);
            }
            // Called even when the reply held no contracts, so the subclass is told that loading
            // finished either way.
            onLegsLoaded("onLegDetailsResponse");
        }

        /**
         * Defaults to the first contract. With several, it takes the first whose conidex
         * Logger2.matches reports as matching comboKey. For example, [A, B, C] with only B
         * matching gives B, and with none matching gives A. The caller ensures the list is not
         * empty.
         */
        public final SimpleContract pickStockLeg(DelimitedVector contracts) {
            SimpleContract stockLeg = (SimpleContract) contracts.get(0);
            if (contracts.size() > 1) {
                for (int i = 0; i < contracts.size(); i++) {
                    SimpleContract stock = (SimpleContract) contracts.get(i);
                    if (Logger2.matches(stock.getConIdEx(), comboKey)) {
                        if (Logger2.isDebug()) {
                            Logger2.logInfo(String.format("OptionChainSubscriptionLogic.StockLegDetailsProcessor: " +
                                    "received more that one STK legs %s, using %s based on original conidex", contracts, stock.getConIdEx()));
                        }
                        stockLeg = stock;
                        break;
                    }
                }
            }
            return stockLeg;
        }
    }

    /**
     * Invoked by StockLegDetailsProcessor after each stock-leg reply; logContext names the caller
     * for logging.
     */
    public abstract void onLegsLoaded(String logContext);


    public LegSet getLegs() {
        return legs;
    }

    /**
     * Opens the order screen for the validated combo
     */
    public final class CompleteComboOrderProcessor extends ResponseCallback {

        @Override
        public void fail(String errorMessage, int code) {
            Logger2.logWarning("CompleteComboOrderProcessor() string=" + errorMessage);
            AppWorkerThread.getInstance().execute(refreshRunnable);
            setFailure(errorMessage, OnFailAction.NOTHING);
        }

        /**
         * Opens the order screen for the validated BAG contract with size 0 and side 'B', using
         * the account id as display text. Nothing opens if the activity is gone.
         */
        @Override
        public void onValidCombo(final String conidEx, final String description, final String description3, final String description4, final String extraInfo, final String comboMultiplier) {
            Logger2.logDebug("CompleteComboProcessor.onValidCombo:" + "desc3=" + description3 + ",desc4=" + description4 + ",comboMultiplier=" + comboMultiplier);
            AppWorkerThread.getInstance().execute(refreshRunnable);
            postToUi(new Runnable() {
                @Override
                public void run() {
                    final ContractSelectedParcelable contract = new ContractSelectedParcelable(
                            new QuotePersistentItem.Builder(new ConidExchange(conidEx)).withUnderlying(accountId).
                                    withSecType(SecType.BAG.getCode()).withDisplayText(accountId)
                                    .withDescriptions(null, description3, description4, null).build());

                    final Activity activity = activityHolder.activity();
                    if (activity != null) {
                        final Intent intent= new Intent(activity, NavigationHub.getLaunchIntents().getOrderScreenClass());
                        intent.putExtra("atws.contractdetails.data", contract);
                        intent.putExtra("atws.act.contractdetails.orderSize", 0);
                        intent.putExtra("atws.act.contractdetails.orderSide", 'B');
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Wraps the validated combo as a single BAG contract, placing description3 and description in
     * the third and fourth description slots.
     */
    public final void requestComboAdd(String conidEx, String description, String description3) {
        sendComboRequests(new ContractSelectedParcelable[]{new ContractSelectedParcelable(
                new QuotePersistentItem.Builder(new ConidExchange(conidEx)).withUnderlying(accountId).
                        withSecType(SecType.BAG.getCode()).withDescriptions(null, null, description3, description)
                        .build())});

    }

    /**
     * Receives either one BAG contract from requestComboAdd or one contract per selected leg from
     * addToWatchlist.
     */
    public abstract void sendComboRequests(ContractSelectedParcelable[] requestedContracts);

    /**
     * Requests strikes for the page's expiry with only FIELD_0, applying the strike-count and
     * standard-deviation settings (null when unset).
     */
    public void loadStrikes(OptionChainPage page) {
        final MarketDataFlags lookup = MarketDataFlags.of(Arrays.asList(MarketDataField.FIELD_0));
        final ComboRequest details = ComboRequest.forStrikes(legs.getAccountId(), accountId, productType, page.getExpiry(), lookup, null, strikes, standardDeviation);
        sendRequest(details, new StrikesProcessor(page));
    }

    public final class StrikesProcessor extends ResponseCallback {

        public OptionChainPage target;

        public StrikesProcessor(OptionChainPage page) {
            this.target = page;
        }

        @Override
        public void fail(String errorMessage, int code) {
            Logger2.logWarning("StrikesProcessor.fail() string=" + errorMessage);
            setFailure(errorMessage, OnFailAction.NOTHING);
        }

        @Override
        public void onStrikesResponse(final String comboKey, String expiries, String rights, final String callStrikes, final String putStrikes, final String atmStrike, String desc1, String desc2) {
            Logger2.logInfo("StrikesProcessor.onStrikesResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", rights=" + rights
                    + ", callStrikes=" + callStrikes + ", putStrikes=" + putStrikes + ", atmStrike=" + atmStrike + ", desc1=" + desc1 + ", desc2=" + desc2);
            postToUi(new Runnable() {
                @Override
                public void run() {
                    target.setStrikes(comboKey, callStrikes, putStrikes, atmStrike);
                    // After the strikes are set, re-points contractRecord to the page's symbol;
                    // changeComboKey ignores null or unchanged keys.
                    changeComboKey(target.getSymbol());
                }
            });
        }
    }

    public void registerRefresh() {
        AppWorkerThread.getInstance().execute(refreshRunnable);
    }

    /**
     * The key is recorded before the request is sent so that unsubscribeAll can cancel it. Sending
     * the same request twice records its key twice.
     */
    public final void sendRequest(ComboRequest request, ResponseCallback responseCallback) {
        final String key = FieldTags.serializer.serialize(request);
        requestKeys.add(key);
        ConnectionController.getInstance().requestQuote(request, responseCallback);
    }

    /**
     * Without an activity the runnable runs at once on the calling thread. Otherwise it is handed
     * to the activity's UI thread.
     */
    public final void postToUi(Runnable target) {
        final Activity activity = activityHolder.activity();
        if (activity == null) {
            target.run();
        } else {
            activity.runOnUiThread(target);
        }
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Clears legDetailsLoaded so the next leg reply requests stock legs again, resumes pages, and
     * sends the initial request with the current exchange, time period and trading class. It then
     * starts uiSubscription, which refreshRunnable releases.
     */
    public final void initial() {
        legDetailsLoaded = false;
        stateManager.resumeAll();
        final InitialProcessor processor = new InitialProcessor();
        final MarketDataFlags lookup = MarketDataFlags.of(Arrays.asList(MarketDataField.FIELD_0));
        final ComboRequest details = ComboRequest.forInitial(comboKey, this.accountId, productType, lookup, null, lastExchange, timePeriod, tradingClass);
        sendRequest(details, processor);
        uiSubscription.start();
    }

    public final class InitialProcessor extends ResponseCallback {

        @Override
        public void onInitialResponse(final String comboKey, final String expiries, final String rights,
                                      final String strikeList, final String regularExpiry, final String exchangeChoices,
                                      final String underlyings, final String futUnderlyings) {
            AppWorkerThread.getInstance().execute(refreshRunnable);
            Logger2.logInfo("InitialProcessor.onInitialResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", regularExpiry=" + regularExpiry + ", exchangeChoices=" + exchangeChoices + ", futUnderlyings=" + futUnderlyings);
            legs.setComboKey(comboKey);
            OptionChainSubscriptionLogic.this.expiries = StringUtils.split(expiries, ConnectionController.getInstance().getSubscriptionManager().isNewFormat() ? "\u001E" : ";" );
            OptionChainSubscriptionLogic.this.rights = rights != null ? StringUtils.split(rights, "\u001E") : null;
            OptionChainSubscriptionLogic.this.strikeList = strikeList != null ? StringUtils.split(strikeList, "\u001E") : null;
            OptionChainSubscriptionLogic.this.regularExpiry = regularExpiry;
            OptionChainSubscriptionLogic.this.exchangeChoices = StringUtils.split(text.StringUtils.nullToEmpty(exchangeChoices), ";");
            OptionChainSubscriptionLogic.this.underlyings = StringUtils.split(underlyings, ConnectionController.getInstance().getSubscriptionManager().isNewFormat() ? "\u001E" : ";");
            OptionChainSubscriptionLogic.this.futUnderlyings = futUnderlyings != null ? StringUtils.split(futUnderlyings, "\u001E") : null;

            // Runs subscribeLegs through postToUi and logs any exception, so it never reaches the
            // caller of the callback.
            postToUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        subscribeLegs();
                    } catch (Exception e) {
                        Logger2.logError("initExpiries error: " + e, e);
                    }
                }
            });
        }

        @Override
        public void fail(String errorMessage, int failReason) {
            Logger2.logWarning("InitialProcessor.fail() string=" + errorMessage);
            setFailure(errorMessage, 1 == failReason ? OnFailAction.OPEN_SETTINGS : OnFailAction.CLOSE_SCREEN);
        }
    }

    /**
     * With no expiries loaded and no failure recorded, it sends initial. With expiries loaded, it
     * rebuilds the pages if needed and reloads the chain on the UI thread, hiding details when
     * that works. In every case except a missing host activity with loaded expiries, it then
     * rebinds both suppliers' listeners and record.
     */
    public void onActivityResume(Activity activity) {
        if (expiries == null) {
            if (failAction == null) {
                initial();
            }
        } else {
            Activity hostActivity = activityHolder.activity();
            if (null == hostActivity) {
                return;
            }
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!stateManager.isInitialized()) {
                            stateManager.initPages(expiries, futUnderlyings);
                        }
                        if (loadChain()) {
                            OptionChainSubscriptionLogic.this.view.hideDetails();
                        }
                    } catch (Exception e) {
                        Logger2.logError("initUi error: " + e, e);
                    }
                }
            });
        }
        // Rebinds on each resume because onDestroy sets these listeners to null.
        callStream.setListener(view.getPriceListener());
        callStream.setRecord(contractRecord);

        putStream.setListener(view.getQuoteListener());
        putStream.setRecord(contractRecord);
    }

    public OptionChainPageTracker getStateManager() {
        return stateManager;
    }

    public OrderTypeSupplier getPutStream() {
        return putStream;
    }

    public void setPutStream(OrderTypeSupplier putStream) {
        this.putStream = putStream;
    }

    /**
     * Same request as loadInitialLegs, but the reply goes to CompleteComboOrderProcessor, which
     * opens the order screen instead of calling sendComboRequests.
     */
    public void createCombo() {
        final ComboRequest req = ComboRequest.forCombo(legs.getComboKey(), buildContractList(Collections.<Integer>emptyList()));
        uiSubscription.start();
        sendRequest(req, new CompleteComboOrderProcessor());
    }

    /**
     * Reads global settings and the settings stored for this combo key, and returns at once if
     * there is no storage. STRIKES and STANDARD_DEVIATION ids are mapped to server values through
     * ChainSettingsRowData, and a STRIKES id with no match is used as is.
     */
    public void loadSettings(boolean reset) {
        final PersistentStorage store = UserPersistentStorage.getInstance();
        if (store == null) {
            return;
        }
        final Map globalSettings = store.getGlobalSettings();
        final Map currentSettings = store.getChainSettingsByUnderlying(comboKey);

        String strikes = null;
        if (text.StringUtils.hasText((String) globalSettings.get("STRIKES"))) {
            final String id = (String) globalSettings.get("STRIKES");
            final ChainSettingsRowData listItem = ChainSettingsRowData.findById("STRIKES", id);
            strikes = listItem != null ? listItem.serverValue() : id;
        }

        String standardDeviation = null;
        if (text.StringUtils.hasText((String) globalSettings.get("STANDARD_DEVIATION"))) {
            standardDeviation = (String) globalSettings.get("STANDARD_DEVIATION");
            final ChainSettingsRowData listItem = ChainSettingsRowData.findById("STANDARD_DEVIATION", standardDeviation);
            if (listItem != null) {
                standardDeviation = listItem.serverValue();
            }
        }

        String timePeriod = (String) currentSettings.get("TIME_PERIOD");
        String tradingClass = (String) currentSettings.get("TRADING_CLASS");
        String display = (String) globalSettings.get("DISPLAY");
        boolean changed = false;
        // Each setting replaces its field when the new value differs, and a missing new value
        // clears the field. For example, strikes "10" with a new null becomes null and marks a
        // change, while null with null changes nothing.
        if ((this.strikes != null && strikes == null)
                || (strikes != null && !strikes.equals(this.strikes))) {
            this.strikes = strikes;
            changed = true;
        }
        if ((this.standardDeviation != null && standardDeviation == null)
                || (standardDeviation != null && !standardDeviation.equals(this.standardDeviation))) {
            this.standardDeviation = standardDeviation;
            changed = true;
        }
        if ((this.timePeriod != null && timePeriod == null)
                || (timePeriod != null && !timePeriod.equals(this.timePeriod))) {
            this.timePeriod = timePeriod;
            changed = true;
        }
        if ((this.tradingClass != null && tradingClass == null)
                || (tradingClass != null && !tradingClass.equals(this.tradingClass))) {
            this.tradingClass = tradingClass;
            changed = true;
        }
        // Parsed with Boolean.parseBoolean, so null or any text other than "true", ignoring case,
        // gives false. Display never counts as a change.
        if ((underlyings != null && display == null) || (display != null && !display.equals(this.display))) {
            this.display = Boolean.parseBoolean(display);
        }
        // A changed setting reloads only when reset is false. Nulling expiries makes the next
        // onActivityResume send initial again, provided no failure is recorded.
        if (changed && !reset) {
            // need reload data
            subscribed = false;
            refreshSubscriptions();
            stateManager.reset();
            view.onResume();

            expiries = null;
            underlyings = null;
        }
    }

    public void setView(ComboEditorView view) {
        this.view = view;
    }

    /**
     * @return - true if expiry changed
     */
    public boolean selectExpiry(String expiry) {
        // Stores the expiry and returns true only when it differs from the current selection, with
        // nulls compared by text.StringUtils.equal.
        if (!text.StringUtils.equal(selectedExpiry, expiry)) {
            selectedExpiry = expiry;
            return true;
        }
        return false;
    }

    /**
     * Needs expiries to be loaded, as loadChain checks. For example, with expiries [X, Y] and
     * selection Z, it falls back to regularExpiry. The selection is cleared so it applies only
     * once.
     */
    public final void applyChainSelection() {
        if (activityHolder.activity() == null) {
            return;
        }
        String expiry = this.expiries.contains(selectedExpiry) ? selectedExpiry : regularExpiry;

        selectedExpiry = null;
        view.showError(expiry);
        view.getSectionHolder().refresh();
        stateManager.getCurrentPage().refreshUi();
    }

    /**
     * Only the suppliers' listeners and the page UI are cleared; the suppliers stay attached to
     * contractRecord.
     */
    public void onDestroy(Activity activity) {
        callStream.setListener(null);
        putStream.setListener(null);
        stateManager.clearPageUi();
    }

    /**
     * Uses the last selected leg. The order side is the leg's side unless that is null or
     * Side.none, in which case it is 'B', and the order size is 0.
     */
    public void viewOrderData() {
        if (getLegs().isEmpty()) {
            Logger2.logWarning("'order' failed since no selected legs.");
            return;
        }
        final List selectedLegs = getLegs().getLegs();
        final SelectedLeg leg = (SelectedLeg) selectedLegs.get(selectedLegs.size() - 1);

        final SecType type = leg.getLeg().isStockLeg() ? SecType.STOCK : SecType.fromCode(productType);
        final QuotePersistentItem item = new QuotePersistentItem.Builder(new ConidExchange(leg.getLeg().getConIdEx()))
                .withUnderlying(accountId).withSecType(type.getCode()).build();
        final ContractSelectedParcelable contract = new ContractSelectedParcelable(item);

        final Activity activity = activityHolder.activity();
        if (activity != null) {
            final Side side = leg.getLeg().getSide();
            char sideStoredValue = side != null && !Side.none.equals(side) ? side.getCode() : 'B';
            Intent intent = new Intent(activity, NavigationHub.getLaunchIntents().getOrderScreenClass());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.act.contractdetails.orderSize", 0);
            intent.putExtra("atws.act.contractdetails.orderSide", sideStoredValue);
            activity.startActivity(intent);
        }
    }

    /**
     * Sends every selected leg, each with the product type as its sec type, including stock legs,
     * and with no underlying set.
     */
    public void addToWatchlist() {
        if (getLegs().isEmpty()) {
            Logger2.logWarning("'addToWatchlist' failed since no selected legs.");
            return;
        }
        final List selectedLegs = getLegs().getLegs();
        ArrayList<ContractSelectedParcelable> contracts = new ArrayList<>();
        for (int i = 0; i < selectedLegs.size(); i++) {
            final SelectedLeg leg = (SelectedLeg) selectedLegs.get(i);
            contracts.add(new ContractSelectedParcelable(
                    new QuotePersistentItem.Builder(new ConidExchange(leg.getLeg().getConIdEx()))
                            .withSecType(productType).build()));
        }
        sendComboRequests(contracts.toArray(new ContractSelectedParcelable[selectedLegs.size()]));
    }

    /**
     * Writes where resolveExchange reads. In the new format it puts "exch" into the stored per-key
     * settings and saves them, or does nothing without storage; otherwise it writes the static
     * cache.
     */
    public final void storeExchange(String conidEx, String exchange) {
        if (ConnectionController.getInstance().getSubscriptionManager().isNewFormat()) {
            final PersistentStorage store = UserPersistentStorage.getInstance();
            if (null != store) {
                final Map<String, String> settings = store.getChainSettingsByUnderlying(conidEx);
                settings.put("exch", exchange);
                store.saveChainSettings(conidEx, settings);
            }
        } else {
            exchangeCache.put(conidEx, exchange);
        }
    }

    /**
     * A stock leg that is added refreshes the pages. The chain view is updated only when the set
     * flips between empty and non-empty, such as when the first leg is added.
     */
    public boolean addLeg(AllocationStateStore leg, Right right, String imagePath, boolean silent) {
        boolean legsWasEmpty = legs.isEmpty();
        final boolean added = legs.addLeg(leg, right, imagePath, subscribed, silent);
        if (added && leg.isStockLeg()) {
            stateManager.refreshPages();
        }
        if (legs.isEmpty() != legsWasEmpty) {
            updateChainView();
        }
        return added;
    }

    /**
     * Stops the view when there are legs but no subscription, and resets it otherwise. Does
     * nothing without an activity.
     */
    public final void updateChainView() {
        if (activityHolder.activity() == null) {
            return;
        }
        if (!legs.isEmpty() && !subscribed) {
            view.onStop();
        } else {
            view.reset();
        }
    }

    /**
     * A blank lastExchange counts as the first choice. For example, with lastExchange null and
     * choices [E1, E2], choosing E1 returns false and sends nothing. Otherwise lastExchange is set
     * before initial so the new request carries it, and the choice is then stored.
     */
    public boolean changeExchange(String exchange) {
        String currentExchange = lastExchange;
        if (text.StringUtils.isBlank(currentExchange) && !exchangeChoices.isEmpty()) {
            currentExchange = exchangeChoices.get(0);
        }
        if (!text.StringUtils.equal(currentExchange, exchange)) {
            subscribed = false;
            refreshSubscriptions();
            stateManager.reset();
            lastExchange = exchange;
            initial();
            storeExchange(comboKey, exchange);
            return true;
        }
        return false;
    }

    /**
     * Detaches both suppliers from the old record, creates a record for the new key and
     * re-attaches them in the same order, call then put.
     */
    public void changeComboKey(String comboKey) {
        if (comboKey != null && !comboKey.equals(lastComboKey)) {
            if (callStream != null) {
                contractRecord.detachCallSupplier(callStream, putStream != null);
            }
            if (putStream != null) {
                contractRecord.detachPutSupplier(putStream);
            }

            contractRecord = ConnectionController.getInstance().createRecordForConid(comboKey);
            if (callStream != null) {
                contractRecord.attachCallSupplier(callStream, putStream != null);
            }
            if (putStream != null) {
                contractRecord.attachPutSupplier(putStream);
            }
            lastComboKey = comboKey;
        }

    }

    public boolean isDisplayEnabled() {
        return display;
    }

    /**
     * Marks stock legs ready and hides loading only for stock or index products; any other product
     * goes to disableStockLegs.
     */
    public final void enableStockLegs() {
        if (isStockOrIndex()) {
            stockLegsReady = true;
            view.hideLoading();
        } else {
            disableStockLegs();
        }
    }

    /**
     * Clears the ready flag and resumes all pages.
     */
    public final void disableStockLegs() {
        stockLegsReady = false;
        stateManager.resumeAll();
    }

}
