/*
 * Table column whose cell shows an order's status: a coloured indicator, a status label, the
 * contract item, the description coloured by side and a child-order indent. In the full layout it
 * also shows a title and a price, or an ask/bid caption and value. BaseStatusHolder fills the
 * parts that every status cell shares and leaves the status label to subclasses. OrderStatusRow
 * adds the price block; when the layout style holds configurable columns it hides that block and
 * only refreshes quantity, indicator, status label and gap. The layout style is chosen when the
 * column is made and passed to every holder it creates.
 */
package app.jaltavio.table;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.contracts.ConidExchange;
import app.orders.BaseOrderRow;
import atws.shared.activity.jaltavio.StatusView;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.MeasureSpecSource;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCellHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;
import colors.ColorUtils2;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import orders.OrderRecord3;
import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;
import utils.SpannableTextUtils;

public class OrderStatusColumn extends TableColumn {

    public final LayoutType.LAYOUT_STYLE layoutStyle;

    public OrderStatusColumn(LayoutType.LAYOUT_STYLE layoutkStyle) {
        super(100, 3, -1, new String[]{""});
        this.layoutStyle = layoutkStyle;
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new OrderStatusRow(view, layoutStyle);
    }

    public static class OrderStatusRow extends BaseStatusHolder {
        public final TextView quantityLabel;
        public final TextView captionLabel;
        public final TextView titleLabel;
        public final TextView statusLabel;
        public final AdjustableTextView priceLabel;
        public final TextView extraLabel;
        /**
         * Set at construction; both the constructor and bind read it to choose between the two
         * layouts.
         */
        public LayoutType.LAYOUT_STYLE layoutStyle;

        public OrderStatusRow(View view, LayoutType.LAYOUT_STYLE layoutStyle) {
            super(view);
            this.layoutStyle = layoutStyle;
            statusLabel = (TextView) view.findViewById(ViewIds.orderStatusText);
            titleLabel = (TextView) view.findViewById(ViewIds.orderTitle);
            priceLabel = (AdjustableTextView) view.findViewById(ViewIds.orderPrice);
            captionLabel = (TextView) view.findViewById(ViewIds.orderPriceCaption);
            quantityLabel = (TextView) view.findViewById(ViewIds.orderQuantity);
            extraLabel = (TextView) view.findViewById(ViewIds.orderExtra);
            // In a layout with configurable columns, the price block, caption, title and extra
            // views are hidden once here, and bind's short path never writes to them; only the
            // quantity text gets a distinct colour.
            if (this.layoutStyle.containsConfigColumns()) {
                priceLabel.setVisibility(View.GONE);
                captionLabel.setVisibility(View.GONE);
                titleLabel.setVisibility(View.GONE);
                view.findViewById(ViewIds.orderPriceBlock).setVisibility(View.GONE);
                extraLabel.setVisibility(View.GONE);
                quantityLabel.setTextColor(BaseUIUtil.getColorFromView(view, DimenIds.quantityTextColor));
            }
            // The description view keeps its current text size with a 100% field width, and it is
            // linked to its parent only when that parent is a MeasureSpecSource.
            FixedColumnTextView fixedColumnTextView = (FixedColumnTextView) view.findViewById(ViewIds.orderDescription);
            fixedColumnTextView.textSize(fixedColumnTextView.getTextSize());
            fixedColumnTextView.fieldWidthPercentage(100);
            ViewParent parent = fixedColumnTextView.getParent();
            if (parent instanceof MeasureSpecSource) {
                fixedColumnTextView.mesurableParent((MeasureSpecSource) parent);
            }
        }

        @Override
        public void bind(ColumnModelBase row2) {
            // Non-order rows are ignored, as in the base bind.
            if (!(row2 instanceof BaseOrderRow)) {
                return;
            }
            BaseOrderRow row = (BaseOrderRow) row2;
            // The short path skips super.bind, so the item and description views are not updated
            // in configurable-column layouts.
            if (this.layoutStyle.containsConfigColumns()) {
                quantityLabel.setText(row.getQuantityText());
                updateProgress(row);
                updateStatusLabel(row);
                gapHolder.bindGap(row);
                return;
            }
            super.bind(row2);
            this.titleLabel.setText(row.getTitleText());
            OrderRecord3 record = row.getOrderRecord();
            // The record is used without a null check, so this path expects a row that has an
            // order record.
            ConidExchange ce = record.getConidExchange();
            boolean composite = ce != null && ce.isComposite();
            // A composite contract shows the askLabel and bidLabel strings joined by a slash and
            // ending in a colon; any other contract shows the priceLabel string.
            if (composite) {
                StringBuilder captionBuilder = new StringBuilder(ResourceStrings.getString(StringIds.askLabel));
                captionBuilder.append("/").append(ResourceStrings.getString(StringIds.bidLabel)).append(":");
                captionLabel.setText(captionBuilder.toString());
            } else {
                captionLabel.setText(ResourceStrings.getString(StringIds.priceLabel));
            }
            StringBuilder valueBuilder = new StringBuilder();
            // An empty price becomes "--": an ask of "10.5" with an empty bid gives the value
            // 10.5/--.
            if (composite) {
                String askPrice = record.getAskPrice();
                String bidPrice = record.getBidPrice();
                valueBuilder.append(StringUtils.isEmpty(askPrice) ? "--" : askPrice);
                valueBuilder.append("/");
                valueBuilder.append(StringUtils.isEmpty(bidPrice) ? "--" : bidPrice);
            } else {
                valueBuilder.append(StringUtils.notNull(record.getPrice()));
            }
            boolean parentOrder = record.isParentOrder();
            // Decimal places come from the built value text and the record's precision, and they
            // are passed to the price view as pips.
            int places = ColumnDecorations.decimalPlaces(valueBuilder.toString(), record.getPrecision());
            priceLabel.pips(places);
            // Parent orders get fixed theme colours for text and background. Other orders take
            // their text colour from the price state through setLabelText, on getBackgroundColor,
            // which the base holder leaves transparent.
            if (parentOrder) {
                priceLabel.setTextColor(BaseUIUtil.resolveColor(getContext(), DimenIds.parentOrderTextColor));
                priceLabel.setText(valueBuilder.toString());
            } else {
                BaseUIUtil.setLabelText(record.getPriceState(), valueBuilder.toString(), priceLabel, getDefaultColor());
            }
            priceLabel.setBackgroundColor(parentOrder ? BaseUIUtil.resolveColor(getContext(), DimenIds.parentOrderBackgroundColor) : getBackgroundColor());
        }

