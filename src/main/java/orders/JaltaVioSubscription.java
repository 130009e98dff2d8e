/*
 * Subscribes to a live order stream and turns each reply into queued symbol sets and
 * halted-contract actions. Both subscribe methods build a request through buildOrder and pass it
 * to sendRequest, which stores the controller's message id in subscriptionId. Replies then come
 * back through the OrderCallback methods. onOrder collects the symbols of a reply into
 * PENDING_RESULTS, which callers drain one batch at a time with pollResult. onUpdate checks one
 * stored record, or all of them, for a halt. unsubscribeJaltaVio sends an empty filter request,
 * then clears the listener, the queue and the base state.
 */
package orders;

import app.tagging.FieldTags;
import app.tagging.ContractParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import account.Account;
import app.contracts.ConidExchange;
import app.marketdata.MarketDataFlags;
import control.ConnectionController;
import text.StringUtils;
import utils.BaseSubscription;
import utils.Logger2;
import messages.BaseRequest;

public class JaltaVioSubscription extends BaseSubscription implements OrderCallback {

    /**
     * The only field type getSupportedTypes reports: a raw List holding the single StringField
     * CONIDEX.
     */
    public static final List SUPPORTED_TYPES = Arrays.asList(new FieldTags.StringField[]{FieldTags.CONIDEX});
    /**
     * Unbounded, and held per instance, so a reset drops only this subscription's batches.
     */
    public final LinkedBlockingQueue<Set<String>> PENDING_RESULTS = new LinkedBlockingQueue<Set<String>>();

    /**
     * Id the controller returned for the latest request sent by sendRequest; null until the first
     * send, and cleared again when a matching unsubscribe completes.
     */
    public String subscriptionId;
    /**
     * Passed into every built request alongside the account argument, and used by createResponder
     * to choose the responder type.
     */
    public final String accountId;
    public JaltaVioSubscription(String accountId){
        this.accountId = accountId;
    }

    @Override
    public void onError(String mid) {
        getLogger().err(".fail requestJaltaVio fail: "+mid);
    }

    @Override
    public OrderRecord3 wrapOrder(BaseRequest order){
        return new OrderRecord3(order);
    }

    @Override
    public Long getOrderId(BaseRequest order) {
        return FieldTags.ORDER_ID.getValue(order);
    }

    @Override
    public void onOrder(RowDescriptor descriptor) {
        if(getLogger().extLogEnabled())getLogger().log(".onOrders requestJaltaVio OK: "+descriptor);
        // Each element is a BaseRequest built by TableRowDecoration.parseOrders, one per order
        // row.
        List list = descriptor.getOrders();
        // Symbols are queued before onRowsReceived runs, and one set is queued per reply even when
        // the reply holds no orders.
        collectSymbols(list);
        int size = list.size();
        if(getLogger().extLogEnabled())getLogger().log(".onOrders Received "+size+" orders records");
        onRowsReceived(descriptor);

    }

    private ConnectionController getController() {
        return ConnectionController.getInstance();
    }

    /**
     * All symbols of one reply go into a single set, so duplicates collapse: orders whose fields
     * give symbols A, B and B yield one batch {A, B}. Each field is cast to ContractParser to read
     * its symbol.
     */
    public final void collectSymbols(List list) {
        Set<String> symbols = new HashSet<String>();
        for(BaseRequest order : (List<BaseRequest>)list){
            Collection<String> symbolsOfTheOrder = (Collection<String>)order.getFields()
                                                                            .stream()
                                                                            .map( o  -> ((ContractParser) o).getSymbol())
                                                                            .collect(Collectors.toList());
            symbols.addAll(symbolsOfTheOrder);
        }
        // An empty reply still adds an empty set. The queue is unbounded, so add never blocks or
        // fails for lack of capacity.
        PENDING_RESULTS.add(symbols);
    }

