/*
 * Shows a contract's market data: a headline value in the section title and, when the section is
 * expanded, a panel of further fields. configureFlags uses the security type to choose the field
 * lists, build both views and build the two flag sets that getFlags picks between by expanded
 * state. setMarketType applies only a changed type and activates the section subscription. While
 * the section is shown, record updates refresh the views. While it is hidden, an update looks up
 * the primary-exchange record instead, and the section shows once that record's type is known and
 * is not FOREX. That happens either at once or through a listener, which onDetach removes.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.ListenableSource;
import control.MktDataChangesSet;
import control.Record;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.contracts.SymbolInfo;
import app.resources2.ResourceStrings;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.List;

public class MarketDataSection extends BaseCdSectionWrapper {
    public static AppSettings SECTION_CONFIG = AppSettings.MARKET_DATA;
    public MarketDataValueView primaryValueView;
    public MarketDataPanel tableView;
    public IntFlags primaryFlagValues;
    public IntFlags topFlagValues;
    public SecType marketType;
    public List<ContractDetailsMarketField> computationFlags;
    public List<ContractDetailsMarketField> topFlags;
    public List<ContractDetailsMarketField> flagsWithoutTop;
    /**
     * The listener and record for the primary exchange. onRecordUpdate sets them at most once, and
     * onDetach releases the listener.
     */
    public ListenableSource listener;
    public Record trackedRecord;

    public MarketDataSection(ViewGroup view, ContractDetailsHost host, SymbolInfo symbolInfo) {
        super(
                SECTION_CONFIG.getId(),
                view,
                host,
                symbolInfo,
                R.layout.contract_details_section_mkt_data,
                SECTION_CONFIG.titleResId()
        );
        // A known type is applied at once. An unknown type leaves marketType unset here.
        SecType currentMarketType = SecType.fromCode(host.record().getSecTypeCode());
        if (!SecType.isNullOrUnknown(currentMarketType)) {
            setMarketType(currentMarketType);
        }
    }

    @Override
    public void onRecordUpdate(Record record) {
        String statusKey = record.marketDataAvailability();
        // The status number from the availability key drives the colours in applyColors.
        int status = BaseUIUtil.getOrderTypeFromRecord(record, statusKey, false);
        if (isShown()) {
            if (primaryValueView != null) {
                primaryValueView.update(record, status);
            }
            // The table updates only while expanded, matching getFlags, which requests the full
            // field set only then.
            if (isExpanded()) {
                if (tableView != null) {
                    tableView.update(record, status);
                }
            }
        } else {
            // The section stays hidden until the security type of the primary exchange record is known.
            String primaryExchangeConidEx = record.getPrimaryConidEx();
            // A non-null trackedRecord stops the lookup from repeating, so it runs at most once
            // per section.
            if (StringUtils.isNotEmpty(primaryExchangeConidEx) && trackedRecord == null) {
                trackedRecord = ConnectionController.getInstance().getOrCreateOrdersManager().getOrCreateRecord(new ConidExchange(primaryExchangeConidEx), null, null);
                SecType realMarketType = SecType.fromCode(trackedRecord.getSecTypeCode());
                // An unknown type means the record has no type yet, so a listener waits for
                // SEC_TYPE. A known type decides at once and hides the section for FOREX.
                if (realMarketType == SecType.UNKNOWN) {
                    listener = new MarketDataListener();
                    trackedRecord.addListener(listener);
                } else {
                    setShown(realMarketType != SecType.FOREX);
                }
            }
        }
    }

    @Override
    public void setMarketType(SecType newMarketType) {
        // Equal types return early, so flags and views are rebuilt only on a change. newMarketType
        // must not be null.
        if (!newMarketType.equals(marketType)) {
            super.setMarketType(newMarketType);
            marketType = newMarketType;
            configureFlags();
            SectionSubscription subscription = getSectionSubscription();
            subscription.setState(marketType);
            subscription.setActive(true);
            // CFD hides the section; every other type shows it.
            setShown(marketType != SecType.CFD);
        }
    }

    /**
     * For CFD, the underlying field is added to whichever list is given, so both the primary and
     * top flag sets include it.
     */
    public final IntFlags createFlags(List<ContractDetailsMarketField> flags) {
        IntFlags result = ContractDetailsMarketField.createFlagsList(flags);
        if (marketType == SecType.CFD) {
            result.add(MarketDataField.CFD_UNDERLYING);
        }
        return result;
    }

    /**
     * marketType must be set before this runs. A type with no entry gets empty lists and hides the
     * section. For example, for STOCK, flagsWithoutTop is STK_FLAGS minus the top field, so the
     * panel does not repeat the headline value.
     */
    public void configureFlags() {
        if (marketType.equals(SecType.STOCK)) {
            computationFlags = ContractDetailsMarketField.STK_FLAGS;
            topFlags = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (marketType.equals(SecType.CFD)) {
            computationFlags = ContractDetailsMarketField.CFD_FLAGS;
            topFlags = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (marketType.equals(SecType.FUTURES)) {
            computationFlags = ContractDetailsMarketField.FUT_FLAGS;
            topFlags = ContractDetailsMarketField.FUT_TOP_FLAG;
        } else if (marketType.equals(SecType.FUTURES_OPTIONS) || marketType.equals(SecType.BAG)) {
            computationFlags = ContractDetailsMarketField.FOP_BAG_FLAGS;
            topFlags = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (marketType.equals(SecType.OPTIONS)) {
            computationFlags = ContractDetailsMarketField.OPT;
            topFlags = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (marketType.equals(SecType.INDEX)) {
            computationFlags = ContractDetailsMarketField.IND_FLAGS;
            topFlags = ContractDetailsMarketField.IND_TOP_FLAG;
        } else if (marketType.equals(SecType.WARRANT) || marketType.equals(SecType.INDIVIDUAL_OPTION)) {
            computationFlags = ContractDetailsMarketField.WAR_IOPT_FLAGS;
            topFlags = ContractDetailsMarketField.WAR_IOPT_TOP_FLAG;
        } else if (marketType.equals(SecType.FOREX) || marketType.equals(SecType.COMMODITY)) {
            computationFlags = ContractDetailsMarketField.CASH_CMDY_FLAGS;
            topFlags = ContractDetailsMarketField.CASH_CMDY_TOP_FLAG;
        } else {
            computationFlags = new ArrayList<>();
            topFlags = new ArrayList<>();
            getSectionView().setVisibility(View.GONE);
        }
        flagsWithoutTop = new ArrayList<>(computationFlags);
        flagsWithoutTop.removeAll(topFlags);
        primaryFlagValues = createFlags(computationFlags);
        topFlagValues = createFlags(topFlags);

        // Both views are rebuilt on each type change and replace the earlier instances.
        primaryValueView = new MarketDataValueView(getSectionView(), topFlags);
        tableView = new MarketDataPanel(getHost(), getSymbolInfo(), flagsWithoutTop, getContentContainer());
    }

    /**
     * Watches only SEC_TYPE on the primary-exchange record. The show step is posted with
     * runOnUiThread, so it runs on the UI thread whichever thread delivers the update.
     */
    public class MarketDataListener implements ListenableSource {
        @Override
        public IntFlags getRecordSource() {
            return new IntFlags(MarketDataField.SEC_TYPE);
        }

        @Override
        public void onRecordUpdated(Record record, MktDataChangesSet changes) {
            // Updates with no change set, or with no SEC_TYPE change, are ignored and the listener
            // stays registered.
            Object secType = Logger2.isNull(changes) ? null : changes.findValue(MarketDataField.SEC_TYPE);
            if (secType == null) {
                return;
            }
            SecType marketType = SecType.fromCode(record.getSecTypeCode());
            if (marketType == SecType.UNKNOWN) {
                return;
            }
            // Once a known type arrives, the listener removes itself, so the decision is made at
            // most once. FOREX leaves the section hidden.
            record.removeListener(this);
            if (marketType == SecType.FOREX) {
                return;
            }
            Activity activity = getHost().activity();
            if (activity != null) {
                activity.runOnUiThread(this::refresh);
            }
        }

        public final void refresh() {
            setShown(true);
        }
    }

    @Override
    public void onDetach() {
        // Both checks are needed, because the listener exists only when the tracked record's type
        // was unknown at lookup.
        if (trackedRecord != null && listener != null) {
            trackedRecord.removeListener(listener);
        }
        super.onDetach();
    }

    @Override
    public IntFlags getFlags() {
        // An expanded section needs every field for the panel; a collapsed one needs only the
        // headline field.
        return (isExpanded())
                ? primaryFlagValues
                : topFlagValues;
    }

    @Override
    public void onUpdate(Object id) {

    }

    @Override
    public View createView(String sectionName) {
        View view = super.createView(sectionName);
        ViewGroup headerContainer = view.findViewById(R.id.sectionTitleExtraContainer);
        // Inflates the headline label and value into the title's extra container.
        // MarketDataValueView later finds them through the section view.
        LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_mkt_data_value, headerContainer);
        return view;
    }

    @Override
    public void initView() {
        View section = getSectionView();
        BaseUIUtil.setViewEnabled(section, false);
    }

    public static class MarketDataValueView {
        public final TextView labelView;
        public final TextView valueView;
        public ContractDetailsMarketField field;

        public final int haltedBg;
        public final int delayedBg;
        public final int primaryText;
        public final int haltedFg;
        public final int frozenFg;

        public MarketDataValueView(View view, List<ContractDetailsMarketField> flags) {
            valueView = view.findViewById(R.id.value);
            labelView = view.findViewById(R.id.label);

            // Only the first top field is shown. An empty list leaves field null, so update always
            // shows an empty value.
            if (flags.size() > 0) {
                field = flags.get(0);
                labelView.setText(field.labelResourceId());
            }

            // Label and value stay hidden until update receives a non-empty value. They are not
            // hidden again if the value later becomes empty.
            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            Context context = view.getContext();
            haltedBg = BaseUIUtil.getColorFromAttr(context, R.attr.halted_bg);
            delayedBg = BaseUIUtil.getColorFromAttr(context, R.attr.delayed_bg);
            primaryText = BaseUIUtil.getColorFromAttr(context, R.attr.primary_text);
            haltedFg = BaseUIUtil.getColorFromAttr(context, R.attr.halted_fg);
            frozenFg = BaseUIUtil.getColorFromAttr(context, R.attr.frozen_fg);
        }

        // Status 1 is shown as delayed, 5 as halted and 6 as frozen.
        public final void applyColors(TextView textView, int orderType) {
            // The halted colours apply only when the status is 5 and the subscription manager is
            // not enabled. For example, status 5 with the manager enabled gets a transparent
            // background and primary text. Status 1 gets the delayed background with primary text.
            boolean haltedLimit = orderType == 5 && !ConnectionController.getInstance().getSubscriptionManager().isEnabled();
            int bgColor = orderType == 1
                    ? delayedBg
                    : (haltedLimit)
                    ? haltedBg
                    : ResourceStrings.getColor(R.color.transparent_black);
            textView.setBackgroundColor(bgColor);
            int fgColor = (haltedLimit)
                    ? haltedFg
                    : (orderType == 6)
                    ? frozenFg
                    : primaryText;
            textView.setTextColor(fgColor);
        }

        public void update(Record r, int orderType) {
            String value = "";
            if (field != null) {
                value = field.recordValue(r);
            }
            if (StringUtils.isNotEmpty(value)) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }
            valueView.setText(value);
            applyColors(valueView, orderType);
        }
    }
}
