/*
 * Gives code without a Context of its own static reads of texts, colours, dimensions, integers and
 * drawables by resource id. init stores one context, and every getter reads through context(),
 * which throws until init has run. Most public methods are aliases that hand off to a few base
 * getters. getWhiteLabeledString first loads the text and then passes it through
 * AppStrings.replacePlaceholder once for each given key.
 */
package app.resources2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import lang.AppStrings;

/**
 * Static access to the app's resources (texts, colours, dimensions, integers, drawables) by resource id, for code that
 * has no Context at hand. TwsApp hands in the application context through init.
 */
public final class ResourceStrings {

    /**
     * Shared by every getter. Each later call to init replaces it.
     */
    private static Context s_context;

    private ResourceStrings() {
    }

    public static void init(Context context) {
        // The application context is kept in preference to the given one, so a static field does
        // not hold on to an Activity. The given context is kept only when getApplicationContext
        // returns null.
        Context app = context.getApplicationContext();
        s_context = app != null ? app : context;
    }

    private static Context context() {
        // A missing init fails here with a clear message, rather than as a NullPointerException
        // inside a getter.
        if (s_context == null) {
            throw new IllegalStateException("ResourceStrings.init(Context) has not been called");
        }
        return s_context;
    }

    /** The application context the resources are read from. */
    public static Context getContext() {
        return context();
    }

    private static Resources resources() {
        return context().getResources();
    }

    // ----------------------------------------------------------------- texts

    /** The text of id; none (null) for id 0, which callers pass where there is no text (TopPanelHolder.updateType). */
    public static String getString(int id) {
        // Id 0 returns null before resources() is reached, so it needs neither init nor a matching
        // resource.
        return id == 0 ? null : resources().getString(id);
    }

    /** The text of id with its format placeholders (%1$s ...) filled from args. */
    public static String getString(int id, Object... args) {
        // Java picks getString(int) when a call passes only an id, so calls with format arguments
        // come here. Id 0 is not special here and goes straight to Resources.
        return resources().getString(id, args);
    }

    public static String get(int id) {
        return getString(id);
    }

    public static String str(int id) {
        return getString(id);
    }

    public static String f(int id) {
        return getString(id);
    }

    public static String getStringById(int id) {
        return getString(id);
    }

    public static String getSimpleString(int id) {
        return getString(id);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormatted(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return getString(id, args);
    }

    public static String g(int id, Object... args) {
        return getString(id, args);
    }

    /** The text of id with the given html pieces put into its placeholders. */
    public static String getHtml(int id, Object... htmlParts) {
        return getString(id, htmlParts);
    }

    /** The text of id with each white-label placeholder key (e.g. "${mobileTws}") replaced by its value. */
    public static String getWhiteLabeledString(int id, String... placeholders) {
        String text = getString(id);
        // Keys are applied in the given order, each to the result of the one before. With no keys
        // the loaded text is returned as it is.
        for (String key : placeholders) {
            text = AppStrings.replacePlaceholder(text, key);
        }
        return text;
    }

    public static String getStringReplacing(int id, String... placeholders) {
        return getWhiteLabeledString(id, placeholders);
    }

    public static String getStringReplaced(int id, String... placeholders) {
        return getWhiteLabeledString(id, placeholders);
    }

    public static String getTemplateString(int id, String... placeholders) {
        return getWhiteLabeledString(id, placeholders);
    }

    public static String getWithPlaceholder(int id, String... placeholders) {
        return getWhiteLabeledString(id, placeholders);
    }

    public static String getStringWithPlaceholder(int id, String... placeholders) {
        return getWhiteLabeledString(id, placeholders);
    }

    // ----------------------------------------------------------------- colours

    public static int getColor(int id) {
        // The colour is resolved against the stored application context and its theme.
        return context().getColor(id);
    }

    public static int getColorValue(int id) {
        return getColor(id);
    }

    public static int color(int id) {
        return getColor(id);
    }

    // ----------------------------------------------------------------- dimensions (in pixels)

    public static int getDimension(int id) {
        // The float pixel value is truncated, whereas getDimensionPixelSize rounds. For example,
        // 10.5 px gives 10 here but 11 there, and getDimensionPixelSize also turns a non-zero
        // value under one pixel into 1 (or -1).
        return (int) resources().getDimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return resources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimenPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimenPx(int id) {
        return getDimensionPixelSize(id);
    }

    public static int dimenPixels(int id) {
        return getDimensionPixelSize(id);
    }

    /**
     * getDimen, dimension and dimen truncate like getDimension, unlike the getDimension…Pixel and
     * dimenPixels aliases, which round.
     */
    public static int getDimen(int id) {
        return getDimension(id);
    }

    public static int dimension(int id) {
        return getDimension(id);
    }

    public static int dimen(int id) {
        return getDimension(id);
    }

    public static float getFloatDimension(int id) {
        return resources().getDimension(id);
    }

    public static float getDimenFloat(int id) {
        return getFloatDimension(id);
    }

    // ----------------------------------------------------------------- integers

    public static int getInteger(int id) {
        return resources().getInteger(id);
    }

    public static int getMaxLength(int id) {
        return getInteger(id);
    }

    // ----------------------------------------------------------------- drawables

    public static Drawable getDrawable(int id) {
        // AppCompatResources resolves vector and themed drawables the same way on older platform
        // versions.
        return AppCompatResources.getDrawable(context(), id);
    }

    public static Drawable drawable(int id) {
        return getDrawable(id);
    }
}
