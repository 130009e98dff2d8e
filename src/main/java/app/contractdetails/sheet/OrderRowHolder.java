/*
 * Binds one row of an orders list from a column model onto a fixed set of views that the
 * constructor looks up once. update handles two kinds of row. A recurring investment row shows its
 * next maturity date, active status and frequency. A regular order row shows the parsed order
 * time, the status pill, side and quantity text, the order type and legs, plus a second row for
 * dual-side orders. When showSeparator is set, the row background is chosen from the row's
 * position and from the size and items of the OrdersTableBase passed in, so that list must match
 * the positions given to update.
 */
package app.contractdetails.sheet;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.contractdetails.orders.OrderSeeAllRow;
import app.jaltavio.table.OrdersTableBase;
import app.jaltavio.table.RecurringInvestmentRow;
import app.orders.BaseOrderRow;
import atws.activity.orders.OrderRowUtils;
import atws.app.R;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.ui.table.ColumnCell;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FeatureUtils;

import control.AllowedFeatures;
import control.Record;
import control.Side;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.contracts.SecType;

import orders.OrderRecord3;
import orders.OrderTypeToken;

import text.StringUtils;

import utils.DateUtils2;
import utils.Logger2;
import utils.NumberUtils;
import utils.RecurringDescriptionFormatter;

public class OrderRowHolder extends ColumnCell {

    /**
     * Parses the raw 12-character order time. The GMT zone makes the parsed Date the correct
     * instant before the two formats below show it in the device's zone.
     */
    public static final SimpleDateFormat orderTimeParser = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {{
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }};
    /**
     * Month-and-day label for dateView, in whatever locale is the default when the class loads.
     */
    public static SimpleDateFormat orderDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    public static final DateFormat orderTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    public final View rowView;
    public final TextView description1View;
    public final TextView description2View;
    public final TextView legsView;
    public final TextView dateView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView extPosHolderView;
    public final View separatorView;
    public final ImageView statusIconView;
    public final boolean showSeparator;
    public final OrdersTableBase sectionListener;

    /**
     * Order in which the accessibility delegate set in the constructor walks the row's child
     * views: descriptions and legs, then the status, then date and time.
     */
    public static final List rowViewIds = Collections.unmodifiableList(Arrays.asList(R.id.description_1, R.id.description_2, R.id.description_legs, R.id.status, R.id.status_icon, R.id.date, R.id.time));

    public final View secondRowView;
    public final TextView secondRowDescriptionView1;
    public final TextView secondRowDescriptionView2;
    public final TextView secondRowStatusView;
    public final ImageView secondRowStatusIconView;

    /**
     * Background bubble for the status pill. Filled orders get the positive bubble and cancelled
     * ones the negative bubble; any other status, or an empty one, gets the neutral bubble.
     */
    private static int getBubbleDrawable(String status) {
        if (StringUtils.isNotEmpty(status)) {
            OrderStatus os = OrderStatus.getById(status);
            switch (os) {
                case FILLED:
                    return R.drawable.impact_bubble_positive;
                case CANCELLED:
                    return R.drawable.impact_bubble_negative;
                default:
                    return R.drawable.impact_bubble_neutral;
            }
        } else {
            return R.drawable.impact_bubble_neutral;
        }
    }

    /**
     * Text color to match the bubble. Only filled and cancelled get the positive and negative
     * theme colors; submitted, pre-submitted, any other status and an empty status all resolve to
     * the neutral attribute.
     */
    public static int getStatusTextColor(Context ctx, String status) {
        if (StringUtils.isNotEmpty(status)) {
            OrderStatus os = OrderStatus.getById(status);
            switch (os) {
                case PRE_SUBMITTED:
                case SUBMITTED:
                    return BaseUIUtil.resolveColor(ctx, R.attr.impact_neutral);
                case FILLED:
                    return BaseUIUtil.resolveColor(ctx, R.attr.impact_positive);
                case CANCELLED:
                    return BaseUIUtil.resolveColor(ctx, R.attr.impact_negative);
                default:
                    return BaseUIUtil.resolveColor(ctx, R.attr.impact_neutral);
            }
        } else {
            return BaseUIUtil.resolveColor(ctx, R.attr.impact_neutral);
        }
    }

