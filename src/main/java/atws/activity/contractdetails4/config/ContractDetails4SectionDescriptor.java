/*
 * Holds a fixed registry of contract details sections, each a static instance that adds itself to
 * a shared list as it is constructed, so the list follows declaration order. Each section carries
 * a predicate on the record, a placement, market data flags and, for most, a fragment factory.
 * Callers look sections up by server code, filter them by placement or check them against a record
 * and tab with sectionAllowed before creating their fragments. prepareFragmentBundle builds the
 * arguments a section fragment receives, and the margin methods size it, with web app sections
 * given no side margin.
 */
package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import app.contracts.SecType;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import atws.activity.contractdetails.BondDataField;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import atws.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4AsxFragment;
import atws.activity.contractdetails4.section.ContractDetails4BookFragment;
import atws.activity.contractdetails4.section.ContractDetails4CalendarFragment;
import atws.activity.contractdetails4.section.ContractDetails4CalteLorFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsCompanyWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsMainWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4HotNewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4LegsFragment;
import atws.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4NewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4OptionsSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4PerformanceSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4PositionSectionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondCharacteristicsFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondDescriptionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondGeneralInfoFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondNextOptFragment;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import atws.activity.contractdetails4.section.related.ContractDetails4MelroViaFragment;
import atws.shared.web.WebAppParams;
import control.Record;
import portfolio.PartitionFlags;
import utils.MarginConfig;

/**
 * One section of the contract details screen: its server code name (the record's allowed
 * sections list these codes), the fragment that shows it, the market data it needs and where it
 * may appear. The two containers (the screen and a tab) have no fragment of their own.
 */
public final class ContractDetails4SectionDescriptor {

    /** Where a section's fragment is placed. */
    public enum SectionPosition {
        MAIN("main"),
        BOTTOM_SHEET("bottom_sheet"),
        TOP_PANEL("top_panel");

        private final String m_codeName;

        SectionPosition(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        /** The position of a code name; an unknown or null one is MAIN. */
        public static SectionPosition byCodeName(String codeName) {
            // The constant's own code is the receiver of equals, so a null argument never matches
            // and falls through to MAIN.
            for (SectionPosition position : values()) {
                if (position.m_codeName.equals(codeName)) {
                    return position;
                }
            }
            return MAIN;
        }
    }

    /**
     * Shared applicability tests; BONDS counts bills as well as bonds, and NOT_BONDS is its exact
     * complement.
     */
    private static final Predicate<Record> ANY = r -> true;
    private static final Predicate<Record> BONDS = r -> SecType.isBondOrBill(r.secTypeObj());
    private static final Predicate<Record> NOT_BONDS = r -> !SecType.isBondOrBill(r.secTypeObj());

    /**
     * Must be declared before the instances below, since static fields initialise in text order
     * and each constructor adds to this list; placed after them it would still be null and the
     * first constructor would fail.
     */
    private static final List<ContractDetails4SectionDescriptor> ALL = new ArrayList<>();

