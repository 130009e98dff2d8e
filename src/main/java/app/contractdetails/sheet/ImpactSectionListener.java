package app.contractdetails.sheet;

import atws.activity.contractdetails.ContractDetailsPanel;

/**
 * Panel host that also reports whether its section can expand and whether it is a header.
 */
public interface ImpactSectionListener extends ContractDetailsPanel.PanelHost {

    boolean isSectionExpandable();

    boolean isSectionHeader();

    /** Orders may be placed from the panel. */
    boolean isTradingAvailable();

    /** The view of the order buttons. */
    android.view.View getButtonsPanelView();

    void onButtonClick(int id);

    /** The record of the underlying, null when none. */
    control.Record getUnderlyingRecord();

    /** The order buttons show while trading is available. */
    default boolean isSectionShown() {
        return isTradingAvailable();
    }

    @Override
    default boolean isTradingPanelEnabled() {
        return isTradingAvailable();
    }

    @Override
    default boolean isRecordAvailable() {
        return record() != null;
    }

    @Override
    default void handleButtonClick(int id) {
        onButtonClick(id);
    }

    @Override
    default android.view.View getPanelContainerView() {
        return getButtonsPanelView();
    }

    @Override
    default control.Record getRecordSnapshot() {
        return record();
    }

}