    public void subscribeJaltaVio(Account accountId_, Long filterOrderId_, OrdersStatusFilter statusFilter,
                                    String orderType, long lastFilterUpdatedTime, List symbols,
                                    SubscriptionListener subscriptionListener, String messageKey,
                                    LiveOrderStatusFilterFlagType dataSource, Boolean snapshot, Integer numberOfItems) {

        setListener(subscriptionListener);
        // filterOrderId_ is sent as the order-id filter and the conid filter stays null; see
        // buildOrder.
        sendSubscribe(accountId_.getAccountId(),
                filterOrderId_,
                statusFilter,
                orderType,
                lastFilterUpdatedTime,
                MarketDataFlags.fromList(symbols),

                messageKey,
                dataSource,
                snapshot,
                numberOfItems,
                this);
    }

    @Override
    public void onUpdate(Object msg) {
        OrderRecord3 record;
        // A non-null msg is read as a Long order id; a null msg means every stored record is
        // re-checked.
        Long orderId = msg!=null?(Long)msg:null;
        if(orderId!=null){
            // findRecord may yield null for an unknown id, and processRecord ignores null.
            record = (OrderRecord3)findRecord(orderId);
            processRecord(record);
        } else {
            // records is null before any rows have arrived, and then nothing is checked.
            if(records!=null){
                for(Object obj : records.values()){
                    record = (OrderRecord3)obj;
                    processRecord(record);
                }
            }
        }
    }

    public final void processRecord(OrderRecord3 record){
        // Only halted records go further.
        if(record==null||!record.isHalted()) return;
        // The record's conid text is parsed first; if StringUtils.isValidConid rejects the result,
        // no halt call is made.
        int conid = ConidExchange.parseConid(record.getConid());
        if(!StringUtils.isValidConid(conid)) return;
        // Forwards the parsed conid and the record's halt reason to the shared controller.
        getController().haltContract(conid,record.getHaltReason());;
    }

    /**
     * A list Logger2.isEmpty accepts becomes MarketDataFlags.EMPTY. subscribeJaltaVio, by
     * contrast, always hands its list to fromList.
     */
    public void subscribeJaltaVioWithFilter(Account accountId_, ConidExchange requestFilteredOrdersConid,
                                              OrdersStatusFilter statusFilter, String orderType,
                                              long lastFilterUpdatedTime, List symbols,
                                              SubscriptionListener subscriptionListener, String messageKey,
                                              LiveOrderStatusFilterFlagType dataSource, Boolean snapshot, Integer numberOfItems) {
        setListener(subscriptionListener);
        sendSubscribeWithFilter(accountId_.getAccountId(),
                requestFilteredOrdersConid,
                statusFilter,
                orderType,
                lastFilterUpdatedTime,
                Logger2.isEmpty(symbols)?MarketDataFlags.EMPTY:MarketDataFlags.fromList(symbols),
                messageKey,
                dataSource,
                snapshot,
                numberOfItems,
                this);
    }

    public final void sendSubscribe(String accountId_, Long filterOrderId_, OrdersStatusFilter statusFilter,
                               String orderType, long lastFilterUpdatedTime, MarketDataFlags name,
                               String messageKey, LiveOrderStatusFilterFlagType dataSource, Boolean snapshot, Integer numberOfItems, final OrderCallback subscriptionListener) {

        // The conid filter is null here, so the request filters by order id only.
        sendRequest(subscriptionListener, buildOrder(accountId_,
                                                     null,
                                                     filterOrderId_,
                                                     statusFilter,
                                                     orderType,
                                                     lastFilterUpdatedTime,
                                                     name,
                                                     messageKey,
                                                     dataSource,
                                                     snapshot,
                                                     numberOfItems));
    }

    public final void sendSubscribeWithFilter(String accountId_, ConidExchange requestFilteredOrdersConid,
                                         OrdersStatusFilter statusFilter, String orderType, long lastFilterUpdatedTime,
                                         MarketDataFlags name, String messageKey, LiveOrderStatusFilterFlagType dataSource,
                                         Boolean snapshot, Integer numberOfItems, final OrderCallback subscriptionListener) {
        // Mirror of sendSubscribe: the conid filter is set and the order-id filter is null.
        sendRequest(subscriptionListener, buildOrder(accountId_,
                                                     requestFilteredOrdersConid,
                                                     null,
                                                     statusFilter,
                                                     orderType,
                                                     lastFilterUpdatedTime,
                                                     name,
                                                     messageKey, 
                                                     dataSource,
                                                     snapshot,
                                                     numberOfItems));
    }

