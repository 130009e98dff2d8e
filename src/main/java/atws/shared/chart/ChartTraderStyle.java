/*
 * Holds the colors, sizes and flags used to paint chart trader lines. Each concrete style fills
 * them in applyColors, which the base constructor calls, so a style is set up as soon as it is
 * built. There are three variants: a shared static style built from ColorUtils2 values, a style
 * that resolves a set of colors from a Context's theme, and a fuller theme style that also reads
 * dimensions and chooses positive and negative colors by dark mode. A field that a variant does
 * not set keeps Java's default of 0 or false, and the alpha checks read a 0 color as transparent.
 */
package atws.shared.chart;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import colors.ColorUtils2;

import resources.ColorRes;
import resources.DimenIds;

public abstract class ChartTraderStyle {
    /**
     * The fields are public and also have setters, so either path can change a style; no
     * validation happens on either path.
     */
    public int background;
    public int strokeWidth;
    public int foreground;
    public int width;
    public int height;
    public int gap;
    public int spacing;
    public int labelColor;
    public int dividerColor;
    public int rowHeight;
    public int highlightColor;
    public int iconSize;
    public int fillColor;
    public int shadowColor;
    public int padding;
    public int lineColor;
    public int selectionColor;
    public int borderColor;
    public int hoverColor;
    public int pnlColor;
    public int rowColor;
    public int accent;
    public int maxWidth;
    public int minWidth;

    public int orderColor;
    public int cancelColor;
    public int bidColor;
    public int askColor;
    public int entryColor;
    public int exitColor;
    public int profitColor;

    public int gridLineColor;
    public int positiveColor;
    public int negativeColor;
    public int neutralColor;

    /**
     * Of the three variants, only the createDefaultStyle one sets useShadow to true.
     */
    public boolean visible;
    public boolean useShadow;
    public boolean enabled;

    /**
     * Shared instance built when the class loads, from the ColorUtils2 values at that moment;
     * later changes to those values reach it only if applyColors runs again. A change made to this
     * instance is seen by every user. Sizes and the hover, divider, fill and shadow colors are
     * never set here, so they stay 0.
     */
    public static final ChartTraderStyle DEFAULT_STYLE = new ChartTraderStyle() {
        @Override
        public void applyColors() {
            final int background = ColorUtils2.backgroundColor;

            setBackground( background );
            final int foreground = ColorUtils2.foregroundColor;
            setForeground( foreground );
            setAccent( ColorUtils2.accentColor );
            setBorderColor( ColorUtils2.borderColor );
            setSelectionColor( ColorUtils2.selectionColor );

            setHighlightColor( foreground );
            setLineColor( ColorUtils2.rgb( 212, 212, 212 ) ); // light gray
            setLabelColor( ColorUtils2.rgb( 178, 178, 178 ) );
            setProfitColor( ColorUtils2.profitColor );
            setOrderColor( ColorUtils2.orderColor );
            setCancelColor( ColorUtils2.rgb( 77, 77, 77 ) );
            // The bid color is the only color here with its own alpha, 179 of 255, so the color
            // beneath it partly shows through.
            setBidColor( ColorUtils2.argb( 179, 219, 233, 254 ) ); // light blue
            setAskColor(  ColorUtils2.rgb( 193, 199, 82 ) );
            // Entry uses the background color, and exit uses the order color.
            setEntryColor( background );
            setExitColor( ColorUtils2.orderColor );
            setPositiveColor( ColorUtils2.rgb(0,150,0) );
            setNegativeColor( ColorUtils2.rgb(135,0,0) );
            setNeutralColor( ColorUtils2.rgb(115,115,115) );

            setGridLineColor( ColorUtils2.gridColor );

            setVisible( true );
            setEnabled( false );

            setPnlColor( foreground );
            setRowColor( background );
            setUseShadow( false );
        }
    };
    /**
     * Sets only a set of colors resolved from theme attributes, plus the shadow and visible flags.
     * Background, foreground, bid color, sizes and the other fields stay 0, so isTransparent() is
     * true for this style.
     */
    public static ChartTraderStyle createDefaultStyle( final Context context ) {
        return new ChartTraderStyle() {
            @Override
            public void applyColors() {
                setUseShadow( true );
                setVisible(true);

                final int accent = BaseUIUtil.resolveAttr( context, DimenIds.accentColor );
                setAskColor( BaseUIUtil.resolveAttr( context, DimenIds.askColor ) );
                setExitColor( BaseUIUtil.resolveAttr( context, DimenIds.exitColor ) );
                // The accent serves as the entry, grid line and neutral color, so all three match
                // in this style.
                final int windowColor = accent;
                setEntryColor( windowColor );
                setOrderColor( BaseUIUtil.resolveAttr( context, DimenIds.orderColor ) );
                setGridLineColor( windowColor );
                setCancelColor( BaseUIUtil.resolveAttr( context, DimenIds.cancelLineColor ));
                setPositiveColor( BaseUIUtil.resolveAttr( context, DimenIds.positiveColor ) );
                setNegativeColor( BaseUIUtil.resolveAttr( context, DimenIds.negativeColor ) );
                setNeutralColor( windowColor );
                setHoverColor( BaseUIUtil.resolveAttr( context, DimenIds.hoverColor ) );
            }
        };
    }

