/*
 * Shows a contract's symbol and exchange in a row of the combo editor, keeps the exchange text
 * current from record updates, and asks the host to refresh its view when clicked. On creation it
 * gives the host subscription an OrderTypeSupplier built on this row and DEFAULT_FORMAT unless a
 * header is already set.
 */
package app.combo.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainHost;
import atws.shared.util.BaseUIUtil;

import control.Record;

import records.OrderTypeSupplier;
import records.RecordUpdatable;

import res.ViewIds;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

public class RecordRowView implements RecordUpdatable, View.OnClickListener {
    public static final IntFlags DEFAULT_FORMAT = new IntFlags(MarketDataField.EXCHANGE, MarketDataField.SYMBOL, MarketDataField.CONTRACT_DESCRIPTION);
    public final View container;
    public final TextView exchangeText;
    public final ComboEditorView host;

    public RecordRowView(ComboEditorView host, View view, Record record, String symbol) {
        this.host = host;
        container = view.findViewById(ViewIds.record_row);
        exchangeText = (TextView) container.findViewById(ViewIds.record_exchange);
        TextView symbolText = (TextView) container.findViewById(ViewIds.record_symbol);
        BaseUIUtil.setContentDescriptionByMode(symbolText, symbol, "SYMBOL");
        symbolText.setText(BaseUIUtil.wrapBidi(symbol));
        String exchange = record.getExchange();
        BaseUIUtil.setContentDescriptionByMode(exchangeText, exchange, "EXCHANGE");
        exchangeText.setText(exchange);

        OptionChainHost subscription = host.getSubscription();
        // updateHeader has an empty body, so this call changes nothing.
        updateHeader(subscription.isVisible());
        // An existing header is kept, so only the first row built for a subscription installs
        // itself.
        if (subscription.getHeader() == null) {
            subscription.setHeader(new OrderTypeSupplier(this, DEFAULT_FORMAT));
        }
    }

    public void updateHeader(boolean show) {
    }

    @Override
    public void onClick(View v) {
        host.refreshView();
    }

    @Override
    public void updateFromRecord(final Record record) {
        // The update is handed to the host's UI thread runner before the TextView is changed.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String exchange = record.getExchange();
                exchangeText.setText(exchange);
            }
        });
    }
}
