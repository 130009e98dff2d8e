/*
 * Contract-details news section. It asks for only the conid-exchange market-data field, shows
 * itself only for records whose security type allows news, and resubscribes on account change.
 * From the first record with a non-empty contract key it gives the subscription a conid, which the
 * subscription's URL logic then prefers over the init data.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.Record;

import text.StringUtils;

public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<ContractDetailsNewsSubscription> {
    private static final IntFlags MKT_FLAGS = new IntFlags(MarketDataField.CONID_EXCHANGE);

    @Override
    public ContractDetailsNewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // ContractDetailsNewsSubscription calls withPathTemplate on its params, so a null argument
        // is replaced by empty params rather than passed on.
        if (params == null) {
            params = new WebAppParams();
        }
        return new ContractDetailsNewsSubscription(key, params);
    }

    @Override
    public boolean canBeVisible() {
        // Before the first updateUiFromRecord the stored record is null, so the section stays
        // hidden.
        Record record = record();

        if (record == null) {
            return false;
        }

        SecType type = SecType.fromCode(record.secType());

        if (type == SecType.UNKNOWN) {
            return false;
        }

        // For supported types and BAG the section needs a conid-exchange to build its URL; any
        // other known type is shown without that check.
        if (type.isInSupportedList() || type == SecType.BAG) {
            return StringUtils.isNotEmpty(record.conidExchange());
        }

        return true;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebAppFragment";
    }

    @Override
    public IntFlags mktDataFlags() {
        return MKT_FLAGS;
    }

    @Override
    public void onAccountChanged(Account account) {
        ContractDetailsNewsSubscription subscription = getSubscription();

        // Without a subscription the web app is not reloaded for the new account; the error log is
        // the only effect.
        if (subscription == null) {
            logger().err(".onAccountChanged webapp will not reloaded. Subscription was not found");
            return;
        }

        subscription.resubscribe();
    }

    @Override
    public void updateUiFromRecord(Record rec) {
        super.updateUiFromRecord(rec);

        // getOrCreateSubscription is used instead of getSubscription, so a record that arrives
        // before the subscription exists still gets its conid stored.
        ContractDetailsNewsSubscription subscription = getOrCreateSubscription();

        String exId = rec.contractKey();

        // Only the first record with a non-empty contract key sets the conid; later records never
        // replace it.
        if (subscription.getConId() == null && StringUtils.isNotEmpty(exId)) {
            subscription.setConId(new ConidExchange(exId).getConid());
        }
    }
}
