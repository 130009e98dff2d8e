package app.contractdetails.sheet;

import atws.activity.contractdetails.ContractDetailsPanel;

/**
 * Panel host that also reports whether its section can expand and whether it is a header.
 */
public interface ImpactSectionListener extends ContractDetailsPanel.PanelHost {

    boolean isSectionExpandable();

    boolean isSectionHeader();

}
