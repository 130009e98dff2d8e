/*
 * Defines a table column for one market data field whose cells show only a trimmed description
 * line and ignore symbol text. Whether the description shows is fixed per cell when
 * createViewHolder runs, taken from the constructor flag or the app-wide company name setting.
 * Each bind applies that choice to the value view, and bindText hides the line again when an
 * item's description is empty.
 */
package atws.activity.selectcontract;

import android.view.View;
import android.widget.TextView;

import app.marketdata.MarketDataField;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.AlignedTextColumn;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;
import model2.ModelItemBase;

import text.StringUtils;

public class ContractDescriptionColumn extends AlignedTextColumn implements ResourceIdsProvider {

    public final boolean showDescription;

    public ContractDescriptionColumn() {
        this(false);
    }

    public ContractDescriptionColumn(boolean showDescription) {
        this.showDescription = showDescription;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {MarketDataField.FIELD_17};
    }

    @Override
    public Integer[] getResourceIds() {
        // Reports the same single field ID as getFieldIds, so both lists stay equal.
        return getFieldIds();
    }

    @Override
    public ColumnCell createViewHolder(View layout) {
        // The app setting is read once per created cell, so changing it later affects only cells
        // created afterwards; a column built with true shows descriptions regardless of the
        // setting.
        return new ContractDescriptionCell(layout, showDescription || AppConfig.instance.isShowCompanyName());
    }

    public static class ContractDescriptionCell extends DescriptionColumn.DescriptionViewHolder {

        public final boolean descriptionVisible;

        public ContractDescriptionCell(View view, boolean descriptionVisible) {
            super(view);
            this.descriptionVisible = descriptionVisible;
        }

        @Override
        public void bind(ColumnModelBase columnModel) {
            // Applies the cell's fixed visibility choice to the value view before the base class
            // binds.
            BaseUIUtil.setVisibleOrGone(getValueView(), descriptionVisible);
            super.bind(columnModel);
        }

        /**
         * Left empty so this cell never writes symbol text; the colour setter below is empty for
         * the same reason.
         */
        @Override
        public void setSymbolText(CharSequence text) {
        }

        @Override
        public void setSymbolTextColor(int textColor) {
        }

        @Override
        public void bindText(ModelItemBase mdItem) {
            TextView view = getValueView();
            String description = mdItem.getSource().getDescription1();
            // Hiding also clears the text, so a recycled cell never keeps the previous item's
            // description; shown text is trimmed first.
            if (StringUtils.isEmpty(description) || !descriptionVisible) {
                view.setVisibility(View.GONE);
                view.setText("");
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(StringUtils.trimmed(description));
            }
        }
    }
}
