package atws.shared.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;
import java.util.List;

import atws.activity.main.HeaderNotificationMgr;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;

/**
 * The app's window title bar. From start to end it holds the navigation icon, the title view and the
 * start tools; at the end the added tools, then search, privacy mode toggle, notifications, feedback
 * and the three dot (page configuration) menu. Hosts show or hide the standard tools and add their own.
 */
public class TwsToolbar extends Toolbar {

    /** The icon of the navigation view. */
    public enum NavDefaultDrawable {
        NONE, MENU, BACK, CLOSE, ACCOUNT
    }

    /** How the search tool starts a search: MINI makes the title start it too. */
    public enum SearchDefault {
        NONE, FULL, MINI
    }

    /** Told when the navigation icon changes. */
    public interface ToolbarListener {
        void onNavDrawableChanged(NavDefaultDrawable drawable);
    }

    private final List<ToolbarListener> m_listeners = new ArrayList<>();
    private final List<View> m_toolViews = new ArrayList<>();

    private ImageView m_navigationView;
    private View m_titleView;
    private ImageView m_searchView;
    private CheckableImageView m_privacyModeToggleView;
    private TwsNotificationButton m_notificationView;
    private ImageView m_feedbackView;
    private ImageView m_optionsMenuView;

    private NavDefaultDrawable m_navType;
    private NavDefaultDrawable m_navDrawableDefault;
    private SearchDefault m_searchDefault = SearchDefault.FULL;
    private boolean m_buySellMode;
    private boolean m_showAccountSelector;
    private ColorStateList m_iconTint;
    private int m_toolMargin;
    private int m_iconPadding;

    public TwsToolbar(Context context) {
        super(context);
        init(context);
    }

    public TwsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /** The navigation drawable of a screen at the root of the navigation. */
    public static NavDefaultDrawable defaultNavDrawable() {
        return AllowedFeatures.isImpactBuild() ? NavDefaultDrawable.ACCOUNT : NavDefaultDrawable.MENU;
    }

    public static NavDefaultDrawable defaultNavigationDrawable() {
        return defaultNavDrawable();
    }

    public static NavDefaultDrawable getHomeDrawable() {
        return defaultNavDrawable();
    }

    public static NavDefaultDrawable getRootNavDrawable() {
        return defaultNavDrawable();
    }

    public static NavDefaultDrawable rootNavigationType() {
        return defaultNavDrawable();
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        m_toolMargin = Math.round(4 * density);
        m_iconPadding = Math.round(8 * density);
        setContentInsetsRelative(0, 0);
        setContentInsetStartWithNavigation(0);

        m_navigationView = createIcon(context);
        m_navigationView.setContentDescription("Navigation");
        addView(m_navigationView, layoutParams(Gravity.START, 0, 0));

        AdjustableTextView title = new AdjustableTextView(context);
        title.setId(R.id.title);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(resolveTextColor(context));
        m_titleView = title;
        addView(m_titleView, titleLayoutParams());

        m_optionsMenuView = addStandardTool(context, R.drawable.abc_ic_menu_overflow_material, "Menu");
        m_optionsMenuView.setId(R.id.vertical_ellipsis_icon_id);
        m_optionsMenuView.setOnClickListener(v -> HeaderNotificationMgr.handleNotificationClick(BaseUIUtil.findActivity(getContext()), HeaderNotificationMgr.ClickSource.PageMenu));
        m_feedbackView = addStandardTool(context, R.drawable.ic_feedback, "Feedback");
        m_notificationView = new TwsNotificationButton(context);
        setupIcon(m_notificationView);
        m_notificationView.setId(R.id.fyi_icon);
        m_notificationView.setContentDescription("Notifications");
        addView(m_notificationView, layoutParams(Gravity.END, m_toolMargin, m_toolMargin));
        m_privacyModeToggleView = new CheckableImageView(context);
        setupIcon(m_privacyModeToggleView);
        m_privacyModeToggleView.setImageResource(R.drawable.ic_impact_privacy_on);
        m_privacyModeToggleView.setContentDescription("Privacy mode");
        addView(m_privacyModeToggleView, layoutParams(Gravity.END, m_toolMargin, m_toolMargin));
        m_searchView = addStandardTool(context, R.drawable.abc_ic_search_api_material, "Search");

        m_navDrawableDefault = defaultNavDrawable();
        setNavigationType(m_navDrawableDefault);
    }

