/*
 * Holds the fixed, serializable settings of one contract details section. They are gathered from
 * app settings, a section descriptor, the parent record and a screen position. The static create
 * method is the usual entry point. It resolves the descriptor by the section's code name and picks
 * the fragment class and layout for the security type. It returns null when the section is
 * disabled or the descriptor has no fragment for that type. Getters and createHeaderInfo then feed
 * the section fragments.
 */
package atws.impact.contractdetails3.config;

import atws.shared.persistent.AppSettings;
import atws.shared.web.WebAppParams;

import control.Record;

import app.contracts.SecType;

import text.StringUtils;

import java.io.Serializable;

import utils.MarginConfig;

/**
 * Configuration for a single section.
 * */
public class SectionConfig implements Serializable {
    public final String codeName;
    public final String headerText;
    public final String headerHelp;
    public final String infoUrl;
    public final Class fragmentClass;
    public final boolean showSeparator;
    public final String customTitle;
    public final String showMoreLinkTitle;
    public final int layoutResId;
    public final boolean showHeader;
    public final String recordId;
    public final MarginConfig sideMargins;
    public final int topMargin;
    public final boolean needBottomSeparator;
    /**
     * Boxed so it can be null; taken from the position given to create.
     */
    public final Integer specificContainerId;
    /**
     * Enum constant name of the position, kept as a string and turned back into the enum by
     * getSectionPosition.
     */
    public final String positionName;

    public SectionConfig(AppSettings appSettings, Class fragmentClass, boolean showSeparator, String customTitle,
                            String showMoreLinkTitle, int layoutResId, boolean showHeader, String recordId, MarginConfig sideMargins,
                            int topMargin, boolean needBottomSeparator, Integer specificContainerId, String positionName) {
        this.codeName = appSettings.codeName();

        AppSettings.SectionInfo sectionInfo = appSettings.sectionInfo();
        // Section info is optional; without it all three header fields stay null, and
        // createHeaderInfo passes null header text and help.
        if (sectionInfo != null) {
            headerText = sectionInfo.headerText();
            headerHelp = sectionInfo.headerHelp();
            infoUrl = sectionInfo.infoUrl();
        } else {
            headerText = null;
            headerHelp = null;
            infoUrl = null;
        }

        this.fragmentClass = fragmentClass;
        this.showSeparator = showSeparator;
        this.customTitle = customTitle;
        this.showMoreLinkTitle = showMoreLinkTitle;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;
        this.recordId = recordId;
        this.sideMargins = sideMargins;
        this.topMargin = topMargin;
        this.needBottomSeparator = needBottomSeparator;
        this.specificContainerId = specificContainerId;
        this.positionName = positionName;
    }

    public static SectionConfig create(final AppSettings section, final Record parentRecord, final SecType secType,
                                       final ContractDetails3SectionDescriptor.SectionPosition position) {

        SectionConfig result = null;
        // A disabled section yields null, so callers must skip null results.
        if (section.isEnabled()) {
            final ContractDetails3SectionDescriptor descriptor = ContractDetails3SectionDescriptor
                    .resolveByCodeName(section.codeName());
            final String title = section.title();
            final Class fragmentClass = descriptor.fragmentClass(secType);
            // The descriptor's own non-empty title wins; otherwise the settings title is used,
            // e.g. an empty descriptor title and a settings title "Orders" give "Orders".
            final String customTitle = StringUtils.isNotEmpty(descriptor.customTitle()) ? descriptor.customTitle() :
                    title;

            // A descriptor with no fragment class for this security type also yields null.
            if (fragmentClass != null) {
                result = new SectionConfig(section, fragmentClass, section.showSeparator(), customTitle,
                        descriptor.showMoreLinkTitle(), descriptor.layoutResId(secType),
                        descriptor.showHeader(), parentRecord.recordId(), descriptor.sideMargins(),
                        descriptor.topMargin(), descriptor.needBottomSeparator(), position.specificContainerId(), position.name());
            }
        }

        return result;
    }

    /**
     * Section fragment.
     */
    public Class getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Whether separator between the sections shall be drawn.
     */
    public boolean isShowSeparator() {
        return showSeparator;
    }

    /**
     * Section layout.
     */
    public int getLayoutResId() {
        return layoutResId;
    }

    /**
     * Show more link title.
     */
    public String getShowMoreLinkTitle() {
        return showMoreLinkTitle;
    }

    /**
     * Info URL of the section.
     */
    public String getInfoUrl() {
        return infoUrl;
    }

    public boolean isNeedBottomSeparator() {
        return needBottomSeparator;
    }

    /**
     * Creates the header info params for the section.
     */
    public WebAppParams createHeaderInfo() {
        // Builds a new params object on each call, filled with header text, help and the parent
        // record id.
        WebAppParams headerInfo = new WebAppParams();
        headerInfo.setHeaderText(headerText);
        headerInfo.setHeaderHelp(headerHelp);
        headerInfo.setRecordId(recordId);
        return headerInfo;
    }

    public String getCodeName() {
        return codeName;
    }

    public ContractDetails3SectionDescriptor.SectionPosition getSectionPosition() {
        // valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null; names stored by create always map back.
        return ContractDetails3SectionDescriptor.SectionPosition.valueOf(positionName);
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public MarginConfig getSideMargins() {
        return sideMargins;
    }

    /**
     * Id of the specific container for the section, if any.
     */
    public Integer getSpecificContainerId() {
        return specificContainerId;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public int getTopMargin() {
        return topMargin;
    }

}
