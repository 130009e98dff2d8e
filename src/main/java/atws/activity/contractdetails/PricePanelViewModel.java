package atws.activity.contractdetails;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.util.BaseUIUtil;

import control.Record;
import control.RecordListener;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

/**
 * The price panel above a contract's screen: the contract's name, its last price and change, bid and ask. It follows
 * one record. Each update runs through onRecordChanged, updateFromRecord(Record) and updateFromRecord(Record, int)
 * (the hooks that the panels of the screens extend), then the bond layout, the snapshot state and the market data
 * links are applied. While the record does not stream, the panel shows snapshots: a tap on its snapshot button
 * requests a fresh one.
 */
public class PricePanelViewModel implements RecordListener {

    /** Runs tasks on the UI thread after a delay. */
    public static class Scheduler {
        private final Handler m_handler = new Handler(Looper.getMainLooper());

        public void schedule(long delayMs, Runnable task) {
            m_handler.removeCallbacks(task);
            m_handler.postDelayed(task, delayMs);
        }

        public void cancel(Runnable task) {
            m_handler.removeCallbacks(task);
        }
    }

    /** Hears that the panel collapsed. */
    public interface OnCollapseListener {
        void onCollapsed(PricePanelViewModel panel);
    }

    public final Activity activity;
    public final View panel;
    public final SymbolInfo symbolInfo;
    public final boolean readOnly;

    public final Scheduler scheduler = new Scheduler();
    /** The same scheduler under the name of the order entry panels. */
    public final Scheduler snapshotScheduler = scheduler;
    /** Requests a fresh snapshot of the record. */
    public final Runnable updateTask = () -> resubscribe(true);
    public final Runnable snapshotTask = updateTask;
    /** Hands a tap on the panel (or on a link of it) to the panel click listener. */
    public final View.OnClickListener clickListener = this::onPanelClick;
    public final View.OnClickListener mdClickListener = clickListener;

    /** The record does not stream: the panel shows snapshots (and no price type). */
    public boolean hidePriceType;
    public boolean snapshotOnly;
    public boolean advanced;

    private final TextView m_titleView;
    private final TextView m_labelView;
    private final TextView m_priceView;
    private final TextView m_changeView;
    private final TextView m_bidView;
    private final TextView m_askView;
    private final View m_snapshotButton;
    private View.OnClickListener m_panelClickListener;
    private OnCollapseListener m_collapseListener;
    private Record m_record;
    private int m_bbo2ndLineConid;

    public PricePanelViewModel(Activity activity, View panel, SymbolInfo symbolInfo, boolean readOnly) {
        this.activity = activity;
        this.panel = panel;
        this.symbolInfo = symbolInfo;
        this.readOnly = readOnly;
        View source = panel.findViewById(R.id.source);
        ViewGroup container = (ViewGroup) (source instanceof ViewGroup ? source : panel);
        if (container.findViewById(R.id.price_text) == null) {
            LayoutInflater.from(panel.getContext()).inflate(R.layout.price_panel_content, container, true);
        }
        m_titleView = panel.findViewById(R.id.name_text);
        m_labelView = panel.findViewById(R.id.label_text);
        m_priceView = panel.findViewById(R.id.price_text);
        m_changeView = panel.findViewById(R.id.change_text);
        m_bidView = panel.findViewById(R.id.bid_text);
        m_askView = panel.findViewById(R.id.ask_text);
        m_snapshotButton = panel.findViewById(R.id.snapshot_button);
        m_snapshotButton.setOnClickListener(v -> scheduler.schedule(0L, updateTask));
    }

    /** Shows the panel empty, with the contract's name. */
    public void initPanel() {
        for (TextView view : new TextView[]{m_priceView, m_changeView, m_bidView, m_askView}) {
            view.setText("");
        }
        onPanelReset();
        updateSnapshotButton();
    }

    public void setupPanel() {
        initPanel();
    }

    /** After a reset: the title names the contract, no label. */
    public void onPanelReset() {
        m_titleView.setText(symbolInfo != null ? symbolInfo.getSymbol() : "");
        BaseUIUtil.setTextOrGone(m_labelView, null);
    }

    public TextView getTitleView() {
        return m_titleView;
    }

    public TextView getLabelView() {
        return m_labelView;
    }

    public Record getRecord() {
        return m_record;
    }

    /** Follows the record: each of its updates refreshes the panel. */
    public void bindRecord(Record record, int bbo2ndLineConid) {
        if (m_record != null && m_record != record) {
            m_record.removeListener(this);
        }
        m_bbo2ndLineConid = bbo2ndLineConid;
        if (m_record != record) {
            m_record = record;
            record.addListener(this);
        }
        update(record, priceStateOf(record));
    }

