/*
 * Describes one menu item as plain data. A PageConfigType fixes the item's kind, flags and
 * layouts, and the constructors fix its type, action and automation id for good. Fluent setters,
 * each returning the same object, then add looks such as subtitle, icon, colours, gravity and
 * spacing. The state and most looks stay changeable after construction. The title is given either
 * as text or as a string resource id that getTitle turns into text on first use.
 */
package atws.shared.activity.configmenu;

import android.app.Application;
import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;

/**
 * One item of a screen's configuration menu (the page menu): an action, a switch or check box with its state, a
 * separator, the feedback row or a custom view. The menu (app.configmenu.PageConfigViewHolder) shows it with the
 * layout of its type and runs its action on a tap.
 */
public class PageConfigContext {

    /**
     * Each constant sets four flags in the order action, check box, switch, dismiss. The first
     * five constants set exactly one of the first three flags; SEPARATOR, FEEDBACK and CUSTOM set
     * none of them and never dismiss.
     */
    public enum PageConfigType {
        ACTION(true, false, false, true),
        ACTION_DO_NOT_DISMISS(true, false, false, false),
        CHECK_BOX(false, true, false, false),
        CHECK_BOX_DISMISS(false, true, false, true),
        SWITCH(false, false, true, false),
        SEPARATOR(false, false, false, false),
        FEEDBACK(false, false, false, false),
        CUSTOM(false, false, false, false);

        private final boolean m_action;
        private final boolean m_checkbox;
        private final boolean m_switch;
        private final boolean m_dismiss;

        PageConfigType(boolean action, boolean checkbox, boolean aSwitch, boolean dismiss) {
            m_action = action;
            m_checkbox = checkbox;
            m_switch = aSwitch;
            m_dismiss = dismiss;
        }

        public boolean isAction() {
            return m_action;
        }

        public boolean isCheckbox() {
            return m_checkbox;
        }

        public boolean isSwitch() {
            return m_switch;
        }

        /** A tap on the item closes the menu. */
        public boolean dismiss() {
            // True only for ACTION and CHECK_BOX_DISMISS; ACTION_DO_NOT_DISMISS and CHECK_BOX
            // differ from those two just by this flag.
            return m_dismiss;
        }

        /**
         * SEPARATOR, FEEDBACK and CUSTOM have layouts of their own; every other type shares the
         * item layout.
         */
        public int layoutResId() {
            switch (this) {
                case SEPARATOR: return R.layout.page_config_separator;
                case FEEDBACK: return R.layout.page_config_feedback;
                case CUSTOM: return R.layout.page_config_custom;
                default: return R.layout.page_config_item;
            }
        }

        /**
         * The bottom-sheet counterpart of layoutResId: only the separator and the shared item
         * layout change, while FEEDBACK and CUSTOM use the same layouts as in the plain menu.
         */
        public int bottomSheetLayoutResId() {
            switch (this) {
                case SEPARATOR: return R.layout.page_config_separator_bottom_sheet;
                case FEEDBACK: return R.layout.page_config_feedback;
                case CUSTOM: return R.layout.page_config_custom;
                default: return R.layout.page_config_item_bottom_sheet;
            }
        }
    }

    /** Binds the custom view of a CUSTOM item. */
    public interface CustomViewBinder {
        void bind(View view, ConfigMenuHost menu);
    }

    /** A screen part that binds a view of the page menu. */
    public interface PageConfigListener {
        void bindView(View view, ConfigMenuHost configurable);
    }

