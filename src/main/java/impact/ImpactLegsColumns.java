/*
 * Describes a table column whose cells show either an HTML-formatted description or, for special
 * rows, a legs view filled from the row's record. The holder decides for each row which of the two
 * views is visible. The column also returns a fixed set of market data field ids through
 * getResourceIds.
 */
package impact;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.orders.ImpactLegsView;
import atws.shared.ui.table.AlignedTextColumn;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;
import model2.ModelItemBase;

import text.StringUtils;

import utils.HtmlText;
import utils.TextUtil;

public class ImpactLegsColumns extends AlignedTextColumn implements ResourceIdsProvider {

    @Override
    public ColumnCell createViewHolder(View view) {
        return new ImpactLegsHolder(view);
    }

    public class ImpactLegsHolder extends DescriptionColumn.DescriptionViewHolder {

        public ImpactLegsView legsView;

        public ImpactLegsHolder(View itemView) {
            super(itemView);
            // The item layout must contain a view with id legs of type ImpactLegsView for this
            // cast to succeed.
            legsView = (ImpactLegsView) itemView.findViewById(R.id.legs);
        }

        /**
         * Empty bodies here and in setSymbolText make the base holder's symbol updates have no
         * effect in these cells.
         */
        @Override
        public void setSymbolTextColor(int color) {
        }

        @Override
        public void setSymbolText(CharSequence text) {
        }

        @Override
        public void bind(ColumnModelBase model) {
            // Empty rows keep their space with INVISIBLE, while special rows collapse the value
            // view with GONE. Both are reset to a single empty line so no earlier text remains.
            if (model.isEmptyRow() || model.isSpecial()) {
                getValueView().setVisibility(model.isSpecial() ? View.GONE : View.INVISIBLE);
                getValueView().setMaxLines(1);
                getValueView().setText("");
            } else {
                getValueView().setVisibility(View.VISIBLE);
                super.bind(model);
            }
            // The legs view is shown only for special rows. Such rows must be ModelItemBase
            // instances whose record is a Record, since both casts below depend on it.
            BaseUIUtil.setVisibleOrGone(legsView, model.isSpecial());
            if (model.isSpecial()) {
                OrderEntryBase record = ((ModelItemBase) model).record();
                legsView.setLegs((Record) record);
            }
        }

        @Override
        public void bindText(ModelItemBase model) {
            TextView tv = ImpactLegsHolder.this.getValueView();
            String text = model.getDescription();
            // An empty description hides the value view completely; otherwise the text is wrapped
            // as HTML and converted into styled text.
            if (StringUtils.isEmpty(text)) {
                ImpactLegsHolder.this.getValueView().setVisibility(View.GONE);
                tv.setText("");
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(TextUtil.toSpanned(HtmlText.of(text)));
            }
        }
    }

    @Override
    public Integer[] getResourceIds() {
        // Returns seven field ids in a new array on every call.
        return new Integer[] {
                MarketDataField.FIELD_15,
                MarketDataField.FIELD_16,
                MarketDataField.FIELD_51,
                MarketDataField.FIELD_17,
                MarketDataField.FIELD_18,
                MarketDataField.FIELD_19,
                MarketDataField.FIELD_478
        };
    }
}
