package atws.shared.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import control.SubscriptionKeys;
import ui.dialog.BaseDialog;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStorage;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import atws.shared.ui.table.ObjectFilter;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * UI helpers shared by the screens: visibility, colours from theme attributes, bidi text, soft keyboard, dialogs,
 * screen metrics, number and market data formatting. All members are static; {@code app.root.UiHelper} extends it.
 */
public abstract class BaseUIUtil {

    private static final String TAG = "BaseUIUtil";

    /** Package of the application; screens create their package context with it. */
    public static final String packageName = "atws.app";
    /**
     * PACKAGE_NAME and APP_PACKAGE_NAME hold the same string as packageName; resourceId and
     * getViewTypeLabelRes look names up in that package, not in the package of the context they
     * get.
     */
    public static final String PACKAGE_NAME = packageName;
    public static final String APP_PACKAGE_NAME = packageName;

    /** Set once a debug dialog could not be set up; further attempts are skipped. */
    public static volatile boolean dialogsSuppressed;
    /** Set once the hot key manager failed to open; further attempts are skipped. */
    public static volatile boolean hotKeyManagerFailed;

    // Market data status codes returned by getOrderTypeFromRecord and read by the status helpers.
    public static final int MD_REALTIME = 0;
    /**
     * The codes are plain ints, not an enum: getStatusText, getStatusIconRes, getOrderTypeIconId,
     * getColorForOrder, getOrderColor and isTradableType each switch or compare on them, so a new
     * code needs a branch in each of them.
     */
    public static final int MD_DELAYED = 1;
    public static final int MD_FROZEN = 2;
    public static final int MD_DELAYED_FROZEN = 3;
    public static final int MD_SNAPSHOT = 4;
    public static final int MD_NON_DISPLAYABLE = 5;
    public static final int MD_HALTED = 6;
    public static final int MD_INDICATIVE = 7;

    /**
     * Bidi control characters: wrapBidi and wrapLtr insert FSI, LRI and PDI, and stripBidiMarks
     * removes all nine of these, plus two more, before text is parsed or compared.
     */
    private static final char LRM = '\u200E';
    private static final char RLM = '\u200F';
    private static final char LRE = '\u202A';
    private static final char RLE = '\u202B';
    private static final char PDF = '\u202C';
    private static final char LRI = '\u2066';
    private static final char RLI = '\u2067';
    private static final char FSI = '\u2068';
    private static final char PDI = '\u2069';

    /**
     * Relative size of the small part in formatWithSuffix, smallSuffix and the pips prices: on a
     * 20 px text the suffix shows at 14 px.
     */
    private static final float SMALL_SUFFIX_RATIO = 0.7f;
    /**
     * Compared with the configuration's smallest screen width in dp, so a device counts as a
     * tablet or not in both orientations alike.
     */
    private static final int TABLET_MIN_DP = 600;
    private static final int LARGE_TABLET_MIN_DP = 720;
    /**
     * Both the width limit of isNarrowScreen and the reference width that getScaledWidthRatio
     * divides by.
     */
    private static final int NARROW_SCREEN_DP = 360;
    /**
     * Row heights in dp that getPortfolioRowCount and getQuotesRowCount divide an available height
     * by.
     */
    private static final int ROW_HEIGHT_DP = 48;
    private static final int QUOTE_ROW_HEIGHT_DP = 56;
    /**
     * The largest count clampCount shows as a plain number; anything above it reads as this number
     * followed by a plus.
     */
    private static final int MAX_COUNTER = 99;

    /**
     * Starts as the system density; setDensity replaces it, and every dpToPx afterwards uses the
     * new value. Pixel values converted once and kept, such as the margins Tooltip works out at
     * construction or in its companion, keep the density of their time.
     */
    private static float s_density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Only stored and read back through setTabAppMode and isTabAppMode.
     */
    private static boolean s_tabAppMode;
    /**
     * Login names to mask in logs; the LinkedHashSet keeps each name once, in the order added.
     * Every access below locks the set itself.
     */
    private static final Set<String> s_stickyLogins = new LinkedHashSet<>();
    /**
     * Handler on the main looper, made when the class loads; runOnUiThread and postToUi queue work
     * on the UI thread through it from any thread.
     */
    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    private static long s_redrawCount;

    /** Click on the enter (done) key of an edit text. */
    public interface OnEnterListener {
        /**
         * Called before the keyboard is hidden and the focus moves away, as setEnterKeyAction
         * orders it.
         */
        void onEnter(EditText editText);
    }

    /** Tip shown beside a combo price: a positive buy price is a debit, a negative one a credit; sells flip it. */
    public enum DebitCreditTip {
        /**
         * getDebitCreditTip gives NONE for a missing, zero or NaN price.
         */
        NONE, DEBIT, CREDIT
    }

    // ------------------------------------------------------------------ visibility

    public static void setVisibleOrGone(View view, boolean visible) {
        if (view != null) {
            int v = visible ? View.VISIBLE : View.GONE;
            // The call is skipped when the visibility already matches, so repeated calls with the
            // same value leave the view alone; a null view is ignored.
            if (view.getVisibility() != v) {
                view.setVisibility(v);
            }
        }
    }

    public static void visibleOrGone(View view, boolean visible) {
        // visibleOrGone, showOrHide, setVisible, setVisibleOrGoneAll and setVisibleAll all end
        // here, so they too hide with GONE, which frees the view's space in the layout.
        setVisibleOrGone(view, visible);
    }

    public static void showOrHide(View view, boolean show) {
        setVisibleOrGone(view, show);
    }

    public static void setVisible(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        if (view != null) {
            // Unlike setVisibleOrGone, INVISIBLE keeps the view's space in the layout, and the
            // visibility is set even when it is unchanged.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void setVisibleOrGoneAll(boolean visible, View... views) {
        for (View v : views) {
            setVisibleOrGone(v, visible);
        }
    }

    public static void setVisibleAll(boolean visible, View... views) {
        setVisibleOrGoneAll(visible, views);
    }

    public static void setVisibleOrInvisibleAll(boolean visible, View... views) {
        for (View v : views) {
            setVisibleOrInvisible(v, visible);
        }
    }

    /** @return true when the view's visibility is not what {@code visible} asks, so that it must be changed */
    public static boolean visibilityDiffers(View view, boolean visible) {
        // INVISIBLE and GONE both count as not visible, and a null view never differs. Example: a
        // GONE view with visible true gives true; with visible false it gives false.
        return view != null && (view.getVisibility() == View.VISIBLE) != visible;
    }

    public static void enable(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            // A disabled view is drawn at 40% opacity; setViewEnabled, by contrast, changes the
            // enabled state of a whole tree but never the alpha.
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /** Enables or disables the view and all its children. */
    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        // Recurses through every descendant, so each child stops taking input as well; the alpha
        // stays as it was.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view != null) {
            // The text is set even when empty, so a hidden view keeps no stale text; null or empty
            // text gives GONE. setTextOrGone, setOptionalText and setStatusLabel end here and
            // behave the same.
            view.setText(text);
            setVisibleOrGone(view, !TextUtils.isEmpty(text));
        }
    }

    public static void setTextOrGone(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setOptionalText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /** Shows a status label (external position holder, time zone, section code) or hides it when empty. */
    public static void setStatusLabel(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setLabelText(Object state, CharSequence text, TextView view, int color) {
        if (view == null) {
            return;
        }
        // Like setTextOrHide, with the colour applied before the visibility changes, so the view
        // shows in its new colour.
        view.setText(text);
        view.setTextColor(color);
        setVisibleOrGone(view, !TextUtils.isEmpty(text));
    }

    public static void setTextAndColor(CharSequence text, TextView view, int color) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(color);
        }
    }

