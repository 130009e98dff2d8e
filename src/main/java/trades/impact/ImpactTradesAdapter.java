/*
 * Trades table adapter for impact screens. It chooses the HSBC or the standard order row layout at
 * construction. When the subscription manager reports GFIS enabled, it puts a GfisOrderRow into
 * the output before the superclass adds its rows. Each lookup by row, view type, column layout and
 * layout id sends GfisOrderRow to its own branch and passes every other row to the superclass.
 */
package trades.impact;

import atws.activity.trades.TradeRow;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesTableAdapter;
import atws.app.R;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.PlainColumn;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.List;

import app.resources2.ResourceStrings;
import model2.ColumnModelBase;

public class ImpactTradesAdapter extends TradesTableAdapter {

    /**
     * Single plain-column layout used only for GfisOrderRow.
     */
    public final ColumnLayout gfisAdapter = new ColumnLayout(ColumnLayout.singleColumnList(new PlainColumn()));

    public ImpactTradesAdapter(TradesFragment fragment) {
        super(fragment,
                AllowedFeatures.isHsbcMode() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row,
                TableLayoutRegistry.getImpactTradesLayout());
    }

    @Override
    public boolean isHeaderFixedHeight() {
        return false;
    }

    @Override
    public String getDisplayText() {
        return ResourceStrings.getString(dataModel != null && dataModel.isLoading() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
    }

    @Override
    public void addNotification(List out, List model) {
        if (ConnectionController.getInstance().getSubscriptionManager().isGfisEnabled()) {
            out.add(new GfisOrderRow());
        }

        super.addNotification(out, model);
    }

    @Override
    public int getRowViewType(ColumnModelBase item) {
        // Every item is cast to TradeRow, so any other model type throws ClassCastException.
        return viewTypeOf((TradeRow) item);
    }

    @Override
    public int viewTypeOf(TradeRow row) {
        if (row instanceof GfisOrderRow) {
            return GFIS_VIEW_TYPE;
        }

        return super.viewTypeOf(row);
    }

    @Override
    public ColumnLayout getRowLayout(ColumnModelBase item) {
        return formatFor((TradeRow) item);
    }

    @Override
    public ColumnLayout formatFor(TradeRow row) {
        if (row instanceof GfisOrderRow) {
            return gfisAdapter;
        }

        return super.formatFor(row);
    }

    @Override
    public long getItemId(int position) {

        try {
            TradeRow item = (TradeRow) getRows().get((position));
            // Ids come from the trade id's hashCode, so they follow the trade rather than its
            // position. A row without an order or a trade id throws and falls back to the
            // superclass id.
            return item.getOrder().getTradeId().hashCode();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }

    public static final int GFIS_VIEW_TYPE = 2;

    @Override
    public int getViewTypeCount() {
        // The one extra type counts the GFIS view type.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getRowLayoutId(ColumnModelBase item) {
        return layoutIdFor((TradeRow) item);
    }

    @Override
    public int layoutIdFor(TradeRow row) {
        if (row instanceof GfisOrderRow) {
            return R.layout.gfis_row;
        }
        return super.layoutIdFor(row);
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids rely on getItemId deriving ids from trade ids.
        return true;
    }

    @Override
    public boolean shouldShowNoData() {
        return true;
    }
}
