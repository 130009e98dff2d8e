package colors;

/**
 * Default colours.
 */
public class ColorUtils {

    /** The text colour used before a theme colour is applied: near black. */
    public static final int DEFAULT_TEXT_COLOR = 0xFF212121;
}
