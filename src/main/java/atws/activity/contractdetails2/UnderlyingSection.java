/*
 * Shows the underlying of the current contract as a section. The constructor creates a Record for
 * the underlying conid, registers itself as a listener and sends an update request. Each onRecord
 * is moved onto the UI thread, where it writes the symbol, the last price and the coloured change.
 * With no conid, the section marks itself as having no content and never listens. A tap opens the
 * underlying's contract details through the host's subscription, and onDestroy removes the
 * listener again.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.ContractDetailsTextStyle;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDetailsOpener;
import app.contracts.SymbolInfo;

import control.ConnectionController;
import control.Record;
import control.RecordListener;

import text.StringUtils;

/**
 * The contract's underlying: its symbol, last price and change, kept current from the underlying's
 * own record. A tap on the section opens the underlying's contract details.
 */
public class UnderlyingSection extends BaseCdSectionWrapper implements RecordListener {

    private final String m_underlyingConid;
    private final Record m_underlying;
    private final TextView m_symbolView;
    private final TextView m_lastPriceView;
    private final TextView m_changeView;
    private final ContractDetailsTextStyle m_textStyle;

    public UnderlyingSection(ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo, String underlyingConid) {
        super(AppSettings.UNDERLYING.getId(), container, host, symbolInfo, R.layout.contract_details_3_underlying, AppSettings.UNDERLYING.getTitle());
        m_underlyingConid = underlyingConid;
        ViewGroup content = getContentView();
        m_symbolView = content.findViewById(R.id.symbol);
        m_lastPriceView = content.findViewById(R.id.lastPrice);
        m_changeView = content.findViewById(R.id.priceChange);
        m_textStyle = new ContractDetailsTextStyle(content.getContext()) { };
        // The click listener is set before m_underlying is known; openUnderlying checks for null,
        // so a tap on an empty section does nothing.
        content.setOnClickListener(v -> openUnderlying());
        // Without an underlying conid there is nothing to show.
        m_underlying = StringUtils.isEmpty(underlyingConid) ? null : ConnectionController.getInstance().createRecordForConid(underlyingConid);
        if (m_underlying == null) {
            setHasContent(false);
        } else if (m_underlying.addListener(this, true)) {
            ConnectionController.getInstance().sendRecordUpdate(m_underlying);
        }
    }

    @Override
    public void onRecord(Record record) {
        // Views are written only through the activity's UI thread; when the host has no activity,
        // the record is dropped.
        Activity activity = getHost().activity();
        if (activity != null) {
            activity.runOnUiThread(() -> showUnderlying(record));
        }
    }

    private void showUnderlying(Record record) {
        m_symbolView.setText(record.symbol());
        m_lastPriceView.setText(BaseUIUtil.wrapBidi(record.lastPrice()));
        m_textStyle.applyRecordText(m_changeView, record);
    }

    private void openUnderlying() {
        Activity activity = getHost().activity();
        // The opener needs a FragmentActivity, and the record supplies the security type it is
        // given.
        if (activity instanceof FragmentActivity && m_underlying != null) {
            ActivityHost.ContextActionsRequest request = getHost().getSubscription().new ContextActionsRequest();
            new ContractDetailsOpener().openContractDetails(request, (FragmentActivity) activity, m_underlyingConid, m_underlying.getSecType());
        }
    }

    @Override
    public void onDestroy() {
        if (m_underlying != null) {
            // Pairs with the addListener call in the constructor; a section with no underlying
            // never added one.
            m_underlying.removeListener(this, false);
        }
        super.onDestroy();
    }
}
