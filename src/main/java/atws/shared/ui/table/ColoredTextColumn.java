/*
 * Abstract table column whose text cell is coloured per row from a colour code supplied by the
 * subclass. The constructor can wire a click listener, link the text view to a measurable parent,
 * and wrap the text view in a TextBackgroundDrawable when the view can supply one. update() gets
 * the code, and updateTextAndColor turns it into text and background colours. setCellBackground
 * applies the background and invalidates the measure cache when the colour changes. Boolean hooks
 * let subclasses switch colour codes, highlighting, placeholders, auto scaling and clicks on or
 * off.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.ui.component.MeasureCacheInvalidator;
import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

public abstract class ColoredTextColumn extends FixedWidthColumn {
    public ColoredTextColumn(View normalView, int gravity, int id) {
        super(normalView, gravity, id);

        View view = getTextView();
        // hasClickAction() is called from this constructor, so a subclass override runs before
        // that subclass's own field initializers and must not depend on them.
        if (hasClickAction() && view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is fetched at click time rather than at construction, so
                    // getOnClickAction may return different actions over time; a null action
                    // ignores the click.
                    Runnable action = getOnClickAction();
                    if (action != null) {
                        action.run();
                    }
                }
            });
        }

        if (view instanceof FixedColumnTextView && normalView instanceof IdProvider) {
            ((FixedColumnTextView) view).mesurableParent((IdProvider) normalView);
        }

        // When the view can describe its text background, colours go through a drawable set once
        // here; otherwise the field stays null and the view is coloured directly.
        if (view instanceof TextBackgroundDrawable.TextBackgroundSource) {
            background = new TextBackgroundDrawable((TextBackgroundDrawable.TextBackgroundSource) view);
            view.setBackgroundDrawable(background);
        } else {
            background = null;
        }
    }
    
    /**
     * Returns null for any model that isn't Sized, so callers must check the result.
     */
    public static Sized asDataItem(ColumnModelBase model) {
        return model instanceof Sized ? (Sized) model : null;
    }

    public Runnable getOnClickAction() {
        return null;
    }

    public boolean usesColorCodes() {
        return true;
    }

    public boolean isHighlightEnabled() {
        return false;
    }

    /**
     * Last colour given to setCellBackground. It starts at 0, so the first non-zero colour counts
     * as a change and invalidates the measure cache.
     */
    public int backgroundColor;

    public final TextBackgroundDrawable background;

    public void setCellBackground(int bgColor) {
        // With a drawable installed, only its colour is changed, because setBackgroundColor on the
        // view would replace the drawable.
        if (background == null) {
            getTextView().setBackgroundColor(bgColor);
        } else {
            background.setColor(bgColor);
        }

        if (backgroundColor != bgColor && getTextView() instanceof MeasureCacheInvalidator) {
            // Color changed, measured width for column might have changed
            ((MeasureCacheInvalidator) getTextView()).invalidateMeasureCache();
        }
        backgroundColor = bgColor;
    }

    /**
     * Text colour comes from the order colour code, falling back to the default colour and
     * respecting the highlight flag.
     */
    public int getColorFor(ColumnModelBase dataItem, int colorId) {
        int defaultColor = getDefaultColor(dataItem);
        return BaseUIUtil.getOrderColor(colorId, defaultColor, isHighlightEnabled(), getTextView().getContext());
    }

    public void updateTextAndColor(ColumnModelBase dataItem, int colorId) {
        // Without colour codes the background is always getCellBackgroundColor().
        int bgColor = usesColorCodes()
                ? BaseUIUtil.getColorForOrder(colorId, getCellBackgroundColor(), isHighlightEnabled(), getTextView().getContext())
                : getCellBackgroundColor();
        // When auto scaling is off, the colour code is ignored for the text and only the default
        // colour is used.
        int fontColor = isAutoScaled() ? getColorFor(dataItem, colorId) : getDefaultColor(dataItem);

        // Colour code 2 with placeholders disabled overwrites the cell text with ???.
        if (colorId == 2 && !isPlaceholderEnabled()) {
            getTextView().setText("???");
        }
        getTextView().setTextColor(fontColor);
        setCellBackground(bgColor);
    }

    public boolean isPlaceholderEnabled() {
        return false;
    }

    public int getDefaultColor(ColumnModelBase dataItem) {
        return getCellTextColor();
    }

    public boolean isAutoScaled() {
        return true;
    }

    /**
     * Per-row colour code, passed to updateTextAndColor and compared with 2 in update.
     */
    public abstract int getColorCode(ColumnModelBase d);

    @Override
    public void update(int position, ColumnModelBase model) {
        // Bidi marks are stripped before comparing, so only visible text changes count.
        String prevValue = BaseUIUtil.stripBidiMarks(getTextView().getText().toString());
        int colorCode = getColorCode(model);
        updateTextAndColor(model, colorCode);
        String newValue = BaseUIUtil.stripBidiMarks(getTextView().getText().toString());

        // With updateTextAndColor as written here, the text changes only in the code 2 case. The
        // inherited bind therefore runs in every other case, and ??? is not overwritten by it.
        if (prevValue.equals(newValue) && !(colorCode == 2 && !isPlaceholderEnabled())) {
            super.bind(model);
        }
    }

    public boolean hasClickAction() {
        return false;
    }
}
