/*
 * Defines a one-column detail table whose cells show either a name/value row or an inline
 * clarification row. The column makes a DetailViewHolder for each row view, and bind checks the
 * row type to decide which child views to show. A ValueRow shows its title and value and colours
 * the value by its highlighted flag. When it carries a dialog id, the whole row opens that dialog
 * and the tooltip icon is visible. A TooltipRow hides both texts and passes its label and callback
 * to the holder's ClarificationUiLogic helper.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import crypto.ContractClarificationOrigin;

import model2.ColumnModelBase;

import app.theme.ClarificationUiLogic;

public class DetailTable extends TableColumn {

    /**
     * Fixed weight 100 and start gravity, with the first column view id as anchor; the column ids
     * are passed straight to the parent.
     */
    public DetailTable(String[] columnIds) {
        super(
                100,
                Gravity.START,
                R.id.column_0,
                columnIds);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new DetailViewHolder(view);
    }

    public static class DetailViewHolder extends ColumnCell {
        public final View rowView;

        public final TextView nameView;
        public final FormattedTextView valueView;
        public final ImageView tooltipIcon;

        public final ClarificationUiLogic tooltipHelper;

        /**
         * Both colours are resolved once from the row view's theme when the holder is created;
         * bind only switches between them.
         */
        public final int positiveColor;

        public final int defaultColor;

        public DetailViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = rowView.findViewById(R.id.name);
            valueView = rowView.findViewById(R.id.value);

            positiveColor = BaseUIUtil.getLinkColorFor(rowView);
            defaultColor = BaseUIUtil.getColorFromView(rowView, R.attr.primary_text);

            tooltipHelper = new ClarificationUiLogic(rowView, -1);
            tooltipIcon = rowView.findViewById(R.id.tooltip_icon);
        }

        /**
         * Opens the dialog only when the view's context is an Activity; from any other context the
         * tap does nothing.
         */
        public static void showDialogFromView(Integer dialogId, View view) {
            Context c = view.getContext();
            if (c instanceof Activity) {
                ((Activity) c).showDialog(dialogId);
            }
        }

        /**
         * Binds views.
         */
        @Override
        public void bind(ColumnModelBase row) {
            // Row views are recycled across row kinds, so each branch resets the visibility and
            // click state the other branch may have set; rows of any other type leave the view as
            // it was.
            if (row instanceof ValueRow) {
                nameView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);

                ValueRow r = (ValueRow) row;
                nameView.setText(r.getTitle());

                // Masked values are wrapped for bidirectional text before display; unmasked values
                // are set as they are.
                valueView.setText(r.isMasked() ? BaseUIUtil.wrapBidi(r.getValueText()) : r.getValueText());

                bindClickAction(r.getDialogId());

                PrivacyDisplayMode privacyMode = r.getPrivacyMode();

                valueView.initPrivacyDisplayMode(privacyMode);

                // The colour is set in both cases, so a recycled view never keeps the highlight
                // colour of an earlier row.
                if (r.isHighlighted()) {
                    valueView.setTextColor(positiveColor);
                } else {
                    valueView.setTextColor(defaultColor);
                }

                tooltipHelper.resendPending();
                // A value row never shows the clarification container, which an earlier TooltipRow
                // bound to this recycled view may have opened.
                tooltipHelper.hideContainer();
            } else if (row instanceof TooltipRow) {

                nameView.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
                // Removes any click listener and hides the icon left by an earlier value row.
                bindClickAction(null);

                TooltipRow r = (TooltipRow) row;

                tooltipHelper.setListener(r.getTooltip());
                tooltipHelper.show(r.getLabel(), ContractClarificationOrigin.POSITION);
            }
        }

        /**
         * A non-null dialog id both installs the click listener and shows the tooltip icon, and
         * null removes both, so the icon and clickability always agree.
         */
        public final void bindClickAction(final Integer dialogId) {
            boolean showTooltip = dialogId != null;

            if (showTooltip) {
                rowView.setOnClickListener(v -> showDialogFromView(dialogId, v));
            } else {
                rowView.setOnClickListener(null);
            }

            BaseUIUtil.setVisibleOrGone(tooltipIcon, showTooltip);
        }
    }

    /**
     * Base type for detail rows: by default a row is neither highlighted nor a liquidation row;
     * ValueRow overrides both.
     */
    public static abstract class DetailRowBase extends ColumnModelBase {
        public boolean isHighlighted() {
            return false;
        }

        /** Only a row that marks a liquidation trade opens its details. */
        public boolean isLiquidationRow() {
            return false;
        }
    }

    public static class TooltipRow extends DetailRowBase {
        public final String label;

        public TooltipRow(String label) {
            this.label = label;
        }

        public ClarificationUiLogic.ClarificationCallback getTooltip() {
            return tooltip;
        }

        public void setTooltip(ClarificationUiLogic.ClarificationCallback tooltip) {
            this.tooltip = tooltip;
        }

        public ClarificationUiLogic.ClarificationCallback tooltip;

        public String getLabel() {
            return label;
        }
    }
}
