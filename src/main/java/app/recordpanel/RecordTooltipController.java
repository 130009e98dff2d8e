/*
 * Shows a tooltip describing a Record next to an anchor view inside a parent view group. show
 * takes a bitmap snapshot of the anchor and builds a RecordTooltip. The tooltip fills in an
 * event-type icon and title and, when the record has them, its trading-permission lines, and is
 * then handed to Tooltip.show. A layout listener registered in the constructor repositions the
 * tooltip whenever the anchor is laid out again while the tooltip is showing. dismiss and
 * hideIfShowing tear the tooltip down and clear the reference.
 */
package app.recordpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.contractdetails.TradingPermissionUtils;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.DimenRes;
import resources.LayoutIds;
import resources.ViewIds;

/**
 * Controller for RecordTooltip
 */
public class RecordTooltipController {

    public final ViewGroup m_parentView;
    public final View m_anchorView;
    public Record m_event;
    public RecordTooltip m_tooltip;

    public RecordTooltipController(ViewGroup parentView, View anchorView) {
        m_parentView = parentView;
        m_anchorView = anchorView;
        // Registered once per controller; the callback only acts while this controller's tooltip
        // is showing.
        anchorView.addOnLayoutChangeListener( (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onAnchorLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    public final BitmapDrawable createAnchorSnapshot() {
        Context context = m_parentView.getContext();
        // The bitmap matches the anchor's current size; an anchor with zero width or height makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        Bitmap originalBitmap = Bitmap.createBitmap(m_anchorView.getWidth(), m_anchorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap);
        BitmapDrawable svgDrawable = new BitmapDrawable(context.getResources(), originalBitmap);
        // Draws the anchor into the bitmap behind the drawable, so the drawable shows the anchor
        // as it looked at snapshot time.
        m_anchorView.draw(canvas);
        return svgDrawable;
    }

    public void dismiss() {
        if (m_tooltip != null) {
            m_tooltip.dismiss();
            // Cleared so isShowing reports false and layout changes stop repositioning.
            m_tooltip = null;
        }
    }

    public final boolean isShowing() {
        // A tooltip object can exist without being on screen, so its state is checked as well as
        // the reference.
        return m_tooltip != null && m_tooltip.getState() == Tooltip.State.SHOWING;
    }

    public final void onAnchorLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (isShowing()) {
            m_tooltip.updatePosition(m_parentView, m_anchorView);
        }
    }

    /**
     * @return true if tooltip was shown and is now hidden; false otherwise
     */
    public boolean hideIfShowing() {
        if (isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    public void show(Record event) {
        m_event = event;
        // Starts a delayed transition on the parent before the tooltip is added, so adding it is
        // animated.
        TransitionManager.beginDelayedTransition(m_parentView);
        BitmapDrawable anchorImage = createAnchorSnapshot();
        Context context = m_parentView.getContext();
        m_tooltip = new RecordTooltip(context, anchorImage, m_event);
        Tooltip.show(m_parentView, m_tooltip, m_anchorView);
    }

    public static class RecordTooltip extends Tooltip {
        /**
         * Read once when the class initializes; used both as the vertical offset and as padding in
         * getAnchorFrame.
         */
        public static final int offset = ResourceStrings.getDimension(DimenRes.tooltip_offset);

        public RecordTooltip(Context context, Drawable snapshot, final Record event) {
            // Top gravity on the start side: RIGHT in right-to-left layouts, LEFT otherwise.
            super(context, LayoutIds.record_tooltip, snapshot,
                    BaseUIUtil.resolveColor(context, DimenIds.tooltip_background),
                    (BaseUIUtil.isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP
                    , false, null, true
            );
            View view = getContentView();

            View iconLayout = view.findViewById(ViewIds.tooltip_type_layout);
            ImageView actionIcon = (ImageView) view.findViewById(ViewIds.tooltip_type_icon);

            TextView actionTypeText = (TextView) view.findViewById(ViewIds.tooltip_type_text);

            int actionTypeTitle = BaseUIUtil.getEventType(event, event.eventType(), true);
            int actionIconRes = BaseUIUtil.getEventTypeIcon(actionTypeTitle);
            int actionTitleRes = BaseUIUtil.getEventTypeTitle(actionTypeTitle);
            // Hides the whole icon row if either lookup yields 0, so an icon never appears without
            // its title or the reverse.
            if (actionIconRes == 0 || actionTitleRes == 0) {
                iconLayout.setVisibility(View.GONE);
            } else {
                actionIcon.setImageResource(actionIconRes);
                actionTypeText.setText(actionTitleRes);
            }

            View tradingPermissionBlock = view.findViewById(ViewIds.tooltip_permission_block);
            boolean hasTradingPermission = TradingPermissionUtils.hasTradingPermission(event);
            // The permission block is shown only when the event has trading permissions, and only
            // then is its text filled.
            BaseUIUtil.setVisible(tradingPermissionBlock, hasTradingPermission);
            if (hasTradingPermission) {
                // Fill tooltip with trading-permissions content
                TextView tradingPermissionText = (TextView) view.findViewById(ViewIds.tooltip_permission_text);
                tradingPermissionText.setText(
                        TradingPermissionUtils.joinHtmlLines(
                                event.tradingPermissions()));
            }
        }

        @Override public int getVerticalOffset() {
            return offset;
        }

        @Override public int getLeftMargin(Rect hostRect, Rect thisRect) {
            // Margins swap with layout direction. In right-to-left layouts the left margin takes
            // the base right margin and the right margin gets the fixed side margin; in
            // left-to-right layouts it is the other way round.
            return BaseUIUtil.isRtl() ? super.getRightMargin(hostRect, thisRect) : ResourceStrings.getDimension(DimenRes.tooltip_side_margin);
        }

        @Override public int getRightMargin(Rect hostRect, Rect thisRect) {
            return BaseUIUtil.isRtl() ? ResourceStrings.getDimension(DimenRes.tooltip_side_margin) : super.getRightMargin(hostRect, thisRect);
        }

        @Override public int getTooltipHeight(int displayHeight) {
            // Lets the content decide the height, whatever the display height.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override public Rect getAnchorFrame(View parent) {
            Rect parentFrame = new Rect();
            parent.getGlobalVisibleRect(parentFrame);
            // Resolves relative gravity against the content view's layout direction, then keeps
            // only the vertical part.
            int absGravity = Gravity.getAbsoluteGravity(getGravity(), getContentView().getLayoutDirection());
            int gravity = absGravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Stretches the parent's visible frame toward the tooltip by anchorSpacing + offset.
            // For TOP the bottom edge grows; for BOTTOM the top edge moves up. Any other vertical
            // gravity leaves the frame unchanged.
            switch (gravity) {
                case Gravity.TOP:
                    parentFrame.bottom += Tooltip.anchorSpacing + offset;
                    break;
                case Gravity.BOTTOM:
                    parentFrame.top -= (Tooltip.anchorSpacing + offset);
                    break;
            }
            return parentFrame;
        }

        @Override public void addOverlay(FrameLayout layout) {
            LayoutInflater inflater = LayoutInflater.from(layout.getContext());
            // Inflated with no parent, then added with explicit match-parent params, so the
            // overlay covers the whole frame layout.
            layout.addView(inflater.inflate(LayoutIds.record_tooltip_overlay, null),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
