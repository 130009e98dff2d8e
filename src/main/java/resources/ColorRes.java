/*
 * Lists colour resource ids, each copied from the R.color field of the same name, so drawing and
 * view code can refer to bid, ask, chart, bulletin and background colours through one class.
 */
package resources;

import atws.app.R;

/**
 * The app's names for colour resources; each one is the R member of the same name.
 */
public final class ColorRes {

    /**
     * Each value is an id, not an ARGB colour. A Context or Resources colour lookup turns it into
     * the colour, and that result can differ by configuration, such as night mode.
     */
    public static final int ASK_COLOR = R.color.ASK_COLOR;
    public static final int BID_COLOR = R.color.BID_COLOR;
    public static final int DISABLED_TEXT = R.color.DISABLED_TEXT;
    public static final int bulletColor = R.color.bulletColor;
    public static final int bulletinBackground = R.color.bulletinBackground;
    public static final int bulletinForeground = R.color.bulletinForeground;
    public static final int chart_axis = R.color.chart_axis;
    public static final int chart_text_dark = R.color.chart_text_dark;
    public static final int chart_text_light = R.color.chart_text_light;
    public static final int collapsedAccent = R.color.collapsedAccent;
    public static final int delayedMarketData = R.color.delayedMarketData;
    public static final int demo_panel_background = R.color.demo_panel_background;
    public static final int disabled_text = R.color.disabled_text;
    public static final int fillColor = R.color.fillColor;
    public static final int last_price_background = R.color.last_price_background;
    public static final int neutral_background = R.color.neutral_background;
    public static final int overlayBackground = R.color.overlayBackground;
    public static final int priceWheelHighlight = R.color.priceWheelHighlight;
    public static final int red = R.color.red;

    /**
     * The constructor is private, so no instance is ever made.
     */
    private ColorRes() {
    }
}
