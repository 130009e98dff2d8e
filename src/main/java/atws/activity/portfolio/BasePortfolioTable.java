/*
 * Adds portfolio helpers on top of the shared portfolio adapter. They give typed access to the
 * host view and the data model, and a viewport sync that is posted to the UI thread and does
 * nothing while the table is unbound.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableDataModel;
import atws.shared.ui.table.UiHost;

import uportfolio.UPortfolioType;

public abstract class BasePortfolioTable extends BasePortfolioAdapter {

    public BasePortfolioTable(UiHost controller, UPortfolioType uPortfolioType, TableDataModel model,
                              int layout, int pinnedLayout, int headerLayout, ColumnLayout columnLayout) {
        super(controller, uPortfolioType, model, layout, pinnedLayout, headerLayout, columnLayout);
    }

    private PortfolioView getPortfolioController() {
        // The cast assumes the host given to the constructor is a PortfolioView; any other host
        // throws ClassCastException here.
        return (PortfolioView) getUiHost();
    }

    private void syncViewport(boolean onlyVisible) {
        if (isBound()) {
            getPortfolioController().viewportSynch(onlyVisible);
        }
    }

    public BasePortfolioFragment2 getBaseTableModel() {
        return (BasePortfolioFragment2) getModel();
    }

    public void scheduleViewportSync(boolean resetScroll) {
        // The flag is passed on as onlyVisible. isBound is checked when the posted task runs, not
        // when it is scheduled.
        runOnUi(() -> syncViewport(resetScroll));
    }
}
