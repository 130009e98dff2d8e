/*
 * Column renderer for impact trade rows. createViewHolder wraps each row view in
 * ImpactOrderViewHolder, which looks up its subviews once and fills them in update. A placeholder
 * row gets its text, with the other fields blank or hidden. A trade row with an order gets local
 * date and time, bold descriptions, notes, a fixed FILLED status and an external position label.
 * The static bindDescriptions and bindNotesView helpers turn an order into text and check their
 * views for null.
 */
package trades.impact;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.trades.TradeRow;
import atws.app.R;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;

import app.contractdetails.sheet.OrderRowHolder;
import app.trades.state.Order;
import control.AllowedFeatures;
import control.Side;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import text.StringUtils;
import utils.DateTimeUtils;
import utils.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public class ImpactOrderRowRenderer extends TableColumn implements ResourceIdsProvider {

    public Integer[] getResourceIds() {
        return new Integer[]{4, 6, 1, 15, 16, 10, 18, 17, 5, 38};
    }

    public ColumnCell createViewHolder(View view) {
        return new ImpactOrderViewHolder(view);
    }

    public static class ImpactOrderViewHolder extends ColumnCell {

        public ImpactOrderViewHolder(View itemView) {
            super(itemView);

            dateView = BaseUIUtil.findTextView(itemView, R.id.date);
            timeView = BaseUIUtil.findTextView(itemView, R.id.time);
            statusView = BaseUIUtil.findTextView(itemView, R.id.status);
            description1View = BaseUIUtil.findTextView(itemView, R.id.description_1);
            description2View = BaseUIUtil.findTextView(itemView, R.id.description_2);
            legsView = BaseUIUtil.findTextView(itemView, R.id.description_legs);
            extPosHolder = BaseUIUtil.findTextView(itemView, R.id.ext_pos_holder);

            separatorView = itemView.findViewById(R.id.impact_orders_separator);

            statusIcon = itemView.findViewById(R.id.status_icon);

            // Sets the accessibility order from OrderRowHolder.rowViewIds.
            AccessibilityHelper.setOrderedAccessibilityDelegate(itemView, OrderRowHolder.rowViewIds);
        }

        public final TextView timeView;

        public final TextView dateView;

        public final TextView statusView;

        public final View separatorView;

        public final ImageView statusIcon;

        public final TextView description1View;
        public final TextView description2View;
        public final TextView extPosHolder;

        public final TextView legsView;

        /**
         * A single Calendar shared by all holders, passed to toLocalCalendar on each update to
         * convert the trade time.
         */
        public static final Calendar calendar = Calendar.getInstance();

        /**
         * Left empty; all binding happens in update, which also receives the row position.
         */
        @Override
        public void bind(ColumnModelBase tradeRow) {
            // ignore
        }

        @Override
        public void update(int position, ColumnModelBase model) {
            if (model instanceof TradeRow) {

                // The separator shows on every row except the first: position 0 hides it, and
                // position 3 shows it.
                BaseUIUtil.setVisibleOrGoneAll(position != 0, separatorView);

                TradeRow tradeRow = (TradeRow) model;
                if (!tradeRow.isTradeRow()) {
                    // Any TradeRow that is not a trade row is cast to NoDataRow, so other kinds
                    // would throw here.
                    String text = ((TradeRow.NoDataRow) model).getText();
                    description1View.setText(text);
                    description2View.setText("");

                    dateView.setText("");
                    timeView.setText("");

                    extPosHolder.setVisibility(View.GONE);

                    legsView.setVisibility(View.GONE);

                    // The status views are null-checked, so a layout that lacks them still binds.
                    // INVISIBLE keeps their space in the layout.
                    if (statusView != null) {
                        statusView.setText("");
                        statusView.setVisibility(View.INVISIBLE);
                    }

                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Order order = tradeRow.getOrder();
                    // Rows without an order leave all views as they were.
                    if (order != null) {
                        // Any exception in this block puts the error string in description1View.
                        // Views already set before the failure keep their new values.
                        try {
                            Calendar c = DateTimeUtils.toLocalCalendar(order.getTradeTime(), calendar);
                            Date date = c.getTime();

                            dateView.setText(DateUtils2.monthDayFormat.format(date));
                            timeView.setText(DateUtils2.timeFormat.format(date));

                            bindDescriptions(getContext(), order, description1View, description2View);

                            bindNotes(order, legsView);

                            // The status always shows FILLED with its string, whatever the order's
                            // own state. In HSBC mode the text view is then hidden.
                            OrderRowHolder.bindStatusViews(statusView, statusIcon, OrderStatus.FILLED.getId(), ResourceStrings.getString(R.string.FILLED_));
                            BaseUIUtil.setVisibleOrGone(statusView, !AllowedFeatures.isHsbcMode());

                            BaseUIUtil.setStatusLabel(extPosHolder, order.getExtPosHolder());
                        } catch (Exception e) {
                            description1View.setText(ResourceStrings.getString(R.string.ERROR));
                        }
                    }
                }
            }
        }
    }

    /**
     * Order notes go into the legs view through bindNotesView.
     */
    public static void bindNotes(Order order, TextView legsView) {
        bindNotesView(order, legsView);
    }

    /**
     * Example: with an empty description1, quantity "100" and symbol "XYZ", the main text is the
     * side's short name, a space, 100, a space and XYZ. The bold span is set before the suffix is
     * concatenated, so it covers only the main text and any suffix appears in normal weight.
     */
    public static void bindDescriptions(Context context, Order order, TextView description1View, TextView description2View) {
        if (description1View != null) {
            CharSequence description1 = order.getDescription1();
            Side side = Side.fromCode(order.getSideCode());

            CharSequence str = description1;

            if (StringUtils.isEmpty(description1)) {
                CharSequence text = TextUtils.concat(side.getShortName(), " ", order.getQuantity(), " ", order.getSymbol());

                str = text;
            }

            SpannableString string2 = new SpannableString(str);
            str = string2;
            string2.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (StringUtils.isNotEmpty(order.getDescriptionSuffix())) {
                CharSequence text = BaseUIUtil.formatWithSuffix("", order.getDescriptionSuffix());

                str = TextUtils.concat(str, text);
            }
            description1View.setText(str);
        }

        // When an average price exists, the content description becomes the long average-price
        // label. The visible text stays description2 and falls back to the IMPACT_AVG_PRICE_X text
        // only if description2 is empty. With no average price, both use description2. The view is
        // hidden when the final text is empty.
        if (description2View != null) {
            String description2 = order.getDescription2();
            String active = description2;

            if (StringUtils.isNotEmpty(order.getAvgPrice())) {
                active = ResourceStrings.formatString(R.string.AVG_PX_LABEL_LONG_FORMAT, order.getAvgPrice());

                if (StringUtils.isEmpty(description2)) {
                    description2 = ResourceStrings.formatString(R.string.IMPACT_AVG_PRICE_X, order.getAvgPrice());
                }
            }

            description2View.setText(description2);
            description2View.setContentDescription(active);

            BaseUIUtil.setVisibleOrGone(description2View, StringUtils.isNotEmpty(description2));
        }
    }

    /**
     * A null view is a no-op; empty notes hide the view with GONE so it takes no space.
     */
    public static void bindNotesView(Order order, TextView notesView) {
        if (notesView != null) {

            if (StringUtils.isNotEmpty(order.getNotes())) {
                notesView.setVisibility(View.VISIBLE);
                notesView.setText(order.getNotes());
            } else {
                notesView.setVisibility(View.GONE);
            }
        }
    }
}
