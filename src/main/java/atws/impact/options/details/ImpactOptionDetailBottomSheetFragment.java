/*
 * Shows the figures of an option or combo in a bottom sheet that an OptionDetailSubscription
 * feeds. onCreateGuarded finds the subscription by a key built from the class name and the
 * conid-exchange argument, or creates one with a fresh record. onResumeGuarded binds and resumes
 * it, onPause unbinds and pauses it, and onDestroy ends it unless the activity is being
 * re-created. The subscription pushes data through the three update methods, and each of them does
 * nothing while its view is missing. The legs text is rebuilt from a map of per-leg lines that is
 * kept across updates.
 */
package atws.impact.options.details;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.marketdata.MarketDataField;
import app.options.detail.OptionDetailSubscription;
import app.resources2.ResourceStrings;
import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import control.ConnectionController;
import control.Record;
import text.StringUtils;

/**
 * The option detail bottom sheet: the figures of one option or combo contract, of its legs and of
 * its underlying, as its {@link OptionDetailSubscription} feeds them. The subscription is kept
 * under the contract's key while the sheet is re-created, and ends when the sheet is dismissed.
 */
public class ImpactOptionDetailBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityHost {

    public static final String TAG = "ImpactOptionDetailBottomSheetFragment";
    private static final String CONID_EXCHANGE = "atws.activity.conidExchange";

    /**
     * One line per leg, keyed by conid and exchange. Insertion order keeps each leg where it first
     * appeared, and a repeat update replaces that leg's line in place.
     */
    private final Map<String, String> m_legs = new LinkedHashMap<>();
    private OptionDetailSubscription m_subscription;
    private TextView m_title;
    private TextView m_last;
    private TextView m_bidAsk;
    private TextView m_volume;
    private TextView m_dailyPnl;
    private ImpactOptionGreekView m_greeks;
    private TextView m_legsView;
    private TextView m_underlying;