    /**
     * Resolves every field from the Context's theme, dimensions included; it is the only variant
     * that sets all of the fields.
     */
    public static ChartTraderStyle createThemeStyle( final Context context ) {
        return new ChartTraderStyle() {
            @Override
            public void applyColors() {

                final int background_ = BaseUIUtil.resolveAttr( context, android.R.attr.windowBackground );
                final int accent = BaseUIUtil.resolveAttr( context, DimenIds.accentColor );
                final int foreground_ = BaseUIUtil.resolveAttr( context, DimenIds.foregroundColor );
                final int borderColor_ = BaseUIUtil.resolveAttr( context, DimenIds.borderColor );
                setBackground( background_ );
                setForeground( foreground_ );
                setAccent( accent );
                setBorderColor( borderColor_ );
                setPnlColor( foreground_ );
                setSelectionColor( BaseUIUtil.resolveAttr( context, DimenIds.selectionColor ) );
                setHighlightColor( foreground_ );
                final int lineColor = BaseUIUtil.resolveAttr( context, DimenIds.lineColor );
                setLineColor( lineColor );
                // Labels share the line color.
                setLabelColor( lineColor );
                setProfitColor( BaseUIUtil.resolveAttr( context, DimenIds.profitColor ) );
                setOrderColor( BaseUIUtil.resolveAttr( context, DimenIds.orderColor ) );
                setGridLineColor( BaseUIUtil.resolveAttr( context, DimenIds.gridLineColor ) );
                setDividerColor( BaseUIUtil.resolveAttr( context, DimenIds.dividerColor ) );
                setCancelColor( BaseUIUtil.resolveAttr( context, DimenIds.cancelColor ));
                // Bid resolves the order color attribute, so the bid and order colors are equal in
                // this style.
                setBidColor( BaseUIUtil.resolveAttr( context, DimenIds.orderColor ));
                setAskColor( BaseUIUtil.resolveAttr( context, DimenIds.askColor ) );
                setHoverColor( BaseUIUtil.resolveAttr( context, DimenIds.hoverColor ) );

                // Dark mode is read when applyColors runs. A style built before a mode switch
                // keeps its earlier positive and negative colors until applyColors runs again.
                final boolean dark = ConnectionController.getInstance().getSubscriptionManager().isDarkMode();

                setPositiveColor( BaseUIUtil.resolveAttr( context, (dark ? DimenIds.positiveColorDark : DimenIds.positiveColorLight) ) );
                setNegativeColor( BaseUIUtil.resolveAttr( context, (dark ? DimenIds.negativeColorDark : DimenIds.negativeColorLight) ) );
                // Neutral follows the foreground, entry the background, and exit the accent.
                setNeutralColor( foreground_ );
                setEntryColor( background_ );
                setExitColor( accent );

                setVisible( true );
                setEnabled( false );

                setMinWidth( BaseUIUtil.resolveAttr( context, DimenIds.minWidth ) );
                setMaxWidth( BaseUIUtil.resolveAttr( context, DimenIds.maxWidth ) );

                setRowColor( background_ );
                setUseShadow( false );

                setPadding( BaseUIUtil.resolveAttr(context, DimenIds.padding) );
                setRowHeight( BaseUIUtil.resolveAttr(context, DimenIds.rowHeight) );
                // Fill is the one value taken from ResourceStrings rather than from the theme
                // Context.
                setFillColor( ResourceStrings.getColor( ColorRes.fillColor ) );

                setHeight(BaseUIUtil.resolveAttr(context, DimenIds.height));
                setWidth(BaseUIUtil.resolveAttr(context, DimenIds.width));
                setIconSize(BaseUIUtil.resolveAttr(context, DimenIds.iconSize));
                setGap(BaseUIUtil.resolveAttr(context, DimenIds.gap));
                setSpacing(BaseUIUtil.resolveAttr(context, DimenIds.spacing));
                setShadowColor(BaseUIUtil.resolveAttr(context, DimenIds.shadowColor));
                setStrokeWidth(BaseUIUtil.resolveAttr(context, DimenIds.strokeWidth));
            }
        };
    }

