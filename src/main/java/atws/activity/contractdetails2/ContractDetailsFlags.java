package atws.activity.contractdetails2;

import android.view.View;

import atws.activity.contractdetails.ContractDetailsPanel;

import control.Record;

/**
 * State flags that a contract details panel host exposes on top of PanelHost. The screens
 * implement the panel's host under their own names (handleClick, getPanelView, isVisiblePanel);
 * the PanelHost members reach those.
 */
public interface ContractDetailsFlags extends ContractDetailsPanel.PanelHost {
    boolean isLoaded();

    boolean isEditable();

    boolean isActive();

    void handleClick(int viewId);

    View getPanelView();

    boolean isVisiblePanel();

    @Override
    default void handleButtonClick(int id) {
        handleClick(id);
    }

    @Override
    default View getPanelContainerView() {
        return getPanelView();
    }

    @Override
    default boolean isRecordAvailable() {
        return record() != null;
    }

    @Override
    default Record getRecordSnapshot() {
        return record();
    }

    /** The panel is ready once the host has its record. */
    default boolean isReady() {
        return isRecordAvailable();
    }

    default boolean hasRecord() {
        return isRecordAvailable();
    }

    default boolean isPanelHidden() {
        return !isVisiblePanel();
    }
}