    /** A sheet for the contract (conid and exchange, as ConidExchange writes it). */
    public static ImpactOptionDetailBottomSheetFragment newInstance(String conidEx) {
        ImpactOptionDetailBottomSheetFragment fragment = new ImpactOptionDetailBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(CONID_EXCHANGE, conidEx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        String conidEx = requireArguments().getString(CONID_EXCHANGE);
        // The key includes the contract, so a re-created sheet for the same contract picks up the
        // running subscription, and sheets for different contracts don't share one.
        BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey(getClass().getName() + "_" + conidEx);
        m_subscription = (OptionDetailSubscription) BaseSubscription.findByKey(key);
        if (m_subscription == null) {
            // A new subscription starts from a record that the connection controller creates for
            // the conid-exchange string.
            m_subscription = new OptionDetailSubscription(key, ConnectionController.getInstance().createRecordForConid(conidEx));
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.impact_option_detail_bottom_sheet, container, false);
        m_title = view.findViewById(R.id.option_detail_title);
        m_last = view.findViewById(R.id.option_detail_last);
        m_bidAsk = view.findViewById(R.id.option_detail_bid_ask);
        m_volume = view.findViewById(R.id.option_detail_volume);
        m_dailyPnl = view.findViewById(R.id.option_detail_daily_pnl);
        m_greeks = view.findViewById(R.id.option_detail_greeks);
        m_legsView = view.findViewById(R.id.option_detail_legs);
        m_underlying = view.findViewById(R.id.option_detail_underlying);
        return view;
    }

    /** Bound while shown: the subscription subscribes and pushes the current record at once. */
    @Override
    public void onResumeGuarded() {
        if (m_subscription != null) {
            // Binding comes before onResume so that the record pushed on resume reaches this
            // sheet.
            m_subscription.bindFragment(this);
            m_subscription.onResume();
        }
    }

    @Override
    public void onPause() {
        if (m_subscription != null) {
            // Unbound before pausing, so updates stop reaching a sheet that is leaving the screen.
            m_subscription.unbindFragment(this);
            m_subscription.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // During a rotation the activity is changing configurations, so the subscription stays
        // registered for the new sheet to find by key; in every other case, including a missing
        // activity, it is unsubscribed.
        if (m_subscription != null && (activity == null || !activity.isChangingConfigurations())) {
            m_subscription.unsubscribe(true);
        }
        super.onDestroy();
    }

    /** The contract's own figures and greeks. */
    public void updateFromRecordUi(Record record) {
        // Updates can arrive while the views are missing, and then they are dropped; checking
        // m_title is enough because all the contract views are set together.
        if (m_title == null) {
            return;
        }
        String description = record.contractDescription();
        // A contract without a description shows its symbol, or nothing if the symbol is null too.
        m_title.setText(StringUtils.isEmpty(description) ? StringUtils.notNull(record.symbol()) : description);
        m_last.setText(ResourceStrings.getString(R.string.LAST) + ": " + StringUtils.notNull(record.lastPrice()));
        // Bid price 1.20 with size 10 and ask 1.25 with size 5 read as the bid label, ": 1.20 x
        // 10", three spaces, then the ask label and ": 1.25 x 5"; missing values show as empty.
        m_bidAsk.setText(ResourceStrings.getString(R.string.BID) + ": " + StringUtils.notNull(record.bidPrice()) + " x " + StringUtils.notNull(record.bidSize())
            + "   " + ResourceStrings.getString(R.string.ASK) + ": " + StringUtils.notNull(record.askPrice()) + " x " + StringUtils.notNull(record.askSize()));
        m_volume.setText(ResourceStrings.getString(R.string.OPTION_DETAIL_VOLUME) + ": " + StringUtils.notNull(record.volume()));
        m_dailyPnl.setText(ResourceStrings.getString(R.string.DAILY_P_L) + ": " + StringUtils.notNull(record.marketDataValue(MarketDataField.FIELD_DAILY_PNL)));
        m_greeks.bindRecord(record);
    }

    /** One leg of a combo: its line in the legs list is shown anew. */
    public void updateLegsFromRecordUi(Record leg) {
        if (m_legsView == null) {
            return;
        }
        // Each leg line is the symbol, then bid / ask, then the mid price in parentheses, with
        // missing values shown empty.
        m_legs.put(leg.conidEx(), StringUtils.notNull(leg.symbol()) + "  " + StringUtils.notNull(leg.bidPrice()) + " / " + StringUtils.notNull(leg.askPrice())
            + "  (" + StringUtils.notNull(leg.getMidPrice()) + ")");
        // The whole text is rebuilt from every stored line, so legs updated earlier stay on
        // screen.
        m_legsView.setText(ResourceStrings.getString(R.string.LEGS) + "\n" + String.join("\n", m_legs.values()));
        m_legsView.setVisibility(View.VISIBLE);
    }

    /** The underlying's change and the option's moneyness and net yield as the underlying gives them. */
    public void updateUiFromUnderlyingRecord(Record underlying) {
        if (m_underlying == null) {
            return;
        }
        StringBuilder text = new StringBuilder(ResourceStrings.getString(R.string.OPTION_DETAIL_UNDERLYING)).append(": ")
            .append(StringUtils.notNull(underlying.symbol())).append("  ").append(StringUtils.notNull(underlying.change()));
        // The percent is added only when present: change -1.2 with -0.8% gives "-1.2 (-0.8%)".
        if (!StringUtils.isEmpty(underlying.changePercent())) {
            text.append(" (").append(underlying.changePercent()).append(")");
        }
        // The moneyness and net yield labels each go on their own line and are left out when
        // empty.
        for (int field : new int[] {MarketDataField.FIELD_MONEYNESS_LABEL, MarketDataField.FIELD_NET_YIELD_LABEL}) {
            String label = underlying.marketDataValue(field);
            if (!StringUtils.isEmpty(label)) {
                text.append("\n").append(label);
            }
        }
        m_underlying.setText(text);
        m_underlying.setVisibility(View.VISIBLE);
    }

    @Override
    public Activity getActivityIfSafe() {
        Activity activity = getActivity();
        // Null while the activity is missing or finishing, or while the fragment is not added, so
        // callers never get an activity that is going away.
        return activity == null || activity.isFinishing() || !isAdded() ? null : activity;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // This host prepares no dialogs.
        return false;
    }
}
