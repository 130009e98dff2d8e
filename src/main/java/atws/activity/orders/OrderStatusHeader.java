/*
 * Drives a header TextView that shows an order's side label, switching between a compact collapsed
 * form and an expanded form with an icon. An app bar offset listener, registered in the
 * constructor, sets the collapsed flag and calls updateView on every new offset. side() and
 * setOrderSide choose the label from string resources by side character and OCA mode. updateView
 * reads the shared label, ocaLabel, title and detail fields. setTitle and setDetail only store
 * their value; title() and side() also redraw. Call prefix() before side(), because the prefix is
 * applied only inside side().
 */
package atws.activity.orders;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.app.R;

import com.google.android.material.appbar.AppBarLayout;

import app.resources2.ResourceStrings;

import utils.Logger2;

public class OrderStatusHeader {
    public final boolean ocaMode;
    /**
     * Stays null if the first child of the container is not a TextView; setLabelText checks for
     * this.
     */
    public TextView textView = null;
    public final int iconRes;
    public boolean collapsed;
    public String label;
    public String ocaLabel;
    public String detail;
    public CharSequence title;
    public final LinearLayout container;
    public boolean disabled;
    /**
     * Starts empty, so side() adds nothing when prefix() was never called.
     */
    private String m_prefix = "";
    private char m_side;
    
    public OrderStatusHeader(LinearLayout container_, AppBarLayout appBarLayout, String title_, int iconRes_,
                             boolean ocaMode_) {
        container = container_;
        // If the first child is not a TextView, the cast throws; the error is logged and
        // construction continues.
        try {
            textView = (TextView) container_.getChildAt(0);
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
        iconRes = iconRes_;
        title = title_;
        ocaMode = ocaMode_;
        
        appBarLayout.addOnOffsetChangedListener(new OrderStatusHeader.OffsetListener());
    }

    /**
     * The expanded branch of updateView skips the icon and clickability while disabled, so later
     * redraws do not undo this.
     */
    public void disable() {
        disabled = true;
        container.setClickable(false);
        applyIcon(false);
    }

    public boolean isCollapsed() {
        return collapsed;
    }
    
    // Treats any non-zero app bar offset as the collapsed state
    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts at -1, which no real offset matches here, so the first callback always triggers
         * an update. Offsets 0, 0, -40 redraw on the first and third calls only.
         */
        public int lastOffset = -1;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Repeated identical offsets are ignored, which avoids redundant redraws while the bar
            // is idle.
            if (offset != lastOffset) {
                lastOffset = offset;
                collapsed = offset != 0;
                updateView();
            }
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setTitle(String t) {
        title = t;
    }

    /**
     * For 'B' or 'S' in OCA mode, both label and ocaLabel are set; outside OCA mode only label is
     * set. Any other character gives the generic status label and leaves ocaLabel as it was.
     */
    public void setOrderSide(char side) {
        switch (side) {
            case 'B':
                if (ocaMode) {
                    label = ResourceStrings.getString(R.string.ATTACH_OCA_BUY);
                    ocaLabel = ResourceStrings.getString(R.string.ATTACH_OCA_BUY_ORDER);
                } else {
                    label = ResourceStrings.getString(R.string.BUY);
                }
                break;

            case 'S':
                if (ocaMode) {
                    label = ResourceStrings.getString(R.string.ATTACH_OCA_SELL);
                    ocaLabel = ResourceStrings.getString(R.string.ATTACH_OCA_SELL_ORDER);
                } else {
                    label = ResourceStrings.getString(R.string.SELL);
                }
                break;

            default:
                label = ResourceStrings.getString(R.string.ORDER_STATUS);
                break;
        }

        updateView();
    }
    
    /** Text put before the buy or sell label, such as "Order ". */
    public void prefix(String prefix) {
        m_prefix = prefix != null ? prefix : "";
    }

    /**
     * setOrderSide reloads label from resources each time, so calling side('B') twice does not
     * double the prefix. With prefix "Order " and side 'B', the label becomes "Order " followed by
     * the buy string.
     */
    public void side(char side) {
        m_side = side;
        setOrderSide(side);
        // OCA labels and the generic status label never receive the prefix.
        if (!ocaMode && (side == 'B' || side == 'S')) {
            label = m_prefix + label;
            updateView();
        }
    }

    /** The side can't be changed once the header is disabled. */
    public boolean isSideLocked() {
        return isDisabled();
    }

    public boolean isSideUndefined() {
        return m_side != 'B' && m_side != 'S';
    }

    public void tintColor(int color) {
        setTextColor(color);
    }

    public void title(String t) {
        setTitle(t);
        updateView();
    }

    /**
     * Passing true places the iconRes drawable in the end slot and re-tints it to the current text
     * colour; false clears all four compound drawable slots.
     */
    public final void applyIcon(boolean applyIcon) {
        if (applyIcon) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(textView.getContext(), iconRes), null);
            // A freshly loaded drawable is untinted; this pass through setTextColor matches it to
            // the text.
            setTextColor(textView.getCurrentTextColor());
        } else {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
        // getCompoundDrawables returns four slots, and empty slots are null.
        for (Drawable compoundDrawable : textView.getCompoundDrawables()) {
            if (compoundDrawable != null) {
                compoundDrawable.setTint(color);
            }
        }
    }

    public void setDetail(String text) {
        this.detail = text;
    }
    
    /**
     * Label and title are joined with one space: "Buy" and "AAPL" give "Buy AAPL". A null title
     * shows the label alone.
     */
    public void setLabelText(String label, CharSequence title) {
        if (textView == null) return;
        if (title != null) {
            textView.setText(String.format("%s %s", label, title));
        } else {
            textView.setText(label);
        }
    }

    public final void updateView() {
        // Collapsed shows label plus title with no icon and no clicks. Expanded shows only the OCA
        // label in OCA mode, or label plus detail otherwise.
        if (isCollapsed()) {
            setLabelText(label, title);
            applyIcon(false);
            container.setClickable(false);
        } else {
            if (ocaMode) {
                setLabelText(ocaLabel, "");;
            } else {
                setLabelText(label, detail);
            }
            // A disabled header keeps the icon-less, non-clickable state that disable() set.
            if (!isDisabled()) {
                applyIcon(true);
                container.setClickable(true);
            }
        }
    }
}