    /**
     * Type, action and automation id are final and are set only by the five-argument CharSequence
     * constructor, which every other constructor chains to.
     */
    private final PageConfigType m_type;
    private CharSequence m_title;
    /**
     * A string resource id, used when no title text was given; 0 means none.
     */
    private int m_titleId;
    private CharSequence m_subtitle;
    /**
     * Hiding the subtitle keeps m_subtitle, so showing it again brings back the same text.
     */
    private boolean m_showSubtitle = true;
    private CharSequence m_description;
    private final Runnable m_action;
    /**
     * Held as Object: the constructors pass only a Boolean (null for items without a state), but
     * setState accepts any value.
     */
    private Object m_state;
    private boolean m_enabled = true;
    private final String m_automationId;
    private Runnable m_infoAction;
    /**
     * Null while no icon was set; the int overloads box the id, so an explicit 0 is kept as 0, not
     * null.
     */
    private Integer m_iconResId;
    private boolean m_accentTitle;
    private boolean m_highlighted;
    private boolean m_accentIcon;
    /**
     * Set only by setTextColorAttr and never cleared, so once a title colour is given the icon
     * stays marked to share it.
     */
    private boolean m_iconTextColored;
    private Integer m_titleColorAttr;
    private Integer m_iconTintAttr;
    /**
     * Start-aligned and vertically centred unless setGravity changes it.
     */
    private int m_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean m_selectable = true;
    private boolean m_extraSpace;
    private boolean m_fullWidth;
    /**
     * Meaningful only for CUSTOM items; 0 on items built by the other constructors.
     */
    private int m_customLayoutId;
    private CustomViewBinder m_customViewBinder;

    public PageConfigContext(PageConfigType type) {
        // An item with a type only, such as a separator: no title, action, state or automation id.
        this((CharSequence) null, type, null, null, null);
    }

    /** A CUSTOM item: the layout is inflated and bound by the binder. */
    public PageConfigContext(int customLayoutId, CustomViewBinder binder, String automationId) {
        // Chains first so the final fields are set, then adds the layout and binder, which only
        // this constructor fills.
        this((CharSequence) null, PageConfigType.CUSTOM, null, null, automationId);
        m_customLayoutId = customLayoutId;
        m_customViewBinder = binder;
    }

