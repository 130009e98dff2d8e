package colors;

import android.graphics.Color;

/**
 * Colour helpers and the chart palette. The palette fields hold the light theme's colours; init
 * sets them (again) and charts copy them when they are built.
 */
public class ColorUtils2 {

    /** The value of an absent number (see parseInt). */
    public static final int DEFAULT = Integer.MAX_VALUE;

    public static int accentColor;
    public static int backgroundColor;
    public static int foregroundColor;
    public static int borderColor;
    public static int gridColor;
    public static int selectionColor;
    public static int orderColor;
    public static int profitColor;
    public static int textColor;
    public static int labelTextColor;
    public static int legacyTextColor;
    public static int defaultColor;
    public static int dummyColor1;
    public static int dummyColor2;
    public static int legacyDummyColor1;
    public static int legacyDummyColor2;
    public static int privacyBackgroundColor;

    static {
        init();
    }

    public static void init() {
        accentColor = rgb(0, 122, 255);
        backgroundColor = Color.WHITE;
        foregroundColor = Color.BLACK;
        borderColor = rgb(160, 160, 160);
        gridColor = rgb(224, 224, 224);
        selectionColor = argb(64, 0, 122, 255);
        orderColor = rgb(0, 90, 200);
        profitColor = rgb(30, 160, 60);
        textColor = rgb(33, 33, 33);
        labelTextColor = rgb(117, 117, 117);
        legacyTextColor = Color.BLACK;
        defaultColor = Color.GRAY;
        dummyColor1 = rgb(238, 238, 238);
        dummyColor2 = rgb(250, 250, 250);
        legacyDummyColor1 = rgb(200, 200, 200);
        legacyDummyColor2 = rgb(230, 230, 230);
        privacyBackgroundColor = rgb(189, 189, 189);
    }

    public static int rgb(int r, int g, int b) {
        return argb(255, r, g, b);
    }

    public static int argb(int a, int r, int g, int b) {
        return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public static int withAlpha(int alpha, int color) {
        return (alpha & 0xff) << 24 | (color & 0x00ffffff);
    }

    /** Mixes the colour with black: factor 0 keeps it, 1 gives black. */
    public static int blend(int color, double factor) {
        double keep = 1 - Math.max(0, Math.min(1, factor));
        return argb(Color.alpha(color), (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep), (int) Math.round(Color.blue(color) * keep));
    }

    /** The colour with its lightness mirrored (light becomes dark), hue and alpha kept. */
    public static int toDarkThemeColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f - hsv[2] * (1f - hsv[1]) * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A colour written as "#RRGGBB", "#AARRGGBB" (the "#" may be left out) or "r,g,b"; the default colour for
     * anything else.
     */
    public static int toColor(String value) {
        if (value == null) {
            return defaultColor;
        }
        String s = value.trim();
        try {
            if (s.contains(",")) {
                String[] p = s.split(",");
                return rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            }
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            long v = Long.parseLong(s, 16);
            return s.length() <= 6 ? (int) (0xff000000L | v) : (int) v;
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }

    /** The whole number in a text, DEFAULT when it holds none. */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return DEFAULT;
        }
    }

    /** A stable colour for a status symbol: the same symbol always gets the same hue. */
    public static int colorFor(String symbol) {
        if (symbol == null) {
            return defaultColor;
        }
        float hue = (symbol.hashCode() & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[] {hue, 0.7f, 0.85f});
    }
}
