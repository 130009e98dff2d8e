/*
 * Renders one order row inside the portfolio: a status icon, an indent for child orders, and
 * connector lines that link a parent order to its children. It also draws a tinted grouping bar
 * for OCO orders and shows contract details, a fill quantity with a price, the order time and a
 * side-highlighted description. The column reports the ORDER_COLUMN field id as both its field ids
 * and its resource ids, and it creates one OrderViewHolder per row view. Every bind reads a
 * BaseOrderRow and its OrderRecord3. The static formatters and the GMT calendar at the end of the
 * holder are shared by all holders.
 */
package atws.activity.portfolio;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.orders.AttachedOrderType;
import atws.activity.orders.OrderRowUtils;
import atws.app.R;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import control.Side;

import app.jaltavio.table.OrderChildGapHolder;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import app.orders.BaseOrderRow;

import orders.OrderItemGroupMetadata;
import orders.OrderRecord3;

import text.StringUtils;

import utils.Logger2;
import utils.SpannableTextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OrderColumn extends TableColumn implements ResourceIdsProvider {

    public OrderColumn() {
        // The column header title is a single empty string.
        super(100, 3, -1, new String[]{""});
    }

    @Override
    public Integer[] getResourceIds() {
        // Returns the same single-element content as getFieldIds, as a new array on each call.
        return getFieldIds();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.ORDER_COLUMN};
    }

    @Override
    public ColumnCell createViewHolder(View v) {
        return new OrderViewHolder(v);
    }

    public static class OrderViewHolder extends ColumnCell {

        public final ImageView statusIcon;
        public final View childOrderGap;
        public final TextView symbolText;
        public final TextView detailsText;
        public final TextView addInfoText;
        public final View groupingLine;
        public final TextView timeText;
        public final TextView descriptionText;
        public final TextView filledPriceText;
        public final ImageView attachedTypeIcon;
        public final int primaryTextColor;
        public final TextView extPosHolder;
        public final View connectorTop;
        public final View connectorBottom;
        public final View connectorLevel1;
        public final View connectorLevel2;
        public final View separator;

        public OrderViewHolder(View v) {
            super(v);
            statusIcon = v.findViewById(R.id.view_status);
            attachedTypeIcon = v.findViewById(R.id.attached_order_type_icon);
            childOrderGap = v.findViewById(R.id.child_order_gap);
            symbolText = BaseUIUtil.findTextView(v, R.id.text_symbol);
            detailsText = BaseUIUtil.findTextView(v, R.id.text_contract_details);
            addInfoText = BaseUIUtil.findTextView(v, R.id.text_add_info);
            timeText = BaseUIUtil.findTextView(v, R.id.text_time);
            descriptionText = BaseUIUtil.findTextView(v, R.id.text_description);
            filledPriceText = BaseUIUtil.findTextView(v, R.id.text_filled_last_price);
            // Resolved once from the theme attribute when the holder is created.
            primaryTextColor = BaseUIUtil.getColorFromView(v, R.attr.primary_text);
            extPosHolder = BaseUIUtil.findTextView(v, R.id.ext_pos_holder);
            groupingLine = v.findViewById(R.id.grouping_line);
            connectorTop = v.findViewById(R.id.status_icon_connector_top);
            connectorBottom = v.findViewById(R.id.status_icon_connector_bottom);
            connectorLevel1 = v.findViewById(R.id.connector_level_1);
            connectorLevel2 = v.findViewById(R.id.connector_level_2);
            separator = v.findViewById(R.id.separator);

            // Both connector drawables use rounded corners (corner family 0 is ROUNDED in Material
            // shapes) sized by oca_connector_line_radius. The top connector is rounded at its
            // bottom and the bottom connector at its top. They are set once here; bind only
            // toggles their visibility.
            MaterialShapeDrawable topLineDrawable = new MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setBottomLeftCorner(0, ResourceStrings.getDimension(R.dimen.oca_connector_line_radius))
                            .setBottomRightCorner(0, ResourceStrings.getDimension(R.dimen.oca_connector_line_radius))
                            .build()
            );

            MaterialShapeDrawable bottomLineDrawable = new MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setTopLeftCorner(0, ResourceStrings.getDimension(R.dimen.oca_connector_line_radius))
                            .setTopRightCorner(0, ResourceStrings.getDimension(R.dimen.oca_connector_line_radius))
                            .build()
            );

            // Both connector views must exist in the row layout, because they are dereferenced
            // here without a null check.
            connectorTop.setBackground(topLineDrawable);
            connectorBottom.setBackground(bottomLineDrawable);
        }

        @Override
        public void bind(ColumnModelBase rowHint) {
            // The cast requires every row bound to this column to be a BaseOrderRow. A row without
            // an order record returns early and leaves all views as they were.
            BaseOrderRow baseOrderRow = (BaseOrderRow) rowHint;
            OrderRecord3 orderRecord = baseOrderRow.getOrderRecord();

            if (orderRecord == null) {
                return;
            }

            OrderRowUtils.setStatusIcon(statusIcon, baseOrderRow.getStatusCode());

            int childLevel = baseOrderRow.getLevel();

            // Level 0 hides the gap. Any deeper level sets the gap width from the level and the
            // child-gap dimension; for example, level 2 passes 2 and that dimension to
            // OrderChildGapHolder.multiply.
            if (childLevel == 0) {
                childOrderGap.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams childOrderGapLayoutParams = childOrderGap.getLayoutParams();
                childOrderGapLayoutParams.width = OrderChildGapHolder.multiply(childLevel, ResourceStrings.getDimensionPixels(R.dimen.portfolio_orders_child_order_gap));
                childOrderGap.setLayoutParams(childOrderGapLayoutParams);
                childOrderGap.setVisibility(View.VISIBLE);
            }

            symbolText.setText(OrderRowUtils.getRowDescription(baseOrderRow));

            OrderItemGroupMetadata parentOrder = orderRecord.getParentOrder();
            // The connector flags come from the parent group metadata for this child level. With
            // no parent, every one of the four connector views is gone.
            OrderItemGroupMetadata.ConnectorLineVisibilityInfo connectors = parentOrder != null ? parentOrder.getConnectorVisibility(childLevel) : null;
            BaseUIUtil.setVisibleOrGone(connectorLevel1, connectors != null && connectors.getShowConnectorLevel1());
            BaseUIUtil.setVisibleOrGone(connectorLevel2, connectors != null && connectors.getShowConnectorLevel2());
            BaseUIUtil.setVisibleOrGone(connectorTop, connectors != null && connectors.getShowStatusIconConnectorTop());
            BaseUIUtil.setVisibleOrGone(connectorBottom, connectors != null && connectors.getShowStatusIconConnectorBottom());

            boolean isOcoOrder = OrderRowUtils.isOcoOrder(orderRecord);
            BaseUIUtil.setVisibleOrGone(groupingLine, isOcoOrder);

            // The grouping bar starts square with no bottom margin. Only when the parent metadata
            // reports getLastInGroup does it get rounded bottom corners and the vertical margin,
            // so the bar ends inside that row. A new drawable, margin and tint are applied on
            // every bind, so a reused holder never keeps the previous row's shape. The tint is
            // chosen from the record's cached label.
            if (isOcoOrder) {
                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = ShapeAppearanceModel.builder();
                int marginBottom;
                if (parentOrder != null && parentOrder.getLastInGroup()) {
                    shapeAppearanceModelBuilder
                            .setBottomLeftCorner(0, ResourceStrings.getDimension(R.dimen.oca_grouping_line_radius))
                            .setBottomRightCorner(0, ResourceStrings.getDimension(R.dimen.oca_grouping_line_radius));

                    marginBottom = ResourceStrings.getDimensionPixels(R.dimen.oca_grouping_line_vertical_margin);
                } else {
                    marginBottom = 0;
                }

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) groupingLine.getLayoutParams();
                layoutParams.bottomMargin = marginBottom;
                groupingLine.setLayoutParams(layoutParams);

                MaterialShapeDrawable drawable = new MaterialShapeDrawable(shapeAppearanceModelBuilder.build());
                groupingLine.setBackground(drawable);

                groupingLine.setBackgroundTintList(ColorStateList.valueOf(OrderRowUtils.getOcoGroupColor(orderRecord.getCachedLabel(), groupingLine.getContext())));
            }

            ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).setMarginStart(
                    parentOrder != null && parentOrder.getHasDirectChildren()
                            ? ResourceStrings.getDimensionPixels(R.dimen.portfolio_orders_symbol_margin_start)
                            + ResourceStrings.getDimensionPixels(R.dimen.portfolio_orders_icon_size)
                            : 0
            );

            // The details view collapses when the display name is null or empty, so no blank line
            // is left behind.
            String details = OrderEntryUtils.getOrderDisplayName(baseOrderRow);
            if (StringUtils.isNotEmpty(details)) {
                detailsText.setText(details);
                detailsText.setVisibility(View.VISIBLE);
            } else {
                detailsText.setVisibility(View.GONE);
            }

            addInfoText.setText(BaseUIUtil.wrapBidi(BaseUIUtil.formatItem(getContext(), orderRecord)));
            BaseUIUtil.setStatusLabel(extPosHolder, orderRecord.statusText());

            AttachedOrderType attachedType = orderRecord.getAttachedType();
            // The icon image is set only for an attached type; without one, the icon is hidden
            // just below, so an old image is never visible.
            if (attachedType != null) {
                attachedTypeIcon.setImageResource(attachedType.getIconResId());
            }
            BaseUIUtil.setVisibleOrGone(attachedTypeIcon, attachedType != null);

            // Only 12-character values in yyMMddHHmmss form, read as GMT, are parsed. Any other
            // length, for example 10, is logged as unsupported. A parse failure is logged as well,
            // and in both cases date, time and orderDate stay empty or null.
            String orderTime = orderRecord.orderTime();
            String date = "";
            String time = "";
            Date orderDate = null;
            if (StringUtils.isNotEmpty(orderTime)) {
                final int len = orderTime.length();

                if (len == 12) {
                    try {
                        orderDate = ORDER_TIME_FORMAT.parse(orderTime);
                        date = shortDateFormat.format(orderDate);
                        time = TIME_FORMAT.format(orderDate);
                    } catch (ParseException e) {
                        Logger2.warn("unable to parse order time '" + orderTime + "'");
                    }
                } else {
                    Logger2.warn("unsupported order time len=" + len);
                }
            }
            // If the order time is empty or fails to parse, timeText is not updated and keeps
            // whatever it showed before.
            if (orderDate != null) {
                UTC_CALENDAR.setTime(orderDate);
                // Shows the time when the GMT year and day-of-year equal the current GMT ones,
                // otherwise the short date.
                Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                timeText.setText(UTC_CALENDAR.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                        && UTC_CALENDAR.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR) ? time : date);
            }

            // The default text shows only the filled quantity. Buy and sell orders replace it with
            // quantity plus average fill price once filled, or quantity plus last fill price
            // otherwise, but only when that price is non-empty.
            String filledQty = OrderEntryUtils.formatNumberOrDefault(orderRecord.getFilledQuantity(), orderRecord.getTotalQty());
            String qtyStr = ResourceStrings.getFormattedString(R.string.FILLED_WITH_VALUE, filledQty);

            // A null side character leaves Side.none, which also drives the description highlight
            // below.
            Side orderSide = Side.none;
            Character sideValue = baseOrderRow.getSide();
            if(sideValue != null) {
                orderSide = Side.fromCode(sideValue);
            }

            if (orderSide.isBuy() || orderSide.isSell()) {
                if (OrderStatus.orderFilled(baseOrderRow.getOrderStatus())) {
                    String avgFilledPrice = orderRecord.getFillPrice();
                    if (StringUtils.isNotEmpty(avgFilledPrice)) {
                        qtyStr = ResourceStrings.getFormattedString(R.string.FILLED_AVG_PRICE, filledQty, avgFilledPrice);
                    }
                } else {
                    String lastFilledPrice = orderRecord.getLastPrice();
                    if (StringUtils.isNotEmpty(lastFilledPrice)) {
                        qtyStr = ResourceStrings.getFormattedString(R.string.FILLED_LAST_PRICE, filledQty, StringUtils.nullToEmpty(lastFilledPrice));
                    }
                }
            }
            filledPriceText.setText(qtyStr);

            String descriptionText = StringUtils.nullToEmpty(baseOrderRow.getDescription());
            // The description is highlighted according to the order side, with null treated as
            // empty text.
            this.descriptionText.setText(SpannableTextUtils.highlight(this.descriptionText.getContext(), descriptionText, orderSide));

        }

        public static final Integer TODAY_DAY_OF_YEAR = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_YEAR);

        /**
         * A single GMT calendar shared by every holder; bind sets its time right before reading
         * year and day-of-year.
         */
        public static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        /**
         * The time and the short date are formatted in the device's default time zone, and the
         * short date in the default locale, while parsing and the same-day check use GMT.
         */
        public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * Pins parsing to GMT and English so that the result does not depend on device settings.
         */
        public static final SimpleDateFormat ORDER_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
            {
                this.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        };

        public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    }
}