    public final BaseRequest buildOrder(String account, ConidExchange requestFilteredOrdersConid, Long filterOrderId_,
                                        OrdersStatusFilter statusFilter, String orderType, long lastFilterUpdatedTime,
                                        MarketDataFlags name, String messageKey, LiveOrderStatusFilterFlagType dataSource,
                                        Boolean snapshot, Integer numberOfItems){

        // Both the account argument and the instance's accountId are passed. The last two builder
        // arguments are always null from here.
        return OrdersRequestBuilder.buildOrderRequest(account, 
                                 requestFilteredOrdersConid, 
                                 filterOrderId_, 
                                 statusFilter,
                                 orderType, 
                                 lastFilterUpdatedTime, name,
                                 messageKey, 
                                 accountId,
                                 dataSource,
                                 snapshot,
                                 numberOfItems,
                                 null,
                                 null);
    }
    public final OrdersCommandLight createResponder(OrderCallback subscriptionListener){
        // A blank accountId gives a plain OrdersCommand; otherwise an OrdersCommandLight carries
        // the account id.
        return StringUtils.isBlank(accountId)? new OrdersCommand(subscriptionListener) : new OrdersCommandLight(subscriptionListener,accountId);
    }
    public final void sendRequest(OrderCallback subscriptionListener,BaseRequest order) {
        // The previous id is handed to sendFyi before it is overwritten below; on the first call
        // that id is null.
        getController().sendFyi(subscriptionId);
        OrdersCommandLight responder = createResponder(subscriptionListener);
        // Each send replaces subscriptionId, so it always names the latest request, an unsubscribe
        // included.
        subscriptionId = getController().sendMessage(order,responder);
    }

    /**
     * Listener and queue are cleared right away, without waiting for the reply. Cleanup acts on
     * the unsubscribe message's id, which a later request may already have replaced.
     */
    public void unsubscribeJaltaVio(String messageKey) {
        // A one-element array, so the anonymous callback can read an id that is assigned only
        // after the request is sent.
        final String[] unsubscribeId = new String[1];
        // An empty account, NONE status and market-data flags and a time of -1 form the
        // unsubscribe request. Sending it also overwrites subscriptionId.
        sendSubscribeWithFilter("", null, OrdersStatusFilter.NONE, null, -1L, MarketDataFlags.NONE, messageKey, null, null, null, new OrderCallback() {

            // Runs on both success and error; subscriptionId is cleared only while it is still
            // the unsubscribe message's id.
            private void cleanup(){
                getController().sendFyi(unsubscribeId[0]);
                if (unsubscribeId[0] != null && unsubscribeId[0].equals(subscriptionId)) {
                    subscriptionId = null;
                }
                // A new responder with a null listener is built here, of the same type
                // createResponder chose for the subscription.
                getController().unsetCommand(createResponder(null));
            }

            @Override
            public void onError(String error) {
                cleanup();

                getLogger().err("IOrdersProcessor.fail " +
                                        "unsubscribeJaltaVio fail: " + error);
            }

            @Override
            public void onOrder(RowDescriptor response) {
                cleanup();

                if (getLogger().extLogEnabled())
                    getLogger().log("unsubscribeJaltaVio OK");
            }
        });
        // Reads the id that sendRequest just stored for the unsubscribe message.
        unsubscribeId[0] = subscriptionId;
        setListener(null);
        reset();
    }

    /** The orders received so far, by order id; null before the first one. */
    @SuppressWarnings("unchecked")
    public java.util.Map<Long, OrderRecord3> getValues() {
        return getOrders();
    }

    public Set<String> pollResult() {
        // Returns the oldest queued batch, or null when the queue is empty; it never waits.
        return PENDING_RESULTS.poll();
    }

    /**
     * This instance's queue is cleared before the base state is reset.
     */
    @Override
    public void reset() {
        PENDING_RESULTS.clear();
        super.reset();
    }

    @Override
    public List getSupportedTypes() {
        return SUPPORTED_TYPES;
    }


    @Override
    public String getStorageName() {
        return "OrdersStorage";
    }



}