    /** Shared binding for the status pill (text + bubble + color) and the HSBC icon. */
    public static void bindStatusViews(TextView statusView, ImageView statusIconView, String status, String displayText) {
        // Either view may be null. The pill shows displayText and falls back to the raw status id
        // when displayText is empty, while the bubble and color come from the status id.
        if (statusView != null) {
            statusView.setText(!StringUtils.isNotEmpty(displayText) ? status : displayText);
            int bubble = getBubbleDrawable(status);
            if (bubble != 0) {
                statusView.setBackgroundResource(bubble);
            } else {
                statusView.setBackgroundDrawable(null);
            }
            statusView.setTextColor(getStatusTextColor(statusView.getContext(), status));
        }
        // The status icon is shown only in HSBC mode and only when the view exists; otherwise the
        // icon view is hidden.
        boolean showIcon = statusIconView != null && AllowedFeatures.isHsbcMode();
        if (showIcon) {
            OrderStatus os = OrderStatus.getById(status);
            statusIconView.setImageResource(os.getHsbcIconResId());
            statusIconView.setContentDescription(ResourceStrings.getString(R.string.ACCESSIBILITY_STATUS, new Object[]{os.getDisplayName()}));
        }
        BaseUIUtil.setVisibleOrGone(statusIconView, showIcon);
    }

    /**
     * Plain holder with no section backgrounds. sectionListener stays null, and update reads it
     * only when showSeparator is true.
     */
    public OrderRowHolder(View row) {
        this(row, false, null);
    }

    /**
     * The layout must contain a view with id second_row, because its children are looked up
     * through it. With showSeparator set, the divider is hidden at once and each row later draws
     * its own section background instead.
     */
    public OrderRowHolder(View row, boolean showSeparator, OrdersTableBase sectionListener) {
        super(row);
        rowView = row;
        description1View = BaseUIUtil.findTextView(row, R.id.description_1);
        description2View = BaseUIUtil.findTextView(row, R.id.description_2);
        dateView = BaseUIUtil.findTextView(row, R.id.date);
        timeView = BaseUIUtil.findTextView(row, R.id.time);
        statusView = BaseUIUtil.findTextView(row, R.id.status);
        extPosHolderView = BaseUIUtil.findTextView(row, R.id.ext_pos_holder);
        legsView = BaseUIUtil.findTextView(row, R.id.description_legs);
        separatorView = row.findViewById(R.id.impact_orders_separator);
        statusIconView = (ImageView) row.findViewById(R.id.status_icon);
        if (showSeparator) {
            separatorView.setVisibility(View.GONE);
        }
        this.showSeparator = showSeparator;
        this.sectionListener = sectionListener;
        AccessibilityHelper.setOrderedAccessibilityDelegate(row, rowViewIds);

        secondRowView = row.findViewById(R.id.second_row);
        secondRowDescriptionView1 = BaseUIUtil.findTextView(secondRowView, R.id.second_row_description_1);
        secondRowDescriptionView2 = BaseUIUtil.findTextView(secondRowView, R.id.second_row_description_2);
        secondRowStatusView = BaseUIUtil.findTextView(secondRowView, R.id.second_row_status);
        secondRowStatusIconView = (ImageView) secondRowView.findViewById(R.id.second_row_status_icon);
    }

    @Override
    public void bind(ColumnModelBase column) {
        // Binding without a position treats the row as the first one, which affects the divider
        // and background choices in update.
        update(0, column);
    }