    private static int resolveTextColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return Color.BLACK;
    }

    private ImageView createIcon(Context context) {
        ImageView view = new AppCompatImageView(context);
        setupIcon(view);
        return view;
    }

    private void setupIcon(ImageView view) {
        view.setPadding(m_iconPadding, m_iconPadding, m_iconPadding, m_iconPadding);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setClickable(true);
    }

    /** Toolbar lays out end children from the end in child order, so the first added one is at the far end. */
    private ImageView addStandardTool(Context context, int drawableId, String description) {
        ImageView view = createIcon(context);
        view.setImageResource(drawableId);
        view.setContentDescription(description);
        addView(view, layoutParams(Gravity.END, m_toolMargin, m_toolMargin));
        return view;
    }

    private LayoutParams layoutParams(int gravity, int marginStart, int marginEnd) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity | Gravity.CENTER_VERTICAL);
        lp.setMarginStart(marginStart);
        lp.setMarginEnd(marginEnd);
        return lp;
    }

    private LayoutParams titleLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public View getNavigationView() {
        return m_navigationView;
    }

    public View getTitleView() {
        return m_titleView;
    }

    /** A title view that the toolbar's layout gives (a child with the title id, e.g. the order status header) replaces the plain one. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != m_titleView && child.getId() == R.id.title) {
                removeView(child);
                setTitleView(child);
                return;
            }
        }
    }

    /** Replaces the title view; a null view keeps the current one. */
    public void setTitleView(View view) {
        if (view == null || view == m_titleView) {
            return;
        }
        int index = indexOfChild(m_titleView);
        removeView(m_titleView);
        m_titleView = view;
        addView(view, index >= 0 ? index : getChildCount(), titleLayoutParams());
        applyTint();
    }

    /** Sets the text of the title, when the title view is a TextView. */
    public void setTitleText(CharSequence text) {
        if (m_titleView instanceof TextView) {
            ((TextView) m_titleView).setText(text);
        }
    }

    /** The text of the title; null when the title view is not a TextView. */
    public CharSequence getTitleText() {
        return m_titleView instanceof TextView ? ((TextView) m_titleView).getText() : null;
    }

    public View getSearchView() {
        return m_searchView;
    }

    public SearchDefault getSearchDefault() {
        return m_searchDefault;
    }

    public View getNotificationView() {
        return m_notificationView;
    }

    public View getFeedbackView() {
        return m_feedbackView;
    }

    public View getOptionsMenuView() {
        return m_optionsMenuView;
    }

    public CheckableImageView getPrivacyModeToggleView() {
        return m_privacyModeToggleView;
    }

    public int getToolMargin() {
        return m_toolMargin;
    }

    public int getIconPadding() {
        return m_iconPadding;
    }

    public NavDefaultDrawable getNavDrawableDefault() {
        return m_navDrawableDefault;
    }

    public void addToolbarListener(ToolbarListener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    /** Shows the given navigation icon; NONE hides the navigation view. Listeners hear of changes. */
    public void setNavigationType(NavDefaultDrawable type) {
        if (type == null) {
            return;
        }
        boolean changed = type != m_navType;
        m_navType = type;
        updateNavigationView();
        if (changed) {
            for (ToolbarListener listener : new ArrayList<>(m_listeners)) {
                listener.onNavDrawableChanged(type);
            }
        }
    }

    /** Applies the current navigation type to the navigation view. */
    public void updateNavigationView() {
        NavDefaultDrawable type = m_navType != null ? m_navType : NavDefaultDrawable.NONE;
        m_navigationView.setVisibility(type == NavDefaultDrawable.NONE ? GONE : VISIBLE);
        m_navigationView.setImageDrawable(navDrawable(type));
        m_navigationView.setActivated(type == NavDefaultDrawable.ACCOUNT && m_showAccountSelector);
        applyTint();
    }

    private Drawable navDrawable(NavDefaultDrawable type) {
        Context context = getContext();
        switch (type) {
            case MENU:
            case BACK: {
                DrawerArrowDrawable arrow = new DrawerArrowDrawable(context);
                arrow.setProgress(type == NavDefaultDrawable.BACK ? 1f : 0f);
                arrow.setColor(resolveTextColor(context));
                return arrow;
            }
            case CLOSE:
                return ContextCompat.getDrawable(context, R.drawable.abc_ic_clear_material);
            case ACCOUNT:
                return ContextCompat.getDrawable(context, R.drawable.ic_impact_account_2);
            default:
                return null;
        }
    }

    /** Marks that an account selector is offered from the account navigation icon. */
    public void showAccountSelector(boolean show) {
        m_showAccountSelector = show;
        updateNavigationView();
    }

    /** Highlights the navigation icon: the screen was opened from a highlighted navigation item. */
    public void applyHighlight() {
        m_navigationView.setSelected(true);
    }

    /** In buy/sell mode the title takes the icon tint of the order side too. */
    public void buySellMode(boolean buySellMode) {
        m_buySellMode = buySellMode;
        applyTint();
    }

    /** Tints all tool icons and the title with one colour. */
    public void setIconTintColors(int color) {
        m_iconTint = ColorStateList.valueOf(color);
        applyTint();
    }

    /** Light content: white icons and title, for a dark or coloured background. */
    public void setLightContent(boolean lightContent) {
        m_iconTint = lightContent ? ColorStateList.valueOf(Color.WHITE) : null;
        applyTint();
        if (m_titleView instanceof TextView) {
            ((TextView) m_titleView).setTextColor(lightContent ? Color.WHITE : resolveTextColor(getContext()));
        }
    }

    private void applyTint() {
        ImageView[] icons = {m_navigationView, m_searchView, m_privacyModeToggleView, m_feedbackView, m_optionsMenuView};
        for (ImageView icon : icons) {
            ImageViewCompat.setImageTintList(icon, m_iconTint);
        }
        Drawable nav = m_navigationView.getDrawable();
        if (nav instanceof DrawerArrowDrawable) {
            ((DrawerArrowDrawable) nav).setColor(m_iconTint != null ? m_iconTint.getDefaultColor() : resolveTextColor(getContext()));
        }
        if (m_buySellMode && m_iconTint != null && m_titleView instanceof TextView) {
            ((TextView) m_titleView).setTextColor(m_iconTint);
        }
    }

    /**
     * Adds a tool icon with the given margins, at the start (after the title) or at the end (before the
     * standard tools) according to the gravity.
     */
    public void addToolView(View view, int marginStart, int marginEnd, int gravity) {
        LayoutParams lp = layoutParams(isEnd(gravity) ? Gravity.END : Gravity.START, marginStart, marginEnd);
        addTool(view, lp);
    }

    /**
     * Adds a custom view of the given size; the margins apply on its start and end side, the gravity
     * places it like addToolView.
     */
    public void addCustomView(View view, int width, int height, int marginStart, int marginEnd, int gravity) {
        LayoutParams lp = new LayoutParams(width, height, (isEnd(gravity) ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        lp.setMarginStart(marginStart);
        lp.setMarginEnd(marginEnd);
        addTool(view, lp);
    }

    /**
     * Adds a custom view after all other end tools, at the very end of the toolbar.
     */
    public void addCustomViewToEnd(View view, int width, int height, int horizontalMargin, int verticalMargin, int marginEnd) {
        LayoutParams lp = new LayoutParams(width, height, Gravity.END | Gravity.CENTER_VERTICAL);
        lp.setMarginStart(horizontalMargin);
        lp.setMarginEnd(marginEnd);
        lp.topMargin = verticalMargin;
        lp.bottomMargin = verticalMargin;
        m_toolViews.add(view);
        // The first end child in child order is laid out at the far end.
        addView(view, 0, lp);
    }

    private static boolean isEnd(int gravity) {
        int horizontal = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.END || horizontal == Gravity.RIGHT;
    }

    /** Appended children follow the title (start) or sit before the standard tools (end). */
    private void addTool(View view, LayoutParams lp) {
        m_toolViews.add(view);
        addView(view, lp);
    }

    public void removeToolView(View view) {
        if (m_toolViews.remove(view)) {
            removeView(view);
        }
    }
}
