package options;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;
import control.RecordListener;

import app.contracts.SecType;

import text.StringUtils;

/**
 * A dialog with one market data snapshot of a contract: a title, the bid and the ask with their sizes, the level-one
 * snapshot, the exchanges of the best bid and offer, and the subclass's own content view. The contract (its conidEx)
 * comes in the bundle; the snapshot is asked when the dialog is built, bound when it comes, and ended when the dialog
 * closes.
 */
public class OptionsDialog extends Dialog implements RecordListener {
    public static final String CONIDEX_KEY = "atws.snapshot.conidex";
    public static final String BBO_EXCHANGE_KEY = "bbo_exchange_key";
    public static final String BBO_VALUE_KEY = "value_key";

    private final String conidEx;
    private final String bboExchangeKey;
    private final String bboValue;
    private final LinearLayout rootView;
    private final View contentView;
    private final TextView titleView;
    private final TextView leftView;
    private final TextView rightView;
    private final TextView snapshotView;
    private final TextView exchangesView;
    private Record record;

    public OptionsDialog(Activity activity, Bundle bundle) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        conidEx = bundle != null ? bundle.getString(CONIDEX_KEY) : null;
        bboExchangeKey = bundle != null ? bundle.getString(BBO_EXCHANGE_KEY) : null;
        bboValue = bundle != null ? bundle.getString(BBO_VALUE_KEY) : null;

        int padding = BaseUIUtil.dpToPx(16);
        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(padding, padding, padding, padding);
        titleView = addText(activity, rootView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        LinearLayout bidAsk = new LinearLayout(activity);
        bidAsk.setOrientation(LinearLayout.HORIZONTAL);
        leftView = addText(activity, bidAsk, 0, 1);
        rightView = addText(activity, bidAsk, 0, 1);
        rootView.addView(bidAsk);
        snapshotView = addText(activity, rootView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        exchangesView = addText(activity, rootView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        contentView = createContentView();
        if (contentView != null) {
            rootView.addView(contentView);
        }
        setContentView(rootView);

        if (StringUtils.isNotEmpty(conidEx)) {
            ConnectionController.getInstance().requestSnapshot(conidEx, this, MktDataAvailability.SNAPSHOT);
            setOnDismissListener(d -> ConnectionController.getInstance().requestSnapshotById(conidEx));
        }
    }

    private static TextView addText(Activity activity, LinearLayout parent, int width, float weight) {
        TextView view = new TextView(activity);
        parent.addView(view, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    /** The subclass's own views, below the prices; none here. */
    public View createContentView() {
        return null;
    }

    public View getRootView() {
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    public TextView getSnapshotView() {
        return snapshotView;
    }

    /** The contract's record once the snapshot came; null before. */
    public Record getRecord() {
        return record;
    }

    public void closeDialog() {
        dismiss();
    }

    /** The bid side: "bid x size"; empty without data. */
    public CharSequence formatLeftQuantity(boolean hasData, String bid, String bidSize) {
        return hasData ? StringUtils.nullToEmpty(bid) + " x " + StringUtils.nullToEmpty(bidSize) : "";
    }

    /** The ask side: "ask x size"; empty without data. */
    public CharSequence formatRightQuantity(boolean hasData, String ask, String askSize) {
        return hasData ? StringUtils.nullToEmpty(ask) + " x " + StringUtils.nullToEmpty(askSize) : "";
    }

    /** The bid and ask show only with data; a crypto contract has no sizes to show apart, so the same rule holds. */
    public void setBidAskVisibility(boolean hasData, boolean isCrypto) {
        BaseUIUtil.setVisibleOrGone(leftView, hasData);
        BaseUIUtil.setVisibleOrGone(rightView, hasData);
    }

    /** The title: the contract's symbol. */
    public void setTitle(TextView titleTextView) {
        titleTextView.setText(record.symbol());
    }

    /** The level-one snapshot: the last price. */
    public void bindRecord(Record record) {
        snapshotView.setText(StringUtils.nullToEmpty(record.lastPrice()));
    }

    @Override
    public void onRecord(Record r) {
        BaseUIUtil.runOnUiThread(() -> bind(r));
    }

    private void bind(Record r) {
        record = r;
        boolean hasData = StringUtils.isNotEmpty(r.bidPrice()) || StringUtils.isNotEmpty(r.askPrice());
        setTitle(titleView);
        leftView.setText(formatLeftQuantity(hasData, r.bidPrice(), r.bidSize()));
        rightView.setText(formatRightQuantity(hasData, r.askPrice(), r.askSize()));
        setBidAskVisibility(hasData, SecType.isCrypto(r.secTypeObj()));
        String exchanges = StringUtils.isNotEmpty(bboExchangeKey) ? BboExchangesDialog.buildExchangeText(bboExchangeKey, bboValue) : null;
        exchangesView.setText(StringUtils.nullToEmpty(exchanges));
        BaseUIUtil.setVisibleOrGone(exchangesView, StringUtils.isNotEmpty(exchanges));
        bindRecord(r);
    }
}