        @Override
        public void updateStatusLabel(BaseOrderRow orderRow) {
            // The indicator's content description is set first, so screen readers get the status
            // even when the label below is hidden.
            setStatusText(orderRow.getStatusText());
            String statusString = OrderEntryUtils.getOrderDisplayName(orderRow);
            // An empty display name hides the label; otherwise the text is fitted to maxTextWidth
            // before it is shown.
            if (StringUtils.isNotEmpty(statusString)) {
                statusLabel.setText(statusString);
                BaseUIUtil.fitTextSimple(statusLabel, statusString, maxTextWidth);
                statusLabel.setVisibility(View.VISIBLE);
                return;
            }
            statusLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Shared part of status cells: the indicator, the child-order gap holder and a width limit for
     * the status text are found or computed once per view.
     */
    public abstract static class BaseStatusHolder extends TextCellHolder {
        public final int maxTextWidth;
        public final StatusView statusIndicator;
        public final OrderChildGapHolder gapHolder;

        public BaseStatusHolder(View view) {
                   super(view, ViewIds.orderHeader, ViewIds.orderItem, ViewIds.orderDescription, 90);
            statusIndicator = (StatusView) view.findViewById(ViewIds.orderStatusIndicator);
            gapHolder = new OrderChildGapHolder(view);
            // Fixed for the holder's life, at 90% of the display width when it is created; on a
            // display 1080 pixels wide it is 972.
            maxTextWidth = computeMaxWidth(view);
        }

        @Override
        public void bind(ColumnModelBase row) {
            if (!(row instanceof BaseOrderRow)) {
                return;
            }
            BaseOrderRow orderRow = (BaseOrderRow) row;
            // Indicator colour first, then the subclass's status label, then item, description and
            // gap.
            updateProgress(orderRow);
            updateStatusLabel(orderRow);
            OrderRecord3 record = orderRow.getOrderRecord();
            CharSequence item = BaseUIUtil.formatItem(getContext(), record);
            // setExchangeVisibility takes Android visibility codes: 0 is VISIBLE and 8 is GONE.
            if (StringUtils.isNotEmpty(item)) {
                setExchangeVisibility(0);
                setExchangeText(item);
            } else {
                setExchangeVisibility(8);
            }
            // A null description is shown as empty text, and its colour follows the order's side.
            String orderDescription = orderRow.getDescription() != null ? orderRow.getDescription() : "";
            TextView orderDescriptionView = getValueView();
            orderDescriptionView.setText(orderDescription);
            orderDescriptionView.setTextColor(SpannableTextUtils.colorForSide(record.getSide(), orderDescriptionView.getContext()));
            gapHolder.bindGap(orderRow);
        }

        public int computeMaxWidth(View view) {
            return (int) (BaseUIUtil.getDisplayMetricsFor(view.getContext()).widthPixels * 0.9);
        }

        public void updateProgress(BaseOrderRow orderRow) {
            int color = orderRow.getStatusColor();
            // Only a pre-submitted order in a dark theme has its status colour passed through
            // ColorUtils2.blend with 0.2; any other status or theme keeps the row's colour
            // unchanged.
            if (ThemeUtil.isDarkTheme(getContext()) &&
                    StringUtils.areEqual(orderRow.getOrderRecord().getStatusId(), OrderStatus.PRE_SUBMITTED.getId())) {
                color = ColorUtils2.blend(color, 0.2);
            }
            getStatusIndicator().applyColor(color, true);
        }

        /** The status of the order, told by the colour of the indicator; screen readers read it as text. */
        public void setStatusText(String text) {
            statusIndicator.setContentDescription(text);
        }

        /** The background of a value in the row (none: the row's own shows). */
        public int getBackgroundColor() {
            return android.graphics.Color.TRANSPARENT;
        }

        public StatusView getStatusIndicator() {
            return this.statusIndicator;
        }

        public abstract void updateStatusLabel(BaseOrderRow orderRow);
    }
}
