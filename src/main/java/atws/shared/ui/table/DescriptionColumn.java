/*
 * Defines a start-aligned column, 50 wide by default, whose cells show an item's name, exchange
 * and plain-text description through DescriptionViewHolder. Binding only happens for ModelItemBase
 * items whose getSize() is false. For special items the holder enlarges the text when
 * boldWhenSelected is set, lets the description wrap to 100 lines, hides the exchange and appends
 * the primary exchange to the label. Other items keep one line and show the exchange. Size, margin
 * and typeface are set on every bind, so values from an earlier bind do not carry over.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources2.ResourceStrings;

import control.AllowedFeatures;

import model2.ColumnModelBase;
import model2.ModelItemBase;

import resources.DimenRes;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.HtmlText;

/**
 * Column whose cells show long descriptions.
 */
public class DescriptionColumn extends TableColumn {
    /**
     * Pixel sizes read once when the class loads; bind picks between them for each row.
     */
    public static final int textSize = ResourceStrings.getDimensionPixelSize(DimenRes.description_text_size);
    public static final int selectedTextSize = ResourceStrings.getDimensionPixelSize(DimenRes.description_text_size_selected);

    public DescriptionColumn() {
        this(50, ResourceStrings.getString(StringIds.description));
    }

    public DescriptionColumn(int width, String... header) {
        super(width, Gravity.START, ViewIds.description_cell, header);
    }

    public static int getSelectedTextSize() {
        return selectedTextSize;
    }

    public static int getTextSize() {
        return textSize;
    }

    @Override
    public ColumnCell createViewHolder(View row) {
        return new DescriptionViewHolder(row);
    }

    public static class DescriptionViewHolder extends TextCellHolder {

        /**
         * When false, special rows keep the normal text size.
         */
        public boolean boldWhenSelected = true;

        public DescriptionViewHolder(View row) {
            // Passes 95, the same status value that TextCellHolder's one-argument constructor
            // uses.
            this(row, 95);
        }

        public DescriptionViewHolder(View row, int status, boolean boldWhenSelected) {
            this(row, status);
            this.boldWhenSelected = boldWhenSelected;
        }

        public DescriptionViewHolder(View row, int status) {
            super(row, status);
        }

        @Override
        public void bind(ColumnModelBase item) {
            // Items that are not ModelItemBase, or whose getSize() is true, are skipped entirely,
            // so the views keep whatever they last showed.
            if (item instanceof ModelItemBase && !item.getSize()) {

                ModelItemBase records = (ModelItemBase) item;

                boolean special = item.isSpecial();
                TextView value = getValueView();

                if (value instanceof FixedColumnTextView) {
                    ((FixedColumnTextView) value).textSize(special && boldWhenSelected
                            ? DescriptionColumn.getSelectedTextSize() : DescriptionColumn.getTextSize());
                }

                // Only a RelativeLayout parent has its left margin reset; other layouts keep
                // theirs.
                ViewGroup.LayoutParams params = value.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).leftMargin = 0;
                }
                value.setTypeface(value.getTypeface(), Typeface.NORMAL);
                // bindText sets the line limit again by the same rule.
                value.setMaxLines(special ? 100 : 1);

                setExchangeVisibility(special ? View.GONE : View.VISIBLE);
                setSymbolText(buildLabelText(records));
                setSymbolTextColor(getDefaultColor());
                setExchangeText(records.getSource().getExchangeText(getContext()));

                bindText(records);
            }
        }

        /**
         * Example: a special item named "ABC" with primary exchange "EXCH" gives "ABC EXCH". A
         * null name becomes "" via notNull, and an empty exchange adds nothing, not even the
         * space.
         */
        public CharSequence buildLabelText(ModelItemBase item) {
            StringBuilder sb = new StringBuilder(StringUtils.notNull(item.getFormattedName(false)));
            if (item.isSpecial()) {
                String primaryExchange = item.getSource().getPrimaryExchange();
                if (!StringUtils.isEmpty(primaryExchange)) {
                    sb.append(" ");
                    sb.append(StringUtils.isEmpty(primaryExchange) ? "" : primaryExchange);
                }
            }

            return sb.toString();
        }

        public void bindText(ModelItemBase item) {
            TextView value = getValueView();
            value.setMaxLines(item.isSpecial() ? 100 : 1);

            // Markup is stripped to plain text, and a null description shows as empty.
            String text = HtmlText.toPlainText(StringUtils.notNull(item.getDescription()));
            // In impact builds the direction, alignment and colour are left as the layout or
            // earlier binds set them.
            if (!AllowedFeatures.isImpactBuild()) {
                value.setTextDirection(View.TEXT_DIRECTION_LTR);
                value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                // The highlight colour is used when extInfo marks a special symbol; otherwise the
                // default colour applies.
                value.setTextColor(getColorFor(item.getSource().getExtInfo()));
            }
            value.setText(text);
        }
    }
}
