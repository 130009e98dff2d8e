package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.contracts.SecType;
import app.marketdata.IntFlags;
import app.resources2.ResourceStrings;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.ContractDetails4TabFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import portfolio.PartitionFlags;

/**
 * The tabs of the contract details screen, each with its sections in display order and a one
 * letter code under which the user's tab order is stored. The fake tab stands in while the real
 * tabs are not known; it has no sections.
 */
public enum ContractDetails4TabDescriptor {
    quote('Q', R.string.SUMMARY, ContractDetails4SectionDescriptor.CHART, ContractDetails4SectionDescriptor.CLARIFICATION,
            ContractDetails4SectionDescriptor.BOND_GENERAL, ContractDetails4SectionDescriptor.BOND_NEXT_OPTION,
            ContractDetails4SectionDescriptor.BOND_DESCRIPTION, ContractDetails4SectionDescriptor.BOND_CHARACTERISTICS,
            ContractDetails4SectionDescriptor.LEGS, ContractDetails4SectionDescriptor.BOOK, ContractDetails4SectionDescriptor.ASX,
            ContractDetails4SectionDescriptor.MARGIN, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN,
            ContractDetails4SectionDescriptor.PERFORMANCE, ContractDetails4SectionDescriptor.HOT_NEWS,
            ContractDetails4SectionDescriptor.CALTELOR, ContractDetails4SectionDescriptor.ASK_IBOT),
    options('O', R.string.OPTIONS, ContractDetails4SectionDescriptor.OPTIONS),
    news('N', R.string.NEWS_DETAILS, ContractDetails4SectionDescriptor.NEWS),
    company('C', R.string.COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY, ContractDetails4SectionDescriptor.CALENDAR),
    fake('F', R.string.SUMMARY);

    private final char m_code;
    private final int m_titleId;
    private final List<ContractDetails4SectionDescriptor> m_sections;

    ContractDetails4TabDescriptor(char code, int titleId, ContractDetails4SectionDescriptor... sections) {
        m_code = code;
        m_titleId = titleId;
        m_sections = Collections.unmodifiableList(Arrays.asList(sections));
    }

    public char code() {
        return m_code;
    }

    public String title(ContractDetailsData data) {
        return ResourceStrings.getString(m_titleId);
    }

    List<ContractDetails4SectionDescriptor> allSections() {
        return m_sections;
    }

    /** The tab's sections, in display order. */
    public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
        return m_sections;
    }

    /** True when the contract has this tab: options need an optionable contract, company a stock. */
    public boolean canShowTab(ContractDetailsData data) {
        SecType secType = data.getRecord().secTypeObj();
        switch (this) {
            case options:
                return SecType.isStock(secType) || SecType.isFutures(secType);
            case company:
                return SecType.isStock(secType);
            case fake:
                return false;
            default:
                return true;
        }
    }

    /** The market data of the tab's sections. */
    public IntFlags mktDataFlags(ContractDetailsData data) {
        IntFlags flags = new IntFlags();
        for (ContractDetails4SectionDescriptor section : m_sections) {
            flags.addFlags(section.sectionMktDataFlags(data));
        }
        return flags;
    }

    public PartitionFlags partitionFlags(ContractDetailsData data) {
        return new PartitionFlags();
    }

    /** The tab's page: a tab fragment with the screen's arguments and this tab's key. */
    public Fragment createFragment(Bundle args, ContractDetailsData data) {
        ContractDetails4TabFragment fragment = new ContractDetails4TabFragment();
        args.putString("tab_key", name());
        fragment.setArguments(args);
        return fragment;
    }

    /** Every real tab, in declared order (the tabs editor offers these). */
    public static List<ContractDetails4TabDescriptor> getTabs() {
        List<ContractDetails4TabDescriptor> tabs = new ArrayList<>(Arrays.asList(values()));
        tabs.remove(fake);
        return tabs;
    }

    /**
     * The tabs of the contract, in the user's stored order (a string of tab codes); tabs the user
     * never ordered follow in declared order.
     */
    public static List<ContractDetails4TabDescriptor> getTabs(ContractDetailsData data) {
        List<ContractDetails4TabDescriptor> ordered = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.currentInstance();
        String stored = storage != null ? storage.cdTabs() : null;
        if (stored != null) {
            for (char c : stored.toCharArray()) {
                for (ContractDetails4TabDescriptor tab : getTabs()) {
                    if (tab.m_code == c && !ordered.contains(tab)) {
                        ordered.add(tab);
                    }
                }
            }
        }
        for (ContractDetails4TabDescriptor tab : getTabs()) {
            if (!ordered.contains(tab)) {
                ordered.add(tab);
            }
        }
        List<ContractDetails4TabDescriptor> result = new ArrayList<>();
        for (ContractDetails4TabDescriptor tab : ordered) {
            if (tab.canShowTab(data)) {
                result.add(tab);
            }
        }
        return result;
    }
}
