/*
 * Shows profit and loss figures and a performance chart for one contract at a chosen size, backed
 * by a subscription that keeps its data across view recreation. The fragment resolves its record
 * and size from arguments or saved state, and both go into the subscription key, so each contract
 * and size pair gets its own subscription. PerfDetailSubscription sends a basic data request and a
 * chart data request and caches each answer with its arrival time. It repeats a request only when
 * the cached answer is more than five minutes old or the size no longer matches. Every update is
 * posted to the UI thread and passed through static helpers into setChartData and
 * updatePerformanceDetailsBasicData, which write into the views bound in onViewCreatedGuarded.
 */
package atws.impact.options.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.profit.PerformanceChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;
import atws.shared.util.FeatureUtils;

import chartdata.PerformanceChartData;

import control.ConnectionController;
import control.ListenableSource;
import control.OrderEntryBase;
import control.Record;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contracts.SecType;

import performance.BasicDataCallback;
import performance.ChartDataCallback;
import performance.PerformanceBasicData;
import performance.PerformancePoint;
import performance.PerformanceRequest;

import app.resources2.ResourceStrings;

import app.tagging.FieldTags;

import text.StringUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import utils.Logger2;

public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.PerfDetailSubscription>{

    /**
     * Bound in onViewCreatedGuarded; the update methods write into these views without null
     * checks, so updates must arrive after the view exists.
     */
    private PerformanceChartView m_performanceDetailsChart;
    private TextView m_profitProbabilityDescriptionTV;
    private TextView m_profitProbabilityDescriptionTV2;
    private TextView m_profitProbabilityDescriptionTV3;
    private TextView m_profitProbabilityTitleTV;
    private ImageView m_performanceInfoIcon;
    private TextView m_maxLossValueTV;
    private TextView m_breakEvenValueTV;
    private TextView m_maxReturnValueTV;
    /**
     * Filled lazily by getRecord from the conidExchange argument, restored in onCreateGuarded, or
     * set directly by setData.
     */
    private Record m_record;
    /**
     * Boxed so that null can mean "not read yet"; getSize fills it from the arguments on first
     * use.
     */
    private Integer m_size;

    @Override
    public PerfDetailSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Built from getRecord and getSize, so the subscription carries the same contract and size
        // that went into its key.
        return new PerfDetailSubscription(key, getRecord(), getSize());
    }

    /**
     * Hands the cached chart state to the given fragment; the raw List is passed to setChartData,
     * which reads it as a list of PerformancePoint.
     */
    private static void forwardChartData(ImpactOptPerfDetailFragment fragment, String statusMessage, List chartData, String note) {
        fragment.setChartData(statusMessage, chartData, note);
    }

    private static void forwardBasicData(ImpactOptPerfDetailFragment fragment, PerformanceBasicData basicData) {
        fragment.updatePerformanceDetailsBasicData(basicData);
    }

    /**
     * Only OPTIONS and BAG give true; every other type, including null, gives false.
     */
    public static boolean allowForSecType(SecType secType) {
        return secType == SecType.OPTIONS || secType == SecType.BAG;
    }

    /** The same for a sec type given by its code (as a record gives it). */
    public static boolean allowForSecType(String secTypeCode) {
        return allowForSecType(SecType.fromCode(secTypeCode));
    }

    /**
     * Used both as the split pattern and as the join text; split treats it as a regular
     * expression, and a comma followed by a space contains no special characters.
     */
    private static final String BREAK_EVEN_SEPARATOR = ", ";

    /**
     * Formats each point as an amount in the given currency and joins the results again. For
     * example, "10, 12.5" yields the two formatted amounts joined by ", ". Empty input gives null,
     * which clears the text view.
     */
    private String formattedBreakEvenValue(String breakEvenStr, String currency) {
        if (StringUtils.isEmpty(breakEvenStr)) {
            return null;
        }

        String[] breakEvenArr = breakEvenStr.split(BREAK_EVEN_SEPARATOR);
        StringBuilder sb = new StringBuilder();
        for (String bEvenParsed : breakEvenArr) {
            if (sb.length() != 0) {
                sb.append(BREAK_EVEN_SEPARATOR);
            }

            sb.append(FeatureUtils.formatAmount(bEvenParsed, currency));
        }

        return sb.toString();
    }

    /**
     * Creates the record once from the conidExchange argument and then reuses it; requireArguments
     * throws if the fragment has no arguments.
     */
    private Record getRecord() {
        if (m_record == null) {
            String conidEx = requireArguments().getString("atws.activity.conidExchange");
            m_record = ConnectionController.getInstance().createRecordForConid(conidEx);
        }
        return m_record;
    }

    private int getSize() {
        if (m_size == null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing size is cached as 0
            // rather than left null.
            m_size = requireArguments().getInt("impact.option.chain.perf.details.size");
        }

        return Logger2.valueOrDefault(m_size, 0);
    }

    /**
     * Appends the conidEx and the size to the base key. For example, base key K, conidEx C and
     * size 3 give "K_C_3", and a null record gives "K__3". A different contract or size therefore
     * selects a different subscription.
     */
    @Override public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String basicKey, BaseSubscription.SubscriptionKey parentKey, int displayMode) {
        OrderEntryBase coid = getRecord();
        return super.createSubscriptionKeyImpl(basicKey + "_"
                + (coid == null ? "" : coid.getConidEx()) + "_"
                + getSize(), parentKey, displayMode);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // On recreation the record and size come from the bundle written by onSaveInstanceGuarded
        // instead of from the arguments.
        if (savedInstanceState != null) {
            final String conidEx = savedInstanceState.getString("atws.activity.conidExchange");
            m_record = ConnectionController.getInstance().createRecordForConid(conidEx);
            m_size = savedInstanceState.getInt("impact.option.chain.perf.details.size");
        } else {
            // Fills both lazy caches before getOrCreateSubscription, which needs them for the key
            // and for the subscription itself.
            getRecord();
            getSize();
        }

        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_option_perf_details_fragment, container, false);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Record and size are saved only when a record exists; m_size is unboxed here, so it must
        // already be set.
        if (getRecord() != null) {
            outState.putString("atws.activity.conidExchange", getRecord().conidEx());
            outState.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    /**
     * A non-empty status message, either the loading text or an error, takes priority over data.
     * Otherwise an empty list shows the no-data label and a non-empty list is drawn. A null list
     * with no message changes nothing. The description lines are filled only when a list is
     * present.
     */
    private void setChartData(String statusMessage, List<PerformancePoint> chartData, String note) {
        if (StringUtils.isNotEmpty(statusMessage)) {
            m_performanceDetailsChart.setLabel(statusMessage);
        } else if (chartData != null) {
            if (chartData.isEmpty()) {
                m_performanceDetailsChart.setLabel(ResourceStrings.getString(R.string.NO_DATA));
            } else {
                PerformanceChartData pData = new PerformanceChartData(chartData);
                m_performanceDetailsChart.setChartData(pData);
            }

            m_profitProbabilityDescriptionTV2.setText(ResourceStrings.getFormattedString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.getUnderlying()));
            m_profitProbabilityDescriptionTV2.setVisibility(View.VISIBLE);
            // The third description line is made visible only for option contracts whose note is
            // non-empty; only the note's emptiness matters, not its text.
            final boolean showNote = m_record.getContractInfo().isOption() && StringUtils.isNotEmpty(note);
            if (showNote) {
                m_profitProbabilityDescriptionTV3.setText(ResourceStrings.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                m_profitProbabilityDescriptionTV3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each value drives its own views. The probability description is shown or gone according to
     * whether it is empty. The probability title and the info icon share the visibility of the
     * probability value.
     */
    private void updatePerformanceDetailsBasicData(PerformanceBasicData pData) {
        String profitProbDescription = pData.getProbabilityDescription();
        boolean descrExists = StringUtils.isNotEmpty(profitProbDescription);
        BaseUIUtil.setVisibleOrGone(m_profitProbabilityDescriptionTV, descrExists);
        if (descrExists) {
            m_profitProbabilityDescriptionTV.setText(profitProbDescription);
        }

        String profitProb = pData.getProbabilityOfProfit();
        boolean profProbExists = StringUtils.isNotEmpty(profitProb);
        BaseUIUtil.setVisibleOrGoneAll(profProbExists, m_profitProbabilityTitleTV, m_performanceInfoIcon);
        if (profProbExists) {
            m_profitProbabilityTitleTV.setText(ResourceStrings.getFormattedString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, profitProb));
        }

        String curr = getRecord().getCurrency();
        String maxLossStr = pData.getMaxLoss();
        if (StringUtils.isNotEmpty(maxLossStr)) {
            // Parsing here is only a check: numeric text is formatted as an amount in the record's
            // currency, and any other text is shown unchanged. For example, "250" is formatted,
            // while a non-numeric string passes through as is.
            try {
                Double.parseDouble(maxLossStr);
                maxLossStr = FeatureUtils.formatAmount(maxLossStr, curr);
            } catch (NumberFormatException ignore) {
            }
        }
        m_maxLossValueTV.setText(maxLossStr);

        String breakEvenStr = formattedBreakEvenValue(pData.getBreakEvenPoints(), curr);
        m_breakEvenValueTV.setText(breakEvenStr);

        String maxReturnStr = pData.getMaxReturn();
        if (StringUtils.isNotEmpty(maxReturnStr)) {
            try {
                Double.parseDouble(maxReturnStr);
                maxReturnStr = FeatureUtils.formatAmount(maxReturnStr, curr);
            } catch (NumberFormatException ignore) {
            }
        }
        m_maxReturnValueTV.setText(maxReturnStr);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_performanceDetailsChart = (PerformanceChartView) view.findViewById(R.id.performance_chart);
        m_profitProbabilityDescriptionTV = (TextView) view.findViewById(R.id.profit_prob_description);
        m_profitProbabilityDescriptionTV2 = (TextView) view.findViewById(R.id.profit_prob_description2);
        m_profitProbabilityDescriptionTV3 = (TextView) view.findViewById(R.id.profit_prob_description3);

        m_profitProbabilityTitleTV = (TextView) view.findViewById(R.id.profit_prob_title);
        m_performanceInfoIcon = (ImageView) view.findViewById(R.id.performance_chart_info_sign);

        m_maxLossValueTV = (TextView) view.findViewById(R.id.max_loss_value);
        m_breakEvenValueTV = (TextView) view.findViewById(R.id.break_even_value);
        m_maxReturnValueTV = (TextView) view.findViewById(R.id.max_return_value);

        // The info icon opens the FAQ entry for this key when tapped.
        FaqUtils.setFaqClickListener(m_performanceInfoIcon, "options_profit_probability");
    }

    /**
     * Does nothing before the subscription exists. With a new size it stores the size and
     * resubscribes, and the size check in subscribe then sends fresh requests even if the cached
     * data is recent.
     */
    public void onSizeChanged(int size) {
        PerfDetailSubscription s = getSubscription();
        if (s == null) {
            return;
        }

        if (s.size != size) {
            s.size = size;
            s.resubscribe();
        }
    }

    /**
     * Only sets the two fields; a subscription that already exists keeps its own record and size.
     */
    public void setData(Record r, int size) {
        m_record = r;
        m_size = size;
    }

    /**
     * Holds the requests, request ids, cached answers and arrival times, so a recreated view can
     * be filled again without asking the server a second time.
     */
    public static class PerfDetailSubscription extends FragmentSubscription {
        public final Record record;
        /**
         * Mutable so that onSizeChanged can change it before calling resubscribe.
         */
        public int size;

        public PerformanceRequest basicDataRequest;
        public String basicDataRequestId;
        /**
         * Arrival time of the last basic data answer; it is 0 until the first one, so the first
         * subscribe always sends a request.
         */
        public long basicDataTime;
        public PerformanceBasicData basicData;

        public PerformanceRequest chartDataRequest;
        public String chartDataRequestId;
        public long chartDataTime;
        public List chartData;
        public String chartNote;

        /**
         * Set to the loading text while a chart request is pending, to the error text after a
         * failure, and to null once chart data arrives.
         */
        public String statusMessage;

        /**
         * Listens on the record and, on each record update, reapplies the cached basic data on the
         * UI thread; it requests nothing new.
         */
        public final ListenableSource recordListener = new ListenableSource() {
            @Override
            public IntFlags getRecordSource() {
                return new IntFlags(MarketDataField.FIELD_162);
            }

            @Override
            public void onRecord(final Record r) {
                BaseTwsPlatform.runOnUiThread(() -> notifyView());
            }

            private void notifyView() {
                final ImpactOptPerfDetailFragment f = (ImpactOptPerfDetailFragment) PerfDetailSubscription.this.getFragment();
                if (f == null) {
                    return;
                }

                // Reads the field once into a local, so the null check and the forward use the
                // same value.
                PerformanceBasicData pData = basicData;
                if (pData == null) {
                    return;
                }

                forwardBasicData(f, pData);
            }
        };

        public PerfDetailSubscription(BaseSubscription.SubscriptionKey key, Record record, int iniSize) {
            super(key);
            this.record = record;
            this.size = iniSize;

        }

        @Override
        public void subscribe() {
            if (record == null) {
                Logger2.log("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }

            // A record update is sent only when addListener returns true.
            if (record.addListener(recordListener, true)) {
                ConnectionController.getInstance().sendRecordUpdate(record);
            }

            final String conidEx = record.conidEx();
            long now = System.currentTimeMillis();

            // re-request when the data is older than 5 minutes or was requested for another size
            if (now - basicDataTime > TimeUnit.MINUTES.toMillis(5) || !StringUtils.isSameValue(size, FieldTags.PERFORMANCE_TAGS.tagFor(basicDataRequest))) {
                // Any previous request id is passed to sendFyi before the new request replaces it.
                if (StringUtils.isNotEmpty(basicDataRequestId)) {
                    ConnectionController.getInstance().sendFyi(basicDataRequestId);
                }

                basicDataRequest = PerformanceRequest.createBasicDataRequest(conidEx, size);
                basicDataRequestId = ConnectionController.getInstance().requestPerformanceBasicData(basicDataRequest, new BasicDataCallback() {
                    @Override
                    public void onError(String msg) {
                        Logger2.log("Option chain performance details basic data request failed"
                                + ", reason=" + msg);
                    }

                    @Override
                    public void onData(PerformanceBasicData data) {
                        // The time is stamped when the answer arrives, not when the request is
                        // sent, so the five-minute age counts from the answer.
                        basicDataTime = System.currentTimeMillis();
                        basicData = data;
                        updateView();
                    }
                });
            }

            // Same test for the chart. For example, with chartDataTime 1,000,000 and now 1,299,999
            // the age is 299,999 ms, which is not over 300,000, so at the same size nothing is
            // sent.
            if (now - chartDataTime > TimeUnit.MINUTES.toMillis(5) || !StringUtils.isSameValue(size, FieldTags.PERFORMANCE_TAGS.tagFor(chartDataRequest))) {
                if (StringUtils.isNotEmpty(chartDataRequestId)) {
                    ConnectionController.getInstance().sendFyi(chartDataRequestId);
                }

                chartDataRequest = PerformanceRequest.createChartDataRequest(conidEx, size);
                chartDataRequestId = ConnectionController.getInstance().sendWithCallback(chartDataRequest, new ChartDataCallback() {
                    @Override
                    public void onError(String msg) {
                        Logger2.log("performanceChartRequest error: " + msg);
                        statusMessage = msg;
                        updateView();
                    }

                    @Override
                    public void onData(List data, String n) {
                        chartDataTime = System.currentTimeMillis();
                        statusMessage = null;
                        chartData = data;
                        chartNote = n;
                        updateView();
                    }
                });

                // Clears the previous chart so that the view shows the loading text until onData
                // or onError replaces statusMessage.
                chartData = null;
                statusMessage = ResourceStrings.getString(R.string.LOADING);
            }

            // Runs on every subscribe, so an attached fragment receives the cached data even when
            // nothing was requested again.
            updateView();
        }

        /**
         * Skips silently when no fragment is attached; the cached fields keep the data for a later
         * update.
         */
        public final void updateView() {
            ActivityHost fragment = getFragment();
            if (fragment != null) {
                postViewUpdate(fragment);
            }
        }

        @Override
        public void onResult(ActivityHost host) {
            super.onResult(host);
            postViewUpdate(host);
        }

        private void postViewUpdate(ActivityHost host) {
            // The host is cast to this fragment type, so this subscription may only be attached to
            // an ImpactOptPerfDetailFragment.
            final ImpactOptPerfDetailFragment f = (ImpactOptPerfDetailFragment) host;
            BaseTwsPlatform.runOnUiThread(() -> applyViewUpdate(f));
        }

        /**
         * Chart state is always forwarded, so the loading or error label still appears; basic data
         * is forwarded only once it has arrived.
         */
        public final void applyViewUpdate(ImpactOptPerfDetailFragment f) {
            forwardChartData(f, statusMessage, chartData, chartNote);
            PerformanceBasicData pData = basicData;
            if (pData != null) {
                forwardBasicData(f, pData);
            }
        }

        @Override
        public void unsubscribe() {
            // Only the record listener is removed; cached data and request ids are kept for the
            // next subscribe.
            if (record != null) {
                record.removeListener(recordListener, true);
            }
        }
    }
}