    /**
     * The two containers have a null fragment factory, so createFragment throws for them; they
     * still take part in byCodeName lookups.
     */
    public static final ContractDetails4SectionDescriptor MAIN_CONTAINER = new ContractDetails4SectionDescriptor("cd4_main", null, ANY, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor TAB_CONTAINER = new ContractDetails4SectionDescriptor("cd4_tab", null, ANY, SectionPosition.MAIN);
    /**
     * MKT_DATA is the only TOP_PANEL section, so getTopPanelSections yields just this one.
     */
    public static final ContractDetails4SectionDescriptor MKT_DATA = new ContractDetails4SectionDescriptor("mkt_data", ContractDetails4MktDataFragment::new, ANY, SectionPosition.TOP_PANEL,
            MarketDataField.LAST_PRICE, MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE);
    public static final ContractDetails4SectionDescriptor CHART = new ContractDetails4SectionDescriptor("chart", ContractDetails4ChartSectionFragment::new, ANY, SectionPosition.MAIN,
            MarketDataField.LAST_PRICE);
    /**
     * Constructed with no flags, so its varargs array is empty and sectionMktDataFlags adds
     * nothing for it.
     */
    public static final ContractDetails4SectionDescriptor ORDERS = new ContractDetails4SectionDescriptor("orders", ContractDetails4OrdersSectionFragment::new, ANY, SectionPosition.BOTTOM_SHEET);
    public static final ContractDetails4SectionDescriptor POSITION = new ContractDetails4SectionDescriptor("position", ContractDetails4PositionSectionFragment::new, ANY, SectionPosition.BOTTOM_SHEET,
            MarketDataField.LAST_PRICE);
    public static final ContractDetails4SectionDescriptor RELATED_POSITIONS = new ContractDetails4SectionDescriptor("related_positions", ContractDetails4MelroViaFragment::new, ANY, SectionPosition.BOTTOM_SHEET);
    public static final ContractDetails4SectionDescriptor CLARIFICATION = new ContractDetails4SectionDescriptor("clarification", ContractDetails4ClarificationSectionFragment::new, r -> SecType.CRYPTO.equals(r.secTypeObj()), SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor BOND_GENERAL = new ContractDetails4SectionDescriptor("bond_general", ContractDetails4BondGeneralInfoFragment::new, BONDS, SectionPosition.MAIN,
            MarketDataField.FIELD_171);
    public static final ContractDetails4SectionDescriptor BOND_DESCRIPTION = new ContractDetails4SectionDescriptor("bond_description", ContractDetails4BondDescriptionFragment::new, BONDS, SectionPosition.MAIN,
            MarketDataField.FIELD_171);
    /**
     * Needs both a bond or bill and a non-null next option value in the record; a bond without
     * that value gets no section.
     */
    public static final ContractDetails4SectionDescriptor BOND_NEXT_OPTION = new ContractDetails4SectionDescriptor("bond_next_option", ContractDetails4BondNextOptFragment::new,
            r -> BONDS.test(r) && BondDataField.NEXT_OPTION.value(r) != null, SectionPosition.MAIN, MarketDataField.FIELD_171);
    public static final ContractDetails4SectionDescriptor BOND_CHARACTERISTICS = new ContractDetails4SectionDescriptor("bond_characteristics", ContractDetails4BondCharacteristicsFragment::new, BONDS, SectionPosition.MAIN,
            MarketDataField.FIELD_171);
    public static final ContractDetails4SectionDescriptor LEGS = new ContractDetails4SectionDescriptor("legs", ContractDetails4LegsFragment::new, r -> SecType.isBag(r.secTypeObj()), SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor BOOK = new ContractDetails4SectionDescriptor("book", ContractDetails4BookFragment::new, NOT_BONDS, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor MARGIN = new ContractDetails4SectionDescriptor("margin", ContractDetails4MarginSectionFragment::new, ANY, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor ASX = new ContractDetails4SectionDescriptor("asx", ContractDetails4AsxFragment::new, ANY, SectionPosition.MAIN);
    /**
     * withWebApp runs during static initialisation, before any caller can read m_webApp.
     */
    public static final ContractDetails4SectionDescriptor PERFORMANCE = new ContractDetails4SectionDescriptor("performance", ContractDetails4PerformanceSectionFragment::new, NOT_BONDS, SectionPosition.MAIN).withWebApp();
    public static final ContractDetails4SectionDescriptor FUNDAMENTALS_MAIN = new ContractDetails4SectionDescriptor("fundamentals_main", ContractDetails4FundamentalsMainWebappFragment::new, r -> SecType.isStock(r.secTypeObj()), SectionPosition.MAIN).withWebApp();
    public static final ContractDetails4SectionDescriptor HOT_NEWS = new ContractDetails4SectionDescriptor("hot_news", ContractDetails4HotNewsFragment::new, ANY, SectionPosition.MAIN).withWebApp();
    public static final ContractDetails4SectionDescriptor CALTELOR = new ContractDetails4SectionDescriptor("caltelor", ContractDetails4CalteLorFragment::new, ANY, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor ASK_IBOT = new ContractDetails4SectionDescriptor("ask_ibot", ContractDetails4AskIbotSectionFragment::new, ANY, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor OPTIONS = new ContractDetails4SectionDescriptor("options", ContractDetails4OptionsSectionFragment::new, ANY, SectionPosition.MAIN);
    public static final ContractDetails4SectionDescriptor NEWS = new ContractDetails4SectionDescriptor("news", ContractDetails4NewsFragment::new, ANY, SectionPosition.MAIN).withWebApp();
    public static final ContractDetails4SectionDescriptor FUNDAMENTALS_COMPANY = new ContractDetails4SectionDescriptor("fundamentals_company", ContractDetails4FundamentalsCompanyWebappFragment::new, r -> SecType.isStock(r.secTypeObj()), SectionPosition.MAIN).withWebApp();
    public static final ContractDetails4SectionDescriptor CALENDAR = new ContractDetails4SectionDescriptor("calendar", ContractDetails4CalendarFragment::new, r -> SecType.isStock(r.secTypeObj()), SectionPosition.MAIN).withWebApp();

    private final String m_codeName;
    private final Supplier<Fragment> m_fragmentFactory;
    private final Predicate<Record> m_applicable;
    private final SectionPosition m_position;
    private final Integer[] m_mktDataFlags;
    /**
     * Not final because withWebApp sets it after construction.
     */
    private boolean m_webApp;

    private ContractDetails4SectionDescriptor(String codeName, Supplier<Fragment> fragmentFactory, Predicate<Record> applicable, SectionPosition position,
                                              Integer... mktDataFlags) {
        m_codeName = codeName;
        m_fragmentFactory = fragmentFactory;
        m_applicable = applicable;
        m_position = position;
        m_mktDataFlags = mktDataFlags;
        // Registers every instance, containers included, so byCodeName and the position streams
        // see all of them in declaration order.
        ALL.add(this);
    }

    /**
     * Returns this so it can be chained onto the constructor call in a field initialiser.
     */
    private ContractDetails4SectionDescriptor withWebApp() {
        m_webApp = true;
        return this;
    }

    /** The code under which the server lists the section. */
    public String iServerCodeName() {
        return m_codeName;
    }

    /** The tag of the section's fragment in its container. */
    public String fragmentTag() {
        return "cd4_section_" + m_codeName;
    }

    public Fragment createFragment() {
        // Reached only for MAIN_CONTAINER and TAB_CONTAINER, the two instances built with a null
        // factory.
        if (m_fragmentFactory == null) {
            throw new IllegalStateException("Section " + m_codeName + " has no fragment");
        }
        // Each call gets a new fragment from the factory.
        return m_fragmentFactory.get();
    }

    /**
     * True when the section may show for the record in the tab: the tab holds it, the contract
     * type has it and, once the record lists its allowed sections, it is among them.
     */
    public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tab) {
        // The type check comes first, so for example a stock record never gets BOND_GENERAL even
        // if the server lists it.
        if (record == null || !m_applicable.test(record)) {
            return false;
        }
        // A null tab skips this check, so only the record decides.
        if (tab != null && !tab.allSections().contains(this)) {
            return false;
        }
        // A null list means the server gave no restriction. With allowed "chart,book", BOOK passes
        // and MARGIN fails; codes must match exactly, as the split keeps any spaces around commas.
        String allowed = record.allowedSections();
        return allowed == null || Arrays.asList(allowed.split(",")).contains(m_codeName);
    }

    /**
     * The data argument is not used; the flags are the varargs given at construction, so CHART
     * yields LAST_PRICE alone and ORDERS none.
     */
    public IntFlags sectionMktDataFlags(ContractDetailsData data) {
        return new IntFlags(m_mktDataFlags);
    }

    /** The portfolio flags of the section; the position data comes with the record itself. */
    public PartitionFlags sectionPartitionFlags(ContractDetailsData data) {
        // The data argument is not used; each call returns a new PartitionFlags.
        return new PartitionFlags();
    }

    /** The parameters of the section's web app: the contract it is opened for. */
    public WebAppParams restWebAppDataHolder(Record record) {
        WebAppParams params = new WebAppParams();
        // With a null record the params are returned without a contract.
        if (record != null) {
            params.conidExchange(record.getConidExchange().toString());
        }
        return params;
    }

    /** Horizontal margin of the section, in pixels; web sections fill the width. */
    public MarginConfig sideMargins() {
        // PERFORMANCE, a web app, gets 0 on both sides; CHART gets 16 on each side.
        int side = m_webApp ? 0 : 16;
        return new MarginConfig(side, side);
    }

    /** Top and bottom margin of the section, in pixels. */
    public MarginConfig topBottomMargins() {
        // The same for every section, web app or not.
        return new MarginConfig(8, 8);
    }

    /** The section of a code name, or null. */
    public static ContractDetails4SectionDescriptor byCodeName(String codeName) {
        // Linear scan in declaration order; a null or unknown code matches nothing and gives null.
        for (ContractDetails4SectionDescriptor d : ALL) {
            if (d.m_codeName.equals(codeName)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Each call builds a new stream over the registry: ORDERS, POSITION and RELATED_POSITIONS, in
     * that order.
     */
    public static Stream<ContractDetails4SectionDescriptor> getBottomSheetSections() {
        return ALL.stream().filter(d -> d.m_position == SectionPosition.BOTTOM_SHEET);
    }

    /**
     * Filters on each section's own placement, not on any position a caller later passes to
     * prepareFragmentBundle.
     */
    public static Stream<ContractDetails4SectionDescriptor> getTopPanelSections() {
        return ALL.stream().filter(d -> d.m_position == SectionPosition.TOP_PANEL);
    }

    /**
     * The arguments of a section fragment: those of the contract details, the section's code
     * name, its position, the intent counter and the carousel index.
     */
    public static Bundle prepareFragmentBundle(ContractDetails4SectionDescriptor section, Record record, ContractDetailsData data,
                                               SectionPosition position, Integer counter, int carouselIdx) {
        Bundle bundle = new Bundle();
        // Both record and data are dereferenced here and below, so neither may be null.
        bundle.putParcelable("atws.contractdetails.data", data.getDataCache());
        bundle.putString("atws.activity.conidExchange", record.getConidExchange().toString());
        bundle.putString("contract_detail4_section_name", section.m_codeName);
        // Stores the caller's position, not the section's own, so the same section can be placed
        // somewhere else than it declares.
        bundle.putString("CD4_FRAGMENT_UI_POSITION", position.codeName());
        // Without a counter the key stays absent, which readers take as Integer.MAX_VALUE.
        if (counter != null) {
            bundle.putInt("atws.intent.counter", counter);
        }
        // Always written, unlike the counter above, so readers always find a carousel index.
        bundle.putInt("atws.activity.contractdetails4.carousel_idx", carouselIdx);
        return bundle;
    }

    @Override
    public String toString() {
        // Shows only the code, for example ContractDetails4SectionDescriptor[chart].
        return "ContractDetails4SectionDescriptor[" + m_codeName + "]";
    }
}
