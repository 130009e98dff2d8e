package atws.impact.contractdetails3.config;

import android.os.Bundle;

import atws.activity.contractdetails.ContractDetailsData;
import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetails3ChartDisclamerFragment;
import atws.impact.contractdetails3.sections.ContractDetails3ClarificationFragment;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.contractdetails3.sections.ContractDetails3PositionFragment;
import atws.impact.contractdetails3.sections.ContractDetailsGreeksFragment;
import atws.impact.contractdetails3.sections.ContractDetailsIndxMktDataFragment;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptPerfDetailFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptionExerciseFragment;
import atws.impact.contractdetails3.sections.ContractDetailsUnderlyingFragment;
import atws.impact.contractdetails3.sections.MarketDataFragment;
import atws.impact.contractdetails3.sections.MarketOptDataFragment;
import atws.impact.contractdetails3.sections.web.ContractDetails3MonoWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsCalendarFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsImpactWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsNewsWebAppFragment;
import atws.shared.persistent.AppSettings;

import control.AppType;
import control.Record;

import app.contracts.SecType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.stream.Stream;

import utils.MarginConfig;

/**
 * The sections of the impact contract details screen: for each, the settings section it shows (by code name), where it
 * stands (main list, above it, or the bottom sheet), its fragment and layout per contract type.
 */
public enum ContractDetails3SectionDescriptor {
    CHART_DISCLAIMER("chartdisclaimer", EnumSet.of(SectionPosition.MAIN_TOP), R.layout.contract_details_3_chart_disclaimer, false),
    CLARIFICATION("clarification", EnumSet.of(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET), R.layout.contract_details_3_clarification, false),
    MARKET_DATA(AppSettings.MARKET_DATA.codeName(), EnumSet.of(SectionPosition.MAIN), 0, false),
    GREEKS("greeks", EnumSet.of(SectionPosition.MAIN), R.layout.contract_details_3_greeks, true),
    OPT_PERF_DETAIL("optperf", EnumSet.of(SectionPosition.MAIN), 0, true),
    UNDERLYING(AppSettings.UNDERLYING.codeName(), EnumSet.of(SectionPosition.MAIN), R.layout.contract_details_3_underlying, true),
    LEGS(AppSettings.LEGS.codeName(), EnumSet.of(SectionPosition.MAIN), R.layout.contract_details_3_legs, true),
    GT_MONOLITH(AppSettings.idOf("gtmonolith"), EnumSet.of(SectionPosition.MAIN), R.layout.web_driven_layout_cd_section, true),
    IMPACT(AppSettings.idOf("impact"), EnumSet.of(SectionPosition.MAIN), R.layout.web_driven_layout_cd_section, true),
    NEWS(AppSettings.idOf("news"), EnumSet.of(SectionPosition.MAIN), R.layout.web_driven_layout_cd_section, true),
    CALENDAR(AppSettings.idOf("calendar"), EnumSet.of(SectionPosition.MAIN), R.layout.web_driven_layout_cd_section, true),
    POSITION(AppSettings.POSITION.codeName(), EnumSet.of(SectionPosition.BOTTOM_SHEET), 0, false),
    OPTION_EXERCISE("optexercise", EnumSet.of(SectionPosition.BOTTOM_SHEET), R.layout.contract_details_3_option_exercise, false),
    ORDERS(AppSettings.ORDERS.codeName(), EnumSet.of(SectionPosition.BOTTOM_SHEET), R.layout.contract_details_3_orders, true);

    /** Where a section stands; each place has its own container in the screen. */
    public enum SectionPosition {
        MAIN_TOP(R.id.sections_top_container),
        MAIN(R.id.sections_container),
        BOTTOM_SHEET(R.id.bottom_sheet_content_container);

        private final int m_containerId;

        SectionPosition(int containerId) {
            m_containerId = containerId;
        }

        public Integer specificContainerId() {
            return m_containerId;
        }
    }

    private static final String SECTION_DESCRIPTOR_KEY = "impact.contractdetails.sectionDescriptor";
    private static final String CONTRACT_DATA_KEY = "atws.contractdetails.data";

    private final String m_codeName;
    private final EnumSet<SectionPosition> m_positions;
    private final int m_layoutResId;
    private final boolean m_showHeader;

