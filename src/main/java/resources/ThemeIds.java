/*
 * Holds style resource ids as int constants copied from the generated R.style class, for APIs that
 * take a theme or style by id, such as Context.setTheme or a dialog's theme argument; the private
 * constructor keeps it from being instantiated.
 */
package resources;

import atws.app.R;

/**
 * The app's names for style and theme resources; each one is the R member of the same name.
 */
public final class ThemeIds {

    /**
     * Names sort in ASCII order with capitals first, so AppBottomSheetDialogThemeImpact and the
     * DESTRUCTIVE_DIALOG pair come before app_dark.
     */
    public static final int AppBottomSheetDialogThemeImpact = R.style.AppBottomSheetDialogThemeImpact;
    public static final int DESTRUCTIVE_DIALOG_DARK = R.style.DESTRUCTIVE_DIALOG_DARK;
    public static final int DESTRUCTIVE_DIALOG_LIGHT = R.style.DESTRUCTIVE_DIALOG_LIGHT;
    /**
     * app_dark and app_light each have an _inverse_ticks variant, and inverse_ticks also stands on
     * its own further down the list.
     */
    public static final int app_dark = R.style.app_dark;
    public static final int app_dark_inverse_ticks = R.style.app_dark_inverse_ticks;
    public static final int app_light = R.style.app_light;
    public static final int app_light_inverse_ticks = R.style.app_light_inverse_ticks;
    public static final int chart_settings = R.style.chart_settings;
    public static final int chart_settings_compact = R.style.chart_settings_compact;
    public static final int dialog_dark = R.style.dialog_dark;
    public static final int dialog_light = R.style.dialog_light;
    /**
     * The global_trader and impact families each have a dark and a light style, each with a
     * _contrast variant, plus a _fonts style. The white-label family has a fonts style and light
     * styles only, with no dark one.
     */
    public static final int global_trader_dark = R.style.global_trader_dark;
    public static final int global_trader_dark_contrast = R.style.global_trader_dark_contrast;
    public static final int global_trader_fonts = R.style.global_trader_fonts;
    public static final int global_trader_light = R.style.global_trader_light;
    public static final int global_trader_light_contrast = R.style.global_trader_light_contrast;
    public static final int global_trader_white_label_fonts = R.style.global_trader_white_label_fonts;
    public static final int global_trader_white_label_light = R.style.global_trader_white_label_light;
    public static final int global_trader_white_label_light_contrast = R.style.global_trader_white_label_light_contrast;
    public static final int htmlDialogTheme = R.style.htmlDialogTheme;
    public static final int impact_dark = R.style.impact_dark;
    public static final int impact_dark_contrast = R.style.impact_dark_contrast;
    public static final int impact_fonts = R.style.impact_fonts;
    public static final int impact_light = R.style.impact_light;
    public static final int impact_light_contrast = R.style.impact_light_contrast;
    public static final int inverse_ticks = R.style.inverse_ticks;
    public static final int sell_theme = R.style.sell_theme;
    public static final int study_dialog_offline = R.style.study_dialog_offline;
    public static final int study_dialog_online = R.style.study_dialog_online;

    private ThemeIds() {
    }
}