    /**
     * Every other constructor reaches this one; it is the only place that assigns the final
     * fields.
     */
    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, String automationId) {
        m_title = title;
        m_type = type;
        m_action = action;
        m_state = state;
        m_automationId = automationId;
    }

    public PageConfigContext(int titleId, PageConfigType type, Runnable action, Boolean state, String automationId) {
        this((CharSequence) null, type, action, state, automationId);
        m_titleId = titleId;
    }

    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId) {
        this(title, type, action, state, automationId);
        m_enabled = enabled;
    }

    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, String automationId, Integer iconResId) {
        this(title, type, action, state, automationId);
        m_iconResId = iconResId;
    }

    public PageConfigContext(int titleId, PageConfigType type, Runnable action, Boolean state, String automationId, Integer iconResId) {
        this(titleId, type, action, state, automationId);
        m_iconResId = iconResId;
    }

    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Runnable infoAction) {
        this(title, type, action, state, enabled, automationId);
        m_infoAction = infoAction;
    }

    /** An item whose title shows in the accent colour and/or whose row is highlighted. */
    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, String automationId,
                             boolean accentTitle, boolean highlighted) {
        this(title, type, action, state, automationId);
        m_accentTitle = accentTitle;
        m_highlighted = highlighted;
    }

    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Runnable infoAction, int iconResId) {
        this(title, type, action, state, enabled, automationId, infoAction);
        m_iconResId = iconResId;
    }

    public PageConfigContext(CharSequence title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Integer iconResId, boolean accentIcon) {
        this(title, type, action, state, enabled, automationId);
        m_iconResId = iconResId;
        m_accentIcon = accentIcon;
    }

    public PageConfigType getType() {
        return m_type;
    }

    public PageConfigType type() {
        return getType();
    }

    /** The title as text (null: none); getTitle. */
    public String title() {
        // Returns null when there is no title, including while a resource id can't yet be
        // resolved.
        CharSequence title = getTitle();
        return title != null ? title.toString() : null;
    }

    public CharSequence getTitle() {
        // Loads the resource text once and caches it in m_title. While the application is not
        // available it returns null and tries again on the next call. A title given as text is
        // never replaced by the id.
        if (m_title == null && m_titleId != 0) {
            Application app = BaseTwsPlatform.application();
            if (app != null) {
                m_title = app.getText(m_titleId);
            }
        }
        return m_title;
    }

    /** Null while the subtitle is hidden (setShowSubtitle(false)). */
    public CharSequence getSubtitle() {
        return m_showSubtitle ? m_subtitle : null;
    }

    public PageConfigContext setShowSubtitle(boolean show) {
        m_showSubtitle = show;
        return this;
    }

    public PageConfigContext setSubtitle(CharSequence subtitle) {
        m_subtitle = subtitle;
        return this;
    }

    public PageConfigContext description(CharSequence description) {
        m_description = description;
        return this;
    }

    public CharSequence getDescription() {
        return m_description;
    }

    public Runnable getAction() {
        return m_action;
    }

    public Object getState() {
        return m_state;
    }

    /**
     * Replaces the state given at construction; the item's check box or switch state is read back
     * through getState.
     */
    public void setState(Object state) {
        m_state = state;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getAutomationId() {
        return m_automationId;
    }

    public boolean hasInfo() {
        // True only when an info action came through one of the constructors that take infoAction.
        return m_infoAction != null;
    }

    public Runnable getInfoAction() {
        return m_infoAction;
    }

    public Integer getIconResId() {
        return m_iconResId;
    }

    public PageConfigContext setIcon(int iconResId) {
        m_iconResId = iconResId;
        return this;
    }

    public boolean isAccentTitle() {
        return m_accentTitle;
    }

    public boolean isHighlighted() {
        return m_highlighted;
    }

    public boolean isAccentIcon() {
        return m_accentIcon;
    }

    public boolean isIconTextColored() {
        return m_iconTextColored;
    }

    public Integer getTitleColorAttr() {
        return m_titleColorAttr;
    }

    /** Title and icon take the colour of the attribute (a destructive action shows red). */
    public PageConfigContext setTextColorAttr(int attr) {
        m_titleColorAttr = attr;
        // Marks the icon to take the same colour as the title; setIconColorAttr sets a separate
        // tint attribute.
        m_iconTextColored = true;
        return this;
    }

    public Integer getIconTintAttr() {
        return m_iconTintAttr;
    }

    public PageConfigContext setIconColorAttr(int attr) {
        m_iconTintAttr = attr;
        return this;
    }

    public int getGravity() {
        return m_gravity;
    }

    public PageConfigContext setGravity(int gravity) {
        m_gravity = gravity;
        return this;
    }

    public boolean isSelectable() {
        return m_selectable;
    }

    public PageConfigContext setSelectable(boolean selectable) {
        m_selectable = selectable;
        return this;
    }

    public boolean hasExtraSpace() {
        return m_extraSpace;
    }

    public PageConfigContext setExtraSpace(boolean extraSpace) {
        m_extraSpace = extraSpace;
        return this;
    }

    /** A separator with extra space keeps a margin above and below it. */
    public boolean hasTopMargin() {
        // Both margins follow the one extra-space flag, so setExtraSpace(true) turns on
        // hasExtraSpace, hasTopMargin and hasBottomMargin together.
        return m_extraSpace;
    }

    public boolean hasBottomMargin() {
        return m_extraSpace;
    }

    /** A separator that spans the whole menu width, not inset like the items. */
    public boolean isFullWidth() {
        return m_fullWidth;
    }

    public PageConfigContext setFullWidth(boolean fullWidth) {
        m_fullWidth = fullWidth;
        return this;
    }

    public int getCustomLayoutId() {
        return m_customLayoutId;
    }

    public CustomViewBinder getCustomViewBinder() {
        return m_customViewBinder;
    }

    @Override
    public String toString() {
        // Names the item by type and automation id only, e.g. PageConfigContext[SWITCH, null] for
        // an item built without an automation id.
        return "PageConfigContext[" + m_type + ", " + m_automationId + "]";
    }
}