    /**
     * applyColors runs inside the base constructor, before any field initializers of a subclass
     * have run, so an override should rely only on the setters and the values it reads itself.
     */
    public ChartTraderStyle() {
        applyColors();
    }

    /**
     * Fills the fields; any field that an override does not set stays 0 or false.
     */
    public abstract void applyColors();

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Only the theme style sets this; the other variants return 0.
     */
    public int getFillColor() {
        return fillColor;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getIconSize() {
        return iconSize;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public int getBackground() {
        // Returns 0 for the createDefaultStyle variant, which never sets it.
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getForeground() {
        return foreground;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** The chart's background lets what is under it show (its color is not opaque): its bitmap needs alpha. */
    public boolean isTransparent() {
        // Example: a background of 0xFF202020 has alpha 0xFF and is opaque, while 0x80FFFFFF
        // (alpha 0x80) is transparent. The unsigned shift keeps the alpha positive for colors
        // whose top bit is set.
        return (background >>> 24) != 0xFF;
    }

    /** Grid lines show when their color is set: an unset (0) color is fully transparent. */
    public boolean isGridLineVisible() {
        // Example: a grid color of 0x00FF0000 has alpha 0 and hides the grid even though its RGB
        // part is not zero; any nonzero alpha shows it.
        return (gridLineColor >>> 24) != 0;
    }

    public int getGridLineColor() {
        return gridLineColor;
    }

    public void setForeground(int foreground) {
        this.foreground = foreground;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getRowColor() {
        return rowColor;
    }

    public int getProfitColor() {
        return profitColor;
    }

    public void setGridLineColor(int gridLineColor) {
        this.gridLineColor = gridLineColor;
    }

    public int getPnlColor() {
        return pnlColor;
    }

    public int getNegativeColor() {
        return negativeColor;
    }

    public void setPnlColor(int pnlColor) {
        this.pnlColor = pnlColor;
    }

    public int getNeutralColor() {
        return neutralColor;
    }

    public void setProfitColor(int profitColor) {
        this.profitColor = profitColor;
    }

    public int getPositiveColor() {
        return positiveColor;
    }

    public void setAccent(int accent) {
        this.accent = accent;
    }

    public void setRowColor(int rowColor) {
        this.rowColor = rowColor;
    }

    public void setNeutralColor(int neutralColor) {
        this.neutralColor = neutralColor;
    }

    public int getAccent() {
        return accent;
    }

    public void setNegativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
    }

    public int getGap() {
        return gap;
    }

    public void setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public boolean isUseShadow() {
        // Among the three variants, this is true only for the createDefaultStyle one.
        return useShadow;
    }

    public void setUseShadow(boolean useShadow) {
        this.useShadow = useShadow;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getDividerColor() {
        // Only the theme style sets this; the other variants return 0.
        return dividerColor;
    }

    public int getMaxWidth() {
        // Only the theme style sets the minimum and maximum widths; in the other variants both are
        // 0.
        return maxWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public boolean isVisible() {
        // All three variants set this to true.
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getHoverColor() {
        // Returns 0 for DEFAULT_STYLE, which never sets it.
        return hoverColor;
    }

    public void setHoverColor(int hoverColor) {
        this.hoverColor = hoverColor;
    }

    public boolean isEnabled() {
        // All three variants leave this false: two set it explicitly, and createDefaultStyle's
        // variant never sets it.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEntryColor() {
        return entryColor;
    }
    public void setEntryColor(int entryColor) {
        this.entryColor = entryColor;
    }
    public int getExitColor() {
        return exitColor;
    }
    public void setExitColor(int exitColor) {
        this.exitColor = exitColor;
    }

    public int getCancelColor() {
        return cancelColor;
    }

    public void setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
    }

    public int getOrderColor() {
        // Every variant sets this color.
        return orderColor;
    }

    public int getBidColor() {
        // Returns 0 for the createDefaultStyle variant, which never sets it; the theme style
        // returns the same value as the order color.
        return bidColor;
    }

    public void setBidColor(int bidColor) {
        this.bidColor = bidColor;
    }

    public void setOrderColor(int color) {
        this.orderColor = color;
    }
    public void setAskColor(int askColor) {
        this.askColor = askColor;
    }

    public int getAskColor() {
        // Every variant sets this color.
        return askColor;
    }
}
