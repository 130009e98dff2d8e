/*
 * Market data dialog built on OptionsDialog that formats bid and ask quantities with the currency
 * symbol for the trading currency taken from the bundle. The constructor reads the currency, makes
 * a tap on the root view close the dialog, and finds the bid-ask separator in the content view.
 * The separator's visibility then follows whether data is present. bindRecord fills the snapshot
 * line from the bid side only.
 */
package app.contractdetails.sheet;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.resources2.ResourceStrings;

import options.OptionsDialog;

import text.StringUtils;

public class VendorRuleMarketDataDialog extends OptionsDialog {

    public final String currency;
    public final View bidAskSeparator;

    public VendorRuleMarketDataDialog(Activity activity, Bundle bundle) {
        super(activity, bundle);
        currency = bundle.getString("atws.order.rule.trading.currency");
        getRootView().setOnClickListener(this::onRootClick);
        bidAskSeparator = getContentView().findViewById(R.id.bid_ask_separator);
    }

    private void onRootClick(View v) {
        closeDialog();
    }

    public static Dialog newInstance(Activity activity, Bundle b) {
        return new VendorRuleMarketDataDialog(activity, b);
    }

    @Override
    public CharSequence formatLeftQuantity(boolean hasData, String bid, String bidSize) {
        // Left-to-right output is the symbol and bid, then the size. For example, with symbol $,
        // bid 1.25 and size 100 it reads "$1.25 x 100". In right-to-left layouts the size comes
        // first, the symbol is dropped and the text is wrapped for bidi. No data gives an empty
        // string.
        return !hasData ? "" : !BaseUIUtil.isRtl() ? String.format("%s x %s", StringUtils.nullToEmpty(OrderEntryUtils.getCurrencySymbol(currency)) + StringUtils.nullToEmpty(bid), StringUtils.nullToEmpty(bidSize)) :
                BaseUIUtil.wrapBidi(String.format("%s x %s", StringUtils.nullToEmpty(bidSize), StringUtils.nullToEmpty(bid)));
    }

    @Override
    public CharSequence formatRightQuantity(boolean hasData, String ask, String askSize) {
        // Same shape as the bid side in left-to-right layouts; in right-to-left layouts the ask
        // stays first and no symbol is added.
        return !hasData ? "" : !BaseUIUtil.isRtl() ? String.format("%s x %s", StringUtils.nullToEmpty(OrderEntryUtils.getCurrencySymbol(currency)) + StringUtils.nullToEmpty(ask), StringUtils.nullToEmpty(askSize)) :
                BaseUIUtil.wrapBidi(String.format("%s x %s", StringUtils.nullToEmpty(ask), StringUtils.nullToEmpty(askSize)));
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
    }

    @Override
    public void setBidAskVisibility(boolean hasData, boolean isCrypto) {
        super.setBidAskVisibility(hasData, isCrypto);
        // The separator follows hasData, so it is hidden together with the bid and ask.
        BaseUIUtil.setVisibleOrGone(bidAskSeparator, hasData);
    }

    @Override
    public void setTitle(TextView titleTextView) {
        titleTextView.setText(ResourceStrings.getString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE,
                new Object[]{BaseUIUtil.wrapBidi(getRecord().symbol())
                }));
    }

    @Override
    public void bindRecord(Record record) {
        // The snapshot appears when either the bid price or the bid size is non-empty, and missing
        // parts become empty strings. A record with only a size of 100 and symbol $ therefore
        // shows "$ x 100".
        String bid = record.bidPrice(), bidSize = record.bidSize();
        boolean hasLevel1Snapshot = StringUtils.isNotEmpty(bid) || StringUtils.isNotEmpty(bidSize);
        TextView levelSnapshotView = getSnapshotView();

        levelSnapshotView.setText(!hasLevel1Snapshot ? "" : !BaseUIUtil.isRtl() ? String.format("%s x %s", StringUtils.nullToEmpty(OrderEntryUtils.getCurrencySymbol(currency)) + StringUtils.nullToEmpty(bid), StringUtils.nullToEmpty(bidSize)) :
                BaseUIUtil.wrapBidi(String.format("%s x %s", StringUtils.nullToEmpty(bidSize), StringUtils.nullToEmpty(bid))));
    }
}
