/*
 * Renders a cash row in the portfolio table: a total-value label built from the symbol, and the
 * position's market value, coloured by its sign and set in italics when the position is
 * guaranteed. The column creates one CashViewHolder per row view. Each holder looks up its views
 * once, and every bind fills them from a PortfolioItem's PositionRecord. When there is no value,
 * the holder clears the text and collapses the market value caption.
 */
package atws.activity.portfolio;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import cymerex.PartitionedCashRows;

import portfolio.PortfolioItem;
import portfolio.PositionRecord;

import text.StringUtils;

import utils.Logger2;

/**
 * Cash column for portfolio
 */
public class CashColumn extends TableColumn {

    /**
     * The default tag is "p.cash"; createPortfolioCashColumn builds the partitioned variant with
     * "pp.cash".
     */
    public CashColumn() { this("p.cash"); }

    public CashColumn(String tagName) {
        super(tagName, 100, 3, R.id.COLUMN_0, new String[]{ResourceStrings.getString(R.string.SYMBOL)});
    }

    public static CashColumn createPortfolioCashColumn() { return new CashColumn("pp.cash"); }

    @Override
    public ColumnCell createViewHolder(View v) {
        return new CashViewHolder(v, getWeight());
    }

    public static class CashViewHolder extends PartitionedCashRows.CashRowHolder {
        public final TextView symbolText;
        public final PrivacyModeTextView marketValueText;
        public final TextView marketValueCaption;

        public CashViewHolder(View v, int cellWeight) {
            super(v);
            symbolText = v.findViewById(R.id.SYMBOL);
            // The symbol and market value views are optional in the layout, so their accessibility
            // descriptions are set only when found. The caption view is used without a null check,
            // both here and in bind.
            if (symbolText != null) {
                BaseUIUtil.setContentDescriptionByMode(symbolText, symbolText.getText().toString(), "SYMBOL");
            }
            marketValueText = v.findViewById(R.id.MARKET_VALUE);
            if (marketValueText != null) {
                BaseUIUtil.setContentDescriptionByMode(marketValueText, marketValueText.getText().toString(), "MARKET_VALUE");
            }
            marketValueCaption = v.findViewById(R.id.MARKET_VALUE_CAPTION);
            BaseUIUtil.setContentDescriptionRes(marketValueCaption, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        @Override
        public void bind(ColumnModelBase rowHint) {
            super.bind(rowHint);
            // Rows that are not PortfolioItem keep only what the superclass bind set.
            if (rowHint instanceof PortfolioItem) {
                PortfolioItem r = (PortfolioItem) rowHint;
                final PositionRecord positionRecord = r.getDetails();
                // Without a PositionRecord the method returns before touching any view, so the
                // views keep whatever they showed before.
                if (positionRecord == null) {
                    Logger2.warn("no position for row: " + rowHint);
                    return;
                }

                String cellText = BaseUIUtil.getTotalValueLabel(r.getSymbol());
                if (symbolText != null) {
                    symbolText.setText(cellText);
                }

                // The market value is shown and coloured by its sign.
                String value = positionRecord.getMarketValue();
                if (marketValueText != null && StringUtils.isNotEmpty(value)) {
                    marketValueText.setText(value);
                    marketValueText.setTextColor(BaseUIUtil.getSignColor(value, getCellContext()));
                    // Typeface.create keeps the current family and swaps only the style.
                    // Guaranteed positions switch to italic, and others are reset to normal, so a
                    // holder bound earlier to a guaranteed row does not stay italic.
                    int style = positionRecord.isGuaranteed() ? Typeface.ITALIC : Typeface.NORMAL;
                    Typeface old = marketValueText.getTypeface();
                    Typeface newType = Typeface.create(old, style);
                    marketValueText.setTypeface(newType);
                    // The caption is shown only together with a non-empty value.
                    marketValueCaption.setVisibility(View.VISIBLE);
                } else if (marketValueText != null) {
                    // A null or empty value clears the previous text and collapses the caption, so
                    // a holder reused from a row that had a value shows nothing stale.
                    marketValueText.setText("");
                    marketValueCaption.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + "]";
        }

    }
}
