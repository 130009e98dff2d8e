package atws.activity.contractdetails2;

import atws.activity.contractdetails.ContractDetailsPanel;

/**
 * State flags that a contract details panel host exposes on top of PanelHost.
 */
public interface ContractDetailsFlags extends ContractDetailsPanel.PanelHost {
    boolean isLoaded();

    boolean isEditable();

    boolean isActive();
}