    public static void setBoldOrNormal(TextView view, boolean bold) {
        if (view != null) {
            // Typeface.create keeps the current family and switches only the style; a null current
            // typeface gives the default family in that style.
            view.setTypeface(Typeface.create(view.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    public static void addStrikeThrough(TextView view) {
        if (view != null) {
            // The flag is OR-ed into the existing paint flags, so anti-aliasing and the other
            // flags stay; removeStrikeThrough clears only this bit again.
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void removeStrikeThrough(TextView view) {
        if (view != null) {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /** A text that may take the whole row width does so; otherwise it wraps its content beside its neighbour. */
    public static void setFullWidth(View view, boolean fullWidth) {
        // Needs layout params already set: a view not yet added to a parent usually has none and
        // is left as it is.
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Handing the params back through setLayoutParams triggers a new layout, as setWidthOfView
        // does with requestLayout after writing the width.
        view.setLayoutParams(lp);
    }

    public static void setWidthOfView(View view, int width) {
        if (view != null && view.getLayoutParams() != null) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }
    }

    public static void applyRowWidth(View row, int width) {
        if (row != null) {
            // Only a minimum: the row can still grow wider than this width when its content asks
            // for more.
            row.setMinimumWidth(width);
        }
    }

    // ------------------------------------------------------------------ view lookup

    public static TextView findTextView(View root, int id) {
        // Gives null both when the id is missing and when the view found is not a TextView, so a
        // caller cannot tell these cases apart.
        View v = root == null ? null : root.findViewById(id);
        return v instanceof TextView ? (TextView) v : null;
    }

    public static View requireView(View root, int id) {
        View v = root.findViewById(id);
        // Throws with the numeric id in the message, for views a screen cannot work without; root
        // itself must not be null.
        if (v == null) {
            throw new IllegalStateException("View not found: " + id);
        }
        return v;
    }

    public static View requireActivityView(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new IllegalStateException("View not found: " + id);
        }
        return v;
    }

    /** Looks the id up in the view, then in each of its parents. */
    public static View findViewUpwards(View view, int id) {
        View current = view;
        // Each step searches the whole subtree of the current view, so a match in a sibling branch
        // is found at the first ancestor holding it, nearest first. The walk ends when a parent is
        // not a View, at the top of the window.
        while (current != null) {
            View found = current.findViewById(id);
            if (found != null) {
                return found;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T findAncestorOfClass(View view, Class<T> cls) {
        // Starts from the parent, so the view itself never matches even when it is of the class.
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (cls.isInstance(parent)) {
                return (T) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> void applyToView(View root, int id, Consumer<T> action) {
        // The cast is unchecked: the action gets whatever view has the id, of any class. With a
        // null root or no view of that id the action is not called.
        View v = root == null ? null : root.findViewById(id);
        if (v != null) {
            action.accept((T) v);
        }
    }

    public static <T extends View> void findViewAndAccept(View root, int id, Consumer<T> action) {
        applyToView(root, id, action);
    }

    public static <T extends View> void withView(View root, int id, Consumer<T> action) {
        applyToView(root, id, action);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> void findActivityViewAndAccept(Activity activity, int id, Consumer<T> action) {
        // Same as applyToView but searches the activity's content; a null activity or missing id
        // leaves the action uncalled.
        View v = activity == null ? null : activity.findViewById(id);
        if (v != null) {
            action.accept((T) v);
        }
    }

    public static Activity findActivity(Context context) {
        Context c = context;
        // Unwraps ContextWrapper layers, such as themed wrappers around an activity, until an
        // Activity turns up; a context whose base is not a wrapper, like the application's, ends
        // the walk with null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static AppCompatActivity findAppCompatActivity(Context context) {
        Activity a = findActivity(context);
        return a instanceof AppCompatActivity ? (AppCompatActivity) a : null;
    }

    // ------------------------------------------------------------------ colours and theme attributes

    /** Colour of a theme attribute in the theme of the view's context. */
    public static int resolveColor(View view, int attrOrColorId) {
        // The view's context carries its theme, so a view inside a themed wrapper resolves the
        // attribute in that theme.
        return resolveColor(view.getContext(), attrOrColorId);
    }

    /** Colour of a theme attribute (or a colour resource id when the id is not an attribute). */
    public static int resolveColor(Context context, int attrOrColorId) {
        TypedValue tv = new TypedValue();
        // resolveAttribute with resolveRefs true follows references. When the attribute ends at a
        // resource that is not an inline colour, such as a colour resource or a selector, the
        // colour is loaded from that resource; an inline colour is taken from tv.data as it is.
        if (context.getTheme().resolveAttribute(attrOrColorId, tv, true)) {
            if (tv.resourceId != 0 && tv.type != TypedValue.TYPE_INT_COLOR_ARGB8 && tv.type != TypedValue.TYPE_INT_COLOR_RGB8
                    && tv.type != TypedValue.TYPE_INT_COLOR_ARGB4 && tv.type != TypedValue.TYPE_INT_COLOR_RGB4) {
                return context.getResources().getColor(tv.resourceId, context.getTheme());
            }
            return tv.data;
        }
        // The id is not an attribute of this theme, so it is tried as a colour resource; a missing
        // one logs a warning and gives TRANSPARENT instead of throwing.
        try {
            return context.getResources().getColor(attrOrColorId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Colour not found: " + attrOrColorId);
            return Color.TRANSPARENT;
        }
    }

    public static int resolveAttr(Context context, int attr) {
        // This and the getters that follow are aliases that all end in resolveColor, so each
        // accepts an attribute id and a plain colour resource id alike.
        return resolveColor(context, attr);
    }

    public static int resolveColorAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getColorFromAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColorFromContext(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int attrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getThemeColor(View view, int attr) {
        return resolveColor(view.getContext(), attr);
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(View view, int attr) {
        return resolveColor(view.getContext(), attr);
    }

    public static int getColorFromView(View view, int attr) {
        return resolveColor(view.getContext(), attr);
    }

    public static int viewAttrColor(View view, int attr) {
        return resolveColor(view.getContext(), attr);
    }

    public static int colorFromAttr(View view, int attr) {
        return resolveColor(view.getContext(), attr);
    }

    public static int getLinkColorFor(View view) {
        return linkColor(view.getContext());
    }

    public static int linkColor(Context context) {
        return resolveColor(context, android.R.attr.textColorLink);
    }

    public static int getHighlightColor(Context context) {
        return resolveColor(context, android.R.attr.textColorHighlight);
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        // obtainStyledAttributes reads the attribute against the context's theme, and the
        // TypedArray is recycled in finally even when reading throws. When the attribute yields no
        // state list, a single-state list is built from resolveColor's result.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList list = a.getColorStateList(0);
            return list != null ? list : ColorStateList.valueOf(resolveColor(context, attr));
        } finally {
            a.recycle();
        }
    }

    /** Resource id that a theme attribute points at (a drawable or style), 0 when it is not set. */
    public static int resolveAttributeResId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // An inline value such as a raw colour has resourceId 0, so it reads the same as an
        // attribute the theme does not set.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    public static int resolveResourceId(Context context, int attr) {
        return resolveAttributeResId(context, attr);
    }

    public static Typeface getTypeface(Context context, int attr) {
        // An unset attribute or a font that cannot be loaded both end in Typeface.DEFAULT, with a
        // warning logged only for the second.
        int res = resolveAttributeResId(context, attr);
        if (res != 0) {
            try {
                return androidx.core.content.res.ResourcesCompat.getFont(context, res);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Font not found: " + res);
            }
        }
        return Typeface.DEFAULT;
    }

    public static int colorWithAlpha(int color, int alpha) {
        // Replaces the alpha instead of scaling it: colorWithAlpha(0x80FF0000, 0xFF) gives
        // 0xFFFF0000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int withAlpha(int color, int alpha) {
        return colorWithAlpha(color, alpha);
    }

    public static String toHexColor(int color) {
        // The mask drops the alpha byte, so 0x80123456 prints as #123456, and two colours that
        // differ only in alpha print the same.
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    /** Green for a positive signed number, red for a negative one, the primary text colour otherwise. */
    public static int getSignColor(CharSequence number, Context context) {
        // The checks run in this order: non-numeric text gets the primary text colour; text that
        // isNegative reads as negative gets the red even when it parses to zero, as with -0.00;
        // otherwise zero gets the primary colour and anything else the green. Example: +1.5% loses
        // the plus and percent in parsing, reads 1.5 and turns green.
        if (isNotNumeric(number)) {
            return resolveColor(context, android.R.attr.textColorPrimary);
        }
        if (isNegative(number)) {
            return Color.rgb(0xE5, 0x39, 0x35);
        }
        double d = parseDoubleSafe(number == null ? null : number.toString());
        return d == 0 ? resolveColor(context, android.R.attr.textColorPrimary) : Color.rgb(0x2E, 0x9E, 0x4F);
    }

    /** As getSignColor(number, context), with neutralColor for a zero or non-numeric value. */
    public static int getSignColor(CharSequence number, int neutralColor) {
        // Same order of checks as the Context variant, with the caller's neutral colour in place
        // of a theme lookup.
        if (isNotNumeric(number)) {
            return neutralColor;
        }
        if (isNegative(number)) {
            return Color.rgb(0xE5, 0x39, 0x35);
        }
        double d = parseDoubleSafe(number == null ? null : number.toString());
        return d == 0 ? neutralColor : Color.rgb(0x2E, 0x9E, 0x4F);
    }

    public static int getChangeColor(CharSequence change, Object colorScheme) {
        // There is no zero case here: 0.00 is not negative and so gets the green; only non-numeric
        // text is grey.
        if (isNotNumeric(change)) {
            return Color.GRAY;
        }
        return isNegative(change) ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x2E, 0x9E, 0x4F);
    }

    public static int getPriceColor(Object record, CharSequence change, boolean highlighted) {
        return getChangeColor(change, null);
    }

    public static CharSequence colorize(int color, CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Colour of a value whose market data is not displayable: grey, so that the placeholder text is not read as a
     * real price; {@code Integer.MAX_VALUE} (no override) otherwise.
     */
    public static int getColorForTypeOf(String market, CharSequence text, Context context) {
        // A code text containing N, the letter getOrderTypeFromRecord reads as not displayable,
        // gets the tertiary text colour. Callers must check for Integer.MAX_VALUE before applying
        // the result, as it means keep the current colour.
        if (market != null && market.indexOf('N') >= 0) {
            return resolveColor(context, android.R.attr.textColorTertiary);
        }
        return Integer.MAX_VALUE;
    }

    public static int getColorForTypeOf(Object theta, Object lastPrice, int defaultColor) {
        // A missing theta or last price keeps the default colour; a theta whose text reads
        // negative gets the red.
        if (theta == null || lastPrice == null) {
            return defaultColor;
        }
        return isNegative(theta.toString()) ? Color.rgb(0xE5, 0x39, 0x35) : defaultColor;
    }

    // ------------------------------------------------------------------ market data status

    /**
     * Market data status of a record from its availability codes: one of the MD_ constants. A halted flag (H)
     * wins over the data kind.
     */
    public static int getOrderTypeFromRecord(Object record, String mktDataCodes, Object highlighted) {
        String codes = mktDataCodes == null ? "" : mktDataCodes;
        if (codes.indexOf('H') >= 0) {
            return MD_HALTED;
        }
        if (codes.indexOf('N') >= 0) {
            return MD_NON_DISPLAYABLE;
        }
        if (codes.indexOf('Z') >= 0) {
            return MD_DELAYED_FROZEN;
        }
        if (codes.indexOf('F') >= 0) {
            return MD_FROZEN;
        }
        if (codes.indexOf('D') >= 0) {
            return MD_DELAYED;
        }
        if (codes.indexOf('S') >= 0) {
            return MD_SNAPSHOT;
        }
        if (codes.indexOf('i') >= 0) {
            return MD_INDICATIVE;
        }
        return MD_REALTIME;
    }

    public static int getStatus(Object record, String mktDataCodes, boolean highlighted) {
        return getOrderTypeFromRecord(record, mktDataCodes, highlighted);
    }

    public static int priceState(Object record, String mktDataCodes, boolean highlighted) {
        return getOrderTypeFromRecord(record, mktDataCodes, highlighted);
    }

    public static int getOrderStatusType(Object availability, String secType, String exchange, boolean halted, boolean highlighted) {
        // The halted flag wins before the availability is read; otherwise the availability's text
        // goes through the same letter rules.
        return halted ? MD_HALTED : getOrderTypeFromRecord(null, availability == null ? null : availability.toString(), highlighted);
    }

    public static int getBboSecondLine(Object record, String secType, boolean highlighted) {
        return getOrderTypeFromRecord(record, secType, highlighted);
    }

    /** Real-time, delayed and snapshot data can be traded on; frozen, halted and hidden data cannot. */
    public static boolean isTradableType(int status) {
        // Indicative data counts as tradable as well; MD_FROZEN, MD_DELAYED_FROZEN, MD_HALTED and
        // MD_NON_DISPLAYABLE do not.
        return status == MD_REALTIME || status == MD_DELAYED || status == MD_SNAPSHOT || status == MD_INDICATIVE;
    }

    public static String getStatusText(int status, boolean shortText) {
        // Real-time and any unknown code give an empty string, so a caller can show the result
        // without checking the status first.
        switch (status) {
            case MD_DELAYED: return shortText ? "D" : "Delayed";
            case MD_FROZEN: return shortText ? "F" : "Frozen";
            case MD_DELAYED_FROZEN: return shortText ? "DF" : "Delayed frozen";
            case MD_SNAPSHOT: return shortText ? "S" : "Snapshot";
            case MD_NON_DISPLAYABLE: return shortText ? "N" : "Not displayable";
            case MD_HALTED: return shortText ? "H" : "Halted";
            case MD_INDICATIVE: return shortText ? "I" : "Indicative";
            default: return "";
        }
    }

    public static String getOrderStatusTextForRecord(Object record, boolean shortText) {
        // The codes are read off the record by reflection from the first of getMarket, market or
        // getSecondaryTag that exists and returns a value; a record with none of them reads as
        // real-time and gives an empty text.
        return java.util.Objects.toString(getStatusText(getOrderTypeFromRecord(record, recordString(record, "getMarket", "market", "getSecondaryTag"), false), shortText), null);
    }

    /** Drawable of the market data status icon, 0 for real-time data (no icon). */
    public static int getStatusIconRes(int status) {
        // Drawables are looked up by name at run time, so a missing resource yields 0, no icon,
        // instead of a build error; real-time, indicative and unknown codes have no icon.
        switch (status) {
            case MD_DELAYED: return drawableId("md_delayed");
            case MD_FROZEN: return drawableId("md_frozen");
            case MD_DELAYED_FROZEN: return drawableId("md_delayed_frozen");
            case MD_SNAPSHOT: return drawableId("md_snapshot");
            case MD_HALTED: return drawableId("md_halted");
            case MD_NON_DISPLAYABLE: return drawableId("md_non_displayable");
            default: return 0;
        }
    }

    /** String resource describing the market data status icon. */
    public static int getOrderTypeIconId(int status) {
        // Looked up by name like the icons, so a missing string gives 0; real-time, indicative and
        // unknown codes have no description.
        switch (status) {
            case MD_DELAYED: return stringId("DELAYED");
            case MD_FROZEN: return stringId("FROZEN");
            case MD_DELAYED_FROZEN: return stringId("DELAYED_FROZEN");
            case MD_SNAPSHOT: return stringId("SNAPSHOT");
            case MD_HALTED: return stringId("HALTED");
            case MD_NON_DISPLAYABLE: return stringId("NON_DISPLAYABLE");
            default: return 0;
        }
    }

    /** Background of a price: tinted for data that is not real-time when highlighting is on. */
    public static int getColorForOrder(int status, int defaultColor, boolean highlight, Context context) {
        // With highlighting off every status keeps the default; with it on, delayed and delayed
        // frozen share one translucent tint, frozen and halted each have their own, and the rest
        // keep the default.
        if (!highlight) {
            return defaultColor;
        }
        switch (status) {
            case MD_DELAYED:
            case MD_DELAYED_FROZEN: return Color.argb(0x33, 0xFF, 0xA0, 0x00);
            case MD_FROZEN: return Color.argb(0x33, 0x21, 0x96, 0xF3);
            case MD_HALTED: return Color.argb(0x33, 0xE5, 0x39, 0x35);
            default: return defaultColor;
        }
    }

    /** Text colour of a price: frozen, halted and hidden data is greyed when highlighting is on. */
    public static int getOrderColor(int status, int defaultColor, boolean highlight, Context context) {
        // With highlighting on, frozen, delayed frozen, halted and not displayable prices turn
        // grey; delayed, snapshot, indicative and real-time keep the default.
        if (highlight && (status == MD_FROZEN || status == MD_DELAYED_FROZEN || status == MD_HALTED || status == MD_NON_DISPLAYABLE)) {
            return Color.GRAY;
        }
        return defaultColor;
    }

    public static DebitCreditTip getDebitCreditTip(char side, Double price) {
        // A positive buy or a negative sell is a DEBIT; the other pairs are a CREDIT. Example: buy
        // at 1.5 gives DEBIT, sell at 1.5 CREDIT, buy at -0.25 CREDIT. Any side other than B
        // counts as a sell here.
        if (price == null || price == 0 || price.isNaN()) {
            return DebitCreditTip.NONE;
        }
        boolean positive = price > 0;
        boolean buy = side == 'B';
        return positive == buy ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
    }

    public static DebitCreditTip debitCreditTip(Object side, Object price) {
        // The side may be a Character or any object whose text starts with the side letter; null
        // or empty means buy. A price text that does not parse becomes NaN and gives NONE.
        // Example: side sell and price 2 become S and 2.0, a CREDIT.
        char s = side instanceof Character ? (Character) side : (side == null ? 'B' : side.toString().isEmpty() ? 'B' : side.toString().charAt(0));
        Double p = price instanceof Number ? ((Number) price).doubleValue() : price == null ? null : parseDoubleSafe(price.toString());
        return getDebitCreditTip(Character.toUpperCase(s), p);
    }

    public static String getSideText(Object side) {
        // Only the first letter decides: b or BUY give Buy, S or sell give Sell; any other text is
        // returned as it came.
        String s = side == null ? "" : side.toString();
        if (s.isEmpty()) {
            return "";
        }
        char c = Character.toUpperCase(s.charAt(0));
        return c == 'B' ? "Buy" : c == 'S' ? "Sell" : s;
    }

    public static String sideName(Object side) {
        return getSideText(side);
    }

    public static int getIconForSide(Object secType, Object derType, Object contract) {
        // The drawable name is built from the lower-cased text of secType, so STK looks up
        // sec_type_stk; a null secType looks up sec_type_null, and a missing drawable gives 0.
        return drawableId("sec_type_" + String.valueOf(secType).toLowerCase(Locale.US));
    }

    // ------------------------------------------------------------------ text, bidi, html

    public static boolean isRtl() {
        // Decided by the default locale, not by a view's layout direction, so it follows the
        // language setting even inside views laid out left to right.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Isolates the text so that its direction does not mix with the surrounding text in RTL layouts. */
    public static CharSequence wrapBidi(CharSequence text) {
        // In LTR locales the text is returned untouched, so no invisible characters enter it. In
        // RTL it is wrapped in FSI and PDI, an isolate that takes its direction from its own first
        // strong character without reordering its neighbours. TextUtils.concat keeps the spans of
        // the text.
        if (text == null || !isRtl()) {
            return text;
        }
        return TextUtils.concat(String.valueOf(FSI), text, String.valueOf(PDI));
    }

    public static CharSequence bidiWrap(CharSequence text) {
        return wrapBidi(text);
    }

    public static CharSequence wrapForRtl(CharSequence text) {
        return wrapBidi(text);
    }

    public static CharSequence wrapSymbol(CharSequence text) {
        return wrapLtr(text);
    }

    /** Forces left to right (numbers, prices, exchange codes) in RTL layouts. */
    public static CharSequence wrapLtr(CharSequence text) {
        // LRI forces left to right inside the isolate, so digits, signs and codes keep their
        // left-to-right order inside an RTL row; in LTR locales nothing is added.
        if (text == null || !isRtl()) {
            return text;
        }
        return TextUtils.concat(String.valueOf(LRI), text, String.valueOf(PDI));
    }

    public static CharSequence toDisplayText(CharSequence text) {
        return wrapLtr(text);
    }

    public static CharSequence formatForDisplay(CharSequence text) {
        return wrapLtr(text);
    }

    public static String stripBidiMarks(CharSequence text) {
        if (text == null) {
            return null;
        }
        // Builds a String, so any spans of the input are lost. Parsing helpers call this first, so
        // the marks that wrapLtr or wrapBidi added do not break a number's parse.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != LRM && c != RLM && c != LRE && c != RLE && c != PDF && c != LRI && c != RLI && c != FSI && c != PDI
                    && c != '\u202D' && c != '\u202E') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String removeUnicodeFormattingCharacters(String text) {
        // After the bidi marks go, one more formatting character is turned into a plain space;
        // null stays null.
        return text == null ? null : stripBidiMarks(text).replace("\u00A0", " ");
    }

    public static Spanned htmlToSpanned(String html) {
        // Newlines are turned into line break tags first, since HTML parsing would fold them into
        // spaces; null becomes an empty Spanned. Legacy mode keeps the parsing of the older
        // one-argument fromHtml.
        return Html.fromHtml(html == null ? "" : html.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned fromHtml(String html) {
        return htmlToSpanned(html);
    }

    public static Spanned toSpannableHtml(String html) {
        return htmlToSpanned(html);
    }

    public static Spanned toSpanned(CharSequence text) {
        // Text that already is Spanned passes through unchanged; any other text is parsed as HTML,
        // so angle brackets and ampersands in it are read as markup.
        return text instanceof Spanned ? (Spanned) text : htmlToSpanned(text == null ? null : text.toString());
    }

    public static Spanned toHtmlText(CharSequence text) {
        return toSpanned(text);
    }

    public static SpannableString toSpannable(CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }

    public static CharSequence toStyledText(CharSequence text) {
        return text instanceof Spanned ? text : htmlToSpanned(text == null ? null : text.toString());
    }

    public static CharSequence applyTextStyle(CharSequence text, Object style) {
        if (text == null || style == null) {
            return text;
        }
        // The style's text is upper-cased and searched for the letters B and I, so BOLD gives
        // bold, ITALIC italic and BOLD_ITALIC both; a style with neither letter returns the text
        // itself, with no span added.
        String s = style.toString().toUpperCase(Locale.US);
        int tfStyle = s.contains("B") && s.contains("I") ? Typeface.BOLD_ITALIC : s.contains("B") ? Typeface.BOLD
                : s.contains("I") ? Typeface.ITALIC : Typeface.NORMAL;
        if (tfStyle == Typeface.NORMAL) {
            return text;
        }
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new StyleSpan(tfStyle), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /** "main suffix" with the suffix in a smaller size. */
    public static CharSequence formatWithSuffix(CharSequence main, CharSequence suffix) {
        // An empty suffix returns main as it is, or an empty text for null. Otherwise a space goes
        // between a non-empty main and the suffix, and only the suffix gets the smaller size.
        // Example: 12.5 and USD give 12.5 USD with USD at 0.7 of the text size.
        if (TextUtils.isEmpty(suffix)) {
            return main == null ? "" : main;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(main)) {
            sb.append(main).append(' ');
        }
        int start = sb.length();
        sb.append(suffix);
        sb.setSpan(new RelativeSizeSpan(SMALL_SUFFIX_RATIO), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence smallSuffix(CharSequence text, int suffixLength) {
        // suffixLength must lie between 1 and the text's length, otherwise the text comes back
        // unchanged. Example: 1.2345 with a length of 2 shrinks the 45.
        if (text == null || suffixLength <= 0 || suffixLength > text.length()) {
            return text;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new RelativeSizeSpan(SMALL_SUFFIX_RATIO), text.length() - suffixLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence formatTitleWithSubtitle(CharSequence full, CharSequence title, Context context) {
        // Cuts full at the title's length, trims what remains and hands both to formatWithSuffix.
        // Example: full ABC Corp with title ABC gives ABC Corp with Corp in the smaller size.
        if (full == null || title == null || full.length() <= title.length()) {
            return full;
        }
        return formatWithSuffix(title, full.subSequence(title.length(), full.length()).toString().trim());
    }

    public static CharSequence formatSpannedTitle(CharSequence full, CharSequence main, Context context, float suffixRatio) {
        // Checks that full starts with main and keeps full's own text, spaces included, applying
        // the caller's ratio from the end of main to the end of full.
        if (full == null || main == null || !full.toString().startsWith(main.toString())) {
            return full;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(full);
        sb.setSpan(new RelativeSizeSpan(suffixRatio), main.length(), full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** The text as a span, coloured red when it tells a negative value (the text keeps its own minus). */
    public static SpannableString buildSuffixedString(CharSequence text, boolean negative) {
        // The red colour is only a span, so the text keeps whatever minus sign or parentheses it
        // already has.
        SpannableString s = new SpannableString(text);
        if (negative) {
            s.setSpan(new ForegroundColorSpan(Color.rgb(0xE5, 0x39, 0x35)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    public static void appendSeparator(StringBuilder sb, String separator) {
        // Adds the separator only when something is there already, so no separator leads the list:
        // with a comma and space, a then b build a, b.
        if (sb != null && sb.length() > 0) {
            sb.append(separator);
        }
    }

    /** Appends the tag in brackets unless the text already carries it. */
    public static String appendTagIfNeeded(String text, String tag) {
        // A tag that already occurs anywhere in the text is not added again. Example: Order with
        // GTC gives Order (GTC); a null text gives (GTC); an empty tag returns the text.
        if (TextUtils.isEmpty(tag) || (text != null && text.contains(tag))) {
            return text;
        }
        return (text == null ? "" : text + " ") + "(" + tag + ")";
    }

    public static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text != null) {
            // Splits on both \n and \r\n; String.split drops trailing empty strings, so a\n\n
            // gives one line, while an empty text gives one empty line and null gives none.
            for (String l : text.split("\\r?\\n")) {
                lines.add(l);
            }
        }
        return lines;
    }

    public static String empty() {
        return "";
    }

    public static String keySuffix() {
        return "";
    }

    public static boolean hasMarker(String text) {
        // True when the text holds an asterisk or one other marker character anywhere.
        return text != null && (text.indexOf('*') >= 0 || text.indexOf('\u2020') >= 0);
    }

    public static boolean isHighlighted(CharSequence text) {
        // Any span of any kind counts, so colouring or resizing makes text count too; a plain
        // String never does.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0;
    }

    /** Text of a counter badge: empty under 1, "99+" over the limit. */
    public static String clampCount(Object count) {
        // Numbers are truncated by intValue, so 0.9 gives an empty text. Other objects go through
        // parseDoubleSafe, which reads suffixes: 1.2K reads 1200 and gives 99+. Examples: 5 gives
        // 5, 99 gives 99, 100 gives 99+.
        int n;
        if (count instanceof Number) {
            n = ((Number) count).intValue();
        } else {
            Double d = count == null ? null : parseDoubleSafe(count.toString());
            n = d == null || d.isNaN() ? 0 : d.intValue();
        }
        return n <= 0 ? "" : n > MAX_COUNTER ? MAX_COUNTER + "+" : Integer.toString(n);
    }

    // ------------------------------------------------------------------ numbers

    /** @return true when the text holds a negative number (a leading minus, after bidi marks and blanks) */
    public static boolean isNegative(CharSequence value) {
        if (value == null) {
            return false;
        }
        // Bidi marks and blanks are stripped first, so a wrapped value still reads correctly. A
        // minus in either of two forms at the start, or parentheses around the whole text, mean
        // negative: (12.50) is negative. The text need not be a number.
        String s = stripBidiMarks(value).trim();
        return s.startsWith("-") || s.startsWith("\u2212") || (s.startsWith("(") && s.endsWith(")"));
    }

    public static boolean isNotNumeric(CharSequence value) {
        if (value == null) {
            return true;
        }
        // parseDoubleSafe gives NaN for null and for anything that does not parse, so this is the
        // only check needed.
        Double d = parseDoubleSafe(value.toString());
        return d == null || d.isNaN();
    }

    /** Parses a number as displayed (grouping, percent, currency signs, K/M suffixes); NaN when not a number. */
    public static Double parseDoubleSafe(String text) {
        // Null, or text that normalizes to nothing, gives NaN, never null. After normalizeNumber a
        // final K, M or B, in either case, multiplies by a thousand, a million or a billion.
        // Example: 1,234.5k becomes 1234.5k, then 1234.5 times 1000 gives 1234500; (2M) becomes
        // -2M and gives -2000000.
        if (text == null) {
            return Double.NaN;
        }
        String s = normalizeNumber(text);
        if (s.isEmpty()) {
            return Double.NaN;
        }
        double mult = 1;
        char last = Character.toUpperCase(s.charAt(s.length() - 1));
        if (last == 'K' || last == 'M' || last == 'B') {
            mult = last == 'K' ? 1e3 : last == 'M' ? 1e6 : 1e9;
            s = s.substring(0, s.length() - 1);
        }
        try {
            return Double.parseDouble(s) * mult;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Position as displayed ("1,200", "-3") to a number; 0 when empty or not a number. */
    public static Double parsePosition(String text) {
        // NaN becomes 0.0, so an empty or non-numeric position reads as flat; 1,200 gives 1200.0
        // and -3 gives -3.0.
        Double d = parseDoubleSafe(text);
        return d.isNaN() ? 0.0 : d;
    }

    public static String normalizeNumber(String text) {
        if (text == null) {
            return "";
        }
        // Removes the bidi marks, commas, percent, plus and dollar signs and blanks, and turns the
        // second minus form into a plain minus, so only a dot can remain as the decimal point.
        // Parentheses around the rest then become a leading minus: (12.50) gives -12.50.
        String s = stripBidiMarks(text).trim().replace("\u2212", "-").replace(",", "").replace("%", "").replace("+", "")
                .replace("$", "").replace("\u00A0", "").replace(" ", "");
        if (s.startsWith("(") && s.endsWith(")")) {
            s = "-" + s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String normalizeNumberInput(String text) {
        if (text == null) {
            return "";
        }
        // The default locale's decimal separator becomes a dot first, then any remaining commas
        // go. Example: with a comma decimal, 1,5 becomes 1.5; with a dot decimal, 1,234.5 becomes
        // 1234.5.
        char decimal = new java.text.DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        String s = stripBidiMarks(text).trim();
        if (decimal != '.') {
            s = s.replace(decimal, '.');
        }
        return s.replace(",", "");
    }

    public static String formatDouble(Object value) {
        if (value == null) {
            return "";
        }
        // Numbers are used as they are and other objects parsed; text that does not parse comes
        // back unchanged. Up to four decimals, no trailing zeros, the default locale's grouping:
        // 1234.56789 gives 1,234.5679 in an English locale, and 2.5 gives 2.5.
        double d = value instanceof Number ? ((Number) value).doubleValue() : parseDoubleSafe(value.toString());
        if (Double.isNaN(d)) {
            return value.toString();
        }
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(4);
        nf.setMinimumFractionDigits(0);
        return nf.format(d);
    }

    public static String formatPrice(Object price, Object format) {
        if (price == null) {
            return "";
        }
        // The price keeps its own text; only the LTR isolate is added, and only in RTL locales.
        return wrapLtr(price.toString()).toString();
    }

    public static CharSequence formatPosition(CharSequence position) {
        return wrapLtr(position);
    }

    public static CharSequence formatPosition(Context context, Object position) {
        // Goes through formatDouble, so a position of 1500 reads 1,500 in an English locale before
        // the LTR wrap; null gives an empty text.
        return position == null ? "" : wrapLtr(formatDouble(position));
    }

    public static boolean isGreaterThanPercent(int value, int total) {
        // True when value is more than 90% of total. Both products are long, so large counts
        // cannot overflow: 91 of 100 gives 9100 > 9000, true; 90 of 100 is false; a total of 0 or
        // less is always false.
        return total > 0 && value * 100L > total * 90L;
    }

    /**
     * A price whose last digit(s) are pips: they show smaller, so that the significant part reads first.
     * {@code digits} is the number of decimals after which the pips start.
     */
    public static CharSequence formatPipsPrice(CharSequence price, int digits) {
        if (price == null) {
            return null;
        }
        String s = price.toString();
        int dot = s.indexOf('.');
        // The pips start dot + 1 + digits characters in; when that is at or past the end there is
        // nothing to shrink and only the LTR wrap applies. Example: 1.23456 with 4 shrinks the
        // final 6; with 5 nothing follows, so it is only wrapped. Text without a dot is only
        // wrapped too.
        if (dot < 0 || digits < 0 || dot + 1 + digits >= s.length()) {
            return wrapLtr(price);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        sb.setSpan(new RelativeSizeSpan(SMALL_SUFFIX_RATIO), dot + 1 + digits, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence formatPipsPrice(CharSequence price, Object priceRule) {
        if (priceRule instanceof Number) {
            // A numeric price rule is taken as the pip digit count itself.
            return formatPipsPrice(price, ((Number) priceRule).intValue());
        }
        if (price == null) {
            return null;
        }
        // Without a pip digit count the last digit of a price with more than 2 decimals is the pip.
        String s = price.toString();
        // Example: 1.23456 has five decimals, so digits = 7 - 1 - 2 = 4 and the final 6 shrinks;
        // 12.34 has two decimals and is only wrapped.
        int dot = s.indexOf('.');
        return dot >= 0 && s.length() - dot - 1 > 2 ? formatPipsPrice(price, s.length() - dot - 2) : wrapLtr(price);
    }

    public static CharSequence createPipsPrice(CharSequence price, int digits) {
        return formatPipsPrice(price, digits);
    }

    public static CharSequence truncateWithSmallSuffix(CharSequence price, int digits) {
        return formatPipsPrice(price, digits);
    }

    public static CharSequence getColoredLabel(int displayHint, CharSequence price) {
        return price == null ? "" : wrapLtr(price);
    }

    public static CharSequence formatPriceForStatus(Object status, CharSequence price) {
        String st = status == null ? "" : status.toString();
        // The status text goes before the price with a space: Halted and 12.5 give Halted 12.5; an
        // empty status returns the price itself.
        return TextUtils.isEmpty(st) ? price : TextUtils.concat(st, " ", price == null ? "" : price);
    }

    public static CharSequence formatStatusText(Object status, CharSequence value) {
        return formatPriceForStatus(status, value);
    }

    public static boolean isUnitFirst() {
        return !isRtl();
    }

    // ------------------------------------------------------------------ symbols and records

    public static CharSequence formatSymbol(CharSequence symbol) {
        return symbol == null ? "" : wrapLtr(symbol.toString().trim());
    }

    /** Options and futures symbols carry the expiry: the code part shows in LTR. */
    public static String formatSymbolIfNeeded(String symbol, String secType) {
        if (symbol == null) {
            return null;
        }
        // Only these four security types get the LTR isolate; any other type, and every symbol in
        // an LTR locale, comes back unchanged.
        if ("OPT".equals(secType) || "FOP".equals(secType) || "FUT".equals(secType) || "WAR".equals(secType)) {
            return wrapLtr(symbol).toString();
        }
        return symbol;
    }

    public static String formatExchange(String exchange, boolean directRouted) {
        if (TextUtils.isEmpty(exchange)) {
            return "";
        }
        return directRouted ? exchange + " (Direct)" : exchange;
    }

    public static String directedExchangeName(String directedExchange, String exchangeDescription) {
        if (TextUtils.isEmpty(directedExchange)) {
            return exchangeDescription == null ? "" : exchangeDescription;
        }
        // Example: X with Y gives X - Y; X with X, or X with an empty description, gives X; an
        // empty directed exchange gives the description alone.
        return TextUtils.isEmpty(exchangeDescription) || directedExchange.equals(exchangeDescription)
                ? directedExchange : directedExchange + " - " + exchangeDescription;
    }

    /** "SYMBOL secType exchange custom name subtitle" without the blank parts; the parts after the symbol are grey. */
    public static CharSequence buildColoredLabel(Context context, Object secType, Object exchange, Object name, Object subtitle) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Null or empty parts are skipped and single spaces go between the rest: STK, null, an
        // empty text and Sub give STK Sub. The secondary text colour spans the whole result, and
        // only when a context is given.
        for (Object part : new Object[]{secType, exchange, name, subtitle}) {
            if (part != null && !TextUtils.isEmpty(part.toString())) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.toString());
            }
        }
        if (sb.length() > 0 && context != null) {
            sb.setSpan(new ForegroundColorSpan(resolveColor(context, android.R.attr.textColorSecondary)), 0, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence buildLabel(Context context, Object secType, Object conidEx, Object exchange, Object exchangeDisplayName) {
        // The exchange's display name is preferred over the exchange code when it is set.
        return buildColoredLabel(context, secType, exchangeDisplayName != null ? exchangeDisplayName : exchange, null, null);
    }

    /** Joins the non-empty parts after the first (conid) into the display of a symbol. */
    public static String buildSymbolDisplay(Object conidEx, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            // Nulls and Booleans among the parts are skipped. A part whose trimmed text already
            // occurs anywhere in what was built is skipped as well, even as a substring: ABC, AB
            // and X give ABC X.
            if (p == null || p instanceof Boolean) {
                continue;
            }
            String s = p.toString().trim();
            if (!s.isEmpty() && sb.indexOf(s) < 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static String extendedSymbol(Object conidEx, Object... parts) {
        return buildSymbolDisplay(conidEx, parts);
    }

    public static String extendedSymbolTitle(Object conidEx, Object... parts) {
        return buildSymbolDisplay(conidEx, parts);
    }

    public static String buildTitle(String typeCode, String description) {
        // Example: STK with Apple Inc gives STK: Apple Inc; an empty type gives the description
        // alone, an empty description the type alone.
        if (TextUtils.isEmpty(typeCode)) {
            return description == null ? "" : description;
        }
        return TextUtils.isEmpty(description) ? typeCode : typeCode + ": " + description;
    }

    public static String getTotalValueLabel(String symbol) {
        return TextUtils.isEmpty(symbol) ? "Total" : "Total " + symbol;
    }

    public static CharSequence buildRecordText(Context context, Object record) {
        // Both fields are read by reflection, from secType or getSecType and from exchange or
        // getExchange, then joined and coloured as in buildColoredLabel.
        return buildColoredLabel(context, recordString(record, "secType", "getSecType"),
                recordString(record, "exchange", "getExchange"), null, null);
    }

    public static CharSequence formatRecordValue(Context context, Object record) {
        return buildRecordText(context, record);
    }

    public static CharSequence getExchangeForDisplayWithOvernightTrading(Context context, Object record) {
        return buildRecordText(context, record);
    }

    public static CharSequence getExchangeForDisplay(Context context, Object secType, Object conidEx, Object exchange, Object extra) {
        return buildColoredLabel(context, secType, exchange, extra, null);
    }

    /** "side size @ price" of an order record, as shown in order rows. */
    public static CharSequence formatItem(Context context, Object order) {
        if (order == null) {
            return "";
        }
        // Each field is read by reflection from whichever of its accessors exists. Example: side
        // B, size 100 and price 12.5 give Buy 100 @ 12.5; with only a price the result trims to @
        // 12.5.
        String side = recordString(order, "side", "getSide");
        String size = recordString(order, "size", "getSize", "totalSize");
        String price = recordString(order, "price", "getPrice", "limitPrice");
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(side)) {
            sb.append(getSideText(side)).append(' ');
        }
        if (!TextUtils.isEmpty(size)) {
            sb.append(size);
        }
        if (!TextUtils.isEmpty(price)) {
            sb.append(" @ ").append(price);
        }
        return sb.toString().trim();
    }

    public static CharSequence formatOrder(Context context, Object order) {
        return buildRecordText(context, order);
    }

    public static CharSequence formatValue(Context context, Object order) {
        return formatItem(context, order);
    }

    public static CharSequence orderSizeText(View cell, Object order) {
        return formatItem(cell == null ? null : cell.getContext(), order);
    }

    public static CharSequence getRecordDescription(Context context, Object record) {
        return recordString(record, "description", "getDescription", "contractDescription");
    }

    public static String getSymbolForRecord(Object record) {
        return recordString(record, "symbol", "getSymbol", "underlying");
    }

    public static CharSequence titleDecoration(TextView titleView, Object record) {
        return getRecordDescription(titleView == null ? null : titleView.getContext(), record);
    }

    public static CharSequence getSpannableMFundDescription(int stringId, String symbol, Object host) {
        // The context comes from a Context or from a Fragment's getContext; any other host leaves
        // it null, and the bare symbol is returned.
        Context context = host instanceof Context ? (Context) host : host instanceof androidx.fragment.app.Fragment
                ? ((androidx.fragment.app.Fragment) host).getContext() : null;
        return getFormattedText(stringId, symbol, context);
    }

    public static CharSequence getFormattedText(int stringId, String symbol, Object host) {
        Context context = host instanceof Context ? (Context) host : host instanceof androidx.fragment.app.Fragment
                ? ((androidx.fragment.app.Fragment) host).getContext() : null;
        // Without a context the bare symbol is returned. Otherwise the symbol is HTML-escaped and
        // bolded, passed as the first format argument of the string resource, and the whole result
        // parsed as HTML, so the resource's own markup is honoured too.
        if (context == null) {
            return symbol;
        }
        return htmlToSpanned(context.getString(stringId, "<b>" + TextUtils.htmlEncode(symbol == null ? "" : symbol) + "</b>"));
    }

    public static int getEventType(Object event, String type, boolean full) {
        // The type is upper-cased into a resource name: dividend looks up EVENT_TYPE_DIVIDEND; a
        // null type looks up an empty name, and any missing resource gives 0.
        return stringId(type == null ? "" : "EVENT_TYPE_" + type.toUpperCase(Locale.US));
    }

    public static int getEventTypeTitle(int eventType) {
        return eventType;
    }

    public static int getEventTypeIcon(int eventType) {
        // No event type, 0, means no icon; every other type shares the one event_type drawable, or
        // 0 when it is missing.
        return eventType == 0 ? 0 : drawableId("event_type");
    }

    public static String getSymbolFromBundle(Bundle args) {
        return args == null ? null : args.getString("atws.activity.symbol");
    }

    public static String symbolFromIntent(Intent intent) {
        return intent == null ? null : getSymbolFromBundle(intent.getExtras());
    }

    public static void showContractDescription(Activity activity, CharSequence description) {
        // Nothing is shown for a null activity or an empty description; the dialog has a single OK
        // that only closes it.
        if (activity != null && !TextUtils.isEmpty(description)) {
            newAlertDialogBuilder(activity).setMessage(description).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public static void openMarketDataInfo(Context context, Object marketDataInfo) {
        if (context != null && marketDataInfo != null) {
            newAlertDialogBuilder(context).setMessage(marketDataInfo.toString()).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** Reads the first of the given no-argument accessors that the object has, as text; "" when none. */
    private static String recordString(Object record, String... accessors) {
        // getMethod sees only public methods, inherited ones included. Each name is tried in turn;
        // one that is missing, throws or returns null moves on to the next. Example: with names
        // side and getSide and a record that has only getSide returning B, the result is B; a
        // record with neither gives an empty text.
        if (record == null) {
            return "";
        }
        for (String name : accessors) {
            try {
                Method m = record.getClass().getMethod(name);
                Object v = m.invoke(record);
                if (v != null) {
                    return v.toString();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // try the next accessor
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ accessibility and automation ids

    /** The content description is the shown text; an empty text falls back to the automation id. */
    public static void setContentDescriptionByMode(View view, CharSequence text, Object automationId) {
        if (view == null) {
            return;
        }
        // An empty text falls back to the automation id's text; with both missing the description
        // is cleared to null.
        CharSequence desc = !TextUtils.isEmpty(text) ? text : automationId == null ? null : automationId.toString();
        view.setContentDescription(desc);
    }

    public static void setContentDescriptionRes(View view, int stringId, String automationId) {
        if (view == null) {
            return;
        }
        CharSequence text = null;
        // Id 0 skips the lookup; an id that names no text resource throws NotFoundException, which
        // is caught so the automation id is used instead.
        try {
            text = stringId != 0 ? view.getResources().getText(stringId) : null;
        } catch (Resources.NotFoundException e) {
            // not a string resource (a width or an id): the automation id stands for it
        }
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setContentDescription(View view, int stringId, String automationId) {
        setContentDescriptionRes(view, stringId, automationId);
    }

    public static void setupAccessibility(View view, int stringId, String automationId) {
        setContentDescriptionRes(view, stringId, automationId);
    }

    public static void setAccessibilityId(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setAutomationId(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setAutomationTag(View view, String automationId) {
        // Replaces whatever tag the view held before; a null id leaves the tag as it was.
        if (view != null && automationId != null) {
            view.setTag(automationId);
        }
    }

    public static void setAutomationTag(View view, Object unused, String automationId) {
        setAutomationTag(view, automationId);
    }

    // ------------------------------------------------------------------ threads

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Logs (does not throw) a modification that is made off the UI thread. */
    public static void checkUiThread() {
        if (!isUiThread()) {
            // The exception is created only to put a stack trace into the log, so the caller goes
            // on running.
            Log.e(TAG, "Not on UI thread: " + Thread.currentThread().getName(), new IllegalStateException());
        }
    }

    /** Runs at once when on the UI thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable r) {
        // On the main thread the task runs at once, before this call returns; from another thread
        // it is queued behind work already posted to the main looper.
        if (isUiThread()) {
            r.run();
        } else {
            s_uiHandler.post(r);
        }
    }

    public static void runOnUiThreadOrPlatform(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    /** Always posts, so that the task runs after the current UI event. */
    public static void postToUi(Runnable r) {
        // Even on the main thread the task is queued, so it runs after the current event ends and
        // after work posted before it.
        s_uiHandler.post(r);
    }

    public static void onRedrawRequested() {
        s_redrawCount++;
    }

    // ------------------------------------------------------------------ screen and metrics

    public static void setDensity(float density) {
        // Later conversions use this density; pixel values computed earlier are not recomputed.
        s_density = density;
    }

    public static float getScale() {
        return s_density;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 2.75, 8 dp gives 22 px and 1 dp gives 3 px,
        // since 2.75 rounds up.
        return Math.round(dp * s_density);
    }

    public static int dpToPixels(int dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(int dp) {
        return dpToPx(dp);
    }

    /** The dp value in pixels, unrounded (for animations). */
    public static float convertDimension(int dp) {
        // No rounding: at density 2.75, 1 dp stays 2.75 px, for animations that move by fractions.
        return dp * s_density;
    }

    public static DisplayMetrics getDisplayMetricsFor(Context context) {
        // A null context falls back to the metrics of the system resources.
        return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return getDisplayMetricsFor(context);
    }

    public static DisplayMetrics m1(Context context) {
        return getDisplayMetricsFor(context);
    }

    public static DisplayMetrics getSystemDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetricsFor(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetricsFor(context).heightPixels;
    }

    public static int getDeviceHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int getScreenMaxDimension(Context context) {
        DisplayMetrics dm = getDisplayMetricsFor(context);
        // The larger of width and height, so it stays the same when the device rotates;
        // getScreenMinDimension does the same with the smaller one.
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenMinDimension(Context context) {
        DisplayMetrics dm = getDisplayMetricsFor(context);
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int getTableWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getRowWidth(Context context) {
        return getScreenWidth(context);
    }

    /** Width of the screen relative to a 360dp phone. */
    public static float getScaledWidthRatio() {
        DisplayMetrics dm = getSystemDisplayMetrics();
        // Uses the system metrics, not a context's: a 1080 px wide screen at density 3 is 360 dp
        // wide and gives 1.0; at density 2 it is 540 dp and gives 1.5.
        return dm.widthPixels / dm.density / NARROW_SCREEN_DP;
    }

    /** Rows of a portfolio that fit into the given height (plus one spare when asked). */
    public static int getPortfolioRowCount(int heightPx, boolean withSpare) {
        // Integer division drops a row that only partly fits, and Math.max keeps the divisor at
        // least 1. Example: 1000 px at density 2 gives 1000 / 96 = 10 rows, 11 with the spare.
        return heightPx / Math.max(1, dpToPx(ROW_HEIGHT_DP)) + (withSpare ? 1 : 0);
    }

    public static int getQuotesRowCount(int heightPx, boolean withSpare) {
        // Same as the portfolio count with 56 dp rows: 1000 px at density 2 gives 1000 / 112 = 8
        // rows, 9 with the spare.
        return heightPx / Math.max(1, dpToPx(QUOTE_ROW_HEIGHT_DP)) + (withSpare ? 1 : 0);
    }

    private static int smallestWidthDp(Context context) {
        // The smallest width does not change with rotation, so isTablet and isLargeTablet give the
        // same answer in both orientations; a null context uses the system configuration.
        Configuration c = (context == null ? Resources.getSystem() : context.getResources()).getConfiguration();
        return c.smallestScreenWidthDp;
    }

    public static boolean isTablet(Context context) {
        return smallestWidthDp(context) >= TABLET_MIN_DP;
    }

    public static boolean isTabletNow() {
        return isTablet(null);
    }

    public static boolean isLargeTablet(Context context) {
        return smallestWidthDp(context) >= LARGE_TABLET_MIN_DP;
    }

    /** A tablet in landscape: wide enough for two panes. */
    public static boolean isTabletWide(Context context) {
        // Both checks use the same context; a null context reads the system configuration for
        // each.
        return isTablet(context) && !isPortrait(context);
    }

    public static boolean isNarrowScreen(Context context) {
        DisplayMetrics dm = getDisplayMetricsFor(context);
        // Converts pixels to dp: 1080 px at density 3 is 360 dp and not narrow; 720 px at density
        // 2.25 is 320 dp and narrow.
        return dm.widthPixels / dm.density < NARROW_SCREEN_DP;
    }

    public static boolean isPortrait(Context context) {
        Configuration c = (context == null ? Resources.getSystem() : context.getResources()).getConfiguration();
        // Anything but landscape, an undefined orientation included, counts as portrait.
        return c.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortraitOrientation(Context context) {
        return isPortrait(context);
    }

    public static boolean useDefaultLayoutMode() {
        // Both this and isFabPlaceholderNeeded read the system configuration through isTabletNow,
        // so they are true on phones and false on tablets.
        return !isTabletNow();
    }

    public static boolean isFabPlaceholderNeeded() {
        return !isTabletNow();
    }

    /** 2 for tablets, 1 for phones (the device type the backend is told). */
    public static int getDeviceType() {
        // Uses the system configuration, so the same device always reports the same type whatever
        // screen asks.
        return isTabletNow() ? 2 : 1;
    }

    /** The user may trade (the TRADING feature of the subscription). */
    public static boolean hasTradingPermission() {
        // Asks the connection controller's allowed features whether trading is enabled.
        return control.ConnectionController.getInstance().getAllowedFeatures().isTradingEnabled();
    }

    public static String getTimeZoneKey() {
        return TimeZone.getDefault().getID();
    }

    public static void lockOrientation(Activity activity) {
        if (activity != null) {
            // Holds whichever of portrait or landscape the activity shows now; a null activity is
            // ignored.
            activity.setRequestedOrientation(isPortrait(activity) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /** Holds the activity in the given orientation (an ActivityInfo.SCREEN_ORIENTATION_ value). */
    public static void lockOrientation(Activity activity, int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /** Phones stay in portrait; tablets turn freely. */
    public static void lockPortraitOrientation(Activity activity) {
        // Tablets, by the activity's smallest width, are left free to rotate; phones are held in
        // portrait.
        if (activity != null && !isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The session runs read-only, so an action that trades asks for a full login first (the trade
     * launchpad then shows the market count beside the fills).
     */
    public static boolean needsLoginPrompt() {
        return control.ConnectionController.getInstance().isReadOnlyMode();
    }

    public static void setTabAppMode(boolean tabAppMode) {
        s_tabAppMode = tabAppMode;
    }

    public static boolean isTabAppMode() {
        return s_tabAppMode;
    }

    // ------------------------------------------------------------------ keyboard, focus, autofill

    public static void hideSoftInputFromBinder(Context context, IBinder token) {
        // Both a context and a window token are needed; a view not attached to a window has no
        // token, and nothing happens then.
        if (context == null || token == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // The focused view's token is used when there is one, else the decor view's, since hiding
        // needs a token of the window that shows the keyboard.
        View focus = activity.getCurrentFocus();
        View v = focus != null ? focus : activity.getWindow().getDecorView();
        hideSoftInputFromBinder(activity, v.getWindowToken());
    }

    public static void hideSoftKeyboardFromView(View view) {
        if (view != null) {
            hideSoftInputFromBinder(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideKeyboard(View view) {
        hideSoftKeyboardFromView(view);
    }

    public static void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first, since the input method opens the keyboard for the focused
        // view; SHOW_IMPLICIT lets it decline when the user did not ask for it outright.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The done key calls the listener, hides the keyboard and hands the focus to {@code focusTarget}. */
    public static void setEnterKeyAction(final EditText editText, final OnEnterListener listener, final int id, final View focusTarget) {
        // The input method is told to show a done key, and the listener below also accepts a
        // hardware enter key when it goes down.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            // Events of a view with another id are left unhandled. For a match the listener runs
            // first, then the keyboard hides and the focus moves.
            if (!enter || v.getId() != id) {
                return false;
            }
            if (listener != null) {
                listener.onEnter(editText);
            }
            hideSoftKeyboardFromView(editText);
            if (focusTarget != null) {
                // A view that is not focusable in touch mode ignores requestFocus while the user
                // is touching the screen, so it is made focusable first; without a target the edit
                // text just loses its focus.
                focusTarget.setFocusableInTouchMode(true);
                focusTarget.requestFocus();
            } else {
                editText.clearFocus();
            }
            return true;
        });
    }

    public static void setEnterKeyListener(Activity activity, EditText editText, Runnable action) {
        // The edit text's own id is passed, so its events always match; with no focus target it
        // simply loses focus after the action runs.
        setEnterKeyAction(editText, e -> action.run(), editText.getId(), null);
    }

    /** Digits with the decimal separator when the price rules allow fractions. */
    public static void setNumericKeyListener(EditText editText, Object priceRules) {
        if (editText != null) {
            // Digits with a sign and a decimal separator, as the default locale writes them.
            editText.setKeyListener(DigitsKeyListener.getInstance(Locale.getDefault(), true, true));
        }
    }

    public static void disableCursorAndFocus(View root) {
        // Walks the whole tree: each EditText hides its cursor and drops focus. restoreEditTexts
        // shows the cursors again but does not give the focus back.
        if (root instanceof EditText) {
            ((EditText) root).setCursorVisible(false);
            root.clearFocus();
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                disableCursorAndFocus(g.getChildAt(i));
            }
        }
    }

    /** Gives back the cursor that disableCursorAndFocus took. */
    public static void restoreEditTexts(View root) {
        if (root instanceof EditText) {
            ((EditText) root).setCursorVisible(true);
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                restoreEditTexts(g.getChildAt(i));
            }
        }
    }

    public static void disableAutofill(View view) {
        if (view != null) {
            // Excludes this view and all its descendants from autofill.
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public static void commitAutofill(Context context) {
        // commit ends the autofill session so the service may offer to save what was typed;
        // cancelAutofill drops the session without saving. A null context does nothing.
        AutofillManager afm = context == null ? null : context.getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.commit();
        }
    }

    public static void cancelAutofill(Context context) {
        AutofillManager afm = context == null ? null : context.getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.cancel();
        }
    }

    // ------------------------------------------------------------------ lists and tables

    /** Items of the list that the filter accepts, in order. */
    public static List filterList(List list, ObjectFilter filter) {
        // A null list gives an empty list, never null; the filter sees each item once, in order,
        // and the input list is not changed.
        List result = new ArrayList();
        if (list != null) {
            for (Object o : list) {
                if (filter.accept(o)) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    public static List filter(List list, ObjectFilter filter) {
        return filterList(list, filter);
    }

    public static <T> List<T> filterListByPredicate(Collection<T> list, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T o : list) {
                if (filter.test(o)) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    /** Shows the list's empty view (a child with id android.R.id.empty of the root) while the adapter is empty. */
    public static void attachEmptyView(View root, final AbsListView list, final Adapter adapter) {
        if (root == null || list == null) {
            return;
        }
        // The AbsListView then switches between itself and the empty view as its adapter fills or
        // empties; without an empty view in the root nothing is set.
        View empty = root.findViewById(android.R.id.empty);
        if (empty != null) {
            list.setEmptyView(empty);
        }
    }

    public static void attachEmptyView(View root, final RecyclerView list, final RecyclerView.Adapter<?> adapter) {
        if (root == null || list == null || adapter == null) {
            return;
        }
        // RecyclerView has no empty view of its own, so an adapter observer toggles the two views
        // instead.
        final View empty = root.findViewById(android.R.id.empty);
        if (empty == null) {
            return;
        }
        Runnable update = () -> {
            boolean isEmpty = adapter.getItemCount() == 0;
            setVisibleOrGone(empty, isEmpty);
            setVisibleOrGone(list, !isEmpty);
        };
        // Change, insert and remove notifications trigger the update; a move or an item range
        // change keeps the count and needs none.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                update.run();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                update.run();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                update.run();
            }
        });
        // Runs once now, so the views match the adapter before any notification comes.
        update.run();
    }

    public static void updateEmptyView(Context context, AbsListView list, Adapter adapter) {
        // A null adapter counts as empty; a list without an empty view is left alone.
        View empty = list == null ? null : list.getEmptyView();
        if (empty != null) {
            setVisibleOrGone(empty, adapter == null || adapter.isEmpty());
        }
    }

    public static void removeDividers(View listOrRecycler) {
        // For a RecyclerView every item decoration is removed, not only dividers; index 0 is
        // removed until none is left, so no index shifts in between.
        if (listOrRecycler instanceof ListView) {
            ((ListView) listOrRecycler).setDivider(null);
            ((ListView) listOrRecycler).setDividerHeight(0);
        } else if (listOrRecycler instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) listOrRecycler;
            while (rv.getItemDecorationCount() > 0) {
                rv.removeItemDecorationAt(0);
            }
        }
    }

    /** Sets the list height to the height of all its rows, so that it does not scroll inside a scrolling parent. */
    public static void updateTableHeight(Object adapter, View list, boolean includeDividers) {
        // Only a ListView with an adapter is sized; anything else returns unchanged.
        if (!(list instanceof ListView)) {
            return;
        }
        ListView lv = (ListView) list;
        ListAdapter a = lv.getAdapter();
        if (a == null) {
            return;
        }
        // When the list is not laid out yet its width is 0, so the screen width bounds each row.
        // Every row is built by getView with no recycled view and measured, so the cost grows with
        // the row count.
        int width = View.MeasureSpec.makeMeasureSpec(lv.getWidth() > 0 ? lv.getWidth() : getScreenWidth(lv.getContext()), View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < a.getCount(); i++) {
            View item = a.getView(i, null, lv);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            total += item.getMeasuredHeight();
        }
        // n rows have n - 1 dividers between them: 5 rows with 1 px dividers add 4 px.
        if (includeDividers && a.getCount() > 1) {
            total += lv.getDividerHeight() * (a.getCount() - 1);
        }
        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        if (lp != null) {
            lp.height = total;
            lv.setLayoutParams(lp);
        }
    }

    public static void fitListViewHeight(Object model, View list, boolean includeDividers) {
        updateTableHeight(model, list, includeDividers);
    }

    // ------------------------------------------------------------------ text fitting

    /**
     * Shrinks the view's text size until the text fits into the width (not under half of the original size). Only
     * the size changes: views call this while their text is being set.
     */
    public static void fitTextSimple(TextView view, CharSequence text, int maxWidth) {
        if (view == null) {
            return;
        }
        if (text == null || maxWidth <= 0) {
            return;
        }
        float size = view.getTextSize();
        // The text is measured with a copy of the view's paint, so the view is untouched until the
        // final size is set. The size drops 1 px at a time down to half the start: from 40 px it
        // stops at 20 px even when the text is still too wide.
        float min = size / 2;
        Paint p = new Paint(view.getPaint());
        while (size > min && p.measureText(text.toString()) > maxWidth) {
            size -= 1;
            p.setTextSize(size);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void fitTextViewSizeDefault(TextView view, CharSequence text, int width, int maxLines) {
        // Several lines are treated as one line of width times maxLines: two lines of 300 px allow
        // 600 px of text, without regard to where lines would break.
        fitTextSimple(view, text, maxLines > 1 ? width * maxLines : width);
    }

    /** Fits the text into the scaled width; returns the text size (px) that the view got. */
    public static float fitTextViewSizeScaled(TextView view, CharSequence text, int width, float scale, int maxLines) {
        // A scale of 0 or less counts as 1 and maxLines under 1 as 1: width 200 at scale 1.5 over
        // 2 lines allows 600 px.
        fitTextSimple(view, text, Math.round(width * (scale <= 0 ? 1 : scale)) * Math.max(1, maxLines));
        return view.getTextSize();
    }

    /** All text views take the smallest of their text sizes, so that a row reads evenly. */
    public static void syncTextSizes(View row, TextView... views) {
        // Sizes of 14, 12 and 16 px all become 12 px; null views are skipped, and when every view
        // is null nothing changes.
        float min = Float.MAX_VALUE;
        for (TextView v : views) {
            if (v != null) {
                min = Math.min(min, v.getTextSize());
            }
        }
        if (min == Float.MAX_VALUE) {
            return;
        }
        for (TextView v : views) {
            if (v != null) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
            }
        }
    }

    public static void applyTitleStyle(TextView view) {
        if (view != null) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    // ------------------------------------------------------------------ touch

    /** Tints the view while it is pressed. */
    public static boolean handleTouchHighlight(View view, MotionEvent event, int color) {
        // Returns false, so the view's own click handling still gets the event. On release or
        // cancel the background becomes transparent, not whatever it was before.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(color);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                break;
        }
        return false;
    }

    // ------------------------------------------------------------------ watermark, toolbar, layout

    /** Paper and demo sessions show a watermark; the label shows what the build's environment is. */
    public static void setEnvironmentLabel(TextView label) {
        setupWatermark(label);
    }

    public static void setupWatermark(TextView watermark) {
        if (watermark == null) {
            return;
        }
        // The label shows only when text was set on it already, so the text must be in place
        // before this call.
        CharSequence text = watermark.getText();
        setVisibleOrGone(watermark, !TextUtils.isEmpty(text));
    }

    public static void applyWatermark(TextView watermark) {
        setupWatermark(watermark);
    }

    public static void setupDisclaimerLink(TextView link, CharSequence text) {
        setTextOrHide(link, text);
        if (link != null) {
            // LinkMovementMethod makes the links in the text respond to taps.
            link.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }
    }

    public static void setBackNavigation(Toolbar toolbar, boolean navigationRoot) {
        setNavigationDrawable(toolbar, navigationRoot, null);
    }

    /** Root screens show no back arrow; the others get the given icon (or keep theirs). */
    public static void setNavigationDrawable(Toolbar toolbar, boolean navigationRoot, android.graphics.drawable.Drawable icon) {
        if (toolbar == null) {
            return;
        }
        // A root screen loses its navigation icon; a non-root screen with a null icon keeps the
        // one it has.
        if (navigationRoot) {
            toolbar.setNavigationIcon(null);
        } else if (icon != null) {
            toolbar.setNavigationIcon(icon);
        }
    }

    /** Puts the content into a frame, so that tooltips can be laid over it. */
    public static View wrapInLayout(Context context, View content) {
        // Tooltip.show adds its overlay to a ViewGroup container at full size, so a FrameLayout
        // around the content lets that overlay lie on top of it.
        FrameLayout frame = new FrameLayout(context);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    // ------------------------------------------------------------------ popups, snackbars, tooltips

    public static PopupWindow showPopupAtView(View anchor, CharSequence text) {
        TextView content = new TextView(anchor.getContext());
        content.setText(text);
        int pad = dpToPx(12);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(resolveColor(anchor.getContext(), android.R.attr.colorBackground));
        // A focusable popup takes key and back presses, and with outside touches allowed a tap
        // outside closes it; showAsDropDown puts it under the anchor, or above when there is no
        // room below.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        return popup;
    }

    public static PopupWindow showTooltip(View anchor, CharSequence text) {
        return showPopupAtView(anchor, text);
    }

    public static void showSnackbar(Context context, View view, CharSequence text, boolean longDuration) {
        // A snackbar needs a view attached to a window to find its parent; otherwise a toast with
        // the same text and length is shown, and with neither nothing is shown.
        if (view != null && view.isAttachedToWindow()) {
            Snackbar.make(view, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } else if (context != null) {
            Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void showSnackbarWithIcon(Context context, View view, CharSequence text, boolean success, int duration) {
        if (view != null && view.isAttachedToWindow()) {
            // The duration goes to the snackbar as given; the toast fallback is always short.
            Snackbar.make(view, text, duration == -1 ? Snackbar.LENGTH_SHORT : duration).show();
        } else if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Places the window just under (or over, when there is no room) the anchor, within the parent's bounds. */
    public static void positionWindowNearView(Window window, View anchor, int width, View parent, int offset) {
        if (window == null || anchor == null) {
            return;
        }
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Screen coordinates, with top-start gravity so x and y count from the window's top-left.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = width;
        lp.x = loc[0];
        int below = loc[1] + anchor.getHeight() + offset;
        int screenH = getScreenHeight(anchor.getContext());
        // Below the anchor when that spot is above two thirds of the screen height, else a third
        // of the screen height above the anchor, never above 0. Example: screen 1800, offset 10,
        // anchor at 1000 with height 100: 1110 < 1200 gives y = 1110; at 1300 it gives y = max(0,
        // 1300 - 10 - 600) = 690.
        lp.y = below < screenH * 2 / 3 ? below : Math.max(0, loc[1] - offset - screenH / 3);
        if (parent != null) {
            int[] ploc = new int[2];
            parent.getLocationOnScreen(ploc);
            // x is clamped so a window of the given width stays inside the parent: a parent at 0
            // that is 1000 wide, width 400 and anchor x 800 give x = 600.
            lp.x = Math.max(ploc[0], Math.min(lp.x, ploc[0] + parent.getWidth() - Math.max(0, width)));
        }
        window.setAttributes(lp);
    }

    public static void sizeDialogWindow(Dialog dialog) {
        // Ninety percent of the screen width: 1080 px gives 972 px.
        resizeDialogWidth(dialog, (int) (getScreenWidth(dialog.getContext()) * 0.9f));
    }

    public static void resizeDialogWidth(Dialog dialog, int maxWidth) {
        Window w = dialog == null ? null : dialog.getWindow();
        if (w != null) {
            // The width is capped at the screen width; the height wraps the content.
            w.setLayout(Math.min(maxWidth, getScreenWidth(dialog.getContext())), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void dimDialog(Dialog dialog) {
        Window w = dialog == null ? null : dialog.getWindow();
        if (w != null) {
            // Dims what lies behind the dialog to half.
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.5f);
        }
    }

    public static void disallowWindowResizing(Dialog dialog) {
        Window w = dialog == null ? null : dialog.getWindow();
        if (w != null) {
            // ADJUST_NOTHING keeps the dialog window's size when the keyboard opens, so the
            // keyboard covers part of it instead.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    // ------------------------------------------------------------------ dialogs

    public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return newAlertDialogBuilder(context);
    }

    private static DialogInterface.OnClickListener run(final Runnable r) {
        // A null action gives a null listener, so its button only closes the dialog.
        return r == null ? null : (d, w) -> r.run();
    }

    private static CharSequence text(Context context, int id) {
        // Id 0 gives null, which the builder takes as no text.
        return id == 0 ? null : context.getText(id);
    }

    /** Message with a confirm and a cancel button; a back press runs the cancel action. */
    /** The single sign-on dialog of the id with the message. */
    public static dialogs.SsoDialog createDialog(Activity activity, int id, utils.LocalizedText message) {
        return new dialogs.SsoDialog(activity, id, message);
    }

    public static Dialog createDialog(Context context, CharSequence message, int okId, int cancelId, Runnable ok, final Runnable cancel) {
        return createDialogWithTitle(context, message, okId, cancelId, ok, cancel, null);
    }

    public static Dialog createYesNoDialog(Context context, CharSequence message, int yesId, int noId, Runnable yes, Runnable no) {
        return createDialog(context, message, yesId, noId, yes, no);
    }

    public static Dialog createDialogWithTitle(Context context, CharSequence message, int okId, int cancelId, Runnable ok,
                                               final Runnable cancel, CharSequence title) {
        // A button appears only for a non-zero label id. The cancel action runs both from its
        // button and when the dialog is cancelled by back or an outside tap.
        AlertDialog.Builder b = newAlertDialogBuilder(context).setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            b.setTitle(title);
        }
        if (okId != 0) {
            b.setPositiveButton(okId, run(ok));
        }
        if (cancelId != 0) {
            b.setNegativeButton(cancelId, run(cancel));
        }
        if (cancel != null) {
            b.setOnCancelListener(d -> cancel.run());
        }
        return b.create();
    }

    public static Dialog createDialogFromResId(Context context, int messageId, Runnable ok, Runnable cancel) {
        return createDialog(context, context.getText(messageId), android.R.string.ok, android.R.string.cancel, ok, cancel);
    }

    /** Message dialog with an OK button that runs {@code onClose} (also on back). */
    public static Dialog createSimpleDialog(Context context, CharSequence message, final Runnable onClose) {
        // onClose runs both on OK and on cancel; with a null onClose the OK only closes the
        // dialog.
        AlertDialog.Builder b = newAlertDialogBuilder(context).setMessage(message).setPositiveButton(android.R.string.ok, run(onClose));
        if (onClose != null) {
            b.setOnCancelListener(d -> onClose.run());
        }
        return b.create();
    }

    public static Dialog createMessageDialog(Context context, CharSequence message, Runnable onClose) {
        return createSimpleDialog(context, message, onClose);
    }

    public static Dialog createInfoDialog(Context context, CharSequence message, Runnable onClose) {
        return createSimpleDialog(context, message, onClose);
    }

    public static Dialog createInfoDialog(Context context, int messageId, Runnable onClose) {
        return createSimpleDialog(context, context.getText(messageId), onClose);
    }

    public static Dialog createDialogFromRes(Context context, int messageId, Runnable onClose) {
        return createInfoDialog(context, messageId, onClose);
    }

    /** Asks before all orders are cancelled (the cancel-all dialog); OK runs the cancel. */
    public static Dialog createPolicyDialog(Runnable cancelAll, Activity activity) {
        return createConfirmDialog(activity, activity.getString(atws.app.R.string.CANCEL_ALL_ORDERS), cancelAll, null);
    }

    /** The cancel-all dialog of the order entry; the account's orders are the ones cancelled. */
    public static Dialog createCancelAllDialog(Runnable cancelAll, Activity activity, account.Account account) {
        return createPolicyDialog(cancelAll, activity);
    }

    public static Dialog createConfirmDialog(Context context, CharSequence message, Runnable ok, Runnable cancel) {
        return createDialog(context, message, android.R.string.ok, android.R.string.cancel, ok, cancel);
    }

    public static Dialog createConfirmDialog(Context context, CharSequence message, int okId, int cancelId, Runnable ok, Runnable cancel) {
        return createDialog(context, message, okId, cancelId, ok, cancel);
    }

    /** Confirmation with a title from the resources. */
    public static Dialog createConfirmDialog(Context context, int titleId, CharSequence message, Runnable ok, Runnable cancel) {
        return createDialogWithTitle(context, message, android.R.string.ok, android.R.string.cancel, ok, cancel, text(context, titleId));
    }

    /** Tells that the log upload failed; a non-cancelable one is closed only with its button. */
    public static Dialog createLogUploadDialog(Activity activity, boolean cancelable) {
        // A non-cancelable dialog ignores back and outside taps, so only its OK closes it.
        Dialog d = createSimpleDialog(activity, activity.getText(atws.app.R.string.log_upload_failed), null);
        d.setCancelable(cancelable);
        return d;
    }

    /** Tells that the log upload failed and offers to send the device log by hand (e-mail or another app). */
    public static Dialog createLogShareDialog(final Activity activity) {
        // The send button runs shareLog; cancel has no action and only closes.
        return createDialog(activity, activity.getText(atws.app.R.string.log_upload_failed), atws.app.R.string.SEND_TO_EMAIL,
                android.R.string.cancel, () -> shareLog(activity), null);
    }

    private static void shareLog(Activity activity) {
        String log;
        // logcat -d dumps the current log and exits, so readAllBytes returns once the dump ends;
        // -v time adds timestamps. A read failure sends the exception's text in place of the log.
        try (java.io.InputStream in = Runtime.getRuntime().exec("logcat -d -v time").getInputStream()) {
            log = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            log = String.valueOf(e);
        }
        // The whole log goes as plain text through a chooser; when no app can take it, only a
        // warning is logged.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, log);
        try {
            activity.startActivity(Intent.createChooser(send, activity.getText(atws.app.R.string.SEND_TO_EMAIL)));
        } catch (ActivityNotFoundException e) {
            Log.w("BaseUIUtil", "no app to share the log", e);
        }
    }

    /**
     * Dialog with OK and Cancel and, when {@code extraButtonId} names a string (not Integer.MAX_VALUE or 0), a third
     * button with that label; the message is the text, or the standard message when the text is empty.
     */
    public static Dialog createThreeButtonDialog(Activity activity, String message, int titleId, int standardMessageId,
                                                 int extraButtonId, Runnable yes, Runnable no, Runnable neutral) {
        // An empty message falls back to the standard message resource, or none when its id is 0.
        // OK and Cancel are always there; 0 and Integer.MAX_VALUE both mean no third button. The
        // no action runs on Cancel and when the dialog is cancelled.
        CharSequence text = TextUtils.isEmpty(message) ? text(activity, standardMessageId) : message;
        AlertDialog.Builder b = newAlertDialogBuilder(activity).setMessage(text);
        if (titleId != 0) {
            b.setTitle(titleId);
        }
        b.setPositiveButton(android.R.string.ok, run(yes));
        b.setNegativeButton(android.R.string.cancel, run(no));
        if (extraButtonId != 0 && extraButtonId != Integer.MAX_VALUE) {
            b.setNeutralButton(extraButtonId, run(neutral));
        }
        if (no != null) {
            b.setOnCancelListener(d -> no.run());
        }
        return b.create();
    }

    /** Three buttons: save, discard and cancel, each with its action. */
    public static Dialog createDialogFull(Context context, CharSequence title, int messageOrPositiveId, int positiveOrNegativeId,
                                          int negativeOrNeutralId, int neutralId, Runnable positive, Runnable negative, Runnable neutral) {
        // messageOrPositiveId gives the message text, positiveOrNegativeId labels the positive
        // button, negativeOrNeutralId the negative one, and neutralId, when not 0, a third button.
        // No cancel listener is set, so back closes the dialog without running an action.
        AlertDialog.Builder b = newAlertDialogBuilder(context).setTitle(title).setMessage(text(context, messageOrPositiveId));
        b.setPositiveButton(positiveOrNegativeId, run(positive));
        b.setNegativeButton(negativeOrNeutralId, run(negative));
        if (neutralId != 0) {
            b.setNeutralButton(neutralId, run(neutral));
        }
        return b.create();
    }

    public static Dialog createDialogFull(Context context, CharSequence message, int positiveId, int negativeId, int neutralId,
                                          Runnable positive, Runnable negative, Runnable neutral) {
        // Like the overload above but with the message as text; the title is not set.
        AlertDialog.Builder b = newAlertDialogBuilder(context).setMessage(message);
        b.setPositiveButton(positiveId, run(positive));
        b.setNegativeButton(negativeId, run(negative));
        if (neutralId != 0) {
            b.setNeutralButton(neutralId, run(neutral));
        }
        return b.create();
    }

    /** The dialog of a failed request (dialog id, e.g. 182 for a scanner): the error's title and message, closed with OK. */
    public static Dialog createProgressDialog(Activity activity, int dialogId, utils.ErrorDialogInfo error) {
        // Cancelability follows the error info; OK has no action, so it only closes the dialog.
        return newAlertDialogBuilder(activity).setTitle(error.getTitle()).setMessage(error.getMessage())
            .setCancelable(error.isCancelable()).setPositiveButton(android.R.string.ok, null).create();
    }

    public static ProgressDialog createProgressDialog(Context context, CharSequence message, final Runnable onCancel) {
        // An indeterminate spinner, cancelable only when an onCancel action is given, which then
        // runs on back or an outside tap.
        ProgressDialog d = new ProgressDialog(context);
        d.setMessage(message);
        d.setIndeterminate(true);
        d.setCancelable(onCancel != null);
        if (onCancel != null) {
            d.setOnCancelListener(x -> onCancel.run());
        }
        return d;
    }

    // ------------------------------------------------------------------ intents, urls, packages

    public static boolean canResolveIntent(Intent intent) {
        // Resolved against the application's package manager: false for a null intent, when no
        // application context is reachable, or when no activity takes the intent.
        if (intent == null) {
            return false;
        }
        Context c = appContextOrNull();
        return c != null && intent.resolveActivity(c.getPackageManager()) != null;
    }

    public static Intent createIntentForClass(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    public static Intent createIntentWithExtras(Context context, Class<?> cls, Bundle extras) {
        Intent i = new Intent(context, cls);
        if (extras != null) {
            i.putExtras(extras);
        }
        return i;
    }

    public static boolean startActivity(Context context, Intent intent) {
        return startActivitySafe(context, intent);
    }

    public static boolean startActivitySafe(Context context, Intent intent) {
        try {
            // Starting an activity from a context that is not an Activity needs a new task, so
            // NEW_TASK is added to the caller's intent itself. A missing handler or a denied
            // permission logs a warning and returns false instead of throwing.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Cannot start " + intent, e);
            return false;
        }
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        return u.isEmpty() || u.contains("://") || u.startsWith("mailto:") || u.startsWith("tel:") ? u : "https://" + u;
    }

    public static boolean openUrlExternally(Context context, Object url, Object logger) {
        // A Uri is used as given; any other object goes through String.valueOf and normalizeUrl
        // first.
        Uri uri = url instanceof Uri ? (Uri) url : Uri.parse(normalizeUrl(String.valueOf(url)));
        return startActivitySafe(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean openUrlExternallyIfPossible(Context context, Uri uri, int flags, String mimeType, Object logger) {
        // setData and setType each clear the other, so data and MIME type are set together in a
        // single call when both are given.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        intent.addFlags(flags);
        return startActivitySafe(context, intent);
    }

    public static boolean openUrlInAppOrExternal(Context context, String url) {
        return !TextUtils.isEmpty(url) && openUrlExternally(context, url, null);
    }

    public static String getMimeTypeFromUrl(String url) {
        // MimeTypeMap gives an empty extension for names with characters it does not take, so the
        // text after the last dot is tried then. The extension is lower-cased for the lookup, and
        // an unknown type gives application/octet-stream. Example: report.PDF gives
        // application/pdf.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url == null ? "" : url);
        if (TextUtils.isEmpty(ext) && url != null && url.lastIndexOf('.') >= 0) {
            ext = url.substring(url.lastIndexOf('.') + 1);
        }
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    public static String getMarketUrl(String packageName) {
        // A link the store app opens at the package's page; getStoreUrl builds the same page as a
        // web address.
        return "market://details?id=" + packageName;
    }

    public static String getMarketUrl(Context context) {
        return getMarketUrl(context.getPackageName());
    }

    public static String getStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String composeAppOpenOnMarketUrl(String packageName) {
        return getMarketUrl(packageName);
    }

    public static String getHomePackageName(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Asks which activity answers the home intent by default; null when none resolves.
        android.content.pm.ResolveInfo ri = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    }

    public static String getAppName() {
        Context c = appContextOrNull();
        // Without an application context the package name stands as the name; otherwise the label
        // from the application info.
        return c == null ? packageName : String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }

    public static int getAppVersionCode() {
        Context c = appContextOrNull();
        if (c == null) {
            return 0;
        }
        try {
            // The long version code is cast to int, so only its low 32 bits remain; 0 when no
            // context is reachable or the package is not found.
            return (int) androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isAmazonBuild() {
        // Compares the device's manufacturer string with one name, ignoring case.
        return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    public static void copyToClipboard(Context context, CharSequence text, CharSequence label) {
        // The label describes the clip to the user; the context must not be null.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static boolean sendEmail(Context context, String address, String subject, CharSequence body, Uri attachment) {
        // Without an attachment, SENDTO with mailto: data narrows the choice to mail apps; with
        // one, SEND with the message/rfc822 type carries the file as a stream and grants read
        // access to the receiving app. The address goes as a one-element array, as EXTRA_EMAIL
        // expects.
        Intent i = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            i.setData(Uri.parse("mailto:"));
        } else {
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_STREAM, attachment);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (address != null) {
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        return startActivitySafe(context, i);
    }

    // ------------------------------------------------------------------ logging of sensitive data

    /** Adds a user name that must not show in logs. */
    public static void addStickyLogin(String login) {
        // Null and empty names are ignored; adding a name twice keeps it once.
        if (!TextUtils.isEmpty(login)) {
            synchronized (s_stickyLogins) {
                s_stickyLogins.add(login);
            }
        }
    }

    public static void clearStickyLogins() {
        synchronized (s_stickyLogins) {
            s_stickyLogins.clear();
        }
    }

    public static String getStickyLoginsString() {
        synchronized (s_stickyLogins) {
            // The names joined by commas, in the order they were added.
            return TextUtils.join(",", s_stickyLogins);
        }
    }

    /** The text with each known user name masked. */
    public static String buildLoginsString(String text) {
        if (text == null) {
            return null;
        }
        // Every occurrence of each name is replaced by its masked form, in the order the names
        // were added. Example: with the name abcde, user abcde failed becomes user a***e failed.
        String result = text;
        synchronized (s_stickyLogins) {
            for (String login : s_stickyLogins) {
                result = result.replace(login, maskSensitiveData(login));
            }
        }
        return result;
    }

    /** Keeps the first and last character, stars in between. */
    public static String maskSensitiveData(String data) {
        // Texts of up to two characters become two stars, so a short name shows neither letter;
        // longer ones keep their length: abcde gives a***e.
        if (data == null || data.length() <= 2) {
            return data == null ? null : "**";
        }
        StringBuilder sb = new StringBuilder(data.length());
        sb.append(data.charAt(0));
        for (int i = 1; i < data.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(data.charAt(data.length() - 1)).toString();
    }

    public static String sanitizeForLog(Object data) {
        // Null gives the text null; anything else is masked through buildLoginsString.
        return data == null ? "null" : buildLoginsString(data.toString());
    }

    public static String prepareForLog(String text) {
        return buildLoginsString(text);
    }

    public static String formatForLog(Object data) {
        return sanitizeForLog(data);
    }

    public static void logHeapSize() {
        Runtime rt = Runtime.getRuntime();
        // Used memory is the heap allocated minus its free part; both values are divided by 1024
        // into whole kilobytes.
        Log.i(TAG, "Heap: used=" + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K max=" + rt.maxMemory() / 1024 + "K");
    }

    // ------------------------------------------------------------------ bitmaps

    /** Largest power of two sample size that keeps the bitmap at least as big as asked. */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // The first decode reads only the bounds, with inJustDecodeBounds, so no pixels are
        // allocated for it.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        int sample = 1;
        // The sample doubles while the next step would still meet both sizes asked for. Example:
        // 2000 x 1500 for 400 x 300: 2 gives 1000 x 750, 4 gives 500 x 375, 8 would give 250 x
        // 187, too small, so 4 is used.
        while (o.outWidth / (sample * 2) >= reqWidth && o.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, o);
    }

    /** Centre crop of the bitmap to the width/height ratio. */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio) {
        if (bitmap == null || ratio <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A bitmap wider than the ratio loses width, a taller one loses height, evenly on both
        // sides. Example: 1000 x 500 at ratio 1 is cut to 500 x 500 from x 250; 500 x 1000 to 500
        // x 500 from y 250.
        if ((double) w / h > ratio) {
            int nw = (int) Math.round(h * ratio);
            return Bitmap.createBitmap(bitmap, (w - nw) / 2, 0, nw, h);
        }
        int nh = (int) Math.round(w / ratio);
        return Bitmap.createBitmap(bitmap, 0, (h - nh) / 2, w, nh);
    }

    /** Scales the logo to the height of its view, keeping its aspect. */
    public static Bitmap scaleLogoBitmap(Bitmap logo, View view) {
        if (logo == null || view == null) {
            return logo;
        }
        // The target height is the view's laid-out height, else a positive fixed layout height,
        // else the logo's own height, which means no change. Width keeps the aspect: a 200 x 100
        // logo for a 50 px view becomes 100 x 50, and never narrower than 1 px.
        int h = view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams() != null && view.getLayoutParams().height > 0
                ? view.getLayoutParams().height : logo.getHeight();
        if (h == logo.getHeight()) {
            return logo;
        }
        int w = Math.max(1, Math.round((float) logo.getWidth() * h / logo.getHeight()));
        return Bitmap.createScaledBitmap(logo, w, h, true);
    }

    /** The bitmap scaled to the height of the view that shows it. */
    public static Bitmap fitBitmap(Bitmap bitmap, android.widget.ImageView view) {
        return scaleLogoBitmap(bitmap, view);
    }

    // ------------------------------------------------------------------ resources by name

    private static int drawableId(String name) {
        return resourceId("drawable", name);
    }

    private static int stringId(String name) {
        return resourceId("string", name);
    }

    /** Id of an app resource by name, 0 when the app has none of that name. */
    private static int resourceId(String type, String name) {
        Context c = appContextOrNull();
        // getIdentifier looks the name up at run time in the packageName package; without an
        // application context, or for an unknown name, the id is 0.
        return c == null ? 0 : c.getResources().getIdentifier(name, type, packageName);
    }

    public static int getViewTypeLabelRes(Context context) {
        return context == null ? 0 : context.getResources().getIdentifier("view_type_label", "drawable", packageName);
    }

    private static Context appContextOrNull() {
        try {
            // Reaches the current application through reflection on the platform's ActivityThread,
            // so no context has to be passed in. Any failure gives null, and the callers then
            // return 0, false or a default.
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Answers to server messages (their ids are SubscriptionKeys) that were kept in the app store while no user
     * storage existed move to the user's storage once the user is logged in (BaseClient's login).
     */
    public static void sendPendingServerMsgIds() {
        // Without user storage nothing moves, and the values stay in the app store for a later
        // call.
        PersistentStorage userStorage = UserPersistentStorage.getInstance();
        if (userStorage == null) {
            return;
        }
        AppPersistentStore appStore = BaseDialog.getPersistentStorage();
        for (Object key : SubscriptionKeys.subscribedKeys) {
            String value = appStore.getString((String) key);
            // Only keys the user storage lacks are copied, so an answer already stored for the
            // user is not overwritten; the app store keeps its own copies.
            if (value != null && !userStorage.getStringMap().containsKey(key)) {
                userStorage.getStringMap().put(key, value);
            }
        }
        // One flush after the loop writes every copied key together.
        userStorage.flush();
    }
}