    @Override
    public void onRecord(Record record) {
        activity.runOnUiThread(() -> update(record, priceStateOf(record)));
    }

    private static int priceStateOf(Record record) {
        return BaseUIUtil.getOrderTypeFromRecord(record, record.marketDataAvailability(), false);
    }

    /** Shows the record in the given price state (BaseUIUtil's order type of its market data codes). */
    public void update(Record record, int priceState) {
        m_record = record;
        m_priceState = priceState;
        snapshotOnly = !record.streaming;
        hidePriceType = snapshotOnly;
        onRecordChanged(record);
        updateBondLayout(SecType.isBond(record.secTypeObj()));
        onSnapshotsChanged(snapshotOnly);
        setMarketDataAvailable(BaseUIUtil.isTradableType(priceState));
        updateSnapshotButton();
    }

    private int m_priceState;

    public void onRecordChanged(Record record) {
        updateFromRecord(record);
    }

    public void updateFromRecord(Record record) {
        updateFromRecord(record, m_priceState);
    }

    public void updateFromRecord(Record record, int priceState) {
        m_priceView.setText(record.lastPrice());
        m_changeView.setText(record.change());
        m_bidView.setText(record.bidPrice());
        m_askView.setText(record.askPrice());
        if (m_showExchangeCodes) {
            BaseUIUtil.setTextOrGone(m_labelView, record.exchange());
        }
    }

    /** Hook: a bond's panel lays its values out otherwise. */
    public void updateBondLayout(boolean isBond) {
    }

    /** Hook: the panel switched between snapshots and streaming. */
    public void onSnapshotsChanged(boolean snapshotsEnabled) {
    }

    /** With market data, the panel links to the panel click listener. */
    public void setMarketDataAvailable(boolean mdAvailable) {
        setLinked(mdAvailable);
    }

    public void setLinked(boolean link) {
        panel.setOnClickListener(link ? clickListener : null);
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /** The snapshot button shows while the panel shows snapshots. */
    public void updateSnapshotButton() {
        m_snapshotButton.setVisibility(snapshotOnly && m_record != null ? View.VISIBLE : View.GONE);
    }

    /** Requests the record's data anew. */
    public void resubscribe(boolean fieldsOnly) {
        Record record = m_record;
        if (record != null) {
            record.unsubscribe();
            record.subscribe();
        }
    }

    /** What the snapshot (refresh) button does instead of asking the record anew; null leaves it doing nothing. */
    public void refreshClickListener(View.OnClickListener listener) {
        m_snapshotButton.setOnClickListener(listener);
    }

    /** The label line (with exchange codes on, the record's exchange) opens what the listener opens; null: nothing. */
    public void exchangeClickListener(View.OnClickListener listener) {
        m_labelView.setOnClickListener(listener);
    }

    /** Shows the record again as it stands (e.g. after a snapshot was asked for). */
    public void refresh() {
        Record record = m_record;
        if (record != null) {
            update(record, priceStateOf(record));
        }
    }

    /** Switches the panel between snapshots and streaming; true when the mode changed. */
    public boolean switchToSnapshotMode(boolean snapshot) {
        if (snapshotOnly == snapshot) {
            return false;
        }
        snapshotOnly = snapshot;
        hidePriceType = snapshot;
        onSnapshotsChanged(snapshot);
        updateSnapshotButton();
        return true;
    }

    public void panelVisible(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** With exchange codes on, the label line shows the record's exchange. */
    public void showExchangeCodes(boolean show) {
        m_showExchangeCodes = show;
        BaseUIUtil.setTextOrGone(m_labelView, show && m_record != null ? m_record.exchange() : null);
    }

    public void exchangeCodesVisible(boolean visible) {
        showExchangeCodes(visible);
    }

    private boolean m_showExchangeCodes;

    public void setOnPanelClickListener(View.OnClickListener listener) {
        m_panelClickListener = listener;
    }

    public void setOnPriceClickListener(View.OnClickListener listener) {
        m_priceView.setOnClickListener(listener);
    }

    public void setOnCollapseListener(OnCollapseListener listener) {
        m_collapseListener = listener;
    }

    /** Collapses a collapsible panel. */
    public void collapse(boolean animate, boolean notify) {
        if (panel instanceof TwsCollapsingLayout) {
            ((TwsCollapsingLayout) panel).setExpanded(false, animate);
        }
        if (notify && m_collapseListener != null) {
            m_collapseListener.onCollapsed(this);
        }
    }

    private void onPanelClick(View view) {
        if (m_panelClickListener != null) {
            m_panelClickListener.onClick(view);
        }
    }
}
