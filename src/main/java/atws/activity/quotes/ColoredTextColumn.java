/*
 * Renders a table column's text cell. For auxiliary rows the text view is made invisible and
 * limited to one line, and other rows go through the inherited bind. bindText shows the item's
 * display name, or the quote's exchange when that name is empty and company names are enabled. The
 * text is colored by security type, taken from the quote item or else from the row's order-entry
 * record, and it is gray when neither gives one.
 */
package atws.activity.quotes;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.AlignedTextColumn;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.DescriptionColumn;
import contracts.QuotePersistentItem;
import control.OrderEntryBase;
import model2.ColumnModelBase;
import model2.ModelItemBase;
import app.resources2.ResourceStrings;
import text.StringUtils;
import utils.HtmlText;

public class ColoredTextColumn extends AlignedTextColumn {

    /**
     * Color used when no security type is found; it is read from the resources once for each
     * column instance.
     */
    public final int grayColor = ResourceStrings.getColor(R.color.GRAY);

    @Override
    public ColumnCell createViewHolder(View convertView) {
        return new DescriptionColumn.DescriptionViewHolder(convertView) {

            @Override
            public void bind(ColumnModelBase _item) {
                if (_item.isAux()) {
                    getValueView().setVisibility(View.INVISIBLE);
                    getValueView().setMaxLines(1);
                } else {
                    super.bind(_item);
                }
            }

            @Override
            public void bindText(ModelItemBase item_) {
                TextView descriptionValueView = getValueView();
                String description = item_.getDisplayName();
                QuotePersistentItem quoteLookupItem = item_.getQuoteItem();

                // Example: with an empty display name, company names enabled and a quote item
                // present, the exchange is shown; with the setting off, the cell is hidden below.
                if (StringUtils.isEmpty(description) && AppConfig.instance.isShowCompanyName() && quoteLookupItem != null) {
                    description = quoteLookupItem.getExchange();
                }

                if (StringUtils.isEmpty(description)) {
                    // GONE rather than INVISIBLE, so an empty description takes no space in the
                    // row.
                    getValueView().setVisibility(View.GONE);
                } else {
                    descriptionValueView.setVisibility(View.VISIBLE);
                    // Forced left-to-right and start-aligned, so descriptions lay out the same
                    // under right-to-left locales.
                    descriptionValueView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    descriptionValueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    descriptionValueView.setText(HtmlText.toHtml(description));
                    // The security type comes from the quote item first, then from the row's
                    // order-entry record; getColorFor maps it to the text color.
                    String secType = quoteLookupItem != null ? quoteLookupItem.getSecType() : null;
                    if (StringUtils.isEmpty(secType)) {
                        OrderEntryBase orderEntry = item_.record();
                        if (orderEntry != null) {
                            secType = orderEntry.getSecurityTypeCode();
                        }
                    }
                    descriptionValueView.setTextColor(!StringUtils.isEmpty(secType) ? getColorFor(secType) : grayColor);
                }
            }
        };
    }
}
