/*
 * Holds drawable resource ids as int constants copied from the generated R.drawable class. They
 * are for code that loads images by id, such as ImageView.setImageResource or
 * Resources.getDrawable, and no method is declared. Every constant is bound to a generated member,
 * so removing or renaming a drawable resource stops this file from compiling until the matching
 * line is changed.
 */
package resources;

import atws.app.R;

/**
 * The app's names for drawable resources; each one is the R member of the same name.
 */
public final class DrawableIds {

    /**
     * Constants are kept in ASCII order of their names, with upper case before lower case, which
     * is why CELL_BACKGROUND comes first; a new drawable should take its place in that order. The
     * values are resource ids, not images: each becomes a Drawable only when it is looked up
     * through a Context or Resources.
     */
    public static final int CELL_BACKGROUND = R.drawable.CELL_BACKGROUND;
    public static final int activeItemIcon = R.drawable.activeItemIcon;
    public static final int allocation_icon = R.drawable.allocation_icon;
    public static final int annotation_icon = R.drawable.annotation_icon;
    public static final int annotation_icon_tinted = R.drawable.annotation_icon_tinted;
    public static final int auth_method_icon = R.drawable.auth_method_icon;
    public static final int backspace_foreground = R.drawable.backspace_foreground;
    public static final int circular_highlight = R.drawable.circular_highlight;
    public static final int conditionsGroupBackground = R.drawable.conditionsGroupBackground;
    public static final int conditionsGroupBackgroundCompact = R.drawable.conditionsGroupBackgroundCompact;
    public static final int count_icon = R.drawable.count_icon;
    public static final int crypto_plus_logo_dark = R.drawable.crypto_plus_logo_dark;
    public static final int crypto_plus_logo_light = R.drawable.crypto_plus_logo_light;
    public static final int default_account_marked = R.drawable.default_account_marked;
    public static final int default_account_unmarked = R.drawable.default_account_unmarked;
    public static final int delivery_intent_icon = R.drawable.delivery_intent_icon;
    public static final int demo_login_icon = R.drawable.demo_login_icon;
    public static final int dividend_background = R.drawable.dividend_background;
    public static final int external_link = R.drawable.external_link;
    public static final int gear_icon = R.drawable.gear_icon;
    /**
     * i2 sorts before ic_tif_algo because the digit 2 precedes the letter c in ASCII.
     */
    public static final int i2 = R.drawable.i2;
    public static final int ic_tif_algo = R.drawable.ic_tif_algo;
    public static final int ic_tif_day = R.drawable.ic_tif_day;
    public static final int ic_tif_gtc = R.drawable.ic_tif_gtc;
    public static final int ic_tif_ioc = R.drawable.ic_tif_ioc;
    public static final int ic_tif_orth = R.drawable.ic_tif_orth;
    public static final int ic_tif_pax = R.drawable.ic_tif_pax;
    public static final int inactiveItemIcon = R.drawable.inactiveItemIcon;
    public static final int inline_icon = R.drawable.inline_icon;
    public static final int maintenance_icon = R.drawable.maintenance_icon;
    public static final int market_hours_extended_icon = R.drawable.market_hours_extended_icon;
    public static final int market_hours_overnight_icon = R.drawable.market_hours_overnight_icon;
    public static final int market_hours_regular_icon = R.drawable.market_hours_regular_icon;
    public static final int mta_icon = R.drawable.mta_icon;
    /**
     * The five notification constants each name a different R member. notificationIcon and
     * notificationicon differ only in case, and Java names are case sensitive, so they are two
     * separate constants bound to two separate resources; using one in place of the other still
     * compiles but refers to another drawable.
     */
    public static final int notification = R.drawable.notification;
    public static final int notificationBulletin = R.drawable.notificationBulletin;
    public static final int notificationIcon = R.drawable.notificationIcon;
    public static final int notificationUnread = R.drawable.notificationUnread;
    public static final int notificationicon = R.drawable.notificationicon;
    public static final int notify = R.drawable.notify;
    public static final int order_type_limit_icon = R.drawable.order_type_limit_icon;
    public static final int order_type_market_icon = R.drawable.order_type_market_icon;
    public static final int order_type_stop_icon = R.drawable.order_type_stop_icon;
    public static final int other_auth_icon = R.drawable.other_auth_icon;
    public static final int push_notification = R.drawable.push_notification;
    public static final int rank_badge_high = R.drawable.rank_badge_high;
    public static final int rank_badge_low = R.drawable.rank_badge_low;
    public static final int rate_action_icon = R.drawable.rate_action_icon;
    public static final int rectangular_highlight = R.drawable.rectangular_highlight;
    public static final int selected_value_bg = R.drawable.selected_value_bg;
    public static final int splashIcon = R.drawable.splashIcon;
    public static final int statusIcon = R.drawable.statusIcon;
    public static final int statusIconNeutral = R.drawable.statusIconNeutral;
    public static final int statusIconRed = R.drawable.statusIconRed;
    public static final int status_negative_background = R.drawable.status_negative_background;
    public static final int status_positive_background = R.drawable.status_positive_background;
    public static final int table_row_background = R.drawable.table_row_background;
    public static final int tooltipHole = R.drawable.tooltipHole;
    public static final int trading_settings_icon = R.drawable.trading_settings_icon;
    public static final int trailing_icon = R.drawable.trailing_icon;
    public static final int upgrade_icon = R.drawable.upgrade_icon;

    /**
     * Private and empty: the class only carries constants, so nothing creates an instance of it.
     */
    private DrawableIds() {
    }
}
