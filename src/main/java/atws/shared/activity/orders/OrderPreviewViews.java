/*
 * Holds two preview slots, primary and secondary, found under a parent view, and fills them from
 * an OrderPreviewInfo. Each slot has an icon, a text, a badge, an indicator and a value.
 * bindPreview fills both slots only for a successful preview. It shows the rows container, and
 * every extra view given to the constructor, only when at least one slot had something to display.
 * The constructor also shows exactly one of the impact and non-impact labels, depending on
 * AllowedFeatures.isImpactBuild.
 */
package atws.shared.activity.orders;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.columnchooser.IconResolver;
import atws.shared.ui.CounterBadgeTextView;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import app.flags.OrderPreviewModel;
import resources.ViewIds;

import java.util.List;

public class OrderPreviewViews {
    public final View container;
    public final ImageView primaryIcon;
    public final TextView primaryText;
    public final ImageView primaryIndicator;
    public final CounterBadgeTextView primaryBadge;
    public final TextView primaryValue;
    public final ImageView secondaryIcon;
    public final TextView secondaryText;
    public final ImageView secondaryIndicator;
    public final CounterBadgeTextView secondaryBadge;
    public final TextView secondaryValue;

    public final View[] extraViews;

    /**
     * The extra views copy the container's visibility on every bindPreview.
     */
    public OrderPreviewViews(View parent, View... extraViews) {
        this.container = parent.findViewById(ViewIds.previewRowsContainer);
        this.primaryIcon = (ImageView)parent.findViewById(ViewIds.primaryRowIcon);
        this.primaryText = (TextView)parent.findViewById(ViewIds.primaryRowText);
        this.primaryIndicator = (ImageView)parent.findViewById(ViewIds.primaryValueIcon);
        this.primaryBadge = (CounterBadgeTextView) parent.findViewById(ViewIds.primaryValueBadge);
        this.primaryValue = (TextView)parent.findViewById(ViewIds.primaryValueText);
        this.secondaryIcon = (ImageView)parent.findViewById(ViewIds.secondaryRowIcon);
        this.secondaryText = (TextView)parent.findViewById(ViewIds.secondaryRowText);
        this.secondaryIndicator = (ImageView)parent.findViewById(ViewIds.secondaryValueIcon);
        this.secondaryBadge = (CounterBadgeTextView) parent.findViewById(ViewIds.secondaryValueBadge);
        this.secondaryValue = (TextView)parent.findViewById(ViewIds.secondaryValueText);
        this.extraViews = extraViews;
        BaseUIUtil.setVisibleOrGone(parent.findViewById(ViewIds.nonImpactLabel), !AllowedFeatures.isImpactBuild());
        BaseUIUtil.setVisibleOrGone(parent.findViewById(ViewIds.impactLabel), AllowedFeatures.isImpactBuild());
    }

    /**
     * From each list it takes the only element when the size is 1 and the second element when the
     * size is 2; a null list or any other size yields null, which counts as empty. For example,
     * rows [a, b] bind b. Returns true when the row or the value was shown.
     */
    public final boolean bindRows(List<OrderPreviewModel.OrderPreviewRow> rows, List<OrderPreviewModel.OrderPreviewValue> values, ImageView icon, TextView text, CounterBadgeTextView badge, ImageView indicator, TextView value) {
        OrderPreviewModel.OrderPreviewRow row = rows != null? 
                (rows.size() == 1? rows.get(0)
                        : (rows.size() == 2? rows.get(1) : null))
                : null;
        OrderPreviewModel.OrderPreviewValue valueItem = values != null? 

                (values.size() == 1? values.get(0)
                        : (values.size() == 2? values.get(1) : null))
                : null;

        boolean hasRow = !OrderPreviewModel.OrderPreviewRow.isEmpty(row);
        boolean hasValue = !OrderPreviewModel.OrderPreviewValue.isEmpty(valueItem);

        BaseUIUtil.setVisibleOrGone(icon, hasRow);
        BaseUIUtil.setVisibleOrGone(text, hasRow);
        if (hasRow) {
            icon.setImageDrawable(IconResolver.getIcon(icon.getContext(), row.getIcon()));
            // The row text is reduced to a plain string, which drops its HTML styling, while the
            // value below keeps its styled Spanned form.
            text.setText(Html.fromHtml(row.getHtmlText()).toString());
        } else {
            text.setText(null);
        }
        BaseUIUtil.setVisibleOrGone(badge, hasValue);
        BaseUIUtil.setVisibleOrGone(indicator, hasValue);
        BaseUIUtil.setVisibleOrGone(value, hasValue);
        if (hasValue) {
            badge.setText(valueItem.getText());
            value.setText(Html.fromHtml(valueItem.getHtmlValue()));
        } else {
            // Cleared so that a reused slot does not keep text from an earlier preview.
            badge.setText("");
            value.setText(null);
        }

        return hasRow || hasValue;
    }

    public void bindPreview(OrderPreviewModel.OrderPreviewInfo preview) {
        boolean show = preview != null && preview.isSuccess();

        boolean showContainer = false;
        if (show) {
            showContainer = bindPrimaryRows(preview);
            // Uses |= rather than ||, so the secondary slot is always bound, or cleared, even when
            // the primary slot already showed something.
            showContainer |= bindSecondaryRows(preview);
        }

        container.setVisibility(showContainer ? View.VISIBLE : View.GONE);
        for (View extra : extraViews) {
            extra.setVisibility(container.getVisibility());
        }
    }

    public final boolean bindSecondaryRows(OrderPreviewModel.OrderPreviewInfo preview) {
        return bindRows(preview.getSecondaryRows(), preview.getSecondaryValues(), secondaryIcon, secondaryText, secondaryBadge, secondaryIndicator, secondaryValue);
    }

    public final boolean bindPrimaryRows(OrderPreviewModel.OrderPreviewInfo preview) {
        return bindRows(preview.getPrimaryRows(), preview.getPrimaryValues(), primaryIcon, primaryText, primaryBadge, primaryIndicator, primaryValue);
    }
}
