/*
 * Supplies the table column for a see-all row: each created cell looks up the see-all button in
 * its row view, and binding an OrderSeeAllRow wires that button to open the orders page built from
 * the row's contract data.
 */
package app.contractdetails.orders;

import android.content.Intent;
import android.view.View;

import atws.app.R;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

import model2.ColumnModelBase;

public class SeeAllRowFactory extends TableColumn {

  @Override
  public ColumnCell createViewHolder(View v) {
    return new SeeAllViewHolder(v);
  }

  public static class SeeAllViewHolder extends ColumnCell {
    public final View seeAllButton;

    public SeeAllViewHolder(View v) {
      super(v);

      seeAllButton = v.findViewById(R.id.see_all_btn);
    }

    @Override
    public void bind(ColumnModelBase row) {
      // Rows of any other type leave the button's current click listener in place.
      if (row instanceof OrderSeeAllRow) {
        final OrderSeeAllRow seeAllRow = (OrderSeeAllRow) row;
        seeAllButton.setOnClickListener(v -> onSeeAllClick(seeAllRow, v));
      }
    }

    public final void onSeeAllClick(OrderSeeAllRow seeAllRow, View v) {
      // Builds the intent from the row's contract record (conid-exchange and symbol) and its data
      // cache. It asks for a transparent page that does not open in root, and the button's context
      // starts it.
      final Intent intent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
          .setConidExchange(seeAllRow.getCdData().getRecord().getConidExchange())
          .setSymbol(seeAllRow.getCdData().getRecord().symbolInfo().getSymbol())
          .setContractData(seeAllRow.getCdData().getDataCache())
          .setOpenInRoot(false)
          .setTransparent(true)
          .toIntent(seeAllButton.getContext());
      seeAllButton.getContext().startActivity(intent);
    }
  }
}
