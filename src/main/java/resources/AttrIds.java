/*
 * Gathers theme attribute ids, each copied from the R.attr field of the same name, for the
 * colours, icon tints and dialog styles that the current theme supplies.
 */
package resources;

import atws.app.R;

/**
 * The app's names for theme attribute resources; each one is the R member of the same name.
 */
public final class AttrIds {

    /**
     * An attribute id is not a colour. It has to be resolved against a theme, for example with
     * Theme.resolveAttribute or obtainStyledAttributes, to get the value the theme sets.
     */
    public static final int accentColor = R.attr.accentColor;
    public static final int activeItemIconTint = R.attr.activeItemIconTint;
    public static final int gain_alt_color = R.attr.gain_alt_color;
    public static final int gain_color = R.attr.gain_color;
    public static final int inactiveItemIconTint = R.attr.inactiveItemIconTint;
    public static final int loss_alt_color = R.attr.loss_alt_color;
    public static final int loss_color = R.attr.loss_color;
    public static final int neutral_color = R.attr.neutral_color;
    public static final int progressDialogStyle = R.attr.progressDialogStyle;
    public static final int progress_dialog_theme = R.attr.progress_dialog_theme;
    public static final int textColorPrimary = R.attr.textColorPrimary;

    private AttrIds() {
    }
}
