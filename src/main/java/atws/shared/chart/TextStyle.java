/*
 * Holds the colors and typefaces a chart renderer draws with, as mutable public fields with
 * setters. Two shared instances are built once when the class is first used. Both take axis and
 * border colors from the same axis resource and use default typefaces with a bold variant, and
 * they differ only in the resource for text, grid and label color.
 */
package atws.shared.chart;

import android.graphics.Typeface;

import app.resources2.ResourceStrings;

import resources.ColorRes;

/**
 * Text colors and typefaces used by chart renderers.
 *
 * <p>Pre-built {@link #lightStyle} and {@link #darkStyle} singletons
 * cover the two color themes.
 */
public class TextStyle {
    /**
     * Fields are public and the two instances are shared, so any change to lightStyle or darkStyle
     * is seen by every renderer holding them.
     */
    public int textColor;
    public int axisColor;
    public int borderColor;
    public int gridColor;
    public int labelColor;
    public Typeface labelTypeface;
    public Typeface axisTypeface;
    public Typeface boldTypeface;
    public Typeface regularTypeface;
    public Typeface titleTypeface;

    /**
     * Prebuilt style for light color theme.
     */
    public static TextStyle lightStyle;
    /**
     * Prebuilt style for dark color theme.
     */
    public static TextStyle darkStyle;

    static {
        // Calling either init method again replaces the static instance; code still holding the
        // old object keeps the old values.
        initLightStyle();
        initDarkStyle();
    }

    public static void initDarkStyle() {
        darkStyle = new TextStyle();
        // One resource read serves both text and grid color; the label color reads the same
        // resource again on its own.
        int color = ResourceStrings.getColor(ColorRes.chart_text_dark);
        darkStyle.setTextColor(color);
        darkStyle.setGridColor(color);
        darkStyle.setAxisColor(ResourceStrings.getColor(ColorRes.chart_axis));
        darkStyle.setLabelColor(ResourceStrings.getColor(ColorRes.chart_text_dark));
        darkStyle.setBorderColor(ResourceStrings.getColor(ColorRes.chart_axis));
        darkStyle.setRegularTypeface(Typeface.DEFAULT);
        darkStyle.setLabelTypeface(Typeface.DEFAULT);
        darkStyle.setAxisTypeface(Typeface.DEFAULT);
        darkStyle.setBoldTypeface(Typeface.DEFAULT_BOLD);
        darkStyle.setTitleTypeface(Typeface.DEFAULT);
    }

    /**
     * Mirrors initDarkStyle step for step with the light text resource.
     */
    public static void initLightStyle() {
        lightStyle = new TextStyle();
        int color = ResourceStrings.getColor(ColorRes.chart_text_light);
        lightStyle.setTextColor(color);
        lightStyle.setGridColor(color);
        lightStyle.setAxisColor(ResourceStrings.getColor(ColorRes.chart_axis));
        lightStyle.setLabelColor(ResourceStrings.getColor(ColorRes.chart_text_light));
        lightStyle.setBorderColor(ResourceStrings.getColor(ColorRes.chart_axis));
        lightStyle.setRegularTypeface(Typeface.DEFAULT);
        lightStyle.setLabelTypeface(Typeface.DEFAULT);
        lightStyle.setAxisTypeface(Typeface.DEFAULT);
        lightStyle.setBoldTypeface(Typeface.DEFAULT_BOLD);
        lightStyle.setTitleTypeface(Typeface.DEFAULT);
    }

    /**
     * Getters exist only for the five colors and the bold typeface; the regular, label, axis and
     * title typefaces can be read only through their public fields.
     */
    public int getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(int color) {
        this.axisColor = color;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public void setBoldTypeface(Typeface boldTypeface) {
        this.boldTypeface = boldTypeface;
    }

    public void setRegularTypeface(Typeface regularTypeface) {
        this.regularTypeface = regularTypeface;
    }

    public void setLabelTypeface(Typeface labelTypeface) {
        this.labelTypeface = labelTypeface;
    }

    public void setAxisTypeface(Typeface axisTypeface) {
        this.axisTypeface = axisTypeface;
    }

    public void setTitleTypeface(Typeface titleTypeface) {
        this.titleTypeface = titleTypeface;
    }
}