    ContractDetails3SectionDescriptor(String codeName, EnumSet<SectionPosition> positions, int layoutResId, boolean showHeader) {
        m_codeName = codeName;
        m_positions = positions;
        m_layoutResId = layoutResId;
        m_showHeader = showHeader;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The descriptor of the code name; null when none. */
    public static ContractDetails3SectionDescriptor resolveByCodeName(String codeName) {
        return Arrays.stream(values()).filter(d -> d.m_codeName.equals(codeName)).findFirst().orElse(null);
    }

    /** The fragment that shows this section for the contract type; null when the section does not apply to it. */
    public Class fragmentClass(SecType secType) {
        boolean option = SecType.isOptionsOrFop(secType);
        switch (this) {
            case CHART_DISCLAIMER: return ContractDetails3ChartDisclamerFragment.class;
            case CLARIFICATION: return ContractDetails3ClarificationFragment.class;
            case MARKET_DATA:
                if (option) {
                    return MarketOptDataFragment.class;
                }
                return secType == SecType.INDEX ? ContractDetailsIndxMktDataFragment.class : MarketDataFragment.class;
            case GREEKS: return option ? ContractDetailsGreeksFragment.class : null;
            case OPT_PERF_DETAIL: return option ? ContractDetailsOptPerfDetailFragment.class : null;
            case UNDERLYING: return SecType.isOptionLike(secType) ? ContractDetailsUnderlyingFragment.class : null;
            case LEGS: return SecType.isBag(secType) ? ContractDetailsLegsFragment.class : null;
            case GT_MONOLITH: return ContractDetails3MonoWebappFragment.class;
            case IMPACT: return option ? null : ContractDetailsImpactWebappFragment.class;
            case NEWS: return ContractDetailsNewsWebAppFragment.class;
            case CALENDAR: return option ? null : ContractDetailsCalendarFragment.class;
            case POSITION: return ContractDetails3PositionFragment.class;
            case OPTION_EXERCISE: return option ? ContractDetailsOptionExerciseFragment.class : null;
            case ORDERS: return ContractDetails3OrdersFragment.class;
            default: return null;
        }
    }

    /** A title of the descriptor's own; empty: the settings title is shown. */
    public String customTitle() {
        return "";
    }

    public String showMoreLinkTitle() {
        return null;
    }

    /** The section's layout; 0 where the fragment gives its own. */
    public int layoutResId(SecType secType) {
        return m_layoutResId;
    }

    public boolean showHeader() {
        return m_showHeader;
    }

    /** No side margins of its own (the section wrapper's apply): -1 leaves the layout's margins as they are. */
    public MarginConfig sideMargins() {
        return new MarginConfig(-1, -1);
    }

    public int topMargin() {
        return 0;
    }

    public boolean needBottomSeparator() {
        return m_positions.contains(SectionPosition.MAIN);
    }

    /** The settings section shown by this descriptor (a web app section of its name, or a built-in one). */
    public AppSettings settings() {
        return AppSettings.section(m_codeName);
    }

    /** The configs of the sections shown at the position for the contract, in the order of the descriptors. */
    public static Stream<SectionConfig> descriptors(AppType appType, Record record, SecType secType, SectionPosition position) {
        return Arrays.stream(values())
                .filter(d -> d.m_positions.contains(position))
                .map(d -> SectionConfig.create(d.settings(), record, secType, position))
                .filter(Objects::nonNull);
    }

    /** The tag of a section's fragment: one per position and section. */
    public static String fragmentTagName(SectionPosition position, SectionConfig config) {
        return position.name() + ":" + config.getCodeName();
    }

    /** The arguments of a section's fragment: the contract of the screen and the section's config. */
    public static Bundle prepareFragmentBundle(SectionConfig config, ContractDetailsData cdData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(CONTRACT_DATA_KEY, cdData.getDataCache());
        // The contract as "conid@exchange", which the sections hand on to the screens they open (the dividends).
        bundle.putString("atws.activity.conidExchange", cdData.getDataCache().getContract().conidEx());
        bundle.putSerializable(SECTION_DESCRIPTOR_KEY, config);
        return bundle;
    }
}
