/*
 * Adds a market-data record subscription to the order editor's subscription logic, so the editor
 * can receive option-performance fields. The record is looked up by conid in subscribe or
 * loadRecord and kept in m_record; orderTypeSupplier is subscribed to it after the base subscribe
 * and unsubscribed before the base unsubscribe. bindRecordListener connects the supplier to the
 * view's optional preview and gives it the held record.
 */
package activity.orders.editor;

import atws.activity.base.SubscriptionHost;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.impact.orders.ImpactOrderEditDelegate;
import atws.shared.activity.orders.BaseOrderSubscriptionLogic;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.OrderSubscriptionLogic2;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.MktDataAvailability;
import control.Record;

import records.OrderTypeSupplier;

import app.contracts.SecType;

import text.StringUtils;

import utils.Logger2;

import java.util.Arrays;
import java.util.List;

import orders.OrderRulesResponse;

public class ImpactOrderRecordController extends OrderSubscriptionLogic2 {

    /**
     * Null until subscribe or loadRecord finds a record. No shown code clears it, so later
     * subscribe calls reuse the same record.
     */
    public Record m_record;

    /**
     * Decides which extra fields the record subscription carries: all three option-performance
     * fields, or empty flags when either check fails.
     */
    public final OrderTypeSupplier orderTypeSupplier = new OrderTypeSupplier() {

        @Override
        public IntFlags getFields() {
            IntFlags result = new IntFlags();
            // Both conditions must hold: the Logger2.isEnabled check on the record's
            // optPerfAvailable value (default false), and the fragment allowing the record's
            // security type.
            if (Logger2.isEnabled(ImpactOrderRecordController.this.getRecord().optPerfAvailable(), false)
                    && ImpactOptPerfDetailFragment.allowForSecType(SecType.fromCode(ImpactOrderRecordController.this.getRecord().secTypeCode()))) {
                result.addAll(Arrays.asList(MarketDataField.OPTION_PERF_PRIMARY, MarketDataField.OPTION_PERF_SECONDARY, MarketDataField.OPTION_PERF_TERTIARY));
            }
            return result;
        }
    };

    public ImpactOrderRecordController(OrderRequestBuilder requestBuilder, ImpactOrderEditDelegate delegate) {
        super(requestBuilder, delegate);
    }

    @Override
    public void bind(SubscriptionHost host) {
        // Binding comes before super.bind, so the supplier already holds the preview, and any
        // loaded record, when base attach logic runs.
        bindRecordListener();
        super.bind(host);
    }

    @Override
    public List accounts(OrderRulesResponse rulesResponse) {
        // Uses the allocation accounts from the rules response rather than the base class's
        // account list.
        return allocationAccounts(rulesResponse);
    }

    @Override
    public void subscribe() {
        super.subscribe();
        // The lookup runs only when no record is held and the current record has a non-empty
        // conid. If the lookup returns null, nothing is subscribed.
        if (m_record == null && StringUtils.isNotEmpty(getRecord().conid())) {
            m_record = BaseOrderSubscriptionLogic.instance().findRecord(getRecord().conid());
        }

        if (m_record != null) {
            m_record.subscribe(orderTypeSupplier);
        }
    }

    @Override
    public void unsubscribe() {
        // Unsubscribes the supplier before the base teardown, the reverse of the order used in
        // subscribe.
        if (m_record != null) {
            m_record.unsubscribe(orderTypeSupplier);
        }
        super.unsubscribe();
    }

    public boolean isSnapshotEnabled() {
        // True only for live or delayed market-data availability.
        return MktDataAvailability.isLiveOrDelayed(getRecord().mktDataAvailability());
    }

    public final void bindRecordListener() {
        // Passes the preview as returned, which may be null. The record is handed over only if one
        // is already held.
        orderTypeSupplier.setListener(view.getOptionalPreview());
        if (m_record != null) {
            orderTypeSupplier.setRecord(m_record);
        }
    }

    public void loadRecord(String conid) {
        // Does nothing once a record is held. The record found here is subscribed only while the
        // view shows its optional (option performance) preview, and must be non-null then. It reaches setRecord only on a later
        // bindRecordListener.
        if (m_record != null) {
            return;
        }

        m_record = BaseOrderSubscriptionLogic.instance().findRecord(conid);
        if (view.getOptionalPreview() != null) {
            m_record.subscribe(orderTypeSupplier);
        }
    }
}
