package colors;

/**
 * Colours that do not change with the theme.
 */
public class ThemeColors {

    /** The background of sliding panels: a light grey. */
    public static final int PANEL_BACKGROUND = 0xFFF2F2F2;
}
