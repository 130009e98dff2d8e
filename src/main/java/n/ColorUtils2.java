package n;

/**
 * The colour helpers (colors.ColorUtils2) under this package's name.
 */
public class ColorUtils2 extends colors.ColorUtils2 {
}
