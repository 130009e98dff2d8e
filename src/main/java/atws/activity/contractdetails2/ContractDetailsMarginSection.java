/*
 * Shows the margin block of the contract details screen. The constructor reads the security type
 * from the host's record, and a known type goes through setSecType. setSecType builds the
 * MarketDataPanel and gives the section subscription the new type with a forced update. Each
 * record update marks the section as available when any margin field has a value. The panel is
 * refreshed only while the section is expanded and the panel has been built. createSectionView
 * adds a margin header with an info icon that opens a FAQ entry.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contracts.SecType;
import app.contracts.SymbolInfo;
import app.marketdata.IntFlags;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import control.Record;

import java.util.ArrayList;

import text.StringUtils;

public class ContractDetailsMarginSection extends BaseCdSectionWrapper {

    public SecType secType;
    public static AppSettings settings = AppSettings.INSTANCE;
    public MarketDataPanel marginSection;
    /**
     * Assigned only in buildMarginSection, so getFlagsList returns null until a known security
     * type has been set.
     */
    public IntFlags flagsList;

    public ContractDetailsMarginSection(ViewGroup _root, ContractDetailsHost _host, SymbolInfo symbolInfo) {
        super(AppSettings.MARGIN.getId(), _root, _host, symbolInfo, R.layout.contract_details_section_combo_margin, AppSettings.MARGIN.isExpanded());
        SecType type = SecType.fromCode(_host.record().secTypeCode());
        if (!SecType.isNullOrUnknown(type)) {
            setSecType(type);
        }
    }

    @Override
    public void updateFromRecord(Record _record) {
        // Availability is worked out on every update, even when the section is collapsed or the
        // panel does not exist yet.
        setSectionAvailable(hasMarginValues(_record));
        // marginSection stays null when the record's type was null or unknown at construction and
        // setSecType has not been called since.
        if (isExpanded() && marginSection != null) {
            int orderType = BaseUIUtil.getOrderTypeFromRecord(_record, _record.marketDataAvailability(), false);
            marginSection.update(_record, orderType);
        }
    }

    @Override
    public void setSecType(SecType secType) {
        // On the first call this.secType is null, so the check fails and the panel gets built.
        // Repeating the same type returns before the panel is rebuilt or the subscription is
        // reset.
        if (secType.equals(this.secType)) {
            return;
        }

        super.setSecType(secType);
        // Must be assigned before buildMarginSection, which branches on this.secType.
        this.secType = secType;
        buildMarginSection();
        SectionSubscription sub = getSubscription();
        sub.setState(this.secType);
        sub.setForceUpdate(true);
    }

    /**
     * Returns false only when all six margin values (initial and maintenance, each as long, short
     * and plain) are empty in the record.
     */
    public final boolean hasMarginValues(Record _record) {
        return StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_LONG.recordValue(_record)
        ) || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_SHORT.recordValue(_record)
        ) || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL.recordValue(_record)
        ) || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG.recordValue(_record)
        ) || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT.recordValue(_record)
        ) || StringUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE.recordValue(_record));
    }

    @SuppressWarnings("unchecked")
    public void buildMarginSection() {
        // Only BAG subscribes to the margin flags. Other types get an empty flag list and a hidden
        // header, yet MarketDataPanel is always built with MARGIN_FLAGS.
        if (secType.equals(SecType.BAG)) {
            flagsList = ContractDetailsMarketField.createFlagsList(ContractDetailsMarketField.MARGIN_FLAGS);
        } else {
            flagsList = ContractDetailsMarketField.createFlagsList(new ArrayList());
            ViewGroup header = getHeaderView();
            header.setVisibility(View.GONE);
        }

        ViewGroup section = getContentView();
        // A new panel is made on each type change and replaces the earlier reference; it is built
        // into the section's content view.
        marginSection = new MarketDataPanel(getHost(), getSymbolInfo(), ContractDetailsMarketField.MARGIN_FLAGS, section);

        // remove unused section header
        View innerSeparator = section.findViewById(R.id.separator);
        innerSeparator.setVisibility(View.GONE);

        View marginHeaderContainer = section.findViewById(R.id.margins_header_container);
        marginHeaderContainer.setVisibility(View.GONE);
    }

    @Override
    public IntFlags getFlagsList() {
        return flagsList;
    }

    @Override
    public void clearData(Object _key) {
    }

    @Override
    public View createSectionView(String title) {
        View sectionView = super.createSectionView(title);
        ViewGroup extraCont = (ViewGroup) sectionView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(sectionView.getContext());
        inflater.inflate(R.layout.contract_details_section_combo_margin_header, extraCont);
        // The info icon in the inflated header opens the FAQ entry with this key.
        FaqUtils.setFaqClickListener(extraCont.findViewById(R.id.infoSign), "android_margin_info");
        return sectionView;
    }

    @Override
    public void hideSection() {
        ViewGroup header = getHeaderView();
        BaseUIUtil.setVisibleOrGone(header, false);
    }
}
