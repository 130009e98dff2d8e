/*
 * Requests future spreads for the conid at the chosen exchange and rebuilds them into group,
 * timestamp and element rows for a fragment. onResume and changeExchange send a request, and the
 * SpreadsCallback turns the reply into rows on the UI thread. The callback keeps the previous view
 * state only when the new reply has the same shape as the rows on screen. requestId is set by
 * sendRequest and cleared by each reply or error. reset drops the quote request and view state and
 * resets the existing group rows.
 */
package caltelor;

import atws.activity.base.FragmentHost;
import atws.activity.caltelor.CalteLorArgs;
import atws.activity.caltelor.CalteLorFragment;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import callbacks.FutureSpreadListener;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import control.ConnectionController;

import contracts.QuotePersistentItem;

import app.sync.KeyedList;
import spreads.SpreadElement;
import spreads.SpreadTimestamp;

import spreadtable.SpreadElementRow;
import spreadtable.SpreadGroupRow;
import spreadtable.SpreadRow;
import spreadtable.SpreadTimestampRow;
import spreadtable.SpreadViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class CalteLorSubscription extends ActivityHost {
    public final String conid;
    public final String futuresExchange;
    /**
     * This is null before the first reply and after changeExchange. A null list forces a fresh
     * view state on the next build.
     */
    public List futureSpreads;
    public String exchange;
    public String requestId;
    public QuotePersistentItem request;
    /**
     * View state for the rows on screen. It is replaced whenever the shape of the spread rows
     * changes.
     */
    public SpreadViewState spreadData = new SpreadViewState();
    public final ActionHelper stateHolder;
    /** Runs after an error is shown: nothing more to do, the user may change the exchange or come back. */
    private final Runnable emptyAction = () -> { };

    public CalteLorSubscription(BaseSubscription.SubscriptionKey defaultKey, CalteLorArgs calteLorArgs) {
        super(defaultKey);
        conid = calteLorArgs.getConid();
        exchange = calteLorArgs.getExchange();
        // Set from the args' symbol and used only as the underlying in startRequest.
        futuresExchange = calteLorArgs.getSymbol();
        stateHolder = new ActionHelper();
    }

    public void reset() {
        request = null;
        spreadData = new SpreadViewState();
        // Rows whose getType() is 0 are treated as group rows and reset. Other rows are left as
        // they are.
        Optional.ofNullable((List<SpreadRow>) futureSpreads)
                .ifPresent(spreads -> spreads.stream()
                        .filter(spread -> spread.getType() == 0)
                        .map(SpreadGroupRow.class::cast)
                        .forEach(SpreadGroupRow::reset));
    }

    public List getFutureSpreads() {
        return futureSpreads;
    }

    public SpreadViewState getSpreadData() {
        return spreadData;
    }

    public void changeExchange(String selectedExchange) {
        // Clearing the list before the request makes the next buildSpreads start a new view state
        // for the new exchange.
        futureSpreads = null;
        exchange = selectedExchange;
        sendRequest();
    }

    public class SpreadsCallback implements FutureSpreadListener {

        public void onSpreads(final List spreads) {
            logger().log("Request Future Spreads ");
            runOnUiThread(() -> buildSpreads(spreads));
        }

        public final void buildSpreads(final List spreads) {
            requestId = null;
            // Example: the old rows have 3 groups with 2, 4 and 1 timestamps. A reply with 3
            // groups and the same counts keeps spreadData. A reply with 4 groups, or with 5
            // timestamps in the second group, replaces it.
            if (futureSpreads == null || futureSpreads.size() != spreads.size()) {
                spreadData = new SpreadViewState();
            } else {
                for (int i = 0; i < spreads.size(); i++) {
                    final Object spread = futureSpreads.get(i);
                    if (!(spread instanceof SpreadGroupRow)) {
                        spreadData = new SpreadViewState();
                        break;
                    }
                    if (((KeyedList) spreads.get(i)).getTimestamp().size() != ((SpreadGroupRow) spread).getChildren().size()) {
                        spreadData = new SpreadViewState();
                        break;
                    }
                }
            }
            // The list is rebuilt from the reply every time. Only spreadData carries over.
            futureSpreads = new ArrayList<>();
            for (final Object spread : spreads) {
                KeyedList t = (KeyedList) spread;
                final ArrayList timestamp = new ArrayList<>();
                for (final Object calteLorTimestamp : t.getTimestamp()) {
                    SpreadTimestamp calteLorTimestamp2 = (SpreadTimestamp) calteLorTimestamp;
                    final ArrayList activeSpreads = new ArrayList<>();
                    final ArrayList inactiveSpreads = new ArrayList<>();
                    for (final Object calteLorElement : calteLorTimestamp2.getElements()) {
                        SpreadElement calteLorElement2 = (SpreadElement) calteLorElement;
                        // Each element row gets its group's items and its timestamp's time as a
                        // long.
                        final SpreadElementRow calteLorDisplayElement = new SpreadElementRow(calteLorElement2,
                                t.getItems(), calteLorTimestamp2.getTime().longValue());
                        // Elements are split by isActive into the two lists of their timestamp
                        // row.
                        if (calteLorElement2.isActive()) {
                            activeSpreads.add(calteLorDisplayElement);
                        } else {
                            inactiveSpreads.add(calteLorDisplayElement);
                        }
                    }
                    timestamp.add(new SpreadTimestampRow(calteLorTimestamp2,
                            activeSpreads, inactiveSpreads));
                }
                futureSpreads.add(new SpreadGroupRow(t, timestamp));
            }
            // The fragment is told only after the whole list is built.
            notifyFragment();
        }

        public void onError(String error) {
            logger().err("Future Spread request fails. Reason: " + error);
            CalteLorSubscription.this.requestId = null;
            // The error is shown through stateHolder with a do-nothing follow-up action.
            stateHolder.showError(error, emptyAction);
        }
    }

    public final void notifyFragment() {
        FragmentHost myParent = host();
        // With no host attached, the rebuilt rows wait until the fragment reads them later.
        if (myParent != null) {
            // The cast expects the host's fragment to be a CalteLorFragment.
            CalteLorFragment rootFragment = (CalteLorFragment) myParent.getFragment();
            rootFragment.setData();
        }
    }

    public QuotePersistentItem getRequest() {
        return request;
    }

    public String getExchange() {
        return exchange;
    }

    @Override
    public void onResume() {
        // Each resume sends a new request for the current exchange.
        sendRequest();
    }

    @Override
    public void onPause() {
    }

    @Override
    public String loggerName() {
        return "CalteLorSubscription";
    }

    public final void sendRequest() {
        // The request key is the conid joined to the exchange with "@".
        final String conidEx = conid + "@" + exchange;
        logger().log("Requesting Future Spreads for conidEx=" + conidEx, true);
        // The previous id is handed to sendFyi before it is replaced. It is null after a reply or
        // an error.
        ConnectionController.getInstance().sendFyi(requestId);
        requestId = ConnectionController.getInstance().requestFutureSpreads(conidEx, new SpreadsCallback());
    }


    /**
     * The parameter shadows the conid field. The built item is kept in request, read through
     * getRequest and cleared by reset.
     */
    public void startRequest(final String conid) {
        request = new QuotePersistentItem.Builder(new ConidExchange(conid))
                .withUnderlying(futuresExchange)
                .withSecType(SecType.BAG.getCode()).build();
    }
}
