/*
 * A tooltip showing a title, a description, and an optional close button and icon, with a
 * highlight drawable chosen by HighlightMode. The shorter constructors fill in the text_tooltip
 * layout, the tooltip_background colour, no description span and no arrow. The full constructor
 * then passes the chosen drawable to Tooltip and fills whichever text views the layout has.
 * highlightRect shapes the highlighted area from the target's on-screen rectangle, and createView
 * adds elevation to the container.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;
import resources.DimenIds;
import resources.DimenRes;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

/**
 * Simple Text based Tooltip with close button.
 */
public class TextTooltip extends Tooltip {
    public enum HighlightMode {
        CIRCULAR, RECTANGULAR, NONE
    }

    @NonNull public final HighlightMode highlightMode;

    public TextTooltip(final Context c, @DrawableRes final int drawableId, @NonNull final String title, final String descr, final int marginSize,
            @NonNull HighlightMode mode, @NonNull TooltipType type, final boolean circleBg) {
        this(c, title, descr, marginSize, mode, type, circleBg);
        // The layout must contain tooltip_icon; only this constructor makes the icon visible.
        ImageView icon = (ImageView) contentView().findViewById(ViewIds.tooltip_icon);
        icon.setImageResource(drawableId);
        icon.setVisibility(View.VISIBLE);
    }

    public TextTooltip(final Context c, @NonNull final String title, final String descr, final int marginSize,
            @NonNull final HighlightMode mode, @NonNull TooltipType type, final boolean circleBg) {
        this(c, title, descr, null, marginSize, mode, type, LayoutIds.text_tooltip, BaseUIUtil.resolveColor(c, DimenIds.tooltip_background), null, circleBg);
    }

    public TextTooltip(final Context c, @NonNull final String title, final String descr, final Spanned descrSpan, final int marginSize,
            @NonNull final HighlightMode mode, @NonNull TooltipType type, final int layoutId, final int bgColor,
            @Nullable final Integer arrowId, final boolean circleBg) {
        // NONE passes no highlight drawable; CIRCULAR and RECTANGULAR pass the matching shape.
        super(c, layoutId, (mode == HighlightMode.NONE) ? null
                : app.resources2.ResourceStrings.getDrawable((mode == HighlightMode.CIRCULAR) ? DrawableIds.circular_highlight : DrawableIds.rectangular_highlight), bgColor, marginSize, false, type, circleBg, arrowId);
        highlightMode = mode;

        TextView tv = (TextView) contentView().findViewById(ViewIds.tooltip_title);
        // Each view is optional, so a layout may omit the title, the description or the close
        // button.
        if (tv != null) {
            tv.setText(title);
        }
        tv = (TextView) contentView().findViewById(ViewIds.tooltip_description);
        if (tv != null) {
            // A styled span takes precedence over the plain description string.
            if (descrSpan != null) {
                tv.setText(descrSpan);
            } else {
                tv.setText(descr);
            }
        }
        final View closeButton = contentView().findViewById(ViewIds.tooltip_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }

    public final void onCloseClicked(final View v) {
        dismiss();
    }

    @Override
    public Rect highlightRect(final View v) {
        final Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        // Circular mode trims the longer side evenly to make a square. A 100x40 rect loses 30px on
        // each side, giving 40x40; an odd difference leaves one extra pixel on the longer side.
        if (highlightMode == HighlightMode.CIRCULAR) {
            if (rect.height() > rect.width()) {
                final int marg = rect.height() - rect.width();
                rect.top += marg / 2;
                rect.bottom -= marg / 2;
            } else if (rect.width() > rect.height()) {
                final int marg = rect.width() - rect.height();
                rect.left += marg / 2;
                rect.right -= marg / 2;
            }
        }

        // The rect is stretched by twice the margin: at the bottom for TOP gravity and at the top
        // for BOTTOM gravity. Other vertical gravities leave it unchanged.
        if ((gravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            rect.bottom += margin * 2;
        }
        if ((gravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            rect.top -= margin * 2;
        }

        return rect;
    }

    @NonNull
    @Override
    public View createView(final Context c, final int layoutId) {
        final View container = super.createView(c, layoutId);
        container.setElevation(ResourceStrings.getDimension(DimenRes.tooltip_elevation));
        return container;
    }
}
