package strings;

/**
 * The app's texts (lang.AppStrings) under this name.
 */
public class AppStrings extends lang.AppStrings {
}