    @Override
    public void update(int position, ColumnModelBase column) {
        // A true getSize() ends the bind with no view changes, as does any column that is not a
        // BaseOrderRow.
        if (column.getSize()) {
            return;
        }

        if (column instanceof BaseOrderRow) {
            BaseOrderRow row = (BaseOrderRow) column;

            if (column instanceof RecurringInvestmentRow) {
                RecurringInvestmentRow recurringInvestmentRow = (RecurringInvestmentRow) column;
                // Recurring rows never show the divider, and a layout without one is accepted
                // here.
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }

                if (showSeparator) {
                    int backgroundResId = R.drawable.impact_partitioned_portfolio_row_bg;
                    // Section shape for recurring rows: position 0 gets the top background, and a
                    // row is drawn as the section bottom when it is the last item or the next item
                    // is a see-all row. Example: with 5 items where item 3 is an OrderSeeAllRow,
                    // position 2 gets the bottom because of the see-all row, and position 4 gets
                    // it as the last item.
                    if (position == 0) {
                        backgroundResId = R.drawable.impact_partitioned_portfolio_section_top;
                    } else {
                        int size = sectionListener.getSize();
                        if (position == size - 1) {
                            backgroundResId = R.drawable.impact_partitioned_portfolio_section_bottom;
                        } else if (position + 1 < size && sectionListener.getItems().get(position + 1) instanceof OrderSeeAllRow) {
                            backgroundResId = R.drawable.impact_partitioned_portfolio_section_bottom;
                        }
                    }
                    rowView.setBackgroundResource(backgroundResId);
                }

                RecurringInvestment item = recurringInvestmentRow.getInvestment();
                Record record = recurringInvestmentRow.getContractRecord();
                // The date column shows the NEXT label and the time column shows the next maturity
                // date, which is left blank for an inactive plan.
                dateView.setText(R.string.NEXT);
                timeView.setText(item.isActive() ? DateUtils2.shortDateFormat.format(item.getNextMaturityDate()) : "");
                RecurringDescriptionFormatter.bindStatus(statusView, statusIconView, item.isActive());

                CharSequence descriptionText = null;
                // Recurring descriptions may wrap to two lines. The order path below switches back
                // to a single line, which matters when the same holder is bound to a different
                // kind of row.
                description1View.setSingleLine(false);
                description1View.setMaxLines(2);
                // Eligible contracts get the description joined with the formatted record value,
                // wrapped for bidi text; other contracts use the plain contract description.
                if (FeatureUtils.isOrderEligible(record)) {
                    descriptionText = BaseUIUtil.wrapBidi(FeatureUtils.buildSizedText(description1View.getContext(),
                            record.contractDescription(), BaseUIUtil.formatRecordValue(getContext(),
                                    record)));
                } else {
                    descriptionText = record.contractDescription();
                }
                // An empty description leaves description1View with whatever text it had before.
                if (StringUtils.isNotEmpty(descriptionText)) {
                    description1View.setText(RecurringDescriptionFormatter.formatDescription(item, descriptionText));
                }
                description2View.setText(RecurringDescriptionFormatter.formatFrequency(item.getFrequency()));

                return;
            }

            description1View.setSingleLine(true);

            String orderTime = null;
            OrderRecord3 orderRecord = row.orderRecord();
            // Without an order record nothing further is bound, and the views keep their earlier
            // content.
            if (orderRecord != null) {
                orderTime = orderRecord.orderTime();
            } else {
                return;
            }
            String orderTimeString = "";
            String orderDateString = "";
            // order time is expected as yyMMddHHmmss (GMT)
            if (StringUtils.isNotEmpty(orderTime)) {
                // Only a 12-character value is parsed. A parse failure, or any other length such
                // as 10, logs a warning and leaves both the date and time strings empty.
                int len = orderTime.length();
                switch (len) {
                    case 12:
                        try {
                            Date orderDate = orderTimeParser.parse(orderTime);
                            orderDateString = orderDateFormat.format(orderDate);
                            orderTimeString = orderTimeFormat.format(orderDate);
                        } catch (ParseException e) {
                            Logger2.warning("unable to parse order time '" + orderTime + "'");
                        }
                        break;
                    default:
                        Logger2.warning("unsupported order time len=" + len);
                        break;
                }
            }

            // Nested rows (any nesting level other than zero) are shown as children: no date or
            // time, the medium font, and no divider or external position holder label. Top-level
            // rows show date and time, and show the divider only when section backgrounds are off
            // and the row is not the first.
            if (row.nestingLevel() != 0) {
                dateView.setText("");
                timeView.setText("");
                description1View.setTextSize(ResourceStrings.getDimension(R.dimen.impact_orders_font_medium) / BaseUIUtil.getScale());
                separatorView.setVisibility(View.GONE);
                extPosHolderView.setVisibility(View.GONE);
            } else {
                dateView.setText(orderDateString);
                timeView.setText(orderTimeString);
                description1View.setTextSize(ResourceStrings.getDimension(R.dimen.impact_orders_font_size) / BaseUIUtil.getScale());
                BaseUIUtil.setVisibleOrGoneAll(!showSeparator && position != 0, separatorView);
                BaseUIUtil.setStatusLabel(extPosHolderView, orderRecord.extPosHolder());
            }

            // Section backgrounds for order rows come from the position and the table size. A
            // single item gets the full section background, position 0 gets the top and position
            // size - 2 gets the bottom. Example: with size 4, positions 0, 1, 2 and 3 get top,
            // row, bottom and row.
            if (showSeparator) {
                int backgroundResId = R.drawable.impact_partitioned_portfolio_row_bg;
                int size = sectionListener.getSize();
                if (size == 1) {
                    backgroundResId = R.drawable.impact_partitioned_portfolio_section_bg;
                } else if (position == 0) {
                    backgroundResId = R.drawable.impact_partitioned_portfolio_section_top;
                } else if (position == size - 2) {
                    backgroundResId = R.drawable.impact_partitioned_portfolio_section_bottom;
                }
                rowView.setBackgroundResource(backgroundResId);
            }

            // The status is bound to both the main row and the second row, so a dual-side order
            // shows it on each line.
            String statusId = orderRecord.statusId();
            bindStatusViews(statusView, statusIconView, statusId, orderRecord.statusText());
            bindStatusViews(secondRowStatusView, secondRowStatusIconView, statusId, orderRecord.statusText());
            Character sideCode = row.sideCode();
            Side side = Side.fromCode(sideCode);

            // Side code F takes its name from Side.codeF rather than from Side.fromCode; the same
            // code also hides the legs line below.
            String sideName = sideCode == 'F' ? Side.codeF.getName() : side.getName();
            CharSequence description1 = orderRecord.getDescription();
            // When the record carries no ready description, one is built from the side name, the
            // formatted quantity (size or cash quantity, with currency and price) and the row
            // description, joined by single spaces.
            if (StringUtils.isEmpty(description1)) {
                Number price = orderRecord.price();
                Double priceValue = price != null ? Double.valueOf(price.doubleValue()) : null;
                Number size = orderRecord.getSizeNumber();
                Number cashQuantity = orderRecord.cashQuantity();
                description1 = TextUtils.concat(sideName, " ", OrderRowUtils.formatQuantity(size != null ? Double.valueOf(size.doubleValue()) : null, cashQuantity != null ? NumberUtils.format(cashQuantity.doubleValue()) : null, orderRecord.currency(), priceValue), " ", OrderRowUtils.getRowDescription(row));
            }
            description1View.setText(description1);

            // Only a DUAL side shows the second row, labelled with the second side's name followed
            // by the record's second side text.
            if (side == Side.DUAL) {
                CharSequence descriptionText = Side.DUAL_SECOND_SIDE.getName() + " " + orderRecord.secondSideText();
                secondRowDescriptionView1.setText(descriptionText);
                secondRowView.setVisibility(View.VISIBLE);
            } else {
                secondRowView.setVisibility(View.GONE);
            }

            String typeDescription = orderRecord.getOrderTypeText();
            // Without order type text, the type name comes from the order type code, with any
            // suffix appended after a space.
            if (StringUtils.isEmpty(typeDescription)) {
                typeDescription = OrderTypeToken.findByCode(orderRecord.getOrderTypeCode()).getName();
                String typeDescriptionExt = orderRecord.orderTypeSuffix();
                if (StringUtils.isNotEmpty(typeDescriptionExt)) {
                    typeDescription += " ";
                    typeDescription += typeDescriptionExt;
                }
            }

            // When the eligibility check passes, the item formatted from the record is placed in
            // front of the type description. Both description lines get the same text.
            if (FeatureUtils.meetsEligibility(orderRecord.smartOnly(), orderRecord.getExchange(), orderRecord.getSecType(), orderRecord.currency(), orderRecord.extPosHolder(), orderRecord.listingExchange(), SecType.isBag(SecType.fromCode(orderRecord.getSecType())))) {
                CharSequence item = BaseUIUtil.formatItem(getContext(), orderRecord);
                CharSequence descriptionText = TextUtils.concat(item, " ", typeDescription);
                description2View.setText(descriptionText);
                secondRowDescriptionView2.setText(descriptionText);
            } else {
                description2View.setText(typeDescription);
                secondRowDescriptionView2.setText(typeDescription);
            }

            // Legs are listed only when there is a legs description and the side code is not F;
            // otherwise the line is hidden.
            if (sideCode != 'F' && StringUtils.isNotEmpty(orderRecord.legsDescription())) {
                legsView.setVisibility(View.VISIBLE);
                legsView.setText(orderRecord.legsDescription());
            } else {
                legsView.setVisibility(View.GONE);
            }

            // Cancelled orders are struck through outside HSBC mode, where the status icon is
            // shown instead. The else branch clears the style so a holder bound earlier to a
            // cancelled order does not keep it.
            if (OrderStatus.CANCELLED.getId().equals(statusId) && !AllowedFeatures.isHsbcMode()) {
                BaseUIUtil.addStrikeThrough(description1View);
                BaseUIUtil.addStrikeThrough(description2View);
                BaseUIUtil.addStrikeThrough(legsView);
                BaseUIUtil.addStrikeThrough(secondRowDescriptionView1);
                BaseUIUtil.addStrikeThrough(secondRowDescriptionView2);
            } else {
                BaseUIUtil.removeStrikeThrough(description1View);
                BaseUIUtil.removeStrikeThrough(description2View);
                BaseUIUtil.removeStrikeThrough(legsView);
                BaseUIUtil.removeStrikeThrough(secondRowDescriptionView1);
                BaseUIUtil.removeStrikeThrough(secondRowDescriptionView2);
            }
        }
    }
}
